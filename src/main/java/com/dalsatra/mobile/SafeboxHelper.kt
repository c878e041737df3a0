/*
 * Builds a two-panel safebox screen over the activity's content view: a safebox grid on the left
 * and an inventory grid on the right. Each grid has pages of 5 columns by 9 rows, page tabs and a
 * draggable title bar, and the safebox side also has an info line and two transfer buttons.
 * onSafeboxPasswordRequest shows a prompt whose OK sends the password through NativeBridge,
 * onSafeboxOpen builds the window, and onSafeboxUpdate redraws both grids. Grids are rebuilt from
 * NativeBridge reads; taps select a slot, long-presses start an icon drag that handleDragTouch
 * finishes, and every transfer is a NativeBridge call followed by a delayed redraw. All view
 * references sit in nullable fields that close clears, so refresh calls made after closing do
 * nothing.
 */
package com.dalsatra.mobile

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Safebox window shown next to a panel with the player's own inventory.
 * Has its own item grid, tabs and buttons, and both panels are draggable.
 * Items can be dragged between the safebox and the inventory panel.
 */
class SafeboxHelper(private val activity: GameActivity) {

    /**
     * Grid geometry shared by both panels: a page is 5 columns by 9 rows, so page p starts at
     * global slot p * 45; for example page 2, row 1, col 4 is 90 + 9 = 99.
     */
    companion object {
        const val COLS = 5
        const val ROWS = 9
        const val SLOTS_PER_PAGE = COLS * ROWS

        // Source constants for dragSource tracking
        const val WINDOW_INVENTORY = 1
        /**
         * WINDOW_INVENTORY is also passed to NativeBridge as the window argument of check-in,
         * check-out and move calls; WINDOW_SAFEBOX is only compared inside endDrag and is never
         * sent.
         */
        const val WINDOW_SAFEBOX = 3
    }

    /**
     * The full-screen overlay holding both panels; it is non-null exactly while the window is
     * shown, which is what isOpen reports. The password prompt is a separate overlay that this
     * field never holds, so close does not remove it.
     */
    var safeboxWindow: FrameLayout? = null
    private var safeboxGridContainer: FrameLayout? = null
    private var invGridContainer: FrameLayout? = null
    private var safeboxBoard: FrameLayout? = null
    private var invBoard: FrameLayout? = null
    private var infoTv: TextView? = null
    private var safeboxTabRow: LinearLayout? = null
    private var invTabRow: LinearLayout? = null
    /**
     * currentPage indexes safebox pages (0 until pageCount) and currentInvPage the three inventory
     * pages. close resets neither; onSafeboxOpen sets currentPage back to 0, while currentInvPage
     * carries over to the next opening.
     */
    private var currentPage = 0
    private var currentInvPage = 0
    private var pageCount = 1
    /**
     * Selections are page-local indices 0..44, turned into global slots with the current page only
     * when used; each grid redraw resets its own selection to -1.
     */
    private var selectedSafeboxSlot = -1  // -1 = none
    private var selectedInvSlot = -1      // -1 = none

    // Drag state
    private var dragView: ImageView? = null
    /**
     * dragSourceWindow stays -1 while no drag is pending, and endDrag returns without sending
     * anything when it finds -1. dragSourceCell holds the global slot the drag started from.
     */
    private var dragSourceWindow: Int = -1   // WINDOW_INVENTORY or WINDOW_SAFEBOX
    private var dragSourceCell: Int = -1
    /**
     * Pixel edge of the floating icon, one scaled 32-unit cell, used to center it under the
     * finger.
     */
    private var dragIconSize: Int = 0

    val isOpen: Boolean get() = safeboxWindow != null

    /** Shows the safebox password prompt on the UI thread */
    fun onSafeboxPasswordRequest() {
        Log.d("SafeboxHelper", "onSafeboxPasswordRequest called")
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the dialog's views are always built on the UI thread.
        activity.runOnUiThread {
            showPasswordDialog()
        }
    }

    /** Called when safebox window size received */
    fun onSafeboxOpen(bSize: Int) {
        Log.d("SafeboxHelper", "onSafeboxOpen called bSize=$bSize")
        // bSize counts rows; each page holds ROWS rows
        pageCount = (bSize / ROWS).coerceIn(1, 5)
        // pageCount and currentPage are set before show is posted, because show builds one tab per
        // page and the first grid from them.
        currentPage = 0
        activity.runOnUiThread {
            show()
        }
    }

    /** Called when safebox contents update (refresh grid) */
    fun onSafeboxUpdate() {
        // Rebuilding both grids drops any selection and resets the info text. It also replaces
        // icons that a drag left dimmed.
        activity.runOnUiThread {
            refreshSafeboxGrid()
            refreshInvGrid()
        }
    }
    fun onSafeboxGoldChange(gold: Int) {}

    fun close() {
        // Removing the overlay detaches every panel, grid and button at once. Nulling the fields
        // then makes the refresh, tab and highlight helpers return early, so a delayed refresh
        // posted before closing does nothing. Drag state and page indices are left as they are.
        safeboxWindow?.let { w ->
            (w.parent as? ViewGroup)?.removeView(w)
        }
        safeboxWindow = null
        safeboxGridContainer = null
        invGridContainer = null
        safeboxBoard = null
        invBoard = null
        infoTv = null
        safeboxTabRow = null
        invTabRow = null
        selectedSafeboxSlot = -1
        selectedInvSlot = -1
    }

    // ══════════════════════════════════════════════════════
    // Password dialog
    // ══════════════════════════════════════════════════════

