/*
 * Brings the game's asset packs up to date with a remote server and then starts the game. onCreate
 * prepares the asset directory, builds a progress card in code and runs doPatch on a worker
 * thread; every view update from that thread goes through ui, which posts to the main thread.
 * doPatch compares a local name-to-hash manifest with the server manifest, may divert to an app
 * update, downloads each pack whose hash differs, checks its SHA-256 and records it locally before
 * moving on. It ends by handing the asset directory path to MainActivity, while the
 * install-permission detour resumes in onActivityResult through pendingApk.
 */
package com.dalsatra.mobile

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class PatcherActivity : AppCompatActivity() {

    companion object {
        // The system property dalsatra.patcher.url points the patcher at another server
        private val PATCHER_URL get() = System.getProperty("dalsatra.patcher.url") ?: "http://updates.realm.example/mobile"
        private const val ASSET_DIR_NAME = "game_assets"
        /**
         * Request code that onActivityResult matches to recognise the return from the
         * unknown-sources settings screen.
         */
        private const val RC_INSTALL_PERM = 1001
    }

    private lateinit var tvStatus: TextView
    private lateinit var tvProgress: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var assetDir: File
    /**
     * Set by installApk and read back in onActivityResult after the settings screen; it stays null
     * unless an app update was offered.
     */
    private var pendingApk: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Created before the worker starts, because both the local manifest and every downloaded
        // pack are written into this directory.
        assetDir = File(filesDir, ASSET_DIR_NAME).also { it.mkdirs() }
        setupUI()
        startPatchThread()
    }

    private fun setupUI() {
        // Density converts the dp sizes below to pixels; at density 2.0 the 320 by 140 card
        // becomes 640 by 280 px.
        val d = resources.displayMetrics.density
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.argb(255, 25, 22, 20))

        val card = FrameLayout(this)
        card.background = GradientDrawable().also {
            it.setColor(Color.argb(245, 40, 36, 32))
            it.cornerRadius = 6 * d
            it.setStroke((1.5f * d).toInt(), Color.argb(200, 140, 115, 55))
        }
        val cardW = (320 * d).toInt()
        val cardH = (140 * d).toInt()
        val cp = FrameLayout.LayoutParams(cardW, cardH)
        cp.gravity = android.view.Gravity.CENTER
        root.addView(card, cp)

        card.addView(TextView(this).apply {
            text = "Realm Online"
            setTextColor(Color.rgb(255, 235, 170))
            textSize = 18f
            gravity = android.view.Gravity.CENTER
            setShadowLayer(3f, 1f, 1f, Color.BLACK)
        }, FrameLayout.LayoutParams(-1, (32 * d).toInt()).also { it.topMargin = (12 * d).toInt() })

        tvStatus = TextView(this).apply {
            text = "Sprawdzanie aktualizacji..."
            setTextColor(Color.rgb(200, 195, 170))
            textSize = 12f
            gravity = android.view.Gravity.CENTER
        }
        card.addView(tvStatus, FrameLayout.LayoutParams(-1, -2).also {
            it.topMargin = (50 * d).toInt(); it.leftMargin = (16 * d).toInt(); it.rightMargin = (16 * d).toInt()
        })

        // A maximum of 1000 gives tenth-of-a-percent steps, so every progress value below is
        // computed as 1000 times done divided by total.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; progress = 0
            progressDrawable.colorFilter = PorterDuffColorFilter(Color.rgb(200, 170, 50), PorterDuff.Mode.SRC_IN)
        }
        card.addView(progressBar, FrameLayout.LayoutParams(-1, (8 * d).toInt()).also {
            it.topMargin = (80 * d).toInt(); it.leftMargin = (20 * d).toInt(); it.rightMargin = (20 * d).toInt()
        })

        tvProgress = TextView(this).apply {
            text = ""
            setTextColor(Color.rgb(170, 165, 140))
            textSize = 10f
            gravity = android.view.Gravity.CENTER
        }
        card.addView(tvProgress, FrameLayout.LayoutParams(-1, -2).also {
            it.topMargin = (95 * d).toInt(); it.leftMargin = (16 * d).toInt(); it.rightMargin = (16 * d).toInt()
        })

        setContentView(root)
    }

    /**
     * Views may only be touched on the main thread, so all UI changes made from the patch thread
     * are wrapped in this call.
     */
    private fun ui(block: () -> Unit) = runOnUiThread { block() }

    private fun startPatchThread() {
        Thread {
            // Any exception, whether an HTTP error, a hash mismatch or malformed JSON, ends the
            // worker here and leaves an error message on screen with no retry.
            try { doPatch() } catch (e: Exception) {
                ui {
                    tvStatus.text = "Błąd: ${e.message}"
                    tvProgress.text = "Sprawdź połączenie i zrestartuj grę"
                }
            }
        }.start()
    }

    private fun doPatch() {
        // A pack whose hash differs from the local manifest
        data class PackInfo(val name: String, val size: Long, val hash: String)

        // 1. Load local manifest
        val localManifestFile = File(assetDir, "manifest_local.json")
        // Maps pack name to hash. A missing or unreadable manifest leaves it empty, which makes
        // every server pack count as changed.
        val localPacks = mutableMapOf<String, String>()
        if (localManifestFile.exists()) {
            try {
                val obj = JSONObject(localManifestFile.readText())
                val arr = obj.optJSONArray("packs")
                if (arr != null) for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    localPacks[e.getString("name")] = e.getString("hash")
                }
            } catch (_: Exception) {}
        }

        // 2. Fetch server manifest
        ui { tvStatus.text = "Pobieranie listy plików..." }
        val serverJson = downloadText("$PATCHER_URL/manifest.json")

        // downloadText returns null for any failure. Being offline is fatal only when no pack has
        // ever been recorded; otherwise the game starts with the files already present.
        if (serverJson == null) {
            if (localPacks.isEmpty()) throw IOException("Nie można połączyć z serwerem aktualizacji")
            // Offline mode — launch with what we have
            ui { tvStatus.text = "Tryb offline..." }
            Thread.sleep(500)
            launchGame()
            return
        }

        val serverObj = JSONObject(serverJson)

        // 3. Check for APK update
        val serverVersion = serverObj.optInt("app_version", 0)
        val currentVersion = 45
        // Only a strictly higher server version triggers the update; with an empty app_url the
        // code falls through to the pack check.
        if (serverVersion > currentVersion) {
            val apkUrl = serverObj.optString("app_url", "")
            if (apkUrl.isNotEmpty()) {
                ui {
                    tvStatus.text = "Dostępna nowa wersja aplikacji!"
                    tvProgress.text = "Pobieranie aktualizacji..."
                    progressBar.progress = 0
                }
                val apkFile = File(cacheDir, "update.apk")
                downloadToFile(apkUrl, apkFile) { done, total ->
                    val pct = if (total > 0) (1000L * done / total).toInt() else 0
                    ui {
                        progressBar.progress = pct
                        tvProgress.text = "${formatSize(done)} / ${formatSize(total)}"
                    }
                }
                ui {
                    progressBar.progress = 1000
                    tvStatus.text = "Instalowanie aktualizacji..."
                    tvProgress.text = "Zaakceptuj instalację"
                }
                // The worker thread ends after this call, so the game is not launched on this
                // path.
                installApk(apkFile)
                // installApk launches system installer; don't proceed to game
                return
            }
        }

        // 4. Find changed/new packs
        val arr = serverObj.getJSONArray("packs")
        val serverPacks = mutableListOf<PackInfo>()
        var totalBytesNeeded = 0L
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            val name = e.getString("name")
            val hash = e.getString("hash")
            val size = e.getLong("size")
            // A pack absent locally gives null, which never equals the server hash, so new packs
            // are included. Only packs selected for download add to the byte total.
            if (localPacks[name] != hash) {
                serverPacks.add(PackInfo(name, size, hash))
                totalBytesNeeded += size
            }
        }

        if (serverPacks.isEmpty()) {
            ui { tvStatus.text = "Gra jest aktualna!" }
            Thread.sleep(400)
            launchGame()
            return
        }

        // 5. Download packs
        ui {
            tvStatus.text = "Pobieranie aktualizacji..."
            tvProgress.text = "0 / ${serverPacks.size} paczek (${formatSize(totalBytesNeeded)})"
        }

        var bytesDone = 0L
        // bytesDone advances only after a pack passes verification, and by its declared size
        // rather than the bytes actually received.
        serverPacks.forEachIndexed { idx, pack ->
            ui {
                tvStatus.text = "Pobieranie: ${pack.name}"
                tvProgress.text = "${idx + 1} / ${serverPacks.size} — ${formatSize(bytesDone)} / ${formatSize(totalBytesNeeded)}"
            }

            val packUrl = "$PATCHER_URL/packs/${pack.name}"
            // Rejects any pack name that would resolve outside the asset directory before anything
            // is written.
            val destFile = resolveInAssetDir(pack.name)

            downloadToFile(packUrl, destFile) { done, total ->
                val cumulative = bytesDone + done
                val overallPct = if (totalBytesNeeded > 0)
                    (1000L * cumulative / totalBytesNeeded).toInt() else 0
                ui {
                    progressBar.progress = overallPct
                    tvProgress.text = "${idx + 1} / ${serverPacks.size} — ${formatSize(cumulative)} / ${formatSize(totalBytesNeeded)}"
                }
            }

            // Verify SHA256
            val actualHash = sha256File(destFile)
            if (actualHash != pack.hash) {
                // The mismatching file is deleted and the manifest is left unchanged, so the next
                // run downloads this pack again.
                destFile.delete()
                throw IOException("Hash mismatch for ${pack.name}")
            }
            bytesDone += pack.size

            // Save manifest after each pack (resume-safe)
            localPacks[pack.name] = pack.hash
            // Rewriting the manifest after each pack means an interrupted run re-downloads only
            // the packs that were not finished.
            saveLocalManifest(localManifestFile, localPacks)
        }

        ui {
            progressBar.progress = 1000
            tvStatus.text = "Gotowe! Uruchamianie gry..."
            tvProgress.text = ""
        }
        Thread.sleep(400)
        launchGame()
    }

    /**
     * canonicalFile resolves ".." segments and symlinks. Requiring base plus a separator as the
     * prefix rejects a sibling such as "game_assets2" and the base directory itself.
     */
    private fun resolveInAssetDir(name: String): File {
        val base = assetDir.canonicalFile
        val file = File(base, name).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IOException("Invalid pack name: $name")
        }
        return file
    }

    /**
     * Reports every failure, a non-200 status, a timeout or a bad URL, as null instead of
     * throwing.
     */
    private fun downloadText(urlStr: String): String? {
        return try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            try {
                // A return from inside try still runs the finally block, so the connection is
                // disconnected on this path too.
                if (conn.responseCode != 200) return null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * Unlike downloadText, this throws on failure. It truncates destFile and always writes from
     * the first byte.
     */
    private fun downloadToFile(urlStr: String, destFile: File, progress: (Long, Long) -> Unit) {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 30000
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            // contentLengthLong is -1 when the length is unknown, and that value is passed on to
            // progress unchanged.
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(destFile).use { output ->
                    val buf = ByteArray(128 * 1024)
                    var done = 0L
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        output.write(buf, 0, n)
                        done += n
                        // Called on the calling thread after every chunk, so callers must wrap any
                        // view work in ui.
                        progress(done, total)
                    }
                }
            }
        } finally { conn.disconnect() }
    }

    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(128 * 1024)
        file.inputStream().use { s ->
            var n: Int
            while (s.read(buf).also { n = it } >= 0) digest.update(buf, 0, n)
        }
        // Produces 64 lowercase hex characters; the comparison with the server hash is an exact
        // string match, so case matters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Stores only names and hashes, never sizes, and replaces the whole file on each call.
     */
    private fun saveLocalManifest(file: File, packs: Map<String, String>) {
        val root = JSONObject()
        val arr = JSONArray()
        packs.forEach { (name, hash) ->
            arr.put(JSONObject().apply { put("name", name); put("hash", hash) })
        }
        root.put("packs", arr)
        file.writeText(root.toString(2))
    }

    /**
     * Uses binary units, so 1536 bytes gives "1.5 KB". format follows the default locale, so the
     * decimal separator may be a comma.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        else -> "%.2f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
    }

    private fun launchGame() {
        val intent = Intent(this, MainActivity::class.java)
        // MainActivity receives the directory as an absolute path under the "assetDir" extra;
        // finish removes the patcher from the back stack.
        intent.putExtra("assetDir", assetDir.absolutePath)
        startActivity(intent)
        finish()
    }

    private fun installApk(apkFile: File) {
        pendingApk = apkFile
        // From API 26 onward this app needs the user's permission to install packages; older
        // versions go straight to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()) {
            ui {
                tvStatus.text = "Wymagane pozwolenie na instalację"
                tvProgress.text = "Włącz \"Zezwalaj z tego źródła\" i wróć"
            }
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivityForResult(intent, RC_INSTALL_PERM)
        } else {
            doInstall(apkFile)
        }
    }

    private fun doInstall(apkFile: File) {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // configured to cover the cache file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI that belongs to this app.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs on the main thread, so views are set directly. Nothing happens if no APK is pending
        // or the file is gone.
        if (requestCode == RC_INSTALL_PERM) {
            // User returned from settings — try installation again
            pendingApk?.takeIf { it.exists() }?.let { apk ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    packageManager.canRequestPackageInstalls()) {
                    doInstall(apk)
                } else {
                    tvStatus.text = "Nie udzielono pozwolenia"
                    tvProgress.text = "Zrestartuj grę i zaakceptuj instalację"
                }
            }
        }
    }
}
