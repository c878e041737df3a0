/*
 * Runs the login screen under Robolectric: music, login checks, the remembered login, character
 * select, empire choice, character creation and deletion, and the start of the game. Each test
 * shuts the engine down first and records every activity it launches. @After then interrupts and
 * joins each one's private networkThread by reflection, since that thread keeps polling the engine
 * until the game starts. Results of engine round trips are read from the status line with
 * waitStatus; purely local checks are asserted at once.
 */
package com.dalsatra.mobile

import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val started = mutableListOf<MainActivity>()
    /**
     * The status shown when the server refuses a name.
     */
    private val taken = "Nie udało się utworzyć postaci.\nNazwa jest zajęta lub niedozwolona."

    @Before fun freshWorld() = NativeBridge.shutdown()

    /**
     * Stops every launched activity's login thread, even when the test failed.
     */
    @After fun stopThreads() = started.forEach(::stopNetwork)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it.get() }
    private fun start() = launch().get()

    /** Ends the activity's login thread, which otherwise polls the engine until the game starts. */
    private fun stopNetwork(a: MainActivity) {
        // Reads the private field named networkThread, so renaming it breaks these tests.
        val f = MainActivity::class.java.getDeclaredField("networkThread").apply { isAccessible = true }
        val t = f.get(a) as Thread? ?: return
        // Swallows whatever the thread throws when interrupted, so it does not surface in another
        // test.
        t.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        t.interrupt()
        // Waits up to 5 s for the thread to end.
        t.join(5000)
    }

    private val MainActivity.root: View get() = window.decorView
    private val MainActivity.status get() = findViewById<TextView>(R.id.tvStatus)!!.text.toString()
    /**
     * Assumes the login screen has exactly one CheckBox, the remember box.
     */
    private fun MainActivity.remember() = root.allViews().filterIsInstance<CheckBox>().single()

    private fun MainActivity.waitStatus(s: String) = waitFor("status '$s'") { status == s }

    /** Logs in as tester and waits for the character select. */
    private fun loggedInController() = launch().apply {
        get().login("tester", "haslo123")
        waitFor("the character select") { get().root.hasText("Wybierz Postać") }
    }
    private fun loggedIn() = loggedInController().get()

    /** Clicks the card (character or empire) whose title is name. */
    private fun MainActivity.clickCard(name: String) =
        assertTrue((root.textViews(name).single().parent.parent as View).performClick())

    @Test fun loginMusicLoopsOnTheLoginScreenAndStopsWhenTheGameStarts() {
        // The host's part: an asset's source is named by its offset, and the player is told the media's length.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }
        // Builds the DataSource from the same asset fd, so it matches the player's source.
        val music = RuntimeEnvironment.getApplication().assets.openFd("media/loginmiusic.mp3")
            .use { DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length) }
        // Registers a 60 s length for that source so the player can be prepared.
        ShadowMediaPlayer.addMediaInfo(music, ShadowMediaPlayer.MediaInfo(60000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer created, to prove only one exists.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        val a = start()
        val player = players.single()
        assertEquals(music, shadowOf(player).dataSource)
        assertTrue(player.isPlaying && player.isLooping)

        a.login("tester", "haslo123")
        waitFor("the character select") { a.root.hasText("Wybierz Postać") }
        // The music keeps playing through character select.
        assertTrue(player.isPlaying)
        a.clickCard("Mira")
        a.waitStatus("Wchodzę do gry...")
        // END means the player was released once the game started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(1, players.size)
    }

    @Test fun turningThePhoneKeepsTheCharacterListAndTheGameStillStarts() {
        val c = loggedInController()
        val a = c.get()
        c.configurationChange(Configuration(a.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 800; screenHeightDp = 480
        })
        // The same instance means the rotation was handled without recreating the activity.
        assertSame(a, c.get())
        assertTrue(a.root.hasText("Borys"))
        // The connection survives the rotation.
        assertTrue(NativeBridge.isConnected())
        a.clickCard("Mira")
        a.waitStatus("Wchodzę do gry...")
        assertEquals(GameActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun loginNeedsBothFieldsAndRejectsWrongCredentials() {
        val a = start()
        a.root.clickText("ZALOGUJ")
        assertEquals("Wpisz login i hasło!", a.status)
        a.field("Wpisz login").setText("tester")
        // A password of only spaces counts as empty.
        a.field("Wpisz hasło").setText("   ")
        a.root.clickText("ZALOGUJ")
        assertEquals("Wpisz login i hasło!", a.status)

        a.login("tester", "zlehaslo")
        a.waitStatus("Błąd logowania: Nieprawidłowy login lub hasło.")
        assertTrue(a.root.hasText("ZALOGUJ"))
        assertFalse(a.root.hasText("Wybierz Postać"))
        val button = a.root.textViews("ZALOGUJ").single()
        // After a failed login the button is usable again: clickable and fully opaque.
        assertTrue(button.isClickable && button.alpha == 1f)
    }

    @Test fun loginShowsSlotsAndEmpireAndRozlaczReturnsToLogin() {
        val a = loggedIn()
        assertTrue(a.status.endsWith("• WYBIÓR POSTACI"))
        assertTrue(a.root.hasText("Królestwo: Chunjo"))
        assertTrue(a.root.hasText("Borys"))
        assertTrue(a.root.hasText("Wojownik  •  Poz. 35"))
        assertTrue(a.root.hasText("Mira"))
        assertTrue(a.root.hasText("Ninja  •  Poz. 12"))
        assertTrue(a.root.hasText("Slot 3 — Utwórz postać"))
        assertTrue(a.root.hasText("Slot 4 — Utwórz postać"))
        // Slot 1 holds a character, so it offers no creation.
        assertFalse(a.root.hasText("Slot 1 — Utwórz postać"))

        a.root.clickText("Rozłącz")
        waitFor("the login screen") { a.root.hasText("ZALOGUJ") }
        assertFalse(a.root.hasText("Borys"))
        // Rozłącz also ends the engine connection.
        assertFalse(NativeBridge.isConnected())
    }

    @Test fun zapamietajFillsTheFieldsOnTheNextStartUntilUnchecked() {
        val first = start()
        assertFalse(first.remember().isChecked)
        first.remember().isChecked = true
        first.login("tester", "haslo123")
        waitFor("the character select") { first.root.hasText("Wybierz Postać") }
        // Each activity's thread is stopped before the next start, so only one session polls at a
        // time.
        stopNetwork(first)

        val second = start()
        assertTrue(second.remember().isChecked)
        assertEquals("tester", second.field("Wpisz login").text.toString())
        assertEquals("haslo123", second.field("Wpisz hasło").text.toString())
        second.remember().isChecked = false
        second.root.clickText("ZALOGUJ")
        waitFor("the character select") { second.root.hasText("Wybierz Postać") }
        stopNetwork(second)

        val third = start()
        assertFalse(third.remember().isChecked)
        assertEquals("", third.field("Wpisz login").text.toString())
        assertEquals("", third.field("Wpisz hasło").text.toString())
        // Unchecking drops the saved password from the old2_login preferences.
        assertFalse(third.getSharedPreferences("old2_login", 0).contains("password"))
    }

    @Test fun accountWithoutEmpireChoosesOneBeforeCreating() {
        val a = start()
        a.login("nowy", "haslo123")
        waitFor("the character select") { a.root.hasText("Wybierz Postać") }
        // An account without an empire shows no empire line, and all 4 slots are free.
        assertFalse(a.root.hasText("Królestwo:"))
        assertEquals(4, a.root.textViews("Utwórz postać").size)

        a.root.clickText("Slot 1 — Utwórz postać")
        assertTrue(a.root.hasText("Wybierz Królestwo"))
        a.clickCard("Jinno")
        assertEquals("Wybrano królestwo: Jinno", a.status)
        // Lets 300 ms pass on the main looper so the screen moves on to the creator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(a.root.hasText("Nowa Postać"))

        a.root.clickText("Wróć")
        // Going back shows the chosen empire on the list.
        assertTrue(a.root.hasText("Królestwo: Jinno"))
    }

    @Test fun createChecksTheNameLocallyThenOnTheServer() {
        val a = loggedIn()
        a.root.clickText("Slot 3 — Utwórz postać")
        assertTrue(a.root.hasText("Nowa Postać"))
        val name = a.field("2–24 znaków, a-z, 0-9")
        val before = a.status
        name.setText(" a ")
        a.root.clickText("UTWÓRZ")
        assertTrue(a.root.hasText("Nazwa musi mieć min. 2 znaki!"))
        name.setText("Zły_1")
        a.root.clickText("UTWÓRZ")
        assertTrue(a.root.hasText("Tylko litery (a-z) i cyfry (0-9)!"))
        // Local name errors leave the status line as it was.
        assertEquals(before, a.status)

        name.setText("Borys")
        a.root.clickText("UTWÓRZ")
        // A taken name is refused by the server, and the local error text is cleared.
        a.waitStatus(taken)
        assertFalse(a.root.hasText("Tylko litery"))
        name.setText("tester")
        a.root.clickText("UTWÓRZ")
        // A name equal to the login is refused too, and the creator stays open.
        a.waitStatus("Nazwa nie może być taka sama jak login!")
        assertTrue(a.root.hasText("Nowa Postać"))

        a.root.clickText("Sura")
        a.root.clickText("Kobieta")
        name.setText("Jaga2")
        a.root.clickText("UTWÓRZ")
        a.waitStatus("Postać utworzona!")
        assertTrue(a.root.hasText("Jaga2"))
        assertTrue(a.root.hasText("Sura  •  Poz. 1"))
        // Slot 3 is index 2.
        assertEquals(6, NativeBridge.getCharacterSlotJob(2)) // what the app sent: class + 4 * gender
        assertFalse(a.root.hasText("Slot 3 — Utwórz postać"))
        assertTrue(a.root.hasText("Slot 4 — Utwórz postać"))
    }

    @Test fun deleteNeedsTheDeleteCode() {
        val a = loggedIn()
        // The first ✕ belongs to the first character.
        a.root.textViews("✕").first().performClick()
        assertTrue(a.root.hasText("\"Borys\""))
        a.root.clickText("USUŃ")
        // An empty code is refused locally.
        assertTrue(a.root.hasText("Wpisz kod usuwania!"))

        a.field("Wpisz kod (7 znaków)").setText("7654321")
        a.root.clickText("USUŃ")
        // A wrong code closes the dialog and keeps the character.
        a.waitStatus("Nie udało się usunąć postaci.\nNieprawidłowy kod usuwania.")
        assertFalse(a.root.hasText("Usuń Postać"))
        assertTrue(a.root.hasText("Borys"))

        a.root.textViews("✕").first().performClick()
        a.field("Wpisz kod (7 znaków)").setText("1234567")
        a.root.clickText("USUŃ")
        a.waitStatus("Postać została usunięta!")
        assertFalse(a.root.hasText("Borys"))
        assertTrue(a.root.hasText("Slot 1 — Utwórz postać"))
        assertTrue(a.root.hasText("Mira"))
    }

    @Test fun pickingACharacterStartsTheGame() {
        val a = loggedIn()
        a.clickCard("Mira")
        // This status shows at once on the tap; the entering status follows after the engine
        // answers.
        assertEquals("Wybrano: Mira...", a.status)
        a.waitStatus("Wchodzę do gry...")
        assertEquals(GameActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