    /** Shows a password prompt dialog */
    private fun showPasswordDialog() {
        val density = activity.resources.displayMetrics.density

        // A translucent full-screen layer under the panel. Because it is clickable, it takes
        // touches that miss the panel, so views underneath do not react while the prompt is up.
        val overlay = FrameLayout(activity)
        overlay.setBackgroundColor(Color.argb(120, 0, 0, 0))
        overlay.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        overlay.isClickable = true

        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        val panelBg = GradientDrawable()
        panelBg.setColor(Color.argb(230, 30, 25, 20))
        panelBg.cornerRadius = 4f * density
        panelBg.setStroke((1f * density).toInt(), Color.argb(200, 140, 115, 55))
        panel.background = panelBg
        panel.setPadding((12f * density).toInt(), (12f * density).toInt(),
            (12f * density).toInt(), (12f * density).toInt())
        panel.gravity = Gravity.CENTER_HORIZONTAL

        // Title
        val title = TextView(activity)
        title.text = "Magazyn - Hasło"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        title.setTextColor(Color.rgb(255, 225, 140))
        title.typeface = Typeface.DEFAULT_BOLD
        title.gravity = Gravity.CENTER
        title.setShadowLayer(2f, 1f, 1f, Color.BLACK)
        val tLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        tLp.bottomMargin = (8f * density).toInt()
        panel.addView(title, tLp)

        // Password input
        val input = EditText(activity)
        input.hint = "Wpisz hasło"
        input.setHintTextColor(Color.argb(120, 200, 200, 200))
        input.setTextColor(Color.WHITE)
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // The password variation masks the typed characters.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        val etBg = GradientDrawable()
        etBg.setColor(Color.argb(180, 20, 18, 15))
        etBg.cornerRadius = 3f * density
        etBg.setStroke((1f * density).toInt(), Color.argb(150, 100, 85, 45))
        input.background = etBg
        input.setPadding((8f * density).toInt(), (8f * density).toInt(),
            (8f * density).toInt(), (8f * density).toInt())
        val iLp = LinearLayout.LayoutParams((180f * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        iLp.bottomMargin = (4f * density).toInt()
        panel.addView(input, iLp)

        // Buttons row
        val btnRow = LinearLayout(activity)
        btnRow.orientation = LinearLayout.HORIZONTAL
        btnRow.gravity = Gravity.CENTER

        // OK reads the text first, then removes the prompt and hands the password, which may be
        // empty, to NativeBridge; nothing here checks or stores it.
        val okBtn = makeDialogButton(density, "OK") {
            val pw = input.text.toString()
            activity.findViewById<FrameLayout>(android.R.id.content).removeView(overlay)
            NativeBridge.sendSafeboxOpen(pw)
        }
        // Cancel only removes the overlay and sends nothing.
        val cancelBtn = makeDialogButton(density, "Anuluj") {
            activity.findViewById<FrameLayout>(android.R.id.content).removeView(overlay)
        }
        val btnLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        btnLp.rightMargin = (8f * density).toInt()
        btnRow.addView(okBtn, btnLp)
        btnRow.addView(cancelBtn)

        val brLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        brLp.topMargin = (12f * density).toInt()
        panel.addView(btnRow, brLp)

        val panelLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        overlay.addView(panel, panelLp)
        // The prompt goes straight into the activity's content view and no field tracks it, so
        // only its own two buttons remove it.
        activity.findViewById<FrameLayout>(android.R.id.content).addView(overlay)
    }

    /**
     * Sizes here use density alone, not the window scale sc, so dialog buttons keep their size on
     * short screens while the safebox panels shrink.
     */
    private fun makeDialogButton(density: Float, label: String, onClick: () -> Unit): TextView {
        val btn = TextView(activity)
        btn.text = label
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        btn.setTextColor(Color.rgb(220, 200, 140))
        btn.typeface = Typeface.DEFAULT_BOLD
        btn.gravity = Gravity.CENTER
        val bg = GradientDrawable()
        bg.setColor(Color.argb(200, 50, 45, 35))
        bg.cornerRadius = 3f * density
        bg.setStroke((1f * density).toInt(), Color.argb(180, 140, 115, 55))
        btn.background = bg
        btn.setPadding((14f * density).toInt(), (6f * density).toInt(),
            (14f * density).toInt(), (6f * density).toInt())
        btn.setOnClickListener { onClick() }
        return btn
    }

    // ══════════════════════════════════════════════════════
    // Main safebox window with inventory panel
    // ══════════════════════════════════════════════════════

    private fun show() {
        // Closing first discards any window already open, so a repeated open report replaces the
        // window instead of stacking a second overlay.
        close()
        val density = activity.resources.displayMetrics.density
        val screenW = activity.resources.displayMetrics.widthPixels
        val screenH = activity.resources.displayMetrics.heightPixels

        // sc is 1.3 unless the screen is short. A 500 dp tall screen gives (500 - 80) / 565 * 1.3
        // ≈ 0.97, while 800 dp gives about 1.66, which is capped to 1.3.
        val maxFitScale = (screenH / density - 80f) / 565f * 1.3f
        val sc = minOf(1.3f, maxFitScale)
        // dp converts layout units to pixels through both sc and density; at sc 1.3 and density 2,
        // dp(32) = 83 pixels. The same scale formula is repeated in every method that sizes cells
        // or maps drops, so they only line up while all copies stay identical.
        fun dp(v: Int): Int = (v * sc * density).toInt()

        // Fullscreen overlay
        val overlay = FrameLayout(activity)
        overlay.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        overlay.setBackgroundColor(Color.argb(100, 0, 0, 0))
        overlay.isClickable = true

        // ── Safebox panel (left) ──────────────────────────────────
        val safePanelW = dp(176)
        val safePanelH = dp(398)
        val sBoard = buildBoard(::dp, safePanelW, safePanelH, density)
        safeboxBoard = sBoard

        // Only the safebox title gets an X button, and it closes the whole window including the
        // inventory panel.
        val sTitle = buildTitleBar(::dp, 160, "Magazyn", sc, density) { close() }
        // The title bar is the drag handle and moves the whole board by translation.
        makeDraggable(sTitle, sBoard)
        val stLp = FrameLayout.LayoutParams(dp(160), dp(22))
        stLp.leftMargin = dp(8); stLp.topMargin = dp(7)
        sBoard.addView(sTitle, stLp)

        // Tabs
        val sTabRow = LinearLayout(activity)
        sTabRow.orientation = LinearLayout.HORIZONTAL
        sTabRow.gravity = Gravity.CENTER
        safeboxTabRow = sTabRow
        // One tab per safebox page, so pageCount from onSafeboxOpen must already be set when this
        // runs.
        for (page in 0 until pageCount) {
            sTabRow.addView(buildTab(::dp, page, sc, density))
        }
        val sTabLp = FrameLayout.LayoutParams(dp(160), dp(22))
        sTabLp.leftMargin = dp(8); sTabLp.topMargin = dp(30)
        sBoard.addView(sTabRow, sTabLp)

        // Safebox grid container
        val sContainer = FrameLayout(activity)
        sContainer.tag = "safebox_grid"
        safeboxGridContainer = sContainer
        // The container is exactly 5 x 9 cells. endDrag maps drop points with the same bounds and
        // cell size, so a change here needs the same change there.
        val sContLp = FrameLayout.LayoutParams(dp(COLS * 32), dp(ROWS * 32))
        sContLp.leftMargin = dp(8); sContLp.topMargin = dp(30 + 24)
        sBoard.addView(sContainer, sContLp)

        // Info text
        val info = TextView(activity)
        info.tag = "safebox_info"
        info.text = "Wybierz przedmiot"
        info.setTextColor(Color.rgb(200, 200, 200))
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f * sc)
        info.gravity = Gravity.CENTER
        info.setMaxLines(2)
        infoTv = info
        val infoLp = FrameLayout.LayoutParams(dp(160), dp(24))
        infoLp.leftMargin = dp(8); infoLp.topMargin = dp(30 + 24 + ROWS * 32 + 4)
        sBoard.addView(info, infoLp)

        // Buttons: Wyjmij + Włóż
        val sBtnY = dp(30 + 24 + ROWS * 32 + 26 + 4)
        val btnW = dp(78)
        val btnH = dp(22)
        val takeBtn = buildButton(::dp, "Wyjmij", sc, density,
            Color.argb(220, 40, 110, 40), Color.argb(180, 80, 160, 80)) { withdrawSelected() }
        val takeLp = FrameLayout.LayoutParams(btnW, btnH)
        takeLp.leftMargin = dp(8); takeLp.topMargin = sBtnY
        sBoard.addView(takeBtn, takeLp)

        val putBtn = buildButton(::dp, "Włóż", sc, density,
            Color.argb(220, 130, 80, 20), Color.argb(180, 180, 120, 40)) { depositSelected() }
        val putLp = FrameLayout.LayoutParams(btnW, btnH)
        putLp.leftMargin = dp(90); putLp.topMargin = sBtnY
        sBoard.addView(putBtn, putLp)

        // ── Inventory panel (right side, 176x348) ────────────────
        val invPanelW = dp(176)   // 5 cols + border
        val invPanelH = dp(348)
        val iBoard = buildBoard(::dp, invPanelW, invPanelH, density)
        invBoard = iBoard

        // Inventory title
        val iTitle = buildTitleBar(::dp, 160, "Ekwipunek", sc, density, null)
        // No close button; this panel is dragged independently of the safebox panel.
        makeDraggable(iTitle, iBoard)
        val itLp = FrameLayout.LayoutParams(dp(160), dp(22))
        itLp.leftMargin = dp(8); itLp.topMargin = dp(7)
        iBoard.addView(iTitle, itLp)

        // Inventory tabs (3 pages)
        val iTabRow = LinearLayout(activity)
        iTabRow.orientation = LinearLayout.HORIZONTAL
        iTabRow.gravity = Gravity.CENTER
        invTabRow = iTabRow
        // The inventory always has three pages here, giving global slots 0 to 134.
        for (page in 0 until 3) {
            iTabRow.addView(buildInvTab(::dp, page, sc, density))
        }
        val iTabLp = FrameLayout.LayoutParams(dp(160), dp(22))
        iTabLp.leftMargin = dp(8); iTabLp.topMargin = dp(30)
        iBoard.addView(iTabRow, iTabLp)

        // Inventory grid container
        val iContainer = FrameLayout(activity)
        iContainer.tag = "inv_grid"
        invGridContainer = iContainer
        val iContLp = FrameLayout.LayoutParams(dp(COLS * 32), dp(ROWS * 32))
        iContLp.leftMargin = dp(8); iContLp.topMargin = dp(30 + 24)
        iBoard.addView(iContainer, iContLp)

        // ── Position panels on screen ────────────────────────────
        // Center the two panels together: safebox panel on left, inv panel on right
        val gap = dp(8 + 2)  // gap between panels
        val totalW = safePanelW + gap + invPanelW
        val leftX = (screenW - totalW) / 2

        // With no margins or gravity the boards' left and top are 0, so setting x and y stores the
        // position as translation. makeDraggable then adds finger movement to that same
        // translation, so the two agree.
        sBoard.x = leftX.toFloat()
        sBoard.y = ((screenH - safePanelH) / 2).toFloat()
        iBoard.x = (leftX + safePanelW + gap).toFloat()
        iBoard.y = ((screenH - invPanelH) / 2).toFloat()

        // The safebox board is added first, so the inventory board draws on top wherever the user
        // drags them to overlap.
        overlay.addView(sBoard, FrameLayout.LayoutParams(safePanelW, safePanelH))
        overlay.addView(iBoard, FrameLayout.LayoutParams(invPanelW, invPanelH))

        activity.findViewById<FrameLayout>(android.R.id.content).addView(overlay)
        safeboxWindow = overlay

        // Initial grid fill
        refreshSafeboxGrid()
        // Both grid containers were assigned above, so these first fills find them and are not
        // skipped.
        refreshInvGrid()
    }

    // ── Safebox grid ─────────────────────────────────────────────────────

    private fun refreshSafeboxGrid() {
        // Returns when no window is open. Every call throws away all cells and the selection and
        // rebuilds them from NativeBridge, which also undoes drag dimming and highlights.
        val container = safeboxGridContainer ?: return
        container.removeAllViews()
        selectedSafeboxSlot = -1
        updateInfo()

        val density = activity.resources.displayMetrics.density
        // Same scale as show, recomputed from the current display metrics.
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        fun dp(v: Int): Int = (v * sc * density).toInt()

        // Create empty slots
        for (row in 0 until ROWS) {
            for (col in 0 until COLS) {
                // Empty cells go in first, so item icons added later draw above them and get taps
                // first. Each empty cell selects its own page-local index.
                val slot = row * COLS + col
                val cell = FrameLayout(activity)
                cell.background = makeSlotBg()
                cell.tag = "sb_slot_$slot"
                cell.setOnClickListener { selectSafeboxSlot(slot) }
                val lp = FrameLayout.LayoutParams(dp(32), dp(32))
                lp.leftMargin = dp(col * 32); lp.topMargin = dp(row * 32)
                container.addView(cell, lp)
            }
        }

        // Place items
        val baseSlot = currentPage * SLOTS_PER_PAGE
        // occupiedCells marks cells covered by a taller item above, so the scan skips them and
        // nothing is read or drawn for those cells.
        val occupiedCells = BooleanArray(SLOTS_PER_PAGE)
        for (row in 0 until ROWS) {
            for (col in 0 until COLS) {
                val localIdx = row * COLS + col
                if (occupiedCells[localIdx]) continue
                val globalSlot = baseSlot + localIdx
                // A failing bridge read counts as an empty slot, and so does an array whose first
                // value is 0. item[0] is the vnum and item[1] the count.
                val item = try { NativeBridge.getSafeboxItem(globalSlot) } catch (_: Exception) { null }
                if (item != null && item[0] != 0) {
                    val vnum = item[0]; val count = item[1]
                    val itemH = try { NativeBridge.getItemProtoSize(vnum) } catch (_: Exception) { 1 }
                    // Heights are clamped to 1..3 rows, the smaller of 9 and 3. For example, a
                    // height-2 item at local 7 (row 1, col 2) marks local 12 as covered; cells
                    // past the page end (45 and up) are never marked.
                    val spanH = itemH.coerceIn(1, minOf(ROWS, 3))
                    for (r in 1 until spanH) {
                        val below = localIdx + r * COLS
                        if (below < SLOTS_PER_PAGE) occupiedCells[below] = true
                    }
                    val iconContainer = FrameLayout(activity)
                    val iv = ImageView(activity)
                    iv.scaleType = ImageView.ScaleType.FIT_CENTER
                    activity.loadItemIconByVnum(iv, vnum)
                    iconContainer.addView(iv, FrameLayout.LayoutParams(-1, -1))
                    // The count is shown only when it is above 1.
                    if (count > 1) {
                        val ctv = TextView(activity)
                        ctv.text = count.toString(); ctv.setTextColor(Color.WHITE)
                        ctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f * sc)
                        ctv.setShadowLayer(2f, 1f, 1f, Color.BLACK)
                        ctv.gravity = Gravity.BOTTOM or Gravity.END
                        ctv.setPadding(0, 0, dp(2), dp(1))
                        iconContainer.addView(ctv, FrameLayout.LayoutParams(-1, -1))
                    }
                    // A tap passes the page-local index, the same value the empty cell beneath it
                    // would pass.
                    iconContainer.setOnClickListener { selectSafeboxSlot(localIdx) }
                    // Long-press starts a drag from the global slot. Returning true consumes the
                    // press, so no click follows it.
                    iconContainer.setOnLongClickListener {
                        // Start drag — pick up item from safebox
                        startDrag(WINDOW_SAFEBOX, globalSlot, iv)
                        true
                    }
                    // The icon spans spanH cells downward from its top-left cell.
                    val lp = FrameLayout.LayoutParams(dp(32), dp(32 * spanH))
                    lp.leftMargin = dp(col * 32); lp.topMargin = dp(row * 32)
                    container.addView(iconContainer, lp)
                }
            }
        }
    }

