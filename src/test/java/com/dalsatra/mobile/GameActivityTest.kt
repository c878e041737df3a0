/*
 * Runs the game screen under Robolectric with the real startup path. Each test shuts the engine
 * down, logs in through MainActivity, takes the Intent it starts, builds GameActivity from it and
 * waits for the map. Chat commands such as /target, /shop, /safebox, /talk and /invite make the
 * engine send events, and the tests then tap views found by text or tag. Because events arrive
 * through the activity's network thread and reach views via posted tasks, checks after an engine
 * round trip use waitFor; checks that follow a local click are asserted at once.
 */
package com.dalsatra.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The game screen as MainActivity starts it, against the engine stand-in's world (stubs/engine/world.txt). */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private var mainCtl: ActivityController<MainActivity>? = null
    private var gameCtl: ActivityController<GameActivity>? = null
    /**
     * Throws if a test reads it before enterGame has built the game activity.
     */
    private val game get() = gameCtl!!.get()
    private val root: View get() = game.window.decorView

    /**
     * Runs before each test and ahead of any login, so every session starts after a shutdown call
     * to the engine.
     */
    @Before fun freshWorld() = NativeBridge.shutdown()

    /**
     * The game activity is destroyed first, which ends its network loop through onDestroy.
     */
    @After fun close() { gameCtl?.destroy(); mainCtl?.destroy() }

    /** Logs in as tester, picks Borys and starts the GameActivity MainActivity asks for; waits for the map. */
    private fun enterGame() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { mainCtl = it }.get()
        val screen = main.window.decorView
        main.login("tester", "haslo123")
        waitFor("the character list") { screen.hasText("Borys") }
        tap(screen, "Borys")
        var start: Intent? = null
        // nextStartedActivity hands over each recorded Intent only once, so the loop keeps asking
        // until MainActivity has started something.
        waitFor("MainActivity to start the game") { start = shadowOf(main).nextStartedActivity; start != null }
        assertEquals(GameActivity::class.java.name, start!!.component!!.className)
        // Built from MainActivity's own Intent, so the game screen gets whatever that Intent
        // carries.
        gameCtl = Robolectric.buildActivity(GameActivity::class.java, start).setup()
        // Only onMapLoaded hides the loading overlay, so this waits for that event.
        waitFor("the map to load") { view<View>(R.id.layoutLoading).visibility == View.GONE }
    }

    private fun <T : View> view(id: Int): T = game.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun chat() = view<TextView>(R.id.tvChat).text
    private fun say(line: String) { game.etChatInput.setText(line); view<View>(R.id.btnSendChat).performClick() }
    /**
     * Formats with the default locale's grouping, e.g. 119800 becomes "119,800 Yang" in an English
     * locale.
     */
    private fun yang(n: Long) = String.format("%,d Yang", n)
    private fun <T : View> tagged(tag: String): T = root.findViewWithTag(tag) ?: error("no view tagged $tag")
    /** Item cells of a grid: its children past the background slots. */
    private fun ViewGroup.items(backgrounds: Int) = childCount - backgrounds

    /** Shown text views under v whose text is exactly s. */
    private fun exact(v: View, s: String) = v.allViews().filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == s }

    /** Clicks v or the nearest parent that listens for clicks, as a finger on it would. */
    private fun tap(v: View) {
        var t = v
        // Walks up the parents; reaching the root without a click listener fails the test.
        while (!t.hasOnClickListeners()) t = t.parent as? View ?: error("nothing clickable around $v")
        assertTrue(t.performClick())
    }
    private fun tap(under: View, s: String) = tap(exact(under, s).firstOrNull() ?: error("no view with text '$s'"))

    /** Makes the character vid the target, as the stand-in's /target does, and waits for its name in the target bar. */
    private fun target(vid: Int, name: String) {
        say("/target $vid")
        waitFor("the target") { text(R.id.tvTargetName) == name }
    }

    private fun centre(v: View): Pair<Float, Float> {
        // Screen coordinates, to match what dispatchTouchEvent receives. A 40×40 view at (100,
        // 200) gives (120, 220).
        val l = IntArray(2).also { v.getLocationOnScreen(it) }
        return l[0] + v.width / 2f to l[1] + v.height / 2f
    }

    private fun touch(action: Int, at: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are equal; for MOVE and UP, the long press has been timed by
        // the looper in between.
        val e = MotionEvent.obtain(t, t, action, at.first, at.second, 0)
        // Goes through the activity's dispatchTouchEvent, so the inventory and safebox drag
        // handlers see the event before any view.
        game.dispatchTouchEvent(e)
        e.recycle()
    }

    @Test fun mapLoadHidesLoadingAndHudShowsStats() {
        enterGame()
        assertFalse(root.hasText("Ładowanie mapy"))
        waitFor("the player's stats") { text(R.id.tvHp) == "980 / 1250" }
        assertEquals("310 / 420", text(R.id.tvMp))
        assertEquals("48200 / 90000", text(R.id.tvExp))
        assertEquals("Poz. 35", text(R.id.tvLevel))
        val frame = view<View>(R.id.frameHp)
        val bar = view<View>(R.id.viewHpBar)
        waitFor("the HP bar to fit its frame") { frame.width > 0 && bar.width > 0 }
        // The bar should be 980/1250 of the frame, within 1 px since fitBar truncates to Int. A
        // 300 px frame gives 235.2, so 235.
        assertEquals(frame.width * 980.0 / 1250, bar.width.toDouble(), 1.0)
    }

    @Test fun chatLineGoesOutAndComesBackWithItsColours() {
        enterGame()
        say("Witajcie")
        // sendChat clears the field at once, before the server echoes the line back.
        assertEquals("", game.etChatInput.text.toString())
        waitFor("the line to come back") { "Borys : Witajcie" in chat().toString() }

        say("|cffff0000Czerwony|r tekst")
        waitFor("the coloured line to come back") { "Borys : Czerwony tekst" in chat().toString() }
        val shown = chat() as Spanned
        // The colour codes are stripped from the shown text.
        assertFalse('|' in shown)
        fun colourAt(i: Int) = shown.getSpans(i, i + 1, ForegroundColorSpan::class.java).single().foregroundColor
        val red = shown.indexOf("Czerwony")
        for (i in red until red + "Czerwony".length) assertEquals(Color.RED, colourAt(i))
        // red − 2 is the colon in "Borys : ", so the text before the code keeps the chat type's
        // white, and so does the text after the closing code.
        assertEquals(Color.WHITE, colourAt(red - 2))
        assertEquals(Color.WHITE, colourAt(shown.lastIndexOf("tekst")))
    }

    @Test fun inventoryPagesTooltipUseAndLongPressDrag() {
        enterGame()
        view<View>(R.id.btnInventory).performClick()
        assertTrue(root.hasText("Plecak"))
        val grid = tagged<ViewGroup>("inv_grid")
        // The first page holds 5 items; page "II" is empty and page "I" shows them again.
        assertEquals(5, grid.items(45))
        tap(root, "II")
        assertEquals(0, grid.items(45))
        tap(root, "I")
        assertEquals(5, grid.items(45))

        // The stack of 20 potions opens its tooltip.
        tap(exact(grid, "20").single())
        assertTrue(root.hasText("Mikstura życia"))
        assertTrue(root.hasText("Ilość: 20"))
        tap(root, "Użyj")
        assertFalse(root.hasText("Ilość: 20"))
        // Shown at once; the engine's inventory update then redraws the grid, and the drag needs that cell laid out.
        val early = exact(grid, "19").singleOrNull()?.parent
        waitFor("one potion used and the grid redrawn") {
            exact(grid, "19").singleOrNull()?.parent.let { it != null && it !== early && (it as View).width > 0 }
        }

        // Long press on the potions (cell 1), drag them to the empty cell 6 (row 1, column 1).
        val target = grid.getChildAt(6)
        // An item cell sits at the same margins as the background of the cell it is in.
        fun place(v: View) = (v.layoutParams as ViewGroup.MarginLayoutParams).let { it.leftMargin to it.topMargin }
        touch(MotionEvent.ACTION_DOWN, centre(exact(grid, "19").single().parent as View))
        // Lets the long-press delay pass on the main looper so the drag starts before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(MotionEvent.ACTION_MOVE, centre(target))
        touch(MotionEvent.ACTION_UP, centre(target))
        waitFor("the potions in cell 6") { exact(grid, "19").singleOrNull()?.let { place(it.parent as View) } == place(target) }
        assertEquals(5, grid.items(45))
        // Dropping into an empty cell moves the stack without asking anything.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /** On a landscape phone the open inventory leaves the quick slot bar uncovered, so its lower right cells take drops. */
    @Config(qualifiers = "w800dp-h480dp-land")
    @Test fun dragOntoCell34OfOpenInventoryOnLandscapeScreenMovesTheItem() {
        enterGame()
        view<View>(R.id.btnInventory).performClick()
        val grid = tagged<ViewGroup>("inv_grid")
        // Waits until the cells have real sizes, so centre gives the drop point.
        waitFor("the grid laid out") { grid.getChildAt(34).width > 0 }
        val target = centre(grid.getChildAt(34))
        touch(MotionEvent.ACTION_DOWN, centre(exact(grid, "20").single().parent as View))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(MotionEvent.ACTION_MOVE, target)
        touch(MotionEvent.ACTION_UP, target)
        // The stack counts as moved when its centre matches cell 34's centre.
        waitFor("the potions in cell 34") { exact(grid, "20").singleOrNull()?.let { centre(it.parent as View) } == target }
    }

    @Test fun shopBuysIntoInventoryAndBuysBackThroughIt() {
        enterGame()
        say("/shop")
        waitFor("the shop") { root.hasText("Sklep") }
        tap(tagged("shop_slot_5"))
        // Tapping a slot shows its name and price before buying.
        assertTrue(root.hasText("Płytowa zbroja — ${String.format("%,d", 500_000)} Yang"))
        tap(root, "Kup")
        // The refusal comes from the engine as a chat line.
        waitFor("the refusal") { "Za mało Yang." in chat().toString() }
        tap(tagged("shop_slot_6"))
        assertTrue(root.hasText("Napój szybkości +10% — 400 Yang"))

        tap(tagged("shop_slot_0"))
        assertTrue(root.hasText("Mikstura życia — 200 Yang"))
        tap(root, "Kup")
        // After buying, this button is tapped so that the inventory grid exists for the next
        // lookup.
        tap(root, "Sprzedaj")
        val grid = tagged<ViewGroup>("inv_grid")
        // The potions cost 200, so gold falls to 119,800 and a stack of 10 appears.
        waitFor("the bought potions") { exact(grid, "10").size == 1 && root.hasText(yang(119_800)) }

        tap(exact(grid, "3").single())
        // Selling from the inventory while the shop is open asks for confirmation first.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Czy na pewno chcesz sprzedać Bryłka rudy?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Selling one ore of 3 leaves 2 and adds 150 Yang, giving 119,950.
        waitFor("one ore sold") { exact(grid, "2").size == 1 && root.hasText(yang(119_950)) }
        // The shop stays open after the sale.
        assertTrue(root.hasText("Sklep"))
    }

    @Test fun tradeFromPlayerPopupEndsWithPartnersItemsAndGold() {
        enterGame()
        target(2001, "Zbyszko")
        view<View>(R.id.layoutTarget).performClick()
        tap(root, "Handel")
        waitFor("the trade window") { root.hasText("Handluj z Zbyszko") }
        val partner = tagged<ViewGroup>("ex_partner")
        // The partner's grid has 12 background slots; it shows 2 items and 2,500 gold.
        waitFor("the partner's offer") { partner.items(12) == 2 && tagged<TextView>("ex_partner_gold").text.toString() == String.format("%,d", 2500) }
        assertEquals(1, exact(partner, "5").size)

        view<View>(R.id.btnInventory).performClick()
        val grid = tagged<ViewGroup>("inv_grid")
        // With the trade window open, tapping an inventory item offers it.
        tap(exact(grid, "3").single())
        waitFor("the ore offered") { exact(tagged("ex_my"), "3").size == 1 }
        tap(root, "OK")
        val mine = tagged<TextView>("ex_my_accept")
        val looper = shadowOf(Looper.getMainLooper())
        // One event at a time, so the window is still open when my mark shows.
        repeat(2000) { if (mine.text.isEmpty()) { if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() } }
        assertEquals("✓", mine.text.toString())
        // My accept mark must sit at my side's left edge.
        assertEquals(tagged<View>("ex_my").left, mine.left)
        // Gold rises by the partner's 2,500 to 122,500. The ore leaves, and the partner's 2 items
        // arrive, so 5 − 1 + 2 = 6.
        waitFor("the trade to end") { root.findViewWithTag<View>("ex_partner") == null && root.hasText(yang(122_500)) }
        assertEquals(1, exact(grid, "5").size)
        assertTrue(exact(grid, "3").isEmpty())
        assertEquals(6, grid.items(45))
    }

    @Test fun safeboxRefusesWrongPasswordThenOpensGivesOutAndTakesIn() {
        enterGame()
        fun unlock(password: String) {
            say("/safebox")
            waitFor("the password prompt") { root.hasText("Magazyn - Hasło") }
            // The password field is found by its hint.
            root.allViews().filterIsInstance<EditText>().single { it.hint == "Wpisz hasło" }.setText(password)
            tap(root, "OK")
        }
        unlock("654321")
        // A wrong password closes the prompt without opening the safebox.
        waitFor("the refusal") { "Nieprawidłowe hasło magazynu." in chat().toString() }
        assertFalse(root.hasText("Magazyn - Hasło"))
        assertNull(root.findViewWithTag("safebox_grid"))

        unlock("123456")
        waitFor("the safebox") { root.findViewWithTag<View>("safebox_grid") != null }
        val box = tagged<ViewGroup>("safebox_grid")
        val inv = tagged<ViewGroup>("inv_grid")
        // The safebox shows 2 items over its 45 background slots.
        assertEquals(2, box.items(45))
        tap(exact(box, "10").single())
        assertTrue(root.hasText("Bryłka rudy x10"))
        tap(root, "Wyjmij")
        // The stack of 10 ore moves from the safebox grid into the inventory grid.
        waitFor("the ore withdrawn") { exact(inv, "10").size == 1 && exact(box, "10").isEmpty() }
        assertEquals(1, box.items(45))
        tap(exact(inv, "3").single())
        tap(root, "Włóż")
        waitFor("the ore deposited") { exact(box, "3").size == 1 && exact(inv, "3").isEmpty() }
    }

    @Test fun npcDialogAnswerIsSentAndClosesIt() {
        enterGame()
        say("/talk")
        waitFor("the dialog") { root.hasText("Witaj, wędrowcze!") }
        assertTrue(root.hasText("W czym mogę pomóc?"))
        for (answer in listOf("Pokaż swoje towary", "Opowiedz o okolicy", "Nic, dziękuję"))
            // Each answer shows exactly once.
            assertEquals(1, exact(root, answer).size)
        tap(root, "Opowiedz o okolicy")
        // The dialog closes at the tap, before the engine echoes the answer.
        assertFalse(root.hasText("Witaj, wędrowcze!"))
        waitFor("the answer") { "Odpowiedź: Opowiedz o okolicy" in chat().toString() }
    }

    @Test fun partyInviteAcceptJoinsAndRemovesCard() {
        enterGame()
        say("/invite")
        waitFor("the invite") { root.hasText("Zbyszko zaprasza Cię do grupy.") }
        tap(root, "Akceptuj")
        assertFalse(root.hasText("zaprasza"))
        waitFor("joining the party") { "Dołączasz do grupy gracza Zbyszko." in chat().toString() }
    }

    @Test fun whisperFromPlayerPopupPrefillsChat() {
        enterGame()
        target(2002, "Jagna")
        view<View>(R.id.layoutTarget).performClick()
        assertEquals(2, exact(root, "Jagna").size) // target bar and popup title
        tap(root, "Szept")
        val input = game.etChatInput
        assertEquals("/w Jagna ", input.text.toString())
        // The cursor is placed at the end, ready for the message.
        assertEquals(input.length(), input.selectionStart)
        assertFalse(root.hasText("Szept"))
    }

    @Test fun partyInviteFromPlayerPopupIsAcknowledgedWithTheName() {
        enterGame()
        target(2002, "Jagna")
        view<View>(R.id.layoutTarget).performClick()
        tap(root, "Zapr. Grupy")
        assertFalse(root.hasText("Zapr. Grupy"))
        waitFor("the acknowledgement") { "Wysłano graczowi Jagna zaproszenie do grupy." in chat().toString() }
    }

    @Test fun attacksLowerTargetHpUntilItIsCleared() {
        enterGame()
        target(4001, "Dziki wilk")
        assertEquals("100%", text(R.id.tvTargetHp))
        val attack = view<View>(R.id.btnAttack)
        // Each attack lowers the wolf's HP: 100% → 61% → 22%.
        for (pct in listOf("61%", "22%")) {
            attack.performClick()
            waitFor("the target at $pct") { text(R.id.tvTargetHp) == pct }
        }
        attack.performClick()
        // The third attack ends it, and onTargetClear hides the bar.
        waitFor("the target to clear") { view<View>(R.id.layoutTarget).visibility == View.GONE }
    }
}
