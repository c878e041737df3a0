/*
 * Tests the patcher activity under Robolectric against a loopback HTTP file server that serves a
 * JSON manifest and pack files from a temporary directory. serve() writes the packs and the
 * manifest, starts the server on its first call and points the patcher at it through the
 * dalsatra.patcher.url system property, while noServer() points it at a port where this test
 * serves nothing. runPatcher() builds the activity and idles the main looper until it either
 * starts another activity or shows text containing "Błąd:". After each test, stop() shuts the
 * server down and clears the property.
 */
package com.dalsatra.mobile

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.SimpleFileServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class PatcherActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own directory; "packs" is
     * created up front so serve() can write into it.
     */
    private val served: File = Files.createTempDirectory("patchserver").toFile().also { File(it, "packs").mkdirs() }
    private var server: HttpServer? = null

    /**
     * Lowercase hex with two characters per byte, so a digest is 64 characters long.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves packs (name to content) under a manifest; hashOf may give a wrong hash. */
    private fun serve(packs: Map<String, String>, appVersion: Int = 45, hashOf: (String, ByteArray) -> String = { _, b -> sha256(b) }) {
        val arr = org.json.JSONArray()
        packs.forEach { (name, text) ->
            val bytes = text.toByteArray()
            File(served, "packs/$name").writeBytes(bytes)
            // size is the byte length of the text; hashOf sees the same bytes that are written to
            // disk.
            arr.put(JSONObject().put("name", name).put("size", bytes.size).put("hash", hashOf(name, bytes)))
        }
        val manifest = JSONObject().put("app_version", appVersion).put("packs", arr)
        // The server is created only once per test, and later calls only rewrite files in the
        // served directory, so a second serve() changes what the running server returns. Port 0
        // lets the system pick a free port.
        if (server == null) {
            server = SimpleFileServer.createFileServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served.toPath(), SimpleFileServer.OutputLevel.NONE).also { it.start() }
        }
        val url = "http://127.0.0.1:${server!!.address.port}"
        // With the default 45 there is no app_url; with 46 it points at packs/update.apk, which
        // the caller must write itself.
        if (appVersion > 45) manifest.put("app_url", "$url/packs/update.apk")
        File(served, "manifest.json").writeText(manifest.toString())
        System.setProperty("dalsatra.patcher.url", url)
    }

    /**
     * Nothing in this test listens on port 9, so every request to this URL goes unanswered by the
     * test.
     */
    private fun noServer() = System.setProperty("dalsatra.patcher.url", "http://127.0.0.1:9/none")

    @After fun stop() { server?.stop(0); System.clearProperty("dalsatra.patcher.url") }

    /** Runs the patcher until it starts another activity (returned) or shows an error (null). */
    private fun runPatcher(): Pair<PatcherActivity, Intent?> {
        val activity = Robolectric.buildActivity(PatcherActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor("the patcher to finish") {
            next = shadowOf(activity).nextStartedActivity
            // If the error text appears first, next stays null, which the error tests assert.
            next != null || activity.window.decorView.hasText("Błąd:")
        }
        return activity to next
    }

    private fun assetDir(a: PatcherActivity) = File(a.filesDir, "game_assets")

    @Test fun firstRunDownloadsEveryPackThenOnlyAChangedOne() {
        serve(mapOf("a.txt" to "alpha", "b.txt" to "beta"))
        val (first, start) = runPatcher()
        assertEquals(MainActivity::class.java.name, start!!.component!!.className)
        assertEquals(assetDir(first).absolutePath, start.getStringExtra("assetDir"))
        assertEquals("alpha", File(assetDir(first), "a.txt").readText())
        val local = JSONObject(File(assetDir(first), "manifest_local.json").readText()).getJSONArray("packs")
        assertEquals(2, local.length())

        // Changing b.txt locally while its served hash stays the same shows that the second run
        // downloads only the changed a.txt: "kept" survives.
        File(assetDir(first), "b.txt").writeText("kept")
        serve(mapOf("a.txt" to "alpha 2", "b.txt" to "beta"))
        val (second, again) = runPatcher()
        assertTrue(again != null)
        assertEquals("alpha 2", File(assetDir(second), "a.txt").readText())
        assertEquals("kept", File(assetDir(second), "b.txt").readText())
    }

    @Test fun packWithWrongHashStopsWithError() {
        // Every listed hash is replaced with one that doesn't match the served bytes, so a.txt
        // must be rejected and not left in the asset directory.
        serve(mapOf("a.txt" to "alpha")) { _, _ -> "0".repeat(64) }
        val (a, next) = runPatcher()
        assertEquals(null, next)
        assertTrue(a.window.decorView.hasText("Błąd: Hash mismatch for a.txt"))
        assertTrue(!File(assetDir(a), "a.txt").exists())
    }

    @Test fun noServerWithoutPacksShowsError() {
        noServer()
        val (a, next) = runPatcher()
        assertEquals(null, next)
        assertTrue(a.window.decorView.hasText("Nie można połączyć z serwerem aktualizacji"))
    }

    @Test fun noServerWithLocalPacksStartsOffline() {
        noServer()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        File(app.filesDir, "game_assets").mkdirs()
        // Only a local manifest is written, with no pack files, which is enough for the patcher to
        // start the game without a server.
        File(app.filesDir, "game_assets/manifest_local.json").writeText("""{"packs":[{"name":"a.txt","hash":"x"}]}""")
        val (_, next) = runPatcher()
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test fun newerAppVersionDownloadsUpdateAndAsksToInstall() {
        // update.apk is written before serve() so the server can return it; no packs are listed.
        File(served, "packs").mkdirs()
        File(served, "packs/update.apk").writeText("apk bytes")
        serve(emptyMap(), appVersion = 46)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Lets the patcher reach the install step, which must hand over the APK it copied into
        // cacheDir through the FileProvider authority.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val (a, install) = runPatcher()
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.dalsatra.mobile.fileprovider", install.data!!.authority)
        assertEquals("apk bytes", File(a.cacheDir, "update.apk").readText())
    }
}
