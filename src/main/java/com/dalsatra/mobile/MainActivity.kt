/*
 * Drives the pre-game flow of one activity: a login form, a character list, an empire picker, a
 * character creation form and a delete-confirmation overlay. showScreen builds each of these in
 * code inside layoutContent. performLogin hands the credentials to NativeBridge and starts a
 * background thread that pumps NativeBridge.processNetwork until the reported phase is 5. The
 * native side reports progress through the NativeCallback overrides, each of which moves to the UI
 * thread with runOnUiThread and then switches screens or updates tvStatus. State shared between
 * these paths sits in fields such as lastCharCount, pendingCreateSlot and currentScreen. Login
 * music starts in onCreate and stops on game entry or destruction.
 */
package com.dalsatra.mobile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * MainActivity — login / char-select / empire / create-char screens.
 * On successful game entry, launches GameActivity.
 */
class MainActivity : AppCompatActivity(), NativeCallback {

    /**
     * Assigned in onCreate before the first showScreen call. That order is required because
     * buildLoginPanel reads the "remember" flag and the saved credentials from it.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Nothing in this class reassigns the server or channel, so every status line and every
     * connectAuth call uses ServerList.DEFAULT and its first channel. first() throws if that
     * channel list is empty.
     */
    private var selectedServer: ServerConfig = ServerList.DEFAULT
    private var selectedChannel: ChannelInfo = ServerList.DEFAULT.channels.first()
    /**
     * Only onPhaseChanged reads this, to avoid rebuilding the login panel when it is already on
     * screen.
     */
    private var currentScreen = Screen.LOGIN
    /**
     * Set when an empty slot card is tapped, kept unchanged through the empire and create screens,
     * and finally passed to NativeBridge.createCharacter.
     */
    private var pendingCreateSlot = 0
    /**
     * Slot count from onCharacterListReady. buildCharSelectPanel draws exactly this many cards, so
     * at its initial 0 the select screen would list no slots.
     */
    private var lastCharCount = 0
    private var networkThread: Thread? = null
    /**
     * Non-null only after startLoginMusic has fully prepared and started a player. startLoginMusic
     * returns early while it is set, and stopLoginMusic resets it to null.
     */
    private var loginMusic: android.media.MediaPlayer? = null

    // UI refs
    private lateinit var tvStatus: TextView
    /**
     * The single container for every screen and for the delete overlay. Because showScreen clears
     * it, a screen change also discards any open overlay.
     */
    private lateinit var layoutContent: FrameLayout
    /**
     * These are nullable because they exist only after buildLoginPanel runs. After a screen change
     * they still point at the detached login views, so the ?. calls in callbacks then change views
     * that are no longer shown.
     */
    private var etUsername: EditText? = null
    private var etPassword: EditText? = null
    private var btnLogin: TextView? = null
    private var cbRemember: CheckBox? = null

    /**
     * Density is read on every access. Sizes below multiply dp values by it and truncate with
     * toInt; for example, 8 dp at density 2.75 gives 22 px.
     */
    private val dp get() = resources.displayMetrics.density

    /**
     * The asset dir is forwarded first. The layout is inflated before tvStatus and layoutContent
     * are looked up, and prefs is set before showScreen builds a panel that reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Receive asset dir from the launching intent
        val launcherAssetDir = intent.getStringExtra("assetDir")
        if (launcherAssetDir != null) {
            // The icon cache gets the directory first. The try that follows forwards it to
            // NativeBridge and calls setNativeReady only if that call returns without throwing;
            // any exception is swallowed and start-up continues.
            ItemIconCache.setExternalAssetDir(launcherAssetDir)
            // Also pass the external asset dir to the native side
            try { NativeBridge.setExternalAssetDir(launcherAssetDir); ItemIconCache.setNativeReady() } catch (_: Exception) {}
        }

        // Fullscreen immersive (no status bar / nav bar)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // These deprecated flags hide the status and navigation bars. IMMERSIVE_STICKY lets an
        // edge swipe reveal them briefly before they hide again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        setContentView(R.layout.activity_main)
        // The !! makes a missing view id fail right here with a NullPointerException instead of at
        // first use.
        tvStatus = findViewById<TextView>(R.id.tvStatus)!!
        layoutContent = findViewById<FrameLayout>(R.id.layoutContent)!!

        // Registers this activity as the receiver of every NativeCallback method. onResume
        // registers it again, so it is the receiver whenever it comes back to the front.
        NativeBridge.setCallbacks(this)
        prefs = getSharedPreferences("old2_login", Context.MODE_PRIVATE)

        tvStatus.text = "${selectedServer.name} / ${selectedChannel.name}"
        showScreen(Screen.LOGIN)
        startLoginMusic()
    }

    override fun onResume() { super.onResume(); NativeBridge.setCallbacks(this) }

    /**
     * Releases the media player and then calls NativeBridge.shutdown. onGameEntered does not
     * finish this activity, so this runs only when MainActivity itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopLoginMusic()
        NativeBridge.shutdown()
    }

    /**
     * Each value maps to one panel builder. The delete dialog is not a Screen; it is an overlay
     * laid on top of CHAR_SELECT.
     */
    private enum class Screen { LOGIN, CHAR_SELECT, EMPIRE, CREATE }

    /**
     * Every switch clears the container and rebuilds the chosen panel, so no view or typed text
     * survives a screen change. Builders read the current state (prefs, lastCharCount,
     * NativeBridge slot data) at build time.
     */
    private fun showScreen(screen: Screen) {
        currentScreen = screen
        layoutContent.removeAllViews()
        when (screen) {
            Screen.LOGIN       -> buildLoginPanel()
            Screen.CHAR_SELECT -> buildCharSelectPanel()
            Screen.EMPIRE      -> buildEmpirePanel()
            Screen.CREATE      -> buildCreatePanel()
        }
    }

    // ─── LOGIN PANEL ───────────────────────────────────────────