    // ── Inventory grid (right panel) ─────────────────────────────────────

    private fun refreshInvGrid() {
        // Mirrors refreshSafeboxGrid for the inventory page, reading
        // NativeBridge.getInventoryItem. Unlike it, this does not reset the info text.
        val container = invGridContainer ?: return
        container.removeAllViews()
        selectedInvSlot = -1

        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        fun dp(v: Int): Int = (v * sc * density).toInt()

        // Inventory page p starts at global slot p * 45; for example, page 2 starts at 90.
        val invPageBase = currentInvPage * SLOTS_PER_PAGE

        // Empty slots
        for (row in 0 until ROWS) {
            for (col in 0 until COLS) {
                val slot = row * COLS + col
                val cell = FrameLayout(activity)
                cell.background = makeSlotBg()
                cell.tag = "inv_slot_$slot"
                cell.setOnClickListener { selectInvSlot(slot) }
                val lp = FrameLayout.LayoutParams(dp(32), dp(32))
                lp.leftMargin = dp(col * 32); lp.topMargin = dp(row * 32)
                container.addView(cell, lp)
            }
        }

        // Place items
        val occupiedCells = BooleanArray(SLOTS_PER_PAGE)
        for (row in 0 until ROWS) {
            for (col in 0 until COLS) {
                val localIdx = row * COLS + col
                if (occupiedCells[localIdx]) continue
                val globalSlot = invPageBase + localIdx
                val item = try { NativeBridge.getInventoryItem(globalSlot) } catch (_: Exception) { null }
                if (item != null && item[0] != 0) {
                    val vnum = item[0]; val count = item[1]
                    val itemH = try { NativeBridge.getItemProtoSize(vnum) } catch (_: Exception) { 1 }
                    // Same 1..3 row clamp and covered-cell marking as the safebox grid.
                    val spanH = itemH.coerceIn(1, minOf(ROWS, 3))
                    for (r in 1 until spanH) {
                        val below = localIdx + r * COLS
                        if (below < SLOTS_PER_PAGE) occupiedCells[below] = true
                    }
                    val iconContainer = FrameLayout(activity)
                    val iv = ImageView(activity)
                    iv.scaleType = ImageView.ScaleType.FIT_CENTER
                    activity.loadItemIconByVnum(iv, vnum)
                    iconContainer.addView(iv, FrameLayout.LayoutParams(-1, -1))
                    if (count > 1) {
                        val ctv = TextView(activity)
                        ctv.text = count.toString(); ctv.setTextColor(Color.WHITE)
                        ctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f * sc)
                        ctv.setShadowLayer(2f, 1f, 1f, Color.BLACK)
                        ctv.gravity = Gravity.BOTTOM or Gravity.END
                        ctv.setPadding(0, 0, dp(2), dp(1))
                        iconContainer.addView(ctv, FrameLayout.LayoutParams(-1, -1))
                    }
                    iconContainer.setOnClickListener { selectInvSlot(localIdx) }
                    // The drag source is the inventory window, with the global inventory slot.
                    iconContainer.setOnLongClickListener {
                        // Start drag — pick up item from inventory
                        startDrag(WINDOW_INVENTORY, globalSlot, iv)
                        true
                    }
                    val lp = FrameLayout.LayoutParams(dp(32), dp(32 * spanH))
                    lp.leftMargin = dp(col * 32); lp.topMargin = dp(row * 32)
                    container.addView(iconContainer, lp)
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════
    // Slot selection & highlights
    // ══════════════════════════════════════════════════════

    private fun selectSafeboxSlot(localIdx: Int) {
        // Only one slot across both grids is highlighted, so the inventory selection is dropped
        // first. Tapping the selected slot again deselects it and restores the prompt text.
        selectedInvSlot = -1
        clearHighlight(invGridContainer)
        if (selectedSafeboxSlot == localIdx) {
            clearHighlight(safeboxGridContainer)
            selectedSafeboxSlot = -1
            updateInfo()
            return
        }
        clearHighlight(safeboxGridContainer)
        selectedSafeboxSlot = localIdx
        // The global slot is used for the bridge read; the highlight itself uses the local index.
        val globalSlot = currentPage * SLOTS_PER_PAGE + localIdx
        val item = try { NativeBridge.getSafeboxItem(globalSlot) } catch (_: Exception) { null }
        val itemH = if (item != null && item[0] != 0) {
            try { NativeBridge.getItemProtoSize(item[0]) } catch (_: Exception) { 1 }
        } else 1
        // An empty slot gets a one-cell highlight, while an item gets its full height, so the
        // frame covers the whole icon.
        val spanH = itemH.coerceIn(1, minOf(ROWS, 3))
        showSelectionOverlay(safeboxGridContainer, localIdx, spanH)
        if (item != null && item[0] != 0) {
            // Shows "name xN" from the proto name and item[1]; a failing name lookup shows ???
            // instead.
            val name = try { NativeBridge.getItemProtoName(item[0]) } catch (_: Exception) { "???" }
            infoTv?.text = "$name x${item[1]}"
            infoTv?.setTextColor(Color.rgb(255, 225, 140))
        } else {
            infoTv?.text = "Pusty slot"
            infoTv?.setTextColor(Color.rgb(150, 150, 150))
        }
    }

    /**
     * Same toggle and highlight rules as selectSafeboxSlot, but reading the inventory page. It
     * writes into the same info line on the safebox panel.
     */
    private fun selectInvSlot(localIdx: Int) {
        selectedSafeboxSlot = -1
        clearHighlight(safeboxGridContainer)
        if (selectedInvSlot == localIdx) {
            clearHighlight(invGridContainer)
            selectedInvSlot = -1
            updateInfo()
            return
        }
        clearHighlight(invGridContainer)
        selectedInvSlot = localIdx
        val globalSlot = currentInvPage * SLOTS_PER_PAGE + localIdx
        val item = try { NativeBridge.getInventoryItem(globalSlot) } catch (_: Exception) { null }
        val itemH = if (item != null && item[0] != 0) {
            try { NativeBridge.getItemProtoSize(item[0]) } catch (_: Exception) { 1 }
        } else 1
        val spanH = itemH.coerceIn(1, minOf(ROWS, 3))
        showSelectionOverlay(invGridContainer, localIdx, spanH)
        if (item != null && item[0] != 0) {
            val name = try { NativeBridge.getItemProtoName(item[0]) } catch (_: Exception) { "???" }
            infoTv?.text = "$name x${item[1]}"
            infoTv?.setTextColor(Color.rgb(255, 225, 140))
        } else {
            infoTv?.text = "Pusty slot"
            infoTv?.setTextColor(Color.rgb(150, 150, 150))
        }
    }

    /**
     * Adds the highlight as the grid's last child, so it draws over the icons. col and row come
     * from the local index; for example, 13 gives col 3, row 2. The stroke width of 2 is raw
     * pixels, unlike the scaled sizes.
     */
    private fun showSelectionOverlay(container: FrameLayout?, localIdx: Int, itemSz: Int) {
        if (container == null) return
        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        fun dp(v: Int): Int = (v * sc * density).toInt()
        val col = localIdx % COLS; val row = localIdx / COLS
        val overlay = FrameLayout(activity)
        overlay.tag = SELECTION_TAG
        val bg = GradientDrawable()
        bg.setColor(Color.argb(60, 255, 215, 76))
        bg.setStroke(2, Color.rgb(255, 215, 76))
        bg.cornerRadius = 2f * density
        overlay.background = bg
        val olp = FrameLayout.LayoutParams(dp(32), dp(32 * itemSz))
        olp.leftMargin = dp(col * 32); olp.topMargin = dp(row * 32)
        container.addView(overlay, olp)
    }

    /**
     * Tag that lets clearHighlight find the highlight again. Every select clears before it adds,
     * so each grid holds at most one highlight, and findViewWithTag finding a single view is
     * enough.
     */
    private val SELECTION_TAG = "selection_overlay"

    private fun clearHighlight(container: FrameLayout?) {
        if (container == null) return
        val sel = container.findViewWithTag<View>(SELECTION_TAG)
        if (sel != null) container.removeView(sel)
    }

    // ══════════════════════════════════════════════════════
    // Drag and drop
    // ══════════════════════════════════════════════════════

    fun handleDragTouch(ev: MotionEvent): Boolean {
        // Returns false when no drag is active, so the caller can handle the event otherwise.
        // While a drag is active it consumes every event, including actions not listed below.
        if (dragView == null) return false
        val x = ev.rawX; val y = ev.rawY
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                dragView?.let {
                    // rawX and rawY are screen coordinates; subtracting half the icon size centers
                    // it under the finger. The icon is positioned only on moves, so before the
                    // first move it sits at the content view's top-left corner.
                    it.x = x - dragIconSize / 2f
                    it.y = y - dragIconSize / 2f
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Up performs the drop at the finger's screen point.
                endDrag(x, y)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture drops nothing: the drag ends and the grids are redrawn.
                dragSourceWindow = -1; endDrag(x, y)
                refreshSafeboxGrid(); refreshInvGrid()
                return true
            }
        }
        return true
    }

    /**
     * Records the source and adds a semi-transparent copy of the icon to the content view, so it
     * can float over both panels. The source icon is dimmed to 0.3 and stays dimmed until a grid
     * redraw replaces it.
     */
    private fun startDrag(sourceWindow: Int, globalSlot: Int, sourceView: ImageView) {
        val container = activity.findViewById<FrameLayout>(android.R.id.content)
        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        // Same scaled cell size as the grids.
        dragIconSize = (32 * sc * density).toInt()

        dragSourceWindow = sourceWindow
        dragSourceCell = globalSlot

        val dv = ImageView(activity)
        // The floating copy reuses the source icon's drawable instead of loading the icon again.
        dv.setImageDrawable(sourceView.drawable)
        dv.scaleType = ImageView.ScaleType.FIT_CENTER
        dv.alpha = 0.8f
        dragView = dv
        container.addView(dv, FrameLayout.LayoutParams(dragIconSize, dragIconSize))
        sourceView.alpha = 0.3f
    }

    /**
     * Always removes the floating icon first. It then tests the safebox grid before the inventory
     * grid, so where the dragged panels overlap, a drop lands in the safebox.
     */
    private fun endDrag(dropX: Float, dropY: Float) {
        val container = activity.findViewById<FrameLayout>(android.R.id.content)
        dragView?.let { container.removeView(it) }
        dragView = null

        val fromWindow = dragSourceWindow
        // A value of -1 here comes from a cancelled gesture: nothing is sent and no redraw is
        // scheduled.
        if (fromWindow < 0) return
        val fromGlobal = dragSourceCell
        // The source is cleared before the bridge calls, so a throwing call cannot leave a stale
        // drag behind.
        dragSourceWindow = -1; dragSourceCell = -1

        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        val cellSz = (32 * sc * density)

        // Check if dropped on safebox grid
        val safebox = safeboxGridContainer
        if (safebox != null) {
            val loc = IntArray(2); safebox.getLocationOnScreen(loc)
            val lx = dropX - loc[0]; val ly = dropY - loc[1]
            // A point counts as inside only when 0 <= lx < 5 cells and 0 <= ly < 9 cells. With
            // 83.2 px cells, a drop 200 px right of and 180 px below the grid's corner gives col
            // 2, row 2, local 12.
            if (lx >= 0 && ly >= 0 && lx < COLS * cellSz && ly < ROWS * cellSz) {
                val col = (lx / cellSz).toInt().coerceIn(0, COLS - 1)
                val row = (ly / cellSz).toInt().coerceIn(0, ROWS - 1)
                // The target is on the safebox page currently shown. Dropping a safebox item on
                // its own cell sends nothing but still redraws.
                val destSlot = currentPage * SLOTS_PER_PAGE + row * COLS + col
                // Bridge exceptions are swallowed, and the redraw below then shows whatever state
                // the bridge reports.
                try {
                    if (fromWindow == WINDOW_SAFEBOX && destSlot != fromGlobal) {
                        // Move within safebox
                        NativeBridge.safeboxItemMove(fromGlobal, destSlot, 0)
                    } else if (fromWindow == WINDOW_INVENTORY) {
                        // Move from inventory to safebox
                        NativeBridge.safeboxCheckin(destSlot, WINDOW_INVENTORY, fromGlobal)
                    }
                } catch (_: Exception) {}
                // The redraw is posted 300 ms later on the main looper rather than run now, and
                // both grids are rebuilt whichever grid received the drop.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    refreshSafeboxGrid(); refreshInvGrid()
                }, 300)
                return
            }
        }

        // Check if dropped on inventory grid
        val inv = invGridContainer
        if (inv != null) {
            val loc = IntArray(2); inv.getLocationOnScreen(loc)
            val lx = dropX - loc[0]; val ly = dropY - loc[1]
            if (lx >= 0 && ly >= 0 && lx < COLS * cellSz && ly < ROWS * cellSz) {
                val col = (lx / cellSz).toInt().coerceIn(0, COLS - 1)
                val row = (ly / cellSz).toInt().coerceIn(0, ROWS - 1)
                // On the inventory grid, safebox items are checked out to the pointed cell and
                // inventory items are moved between cells; dropping on the source cell sends
                // nothing.
                val destSlot = currentInvPage * SLOTS_PER_PAGE + row * COLS + col
                try {
                    if (fromWindow == WINDOW_SAFEBOX) {
                        // Move from safebox to inventory
                        NativeBridge.safeboxCheckout(fromGlobal, WINDOW_INVENTORY, destSlot)
                    } else if (fromWindow == WINDOW_INVENTORY && destSlot != fromGlobal) {
                        // Move within inventory (different cell)
                        NativeBridge.moveItem(WINDOW_INVENTORY, fromGlobal, WINDOW_INVENTORY, destSlot, 0)
                    }
                } catch (_: Exception) {}
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    refreshSafeboxGrid(); refreshInvGrid()
                }, 300)
                return
            }
        }

        // Dropped outside any window — just refresh
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // A drop outside both grids sends nothing and only redraws after 200 ms, which
            // restores the dimmed source icon.
            refreshSafeboxGrid(); refreshInvGrid()
        }, 200)
    }

    // ══════════════════════════════════════════════════════
    // Button actions
    // ══════════════════════════════════════════════════════

    private fun withdrawSelected() {
        // Needs a selected safebox slot; with none, it returns without making any call.
        if (selectedSafeboxSlot < 0) return
        val globalSlot = currentPage * SLOTS_PER_PAGE + selectedSafeboxSlot
        // dst_slot: selected inv slot if valid, otherwise the first free fit on the page shown
        val invSlot = if (selectedInvSlot >= 0) currentInvPage * SLOTS_PER_PAGE + selectedInvSlot
            else firstFreeSlot(currentInvPage * SLOTS_PER_PAGE, NativeBridge.getSafeboxItem(globalSlot), NativeBridge::getInventoryItem)
        // Checkout sends the item to the inventory window. A failure is swallowed, and the delayed
        // redraw shows the result.
        try { NativeBridge.safeboxCheckout(globalSlot, WINDOW_INVENTORY, invSlot) } catch (_: Exception) {}
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            refreshSafeboxGrid(); refreshInvGrid()
        }, 300)
    }

    private fun depositSelected() {
        // Needs a selected inventory slot; with none, it returns without making any call.
        if (selectedInvSlot < 0) return
        val invSlot = currentInvPage * SLOTS_PER_PAGE + selectedInvSlot
        // dst_slot: selected safebox slot if valid, otherwise the first free fit on the page shown
        val sbSlot = if (selectedSafeboxSlot >= 0) currentPage * SLOTS_PER_PAGE + selectedSafeboxSlot
            else firstFreeSlot(currentPage * SLOTS_PER_PAGE, NativeBridge.getInventoryItem(invSlot), NativeBridge::getSafeboxItem)
        // Check-in takes the safebox slot first, then the source window and the inventory slot.
        try { NativeBridge.safeboxCheckin(sbSlot, WINDOW_INVENTORY, invSlot) } catch (_: Exception) {}
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            refreshSafeboxGrid(); refreshInvGrid()
        }, 300)
    }

    /**
     * The first global slot of the page at pageBase where the moved item fits below no other
     * item, by its height; 0 when none does. itemAt reads that grid.
     */
    private fun firstFreeSlot(pageBase: Int, moved: IntArray?, itemAt: (Int) -> IntArray?): Int {
        // rows gives 0 for an empty or unreadable slot and 1..3 for an item; a failing size lookup
        // counts as one row.
        fun rows(item: IntArray?) = if (item == null || item[0] == 0) 0
            else (try { NativeBridge.getItemProtoSize(item[0]) } catch (_: Exception) { 1 }).coerceIn(1, 3)
        // taken covers every cell an item occupies on this page. Example: on page 1 (base 45) with
        // a two-row item at local 0, cells 0 and 5 are taken. A two-row moved item then fails at 0
        // and fits at 1 (cells 1 and 6), so 46 is returned.
        val taken = BooleanArray(SLOTS_PER_PAGE)
        for (i in 0 until SLOTS_PER_PAGE) {
            val h = rows(try { itemAt(pageBase + i) } catch (_: Exception) { null })
            for (r in 0 until h) if (i + r * COLS < SLOTS_PER_PAGE) taken[i + r * COLS] = true
        }
        val need = maxOf(1, rows(moved))
        // i / COLS + need <= ROWS keeps the item inside the page, so a three-row item may start on
        // row 6 at the latest.
        val free = (0 until SLOTS_PER_PAGE).firstOrNull { i -> i / COLS + need <= ROWS && (0 until need).none { taken[i + it * COLS] } }
        // With no fit, the result is global slot 0 whatever the page.
        return if (free != null) pageBase + free else 0
    }

    /**
     * Rebuilds the tab row so the active tab's colours follow currentPage; does nothing after
     * close.
     */
    private fun refreshTabs() {
        val row = safeboxTabRow ?: return
        row.removeAllViews()
        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        fun dp(v: Int): Int = (v * sc * density).toInt()
        for (page in 0 until pageCount) {
            row.addView(buildTab(::dp, page, sc, density))
        }
    }

    /**
     * Same as refreshTabs for the fixed three inventory tabs, following currentInvPage.
     */
    private fun refreshInvTabs() {
        val row = invTabRow ?: return
        row.removeAllViews()
        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.3f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f * 1.3f)
        fun dp(v: Int): Int = (v * sc * density).toInt()
        for (page in 0 until 3) {
            row.addView(buildInvTab(::dp, page, sc, density))
        }
    }

    // ══════════════════════════════════════════════════════
    // Helpers — slot background
    // ══════════════════════════════════════════════════════

    private fun makeSlotBg(): GradientDrawable {
        // The stroke is 1 raw pixel, so cell borders stay thin at any scale.
        val density = activity.resources.displayMetrics.density
        return GradientDrawable().apply {
            setColor(Color.argb(180, 25, 22, 18))
            setStroke(1, Color.argb(120, 90, 75, 40))
            cornerRadius = 1f * density
        }
    }

    // ══════════════════════════════════════════════════════
    // Builders
    // ══════════════════════════════════════════════════════

    private fun buildBoard(dp: (Int) -> Int, w: Int, h: Int, d: Float): FrameLayout {
        // Only sets the background; size and position come from the caller's layout params and x
        // and y.
        val board = FrameLayout(activity)
        board.background = GradientDrawable().apply {
            setColor(Color.argb(235, 40, 35, 28))
            cornerRadius = 4f * d
            setStroke((1f * d).toInt(), Color.argb(200, 120, 100, 50))
        }
        return board
    }

    private fun buildTitleBar(dp: (Int) -> Int, widthPx: Int, title: String,
                               sc: Float, density: Float, onClose: (() -> Unit)?): FrameLayout {
        // The title text fills the bar with a 6-unit left margin. When onClose is null no X is
        // added, and the bar is only a drag handle.
        val bar = FrameLayout(activity)
        bar.background = GradientDrawable().apply {
            setColor(Color.argb(220, 60, 50, 30))
            cornerRadius = 3f * density
            setStroke(1, Color.argb(180, 130, 110, 55))
        }
        val tv = TextView(activity)
        tv.text = title
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * sc)
        tv.setTextColor(Color.rgb(255, 225, 140))
        tv.typeface = Typeface.DEFAULT_BOLD
        tv.gravity = Gravity.CENTER_VERTICAL
        tv.setShadowLayer(2f, 1f, 1f, Color.BLACK)
        val titleLp = FrameLayout.LayoutParams(-1, -1)
        titleLp.leftMargin = dp(6)
        bar.addView(tv, titleLp)
        if (onClose != null) {
            val closeBtn = TextView(activity)
            closeBtn.text = "X"
            closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * sc)
            closeBtn.setTextColor(Color.rgb(220, 100, 100))
            closeBtn.typeface = Typeface.DEFAULT_BOLD
            closeBtn.gravity = Gravity.CENTER
            closeBtn.setOnClickListener { onClose() }
            val closeLp = FrameLayout.LayoutParams(dp(18), dp(18))
            closeLp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            closeLp.rightMargin = dp(2)
            bar.addView(closeBtn, closeLp)
        }
        return bar
    }

    private fun buildButton(dp: (Int) -> Int, text: String, sc: Float, density: Float,
                             bgColor: Int, txtColor: Int, onClick: () -> Unit): TextView {
        // Text size follows sc, so labels shrink with the panels on short screens.
        val btn = TextView(activity)
        btn.text = text; btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f * sc)
        btn.setTextColor(txtColor); btn.typeface = Typeface.DEFAULT_BOLD
        btn.gravity = Gravity.CENTER; btn.setShadowLayer(2f, 1f, 1f, Color.BLACK)
        btn.background = GradientDrawable().apply {
            setColor(bgColor); cornerRadius = 3f * density
            setStroke(1, Color.argb(150, 100, 85, 45))
        }
        btn.setOnClickListener { onClick() }
        return btn
    }

    private fun buildTab(dp: (Int) -> Int, page: Int, sc: Float, density: Float): TextView {
        // The active state is fixed when the tab is built, so tabs have to be rebuilt through
        // refreshTabs whenever currentPage changes.
        val isActive = page == currentPage
        val tab = TextView(activity)
        tab.text = "${page + 1}"
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f * sc)
        tab.setTextColor(if (isActive) Color.rgb(255, 225, 140) else Color.rgb(140, 130, 100))
        tab.typeface = Typeface.DEFAULT_BOLD; tab.gravity = Gravity.CENTER
        tab.background = GradientDrawable().apply {
            setColor(if (isActive) Color.argb(220, 80, 68, 40) else Color.argb(160, 50, 45, 35))
            cornerRadius = 3f * density
            setStroke(1, Color.argb(if (isActive) 200 else 100, 130, 110, 55))
        }
        tab.setPadding(dp(10), dp(3), dp(10), dp(3))
        val lp = LinearLayout.LayoutParams(-2, -2); lp.rightMargin = dp(3); tab.layoutParams = lp
        // Switching pages sets the page, rebuilds the tabs to move the highlight, and then redraws
        // the grid, which drops the safebox selection.
        tab.setOnClickListener { currentPage = page; refreshTabs(); refreshSafeboxGrid() }
        return tab
    }

    private fun buildInvTab(dp: (Int) -> Int, page: Int, sc: Float, density: Float): TextView {
        // Same as buildTab but for currentInvPage. Its click redraws only the inventory grid, so a
        // safebox selection stays.
        val isActive = page == currentInvPage
        val tab = TextView(activity)
        tab.text = "${page + 1}"
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f * sc)
        tab.setTextColor(if (isActive) Color.rgb(255, 225, 140) else Color.rgb(140, 130, 100))
        tab.typeface = Typeface.DEFAULT_BOLD; tab.gravity = Gravity.CENTER
        tab.background = GradientDrawable().apply {
            setColor(if (isActive) Color.argb(220, 80, 68, 40) else Color.argb(160, 50, 45, 35))
            cornerRadius = 3f * density
            setStroke(1, Color.argb(if (isActive) 200 else 100, 130, 110, 55))
        }
        tab.setPadding(dp(10), dp(3), dp(10), dp(3))
        val lp = LinearLayout.LayoutParams(-2, -2); lp.rightMargin = dp(3); tab.layoutParams = lp
        tab.setOnClickListener { currentInvPage = page; refreshInvTabs(); refreshInvGrid() }
        return tab
    }

    /**
     * Resets the info line to its prompt text in grey; called on deselect and on every safebox
     * grid redraw.
     */
    private fun updateInfo() {
        infoTv?.text = "Wybierz przedmiot"
        infoTv?.setTextColor(Color.rgb(200, 200, 200))
    }

    /**
     * At touch-down it stores the finger's screen point and the target's translation. Each move
     * sets the translation to the stored value plus the finger's offset; for example, starting at
     * 490 and moving 30 px right gives 520. Returning true on down is needed to receive the
     * following moves, and other actions return false. The captured variables are per handle, so
     * the two panels move independently.
     */
    private fun makeDraggable(handle: View, target: View) {
        var lx = 0f; var ly = 0f; var wx = 0f; var wy = 0f
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lx = ev.rawX; ly = ev.rawY; wx = target.translationX; wy = target.translationY; true }
                MotionEvent.ACTION_MOVE -> { target.translationX = wx + (ev.rawX - lx); target.translationY = wy + (ev.rawY - ly); true }
                else -> false
            }
        }
    }
}