    private fun buildLoginPanel() {
        // panel is the framed outer view that is added to layoutContent at the end. panelContent
        // is the vertical list that each row below is appended to, in display order.
        val (panel, panelContent) = buildPanel()
        panelContent.addView(panelTitle("Logowanie"))
        panelContent.addView(separator())

        // Server / channel label (read-only)
        val tvServer = TextView(this).apply {
            // Shows the fixed server and channel only; this panel has no control for changing
            // them.
            text = selectedServer.name + "  •  " + selectedChannel.name
            textSize = 10f
            setTextColor(Color.rgb(0x60, 0x58, 0x48))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, (8 * dp).toInt())
        }
        panelContent.addView(tvServer)
        panelContent.addView(separator())

        // Username
        panelContent.addView(fieldLabel("LOGIN"))
        // Each rebuild creates new EditText instances and overwrites the fields, so performLogin
        // reads whichever fields are on screen.
        etUsername = EditText(this).apply {
            hint = "Wpisz login"
            textSize = 13f; setTextColor(Color.rgb(0xDC,0xD7,0xC3)); setHintTextColor(Color.rgb(0x50,0x48,0x38))
            background = inputBackground(); setPadding((12*dp).toInt(),(8*dp).toInt(),(12*dp).toInt(),(8*dp).toInt())
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            isSingleLine = true
        }
        panelContent.addView(etUsername, inputFieldLp())

        // Password
        panelContent.addView(fieldLabel("HASŁO"))
        etPassword = EditText(this).apply {
            hint = "Wpisz hasło"
            textSize = 13f; setTextColor(Color.rgb(0xDC,0xD7,0xC3)); setHintTextColor(Color.rgb(0x50,0x48,0x38))
            background = inputBackground(); setPadding((12*dp).toInt(),(8*dp).toInt(),(12*dp).toInt(),(8*dp).toInt())
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            // The masking transformation is set explicitly after inputType, so the typed
            // characters are hidden however inputType configured the field.
            transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
        }
        panelContent.addView(etPassword, inputFieldLp())

        // Remember
        cbRemember = CheckBox(this).apply {
            text = "Zapamiętaj"; textSize = 10f; setTextColor(Color.rgb(0x8C,0x84,0x6E))
            buttonTintList = android.content.res.ColorStateList.valueOf(Color.rgb(0xA0,0x87,0x41))
            // Restores the checkbox from the same "remember" key that performLogin writes.
            isChecked = prefs.getBoolean("remember", false)
            setPadding((4*dp).toInt(),0,0,0)
        }
        val cbLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        cbLp.bottomMargin = (8 * dp).toInt()
        panelContent.addView(cbRemember, cbLp)

        // Restore saved credentials
        if (prefs.getBoolean("remember", false)) {
            // Credentials are filled in only when "remember" was stored as true. The defaults
            // leave a field blank if its key is absent.
            etUsername?.setText(prefs.getString("username",""))
            etPassword?.setText(prefs.getString("password",""))
        }

        panelContent.addView(separator())

        // Login button
        btnLogin = goldButton("ZALOGUJ") { performLogin() }
        panelContent.addView(btnLogin)

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the panel spans the full width at its
        // natural height, centred.
        layoutContent.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
    }

    /**
     * Validates the input on the UI thread, dims the button, saves or clears the credentials, and
     * passes them to NativeBridge.login. All connection work then runs on a new thread. The button
     * is re-enabled by the failure paths below, by onLoginResult(false) or by onPhaseChanged(2).
     */
    private fun performLogin() {
        val user = etUsername?.text?.toString() ?: ""
        val pass = etPassword?.text?.toString() ?: ""
        // isBlank also rejects whitespace-only input, such as a password of three spaces; in that
        // case nothing is sent.
        if (user.isBlank() || pass.isBlank()) { tvStatus.text = "Wpisz login i hasło!"; return }

        tvStatus.text = "Łączenie z ${selectedServer.name}..."
        // With isClickable false, touches no longer fire the click listener, so repeated taps
        // cannot start a second login thread while this one runs.
        btnLogin?.isClickable = false; btnLogin?.alpha = 0.5f

        // The "remember" flag is always written. Username and password are stored only when it is
        // checked and removed otherwise. apply() writes asynchronously without blocking the UI
        // thread.
        prefs.edit().apply {
            putBoolean("remember", cbRemember?.isChecked == true)
            if (cbRemember?.isChecked == true) { putString("username",user); putString("password",pass) }
            else { remove("username"); remove("password") }
            apply()
        }

        // Credentials reach the native side before any connection opens; connectAuth below
        // receives only hosts and ports.
        NativeBridge.login(user, pass)

        // Runs on a plain background thread, so every UI change inside goes through runOnUiThread.
        networkThread = thread {
            // The same host is passed twice, once with the auth port and once with the selected
            // channel's port.
            val okAuth = NativeBridge.connectAuth(selectedServer.host,selectedServer.authPort,
                selectedServer.host, selectedChannel.port)
            // On false, the thread restores the button, shows the host and auth port in the status
            // text, and ends.
            if (!okAuth) {
                runOnUiThread { tvStatus.text = "Nie udało się połączyć z ${selectedServer.host}:${selectedServer.authPort}"; btnLogin?.isClickable=true; btnLogin?.alpha=1f }
                return@thread
            }
            runOnUiThread { tvStatus.text = "Logowanie na ${selectedServer.name} / ${selectedChannel.name}..." }

            // Main loop: process network until phase reaches GAME (5)
            var reconnectAttempts = 0
            // Loops about every 16 ms while connected. It exits only when phase 5 is observed or
            // the disconnect budget runs out. This loop never changes screens; that happens in the
            // NativeCallback methods.
            while (true) {
                if (NativeBridge.isConnected()) {
                    NativeBridge.processNetwork()
                    // The phase is checked right after each processNetwork call. After the break
                    // this thread ends, and nothing here pumps the network again.
                    if (NativeBridge.getCurrentPhase() == 5) break
                    // Any connected pass resets the counter, so the limit counts only consecutive
                    // disconnected checks.
                    reconnectAttempts = 0
                } else {
                    // Not connected: wait, give up after 100 checks
                    if (++reconnectAttempts > 100) {
                        runOnUiThread { tvStatus.text = "Timeout reconnecting to game"; btnLogin?.isClickable=true; btnLogin?.alpha=1f }
                        return@thread
                    }
                    // Each disconnected check waits 100 ms plus the 16 ms below. The check
                    // numbered 101 gives up, after about 100 × 116 ms = 11.6 seconds without a
                    // connection.
                    Thread.sleep(100)
                }
                Thread.sleep(16)
            }
        }
    }

    // ─── CHAR SELECT PANEL ─────────────────────────────────────

    private fun buildCharSelectPanel() {
        val (panel, panelContent) = buildPanel()
        panelContent.addView(panelTitle("Wybierz Postać"))
        panelContent.addView(separator())

        // Empire badge
        val empireId = try { NativeBridge.getEmpireId() } catch (_: Exception) { 0 }
        // The badge appears only for ids 1 to 3. getEmpireId throwing yields 0, which hides the
        // badge, as does any other value.
        if (empireId in 1..3) {
            val (empName, empColor) = empireInfo(empireId)
            val empireRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0,0,0,(6*dp).toInt())
                addView(View(this@MainActivity).apply { background = GradientDrawable().apply { setColor(empColor); cornerRadius=2*dp }
                    layoutParams = LinearLayout.LayoutParams((8*dp).toInt(),(8*dp).toInt()).also { it.marginEnd=(6*dp).toInt() } })
                addView(TextView(this@MainActivity).apply { text="Królestwo: "+empName; textSize=10f; setTextColor(empColor) })
            }
            panelContent.addView(empireRow)
            // This separator under the badge is fainter: alpha 50 instead of the default 80.
            panelContent.addView(separator(50))
        }

        // Indices 4 to 7 repeat 0 to 3, matching jobId = class + gender * 4 from buildCreatePanel.
        // For example, job 6 is class 2 with gender 1.
        val jobNames = arrayOf("Wojownik","Ninja","Sura","Szaman","Wojownik","Ninja","Sura","Szaman")
        // Slots run from 0 to lastCharCount - 1. A slot whose name is empty is treated as free and
        // gets a create card instead.
        for (i in 0 until lastCharCount) {
            val name = NativeBridge.getCharacterSlotName(i)
            val level = NativeBridge.getCharacterSlotLevel(i)
            // The job falls back to 0 if the call throws. Values outside 0..7 show "?".
            val job = try { NativeBridge.getCharacterSlotJob(i) } catch (_: Exception) { 0 }
            if (name.isNotEmpty()) {
                val jobLabel = if (job in 0..7) jobNames[job] else "?"
                // Tapping the card sends only the slot index to selectCharacter. This screen stays
                // until a callback such as onGameEntered changes things.
                panelContent.addView(characterSlotCard(name, level, jobLabel, job,
                    onClick = { tvStatus.text = "Wybrano: $name..."; NativeBridge.selectCharacter(i) },
                    onDelete = { showDeleteDialog(i, name) }))
            } else {
                // The label is 1-based, so slot 0 reads "Slot 1".
                panelContent.addView(emptySlotCard("Slot ${i+1} — Utwórz postać") {
                    pendingCreateSlot = i
                    // All slots are scanned again at tap time. The empire screen appears only if
                    // every slot name is empty; otherwise CREATE opens directly.
                    var hasExisting = false
                    for (j in 0 until lastCharCount) { if (NativeBridge.getCharacterSlotName(j).isNotEmpty()) { hasExisting=true; break } }
                    if (!hasExisting) showScreen(Screen.EMPIRE) else showScreen(Screen.CREATE)
                })
            }
        }

        panelContent.addView(separator())
        // Calls NativeBridge.disconnect and returns to LOGIN at once, without waiting for
        // onDisconnected.
        panelContent.addView(dimButton("Rozłącz") { NativeBridge.disconnect(); showScreen(Screen.LOGIN) })
        layoutContent.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
    }

    // ─── EMPIRE PANEL ──────────────────────────────────────────

    private fun buildEmpirePanel() {
        val (panel, panelContent) = buildPanel()
        panelContent.addView(panelTitle("Wybierz Królestwo"))
        panelContent.addView(separator())
        panelContent.addView(TextView(this).apply {
            text = "Twój wybór jest permanentny.\nWszystkie postacie będą w tym królestwie."
            textSize = 10f; setTextColor(Color.rgb(0x60,0x58,0x48)); gravity = Gravity.CENTER
            setPadding(0,0,0,(10*dp).toInt())
        })
        panelContent.addView(separator())

        // Each triple holds id, label and colour, with the same ids and colours as empireInfo.
        // descs is indexed by list position, so both lists must keep the same order and length.
        val empires = listOf(Triple(1,"Shinsoo",Color.rgb(0xD4,0x40,0x40)),
            Triple(2,"Chunjo",Color.rgb(0xD4,0xB0,0x40)),
            Triple(3,"Jinno",Color.rgb(0x40,0x80,0xD4)))
        val descs = listOf("Królestwo ognia i waleczności","Królestwo światła i porządku","Królestwo wody i mądrości")
        empires.forEachIndexed { i, (id, name, color) ->
            panelContent.addView(empireCard(name, descs[i], color) {
                // Sends the empire id, then shows CREATE after a 300 ms delay posted on
                // layoutContent. pendingCreateSlot keeps the value set by the empty-slot tap.
                NativeBridge.selectEmpire(id)
                tvStatus.text = "Wybrano królestwo: $name"
                layoutContent.postDelayed({ showScreen(Screen.CREATE) }, 300)
            })
        }
        panelContent.addView(separator())
        panelContent.addView(dimButton("Wróć") { showScreen(Screen.CHAR_SELECT) })
        layoutContent.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
    }

    // ─── CREATE CHAR PANEL ─────────────────────────────────────

    private fun buildCreatePanel() {
        val (panel, panelContent) = buildPanel()
        panelContent.addView(panelTitle("Nowa Postać"))
        panelContent.addView(separator())

        panelContent.addView(fieldLabel("KLASA"))
        // These locals are captured by the chip listeners and the create lambda, and every rebuild
        // of this screen resets them to 0.
        var selectedClass = 0
        val classNames = arrayOf("Wojownik","Ninja","Sura","Szaman")
        val classBtns = ArrayList<TextView>()
        // Inside apply, this is the new row: addView puts chips into the row, while
        // panelContent.addView(this, lp) attaches the row itself.
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // Chip widths are in dp: 62 for classes, 90 for genders and 44 for the styles below.
            classNames.forEach { n -> val b = toggleChip(n, 62); classBtns.add(b); addView(b) }
            val lp = LinearLayout.LayoutParams(-1,-2); lp.bottomMargin = (8*dp).toInt()
            panelContent.addView(this, lp)
        }

        panelContent.addView(fieldLabel("PŁEĆ"))
        var selectedGender = 0
        val genderNames = arrayOf("Mężczyzna","Kobieta")
        val genderBtns = ArrayList<TextView>()
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            genderNames.forEach { n -> val b = toggleChip(n, 90); genderBtns.add(b); addView(b) }
            val lp = LinearLayout.LayoutParams(-1,-2); lp.bottomMargin = (8*dp).toInt()
            panelContent.addView(this, lp)
        }

        panelContent.addView(fieldLabel("WYGLĄD"))
        var selectedStyle = 0
        val styleBtns = ArrayList<TextView>()
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // Two appearance chips labelled 1 and 2, stored as 0 and 1 in selectedStyle.
            for (i in 0..1) { val b = toggleChip("${i+1}", 44); styleBtns.add(b); addView(b) }
            val lp = LinearLayout.LayoutParams(-1,-2); lp.bottomMargin = (6*dp).toInt()
            panelContent.addView(this, lp)
        }

        // Restyles all three groups from the current selections after any tap.
        fun updateToggles() {
            updateToggleStyle(classBtns, selectedClass)
            updateToggleStyle(genderBtns, selectedGender)
            updateToggleStyle(styleBtns, selectedStyle)
        }
        classBtns.forEachIndexed { i, b -> b.setOnClickListener { selectedClass=i; updateToggles() } }
        genderBtns.forEachIndexed { i, b -> b.setOnClickListener { selectedGender=i; updateToggles() } }
        styleBtns.forEachIndexed { i, b -> b.setOnClickListener { selectedStyle=i; updateToggles() } }
        // The first call highlights index 0 in each group before any tap.
        updateToggles()

        panelContent.addView(separator())

        // Name input
        panelContent.addView(fieldLabel("NAZWA POSTACI"))
        val etName = EditText(this).apply {
            hint = "2–24 znaków, a-z, 0-9"
            textSize = 12f; setTextColor(Color.rgb(0xDC,0xD7,0xC3)); setHintTextColor(Color.rgb(0x50,0x48,0x38))
            background = inputBackground(); setPadding((10*dp).toInt(),(7*dp).toInt(),(10*dp).toInt(),(7*dp).toInt())
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            // Typing is capped at 24 characters. The 2-character minimum and the allowed
            // characters are checked only on submit.
            filters = arrayOf(InputFilter.LengthFilter(24))
            isSingleLine = true
        }
        panelContent.addView(etName, inputFieldLp())

        // Error message
        val tvErr = TextView(this).apply { text=""; textSize=10f; setTextColor(Color.rgb(0xFF,0x50,0x50)); visibility=View.GONE; setPadding(0,0,0,(4*dp).toInt()) }
        panelContent.addView(tvErr)

        panelContent.addView(separator())
        panelContent.addView(goldButton("UTWÓRZ") {
            // The name is trimmed first, so outer spaces count neither toward the length nor
            // against the regex.
            val name = etName.text.toString().trim()
            if (name.length < 2) { tvErr.text="Nazwa musi mieć min. 2 znaki!"; tvErr.visibility = View.VISIBLE; return@goldButton }
            // Only ASCII letters and digits pass. For example, "Ab1" passes, while "Ab_1" and
            // letters with diacritics fail.
            if (!Regex("^[a-zA-Z0-9]+$").matches(name)) { tvErr.text="Tylko litery (a-z) i cyfry (0-9)!"; tvErr.visibility = View.VISIBLE; return@goldButton }
            tvErr.visibility = View.GONE
            // Packs class and gender into one job id: class 2 with gender 1 gives 2 + 1 * 4 = 6.
            // The select screen's jobNames and jobColors index by the same id.
            val jobId = selectedClass + selectedGender * 4
            tvStatus.text = "Tworzenie postaci..."
            // The result arrives via onCharacterCreateSuccess or onCharacterCreateFailure.
            // Meanwhile the form stays up, so after a failure the typed name is still there for a
            // retry.
            NativeBridge.createCharacter(pendingCreateSlot, name, jobId, selectedStyle)
        })
        panelContent.addView(dimButton("Wróć") { showScreen(Screen.CHAR_SELECT) })

        layoutContent.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
    }

    /**
     * The chip at active gets a brighter fill, a gold stroke and bold light text; all others get
     * the dim style. An active value outside the list's range leaves every chip unselected.
     */
    private fun updateToggleStyle(btns: List<TextView>, active: Int) {
        btns.forEachIndexed { i, b ->
            val sel = i == active
            b.background = GradientDrawable().apply {
                setColor(if (sel) Color.argb(200,0x3C,0x32,0x22) else Color.argb(120,0x1E,0x1A,0x16))
                setStroke(1, if (sel) Color.argb(220,0xA0,0x87,0x41) else Color.argb(100,0x4A,0x3F,0x2E))
                cornerRadius = 2 * dp
            }
            b.setTextColor(if (sel) Color.rgb(0xFF,0xE1,0x8C) else Color.rgb(0x78,0x6E,0x5E))
            b.setTypeface(null, if (sel) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // ─── DELETE CHAR DIALOG ────────────────────────────────────

    private fun showDeleteDialog(slot: Int, charName: String) {
        // A full-size translucent overlay. isClickable makes it consume touches, so the cards
        // underneath cannot be pressed while the dialog is open.
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.argb(180, 0, 0, 0)); isClickable = true
        }
        // Reuses buildPanel for the dialog frame, which sits in the overlay with 20 dp side
        // margins.
        val (dialog, content) = buildPanel()
        content.addView(panelTitle("Usuń Postać"))
        content.addView(separator())

        content.addView(TextView(this).apply {
            text = "Czy na pewno chcesz usunąć postać\n\"$charName\"?"
            textSize = 11f; setTextColor(Color.rgb(0xDC,0xB4,0x8C)); gravity = Gravity.CENTER
            setPadding(0,0,0,(8*dp).toInt())
        })
        content.addView(separator())

        content.addView(fieldLabel("KOD USUWANIA"))
        val etCode = EditText(this).apply {
            hint="Wpisz kod (7 znaków)"; textSize=12f
            setTextColor(Color.rgb(0xDC,0xD7,0xC3)); setHintTextColor(Color.rgb(0x50,0x48,0x38))
            background = inputBackground(); setPadding((12*dp).toInt(),(8*dp).toInt(),(12*dp).toInt(),(8*dp).toInt())
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            // Input is capped at 7 characters, and only emptiness is checked here. Whether the
            // code is accepted shows in the delete callbacks.
            filters = arrayOf(InputFilter.LengthFilter(7))
            isSingleLine = true
        }
        content.addView(etCode, inputFieldLp())

        val tvErr = TextView(this).apply { text=""; textSize=10f; setTextColor(Color.rgb(0xFF,0x50,0x50)); visibility=View.GONE; setPadding(0,0,0,(4*dp).toInt()) }
        content.addView(tvErr)
        content.addView(separator())

        content.addView(TextView(this).apply {
            text = "USUŃ"; textSize=13f; setTextColor(Color.rgb(0xFF,0x78,0x78))
            setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.argb(200,0x3C,0x18,0x18)); setStroke((1.2f*dp).toInt(),Color.argb(180,0xA0,0x37,0x37)); cornerRadius=2*dp
            }
            isClickable = true; isFocusable = true
            layoutParams = LinearLayout.LayoutParams(-1,(36*dp).toInt()).also { it.topMargin=(4*dp).toInt() }
            setOnClickListener {
                val code = etCode.text.toString()
                if (code.isEmpty()) { tvErr.text="Wpisz kod usuwania!"; tvErr.visibility=View.VISIBLE; return@setOnClickListener }
                tvErr.visibility=View.GONE
                tvStatus.text = "Usuwanie postaci..."
                // The overlay is removed right after sending, before any reply arrives.
                // onCharacterDeleteSuccess rebuilds the list, while onCharacterDeleteFailure only
                // sets tvStatus.
                NativeBridge.destroyCharacter(slot, code)
                layoutContent.removeView(overlay)
            }
        })
        // Cancel only removes the overlay; nothing is sent.
        content.addView(dimButton("Anuluj") { layoutContent.removeView(overlay) })

        val dlgLp = FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)
        dlgLp.marginStart = (20*dp).toInt(); dlgLp.marginEnd = (20*dp).toInt()
        overlay.addView(dialog, dlgLp)
        // MATCH_PARENT in both directions makes the overlay cover the whole container. It is added
        // after the char-select panel, so it draws above it.
        layoutContent.addView(overlay, FrameLayout.LayoutParams(-1, -1))
    }

    // ─── NativeCallback ────────────────────────────────────────

    override fun onPhaseChanged(phase: Int) = runOnUiThread {
        // Maps phase numbers to labels, and unknown values show as "PHASE n". The server and
        // channel prefix is always kept.
        val phaseStr = when(phase){ 0->"ROZŁĄCZONO"; 1->"HANDSHAKE..."; 2->"LOGIN"; 3->"WYBIÓR POSTACI"; 4->"ŁADOWANIE..."; 5->"W GRZE!"; else->"PHASE $phase" }
        tvStatus.text = "${selectedServer.name} / ${selectedChannel.name} • $phaseStr"
        // Phase 2 rebuilds LOGIN only if another screen is showing, then re-enables btnLogin. When
        // LOGIN is already up, the panel is not rebuilt and typed text stays.
        if (phase == 2) { if (currentScreen != Screen.LOGIN) showScreen(Screen.LOGIN); btnLogin?.isClickable=true; btnLogin?.alpha=1f }
    }

    /**
     * On success only the status changes; the select screen appears once onCharacterListReady
     * arrives. On failure the login button becomes tappable again.
     */
    override fun onLoginResult(success: Boolean, message: String) = runOnUiThread {
        if (success) { tvStatus.text = "Zalogowano! Wybierz postać..." }
        else { tvStatus.text = "Błąd logowania: $message"; btnLogin?.isClickable=true; btnLogin?.alpha=1f }
    }

    /**
     * The count is stored before the rebuild so buildCharSelectPanel draws that many slots.
     */
    override fun onCharacterListReady(count: Int) = runOnUiThread { lastCharCount = count; showScreen(Screen.CHAR_SELECT) }

    /**
     * Returns to the list without changing lastCharCount. The rebuild re-reads slot names from
     * NativeBridge.
     */
    override fun onCharacterCreateSuccess(slot: Int) = runOnUiThread { tvStatus.text="Postać utworzona!"; showScreen(Screen.CHAR_SELECT) }

    override fun onCharacterCreateFailure(type: Int) = runOnUiThread {
        // Failure type 1 has its own message, and every other type gets the generic one. The
        // create form stays open.
        tvStatus.text = if (type==1) "Nazwa nie może być taka sama jak login!" else "Nie udało się utworzyć postaci.\nNazwa jest zajęta lub niedozwolona."
    }

    override fun onCharacterDeleteSuccess(slot: Int) = runOnUiThread { tvStatus.text="Postać została usunięta!"; showScreen(Screen.CHAR_SELECT) }

    /**
     * The dialog is already closed at this point, so retrying needs a new tap on the slot's ✕.
     */
    override fun onCharacterDeleteFailure() = runOnUiThread { tvStatus.text = "Nie udało się usunąć postaci.\nNieprawidłowy kod usuwania." }

    /**
     * Stops the music first; onDisconnected restarts it later.
     */
    override fun onGameEntered() = runOnUiThread {
        stopLoginMusic()
        tvStatus.text = "Wchodzę do gry..."
        startActivity(Intent(this, GameActivity::class.java))
        // MainActivity is not finished; it stays behind GameActivity
    }

    /**
     * This and the other empty overrides below ignore in-game events; only the callbacks with
     * bodies change this activity.
     */
    override fun onCharacterNameTag(vid: Int, name: String, level: Int, type: Int, empire: Int, alignment: Int, guildName: String) {}
    override fun onPlayerStatsUpdate(hp: Int, maxHp: Int, sp: Int, maxSp: Int, exp: Long, nextExp: Long, level: Int) {}
    override fun onPlayerDead() {}
    override fun onPlayerRevive() {}
    override fun onSkillLevelUpdate() {}
    override fun onSkillCooldownEnd(skillVnum: Int) {}
    override fun onSkillGroupChange(group: Int) {}
    override fun onQuestUpdate() {}
    override fun onQuestConfirm(message: String, timeout: Int, requestPID: Int) {}
    override fun onInventoryUpdate() {}
    /**
     * Returns to LOGIN and restarts the music; startLoginMusic returns early if a player is still
     * set. The rebuilt login panel has a fresh, clickable button.
     */
    override fun onDisconnected() = runOnUiThread {
        tvStatus.text = "Rozłączono!"
        showScreen(Screen.LOGIN)
        startLoginMusic()
    }

    override fun onShopOpen(vnums: IntArray, prices: IntArray, counts: IntArray) {}
    override fun onShopClose() {}
    override fun onShopError(error: String) {}
    override fun onExchangeStart(partnerName: String) {}
    override fun onExchangeItemAdd(isMe: Boolean, vnum: Int, pos: Int, count: Int) {}
    override fun onExchangeItemDel(isMe: Boolean, pos: Int) {}
    override fun onExchangeGoldAdd(isMe: Boolean, gold: Int) {}
    override fun onExchangeAccept(isMe: Boolean, accepted: Boolean) {}
    override fun onExchangeEnd() {}
    override fun onExchangeError(error: String) {}
    override fun onAffectUpdate(affectType: Int, added: Boolean, duration: Long) {}
    override fun onRefineOpen(pos: Int, type: Int, resultVnum: Int, cost: Int, prob: Int, matVnums: IntArray, matCounts: IntArray) {}
    override fun onDamageNumber(vid: Int, damage: Int, flag: Int) {}
    override fun onTargetInfo(vid: Int, name: String, hpPercent: Int, type: Int) {}
    override fun onTargetClear() {}
    override fun onChatBubble(vid: Int, message: String) {}
    override fun onChatMessage(type: Int, message: String) {}
    override fun onMapLoaded() {}
    override fun onSafeboxOpen(bSize: Int) {}
    override fun onSafeboxUpdate() {}
    override fun onSafeboxGoldChange(gold: Int) {}
    override fun onSafeboxPasswordRequest() {}
    override fun onScriptDialog(skin: Int, text: String) {}
    override fun onPartyInvite(leaderVID: Int, leaderName: String) {}
    override fun onMountChanged(mountVnum: Int) {}
    override fun onCharacterNameTagRemove(vid: Int) {}
    override fun onQuickSlotUpdate() {}
    override fun onItemShopOpen(dailyRewardDay: Int, dataTime: Int, accountId: Int) {}
    override fun onItemShopClose() {}
    override fun onItemShopDailyReward(day: Int, vnums: IntArray, counts: IntArray) {}
    override fun onItemShopRewardStatus(gotReward: Int) {}
    override fun onItemShopCoins(type: Int, coins: Int) {}
    override fun onItemShopCategories(indices: IntArray, names: Array<String>, parents: IntArray) {}
    override fun onItemShopItems(ids: IntArray, vnums: IntArray, counts: IntArray, prices: IntArray, priceTypes: IntArray, categories: IntArray, discounts: IntArray, discountTimes: IntArray, limitedTimes: IntArray, limitedCounts: IntArray, addTimes: IntArray) {}
    override fun onItemShopBuyStats(ids: IntArray, categories: IntArray, buyCounts: IntArray) {}
    override fun onItemShopClear() {}
    override fun onItemShopError(errorCode: Int) {}

    /**
     * Loops an APK asset at half volume, and prepare() runs synchronously on the calling thread.
     * Any failure, such as a missing asset, is swallowed before the field is assigned, so
     * loginMusic stays null and a later call tries again.
     */
    private fun startLoginMusic() {
        if (loginMusic != null) return
        try {
            val afd = assets.openFd("media/loginmiusic.mp3")
            loginMusic = android.media.MediaPlayer().apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                isLooping = true
                setVolume(0.5f, 0.5f)
                prepare()
                start()
            }
        } catch (_: Exception) {}
    }

    /**
     * stop and release are guarded separately, so a failing stop still leads to release. The field
     * is cleared either way.
     */
    private fun stopLoginMusic() {
        loginMusic?.apply { try { stop() } catch (_: Exception) {}; try { release() } catch (_: Exception) {} }
        loginMusic = null
    }

    /**
     * Returns the outer frame for positioning and the vertical content list for rows. The content
     * sits in an inner frame inset by 4 dp, and 5 dp squares mark the outer corners.
     */
    private fun buildPanel(): Pair<FrameLayout, LinearLayout> {
        // Outer shell
        val outer = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(250, 0x14, 0x12, 0x0E)); setStroke((1.5f*dp).toInt(),Color.argb(220,0x8C,0x73,0x37)); cornerRadius=3*dp
            }
        }
        // Inner frame
        val inner = FrameLayout(this).apply {
            background = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1,Color.argb(140,0x60,0x4F,0x2E)); cornerRadius=2*dp }
        }
        val mg = (4*dp).toInt()
        val ilp = FrameLayout.LayoutParams(-1,-1); ilp.setMargins(mg,mg,mg,mg)
        outer.addView(inner, ilp)
        // Corner accents
        val cs = (5*dp).toInt()
        // FrameLayout gravity pins one accent square to each of the four corners.
        for (gravity in listOf(Gravity.TOP or Gravity.START, Gravity.TOP or Gravity.END, Gravity.BOTTOM or Gravity.START, Gravity.BOTTOM or Gravity.END)) {
            val corner = View(this).apply {
                background = GradientDrawable().apply { setColor(Color.argb(200,0xA0,0x87,0x41)); cornerRadius=1*dp }
            }
            outer.addView(corner, FrameLayout.LayoutParams(cs,cs,gravity))
        }
        // Content
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding((16*dp).toInt(),(12*dp).toInt(),(16*dp).toInt(),(12*dp).toInt())
        }
        inner.addView(content, FrameLayout.LayoutParams(-1,-2))
        return Pair(outer, content)
    }

    private fun panelTitle(text: String) = TextView(this).apply {
        this.text = text; textSize=16f; setTextColor(Color.rgb(0xFF,0xE1,0x8C))
        gravity = Gravity.CENTER; setTypeface(null,Typeface.BOLD)
        setPadding(0,(2*dp).toInt(),0,(6*dp).toInt())
    }

    /**
     * alpha defaults to 80. The height is 1 dp truncated, so at a density of 0.75 the line becomes
     * 0 px.
     */
    private fun separator(alpha: Int = 80) = View(this).apply {
        background = GradientDrawable().apply { setColor(Color.argb(alpha,0x6E,0x5D,0x35)) }
        layoutParams = LinearLayout.LayoutParams(-1,(1*dp).toInt()).also { it.bottomMargin=(8*dp).toInt() }
    }

    private fun fieldLabel(text: String) = TextView(this).apply {
        this.text = text; textSize=9f; setTextColor(Color.rgb(0xA0,0x96,0x78))
        letterSpacing=0.2f; setPadding(0,(2*dp).toInt(),0,(4*dp).toInt())
    }

    private fun inputBackground() = GradientDrawable().apply {
        setColor(Color.argb(200,0x0E,0x0C,0x0A)); setStroke(1,Color.argb(160,0x5A,0x4D,0x30)); cornerRadius=2*dp
    }

    /**
     * Builds a new LayoutParams on each call, so every field gets its own instance rather than
     * sharing one.
     */
    private fun inputFieldLp() = LinearLayout.LayoutParams(-1,-2).also { it.bottomMargin=(10*dp).toInt() }

    /**
     * The primary action is a 36 dp full-width TextView; dimButton below is the 32 dp secondary
     * version.
     */
    private fun goldButton(label: String, onClick: () -> Unit) = TextView(this).apply {
        text=label; textSize=13f; setTextColor(Color.rgb(0xFF,0xE1,0x8C)); setTypeface(null,Typeface.BOLD); gravity=Gravity.CENTER
        background = GradientDrawable().apply { setColor(Color.argb(200,0x32,0x2C,0x1E)); setStroke((1.2f*dp).toInt(),Color.argb(180,0x82,0x6E,0x37)); cornerRadius=2*dp }
        isClickable=true; isFocusable=true
        layoutParams = LinearLayout.LayoutParams(-1,(36*dp).toInt()).also { it.topMargin=(4*dp).toInt() }
        setOnClickListener { onClick() }
    }

    private fun dimButton(label: String, onClick: () -> Unit) = TextView(this).apply {
        text=label; textSize=11f; setTextColor(Color.rgb(0xA0,0x91,0x6E)); gravity=Gravity.CENTER
        background = GradientDrawable().apply { setColor(Color.argb(140,0x23,0x1E,0x16)); setStroke(1,Color.argb(120,0x5A,0x4E,0x2D)); cornerRadius=2*dp }
        isClickable=true; isFocusable=true
        layoutParams = LinearLayout.LayoutParams(-1,(32*dp).toInt()).also { it.topMargin=(4*dp).toInt() }
        setOnClickListener { onClick() }
    }

    /**
     * Builds a 48 dp row holding a job-coloured stripe, the name with job and level, a ✕ box and a
     * ▶ marker. The ✕ is clickable on its own, so tapping it runs onDelete instead of the row's
     * onClick.
     */
    private fun characterSlotCard(
        name: String, level: Int, jobName: String, jobId: Int,
        onClick: () -> Unit, onDelete: () -> Unit
    ): View {
        // Eight colours indexed by job id, repeating for ids 4 to 7 as jobNames does. Out-of-range
        // ids get a neutral colour.
        val jobColors = arrayOf(
            Color.rgb(0xDC,0x3C,0x3C), Color.rgb(0x3C,0xC8,0x3C), Color.rgb(0xA0,0x3C,0xDC),
            Color.rgb(0x3C,0xA0,0xDC), Color.rgb(0xDC,0x3C,0x3C), Color.rgb(0x3C,0xC8,0x3C),
            Color.rgb(0xA0,0x3C,0xDC), Color.rgb(0x3C,0xA0,0xDC)
        )
        val jobColor = if (jobId in 0..7) jobColors[jobId] else Color.rgb(0x82,0x6E,0x37)

        // Main row
        val row = LinearLayout(this).apply {
            orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.argb(200,0x32,0x2C,0x1E)); setStroke(1,Color.argb(180,0x82,0x6E,0x37)); cornerRadius=2*dp
            }
            isClickable=true; isFocusable=true
            layoutParams = LinearLayout.LayoutParams(-1,(48*dp).toInt()).also { it.topMargin=(4*dp).toInt() }
            setOnClickListener { onClick() }
        }
        row.addView(View(this).apply { background = GradientDrawable().apply { setColor(jobColor); cornerRadius=1*dp }
            layoutParams = LinearLayout.LayoutParams((3*dp).toInt(),-1).also { it.setMargins((5*dp).toInt(),(7*dp).toInt(),(10*dp).toInt(),(7*dp).toInt()) } })

        val info = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; gravity=Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 gives the text column all the space left after the stripe and
            // the two fixed-size items.
            layoutParams = LinearLayout.LayoutParams(0,-1,1f) }
        info.addView(TextView(this).apply { text=name; textSize=13f; setTextColor(Color.rgb(0xFF,0xE1,0x8C)); setTypeface(null,Typeface.BOLD); isSingleLine=true })
        info.addView(TextView(this).apply { text="$jobName  •  Poz. $level"; textSize=9f; setTextColor(Color.rgb(0xA0,0x96,0x78)) })
        row.addView(info)

        row.addView(TextView(this).apply { text="✕"; textSize=14f; setTextColor(Color.rgb(0xA0,0x3C,0x3C)); gravity=Gravity.CENTER
            background = GradientDrawable().apply { setColor(Color.argb(120,0x32,0x14,0x14)); setStroke(1,Color.argb(100,0xA0,0x37,0x37)); cornerRadius=2*dp }
            isClickable=true; isFocusable=true; setPadding((6*dp).toInt(),0,(6*dp).toInt(),0)
            layoutParams = LinearLayout.LayoutParams((28*dp).toInt(),(28*dp).toInt()).also { it.marginEnd=(8*dp).toInt() }
            setOnClickListener { onDelete() } })
        row.addView(TextView(this).apply { text="▶"; textSize=12f; setTextColor(Color.rgb(0x60,0x58,0x48)); setPadding(0,0,(12*dp).toInt(),0) })
        return row
    }

    private fun emptySlotCard(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = "+   $label"; textSize=11f; setTextColor(Color.rgb(0x60,0x58,0x48)); gravity=Gravity.CENTER
        background = GradientDrawable().apply { setColor(Color.argb(100,0x1C,0x18,0x12)); setStroke(1,Color.argb(80,0x50,0x46,0x2D)); cornerRadius=2*dp }
        isClickable=true; isFocusable=true
        layoutParams = LinearLayout.LayoutParams(-1,(40*dp).toInt()).also { it.topMargin=(4*dp).toInt() }
        setOnClickListener { onClick() }
    }

    private fun empireCard(name: String, desc: String, color: Int, onClick: () -> Unit): View {
        val card = LinearLayout(this).apply {
            orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.argb(200,0x32,0x2C,0x1E))
                // The stroke uses the card colour's RGB at alpha 120, a fainter outline than the
                // solid stripe.
                setStroke(1, Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)))
                cornerRadius=3*dp
            }
            isClickable=true; isFocusable=true
            layoutParams = LinearLayout.LayoutParams(-1,(56*dp).toInt()).also { it.topMargin=(5*dp).toInt() }
            setOnClickListener { onClick() }
        }
        card.addView(View(this).apply { background = GradientDrawable().apply { setColor(color); cornerRadius=2*dp }
            layoutParams = LinearLayout.LayoutParams((4*dp).toInt(),-1).also { it.setMargins((6*dp).toInt(),(8*dp).toInt(),(12*dp).toInt(),(8*dp).toInt()) } })
        val text = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; gravity=Gravity.CENTER_VERTICAL }
        text.addView(TextView(this).apply { this.text=name; textSize=15f; setTextColor(color); setTypeface(null,Typeface.BOLD) })
        text.addView(TextView(this).apply { this.text=desc; textSize=9f; setTextColor(Color.rgb(0x8C,0x84,0x6E)) })
        card.addView(text)
        return card
    }

    /**
     * Chips get no colours or listener here. updateToggleStyle styles them, and buildCreatePanel
     * attaches the listeners.
     */
    private fun toggleChip(label: String, widthDp: Int) = TextView(this).apply {
        text=label; textSize=10f; gravity=Gravity.CENTER; setPadding((4*dp).toInt(),(3*dp).toInt(),(4*dp).toInt(),(3*dp).toInt())
        isClickable=true; isFocusable=true
        layoutParams = LinearLayout.LayoutParams((widthDp*dp).toInt(),(28*dp).toInt()).also { it.marginEnd=(4*dp).toInt() }
    }

    /**
     * Uses the same ids, names and colours as the list in buildEmpirePanel. Any other id yields
     * "?" in grey, although the badge code calls this only for 1 to 3.
     */
    private fun empireInfo(id: Int) = when(id) {
        1 -> Pair("Shinsoo", Color.rgb(0xD4,0x40,0x40))
        2 -> Pair("Chunjo",  Color.rgb(0xD4,0xB0,0x40))
        3 -> Pair("Jinno",   Color.rgb(0x40,0x80,0xD4))
        else -> Pair("?",    Color.rgb(0x60,0x58,0x48))
    }
}
