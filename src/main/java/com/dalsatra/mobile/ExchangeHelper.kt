/*
 * Tracks both sides of a two-party item trade and draws it as a floating, draggable window over
 * the activity's content view. The host feeds events in through start, itemAdd, itemDel, goldAdd
 * and accept. Each of these updates the slot arrays, gold or accept flags and then calls
 * refreshSlots, which rewrites the existing window by looking views up by tag. User actions leave
 * through NativeBridge: the close button cancels, OK accepts, and the clickable gold bar sends an
 * amount. start must come first, because refreshSlots returns early while exchangeWindow is null;
 * findEmptyExchangeSlot reads only mySlots and works without a window.
 */
package com.dalsatra.mobile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * ExchangeHelper — trading UI and exchange state.
 * Manages the exchange window, item slots, gold, and accept buttons.
 */
class ExchangeHelper(private val activity: GameActivity) {

    /**
     * Slot index i maps to column i % GRID_COLS and row i / GRID_COLS, so index 5 is row 1, column
     * 1; SLOT_COUNT must equal GRID_COLS * GRID_ROWS for the grid code to line up.
     */
    companion object {
        private const val SLOT_COUNT = 12  // 4x3 grid
        private const val GRID_COLS = 4
        private const val GRID_ROWS = 3
    }

    // Exchange state
    var exchangeWindow: FrameLayout? = null
        /**
         * Holds the full-screen root returned by show; it is non-null only between show and close,
         * and every refresh uses it to find its views.
         */
        private set
    private var partnerName = ""
    /**
     * Each entry holds the vnum at index 0 and the count at index 1; a vnum of 0 is treated like
     * an empty slot by both the drawing and the free-slot search.
     */
    private val mySlots = arrayOfNulls<IntArray>(SLOT_COUNT)      // [vnum, count] or null
    private val partnerSlots = arrayOfNulls<IntArray>(SLOT_COUNT)  // Display-only
    private var myGold = 0
    private var partnerGold = 0
    private var myAccepted = false
    private var partnerAccepted = false

    /**
     * Resets both sides before building the window, so a new trade never shows items, gold or
     * acceptance left over from the previous one.
     */
    fun start(partnerName: String) {
        this.partnerName = partnerName
        mySlots.fill(null)
        partnerSlots.fill(null)
        myGold = 0; partnerGold = 0
        myAccepted = false; partnerAccepted = false
        show()
    }

    /**
     * A pos outside 0 until SLOT_COUNT is ignored, but the window is still refreshed.
     */
    fun itemAdd(isMe: Boolean, vnum: Int, pos: Int, count: Int) {
        val slots = if (isMe) mySlots else partnerSlots
        if (pos in slots.indices) {
            slots[pos] = intArrayOf(vnum, count)
        }
        refreshSlots()
    }

    fun itemDel(isMe: Boolean, pos: Int) {
        val slots = if (isMe) mySlots else partnerSlots
        if (pos in slots.indices) {
            slots[pos] = null
        }
        refreshSlots()
    }

    /**
     * Replaces the shown amount rather than adding to it, so each call carries the side's total.
     */
    fun goldAdd(isMe: Boolean, gold: Int) {
        if (isMe) myGold = gold else partnerGold = gold
        refreshSlots()
    }

    fun accept(isMe: Boolean, accepted: Boolean) {
        if (isMe) myAccepted = accepted else partnerAccepted = accepted
        refreshSlots()
    }

    /**
     * Detaches the root from whatever parent holds it; it is safe to call when no window is open,
     * which show relies on.
     */
    fun close() {
        exchangeWindow?.let { win ->
            (win.parent as? ViewGroup)?.removeView(win)
        }
        exchangeWindow = null
    }

    private fun show() {
        // Ensures only one exchange window exists, so repeated start calls replace the window
        // instead of stacking them.
        close()  // Remove existing
        val d = activity.resources.displayMetrics.density
        val sw = activity.resources.displayMetrics.widthPixels
        val sh = activity.resources.displayMetrics.heightPixels
        // Shrinks the layout on short screens by fitting a 400 dp design height plus a 60 dp
        // margin, and never enlarges it; with heightPixels 1080 and density 2.5 this gives (432 -
        // 60) / 400 = 0.93.
        val sc = minOf(1.0f, (sh / d - 60f) / 400f)
        // Converts a design size in dp to scaled pixels; with sc 0.93 and density 2.5, s(278) =
        // 646 px.
        fun s(v: Int) = (v * sc * d).toInt()

        val winW = s(278)
        val winH = s(192)

        // Root container (full screen)
        val root = FrameLayout(activity)

        // Inner window — draggable by title bar
        val inner = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(245, 40, 36, 32))
                cornerRadius = 4f * d
                setStroke((1.5f * d).toInt(), Color.argb(220, 140, 115, 55))
            }
            // A clickable inner panel consumes taps, so they do not fall through to views under
            // the window.
            isClickable = true
        }

        // ── Title bar (draggable) ──
        val titleBar = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 110, 90, 35))
                cornerRadius = 3f * d
            }
        }
        val titleText = TextView(activity).apply {
            text = "Handluj z $partnerName"
            setTextColor(Color.rgb(255, 235, 170))
            textSize = 11f * sc
            gravity = Gravity.CENTER
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
        }
        titleBar.addView(titleText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Close button
        val closeBtn = TextView(activity).apply {
            text = "✕"
            setTextColor(Color.rgb(255, 200, 100))
            textSize = 12f * sc
            gravity = Gravity.CENTER
            setOnClickListener {
                NativeBridge.exchangeCancel()
                close()
            }
        }
        titleBar.addView(closeBtn, FrameLayout.LayoutParams(s(22), s(22)).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        })

        // Draggable title bar
        var dragDX = 0f; var dragDY = 0f
        // Returning true on ACTION_DOWN keeps the following MOVE events coming to this listener.
        // Other actions return false.
        titleBar.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the finger's offset from the current translation, so the window
                    // follows the finger without jumping to it.
                    dragDX = event.rawX - inner.translationX
                    dragDY = event.rawY - inner.translationY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    inner.translationX = event.rawX - dragDX
                    inner.translationY = event.rawY - dragDY
                    true
                }
                else -> false
            }
        }

        inner.addView(titleBar, FrameLayout.LayoutParams(-1, s(22)).apply {
            setMargins(s(8), s(8), s(8), 0)
        })

        // ── Partner slots (left) ──
        val partnerGrid = buildGrid("ex_partner", s(32))
        // Tags and margins set here must match what refreshSlots and refreshGrid look up; the
        // partner grid sits at left 8 and mine at left 142, either side of the divider at 139.
        inner.addView(partnerGrid, FrameLayout.LayoutParams(
            s(128), s(96)  // 4 cols × 32, 3 rows × 32
        ).apply { leftMargin = s(8); topMargin = s(34) })

        // ── My slots (right) ──
        val myGrid = buildGrid("ex_my", s(32))
        inner.addView(myGrid, FrameLayout.LayoutParams(
            s(128), s(96)
        ).apply { leftMargin = s(142); topMargin = s(34) })

        // ── Separator line (vertical) ──
        inner.addView(View(activity).apply {
            val div = GradientDrawable()
            div.setColor(Color.argb(150, 140, 115, 55))
            background = div
        }, FrameLayout.LayoutParams(
            s(1), s(120)
        ).apply { leftMargin = s(139); topMargin = s(34) })

        // ── Gold displays ──
        inner.addView(buildGoldBar("ex_partner_gold", s(32), sc, false), FrameLayout.LayoutParams(
            s(128), s(20)
        ).apply { leftMargin = s(8); topMargin = s(134) })

        // Only my gold bar is clickable, so only my side can open the amount dialog.
        inner.addView(buildGoldBar("ex_my_gold", s(32), sc, true), FrameLayout.LayoutParams(
            s(128), s(20)
        ).apply { leftMargin = s(142); topMargin = s(134) })

        // ── Accept buttons ──
        // OK button (sends accept)
        val okBtn = TextView(activity).apply {
            text = "OK"
            textSize = 11f * sc
            setTextColor(Color.rgb(255, 235, 170))
            gravity = Gravity.CENTER
            // This tag is how refreshSlots finds the button to recolour it once my side has
            // accepted.
            tag = "ex_ok_btn"
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 80, 68, 40))
                cornerRadius = 3f * d
                setStroke(1, Color.argb(200, 130, 110, 55))
            }
            setOnClickListener {
                // Only sends the request; the green state appears when an accept(true, true) call
                // comes back in.
                NativeBridge.exchangeAccept()
            }
        }
        inner.addView(okBtn, FrameLayout.LayoutParams(
            s(50), s(24)
        ).apply { leftMargin = s(220); topMargin = s(160) })

        // My accept indicator
        val myAcceptInd = TextView(activity).apply {
            tag = "ex_my_accept"
            textSize = 9f * sc
            gravity = Gravity.CENTER_VERTICAL
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
        }
        inner.addView(myAcceptInd, FrameLayout.LayoutParams(
            s(74), s(24)
        ).apply { leftMargin = s(142); topMargin = s(160) })

        // Partner accept indicator
        val partnerAcceptInd = TextView(activity).apply {
            tag = "ex_partner_accept"
            textSize = 9f * sc
            gravity = Gravity.CENTER_VERTICAL
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
        }
        inner.addView(partnerAcceptInd, FrameLayout.LayoutParams(
            s(128), s(24)
        ).apply { leftMargin = s(8); topMargin = s(160) })

        // Position window centered
        inner.x = ((sw - winW) / 2).toFloat()
        // Centres the panel using unscaled screen size and scaled window size; later drags change
        // translationX/Y, not x/y.
        inner.y = ((sh - winH) / 2).toFloat()

        root.addView(inner, FrameLayout.LayoutParams(winW, winH))

        // Adds the window on top of the activity's root content, filling it, so it overlays the
        // game view.
        activity.findViewById<FrameLayout>(android.R.id.content)
            .addView(root, FrameLayout.LayoutParams(-1, -1))
        exchangeWindow = root

        // Fills the new empty grids and labels from the state that start has just reset.
        refreshSlots()
    }

    /**
     * Adds exactly GRID_ROWS * GRID_COLS background cells first; refreshGrid counts on these being
     * the grid's first children when it removes old item views.
     */
    private fun buildGrid(tag: String, slotSizePx: Int): FrameLayout {
        val grid = FrameLayout(activity).apply { this.tag = tag }
        // Draw empty slot backgrounds
        for (row in 0 until GRID_ROWS) {
            for (col in 0 until GRID_COLS) {
                val slot = View(activity)
                slot.background = GradientDrawable().apply {
                    setColor(Color.argb(180, 30, 28, 25))
                    setStroke(1, Color.argb(120, 90, 80, 55))
                }
                grid.addView(slot, FrameLayout.LayoutParams(
                    slotSizePx, slotSizePx
                ).apply {
                    // Absolute placement through margins inside a FrameLayout; cell (row 2, col 3)
                    // at 32 px lands at left 96, top 64.
                    leftMargin = col * slotSizePx
                    topMargin = row * slotSizePx
                })
            }
        }
        return grid
    }

    /**
     * slotSizePx is not read here; sizes come from sc and density directly.
     */
    private fun buildGoldBar(tag: String, slotSizePx: Int, sc: Float, clickable: Boolean): FrameLayout {
        val d = activity.resources.displayMetrics.density
        val bar = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(200, 35, 32, 28))
                setStroke(1, Color.argb(150, 100, 85, 45))
                cornerRadius = 2f * d
            }
            if (clickable) {
                setOnClickListener { showGoldInputDialog() }
            }
        }
        // Gold coin icon
        val icon = View(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(220, 190, 50))
                setStroke((1f * d).toInt(), Color.rgb(170, 140, 20))
            }
        }
        val iconSize = (12 * sc * d).toInt()
        bar.addView(icon, FrameLayout.LayoutParams(iconSize, iconSize).apply {
            leftMargin = (4 * sc * d).toInt()
            gravity = Gravity.CENTER_VERTICAL
        })
        // Gold amount text
        val goldText = TextView(activity).apply {
            text = "0"
            setTextColor(Color.rgb(255, 215, 0))
            textSize = 10f * sc
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // The tag goes on the text, not the bar, so the text is what refreshSlots finds and
            // updates.
            this.tag = tag
        }
        bar.addView(goldText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            leftMargin = (18 * sc * d).toInt(); rightMargin = (4 * sc * d).toInt()
        })
        return bar
    }

    private fun showGoldInputDialog() {
        // Once my side has accepted, the amount can no longer be changed from this dialog.
        if (myAccepted) return
        val d = activity.resources.displayMetrics.density
        val input = EditText(activity).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(if (myGold > 0) "$myGold" else "")
            hint = "Ilość Yang"
            setTextColor(Color.BLACK)
            setHintTextColor(Color.DKGRAY)
            setPadding((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
        }
        android.app.AlertDialog.Builder(activity)
            .setTitle("Dodaj Yang")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val rawAmount = input.text.toString().toLongOrNull()?.coerceAtLeast(0) ?: 0L
                // If the gold query throws, the cap becomes 0, so nothing above zero is sent.
                val playerGold = try { NativeBridge.getPlayerGold() } catch (_: Exception) { 0L }
                // Caps the typed amount at the player's gold; empty or non-numeric text becomes 0,
                // and negatives are raised to 0.
                val amount = minOf(rawAmount, playerGold).toInt()
                try { NativeBridge.exchangeGoldAdd(amount) } catch (_: Exception) {}
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * Find the first empty slot for an item of given height (rows).
     * Returns -1 if no space available.
     */
    fun findEmptyExchangeSlot(itemHeight: Int): Int {
        // Cells taken by my items, including the extra rows of tall items
        val occupied = mutableSetOf<Int>()
        // Builds the set of taken cells: an item at index i of height h also covers i + 4, then i
        // + 8, so an item at 1 with height 2 takes cells 1 and 5.
        for (i in 0 until SLOT_COUNT) {
            val slot = mySlots[i] ?: continue
            // Skips empty entries and vnum 0. If the size query throws, size stays 1, and any size
            // is clamped to 1..3 rows.
            if (slot[0] == 0) continue
            var size = 1
            try { size = NativeBridge.getItemProtoSize(slot[0]) } catch (_: Exception) {}
            for (h in 0 until size.coerceIn(1, 3)) {
                val cell = h * GRID_COLS + i
                if (cell < SLOT_COUNT) occupied.add(cell)
            }
        }
        // Scans in index order for the first start cell where all itemHeight cells below it are
        // inside the grid and free; with cells 1 and 5 taken, a height-2 request returns 0 (cells
        // 0 and 4).
        outer@ for (i in 0 until SLOT_COUNT) {
            if (i in occupied) continue
            for (h in 0 until itemHeight) {
                val cell = h * GRID_COLS + i
                // A tall item cannot start on a low row: height 3 only fits in row 0, since index
                // 4 or more would need a cell at 12 or above.
                if (cell >= SLOT_COUNT || cell in occupied) continue@outer
            }
            return i
        }
        // Returned when no column has enough free stacked cells, including when itemHeight exceeds
        // GRID_ROWS.
        return -1
    }

    /**
     * Recomputes the same scale as show, so rebuilt item cells match the slot backgrounds.
     */
    private fun refreshSlots() {
        val win = exchangeWindow ?: return
        val d = activity.resources.displayMetrics.density
        val sh = activity.resources.displayMetrics.heightPixels
        val sc = minOf(1.0f, (sh / d - 60f) / 400f)
        fun s(v: Int) = (v * sc * d).toInt()

        // Both grids are fully rebuilt on every state change, not just the side that changed.
        refreshGrid("ex_my", mySlots, s(32), sc)
        refreshGrid("ex_partner", partnerSlots, s(32), sc)

        // Update gold display
        win.findViewWithTag<TextView>("ex_my_gold")?.text =
            String.format("%,d", myGold)
        // "%,d" uses the default locale's grouping separator.
        win.findViewWithTag<TextView>("ex_partner_gold")?.text =
            String.format("%,d", partnerGold)

        // Update accept indicators
        win.findViewWithTag<TextView>("ex_my_accept")?.apply {
            // Clearing the text hides the mark; the colour is only set when it is shown.
            if (myAccepted) {
                text = "✓"
                setTextColor(Color.rgb(100, 220, 100))
            } else {
                text = ""
            }
        }
        win.findViewWithTag<TextView>("ex_partner_accept")?.apply {
            if (partnerAccepted) {
                text = "✓"
                setTextColor(Color.rgb(100, 220, 100))
            } else {
                text = ""
            }
        }

        // Update OK button color if accepted
        win.findViewWithTag<TextView>("ex_ok_btn")?.let { btn ->
            btn.background = GradientDrawable().apply {
                // Green when my side has accepted, otherwise the same brown as in show; the
                // drawable is rebuilt each time.
                setColor(if (myAccepted) Color.argb(220, 60, 100, 60) else Color.argb(220, 80, 68, 40))
                cornerRadius = 3f * d
                setStroke(1, Color.argb(200, 130, 110, 55))
            }
        }
    }

    /**
     * Removes item views from the last call, then draws one cell per occupied start slot, spanning
     * down as many rows as the item is tall.
     */
    private fun refreshGrid(tag: String, slots: Array<IntArray?>, slotSizePx: Int, sc: Float) {
        val win = exchangeWindow ?: return
        val grid = win.findViewWithTag<FrameLayout>(tag) ?: return
        val d = activity.resources.displayMetrics.density

        // Remove old item views (keep only bg slot views which are first GRID_ROWS*GRID_COLS children)
        while (grid.childCount > GRID_ROWS * GRID_COLS) {
            // Removing from the end keeps the 12 background views at indices 0 to 11 in place.
            grid.removeViewAt(grid.childCount - 1)
        }

        // Track which cells are covered by multi-height items
        val covered = BooleanArray(SLOT_COUNT)

        // Cells covered by a tall item above are skipped even if their own entry is set, so the
        // taller item wins the space.
        for (i in 0 until SLOT_COUNT) {
            if (covered[i]) continue
            val slot = slots[i] ?: continue
            val vnum = slot[0]
            if (vnum == 0) continue
            val count = slot[1]

            // Get item height in rows
            var itemHeight = 1
            try {
                val s = NativeBridge.getItemProtoSize(vnum)
                // A failed size query leaves the item one row tall; sizes are clamped to 1..3.
                itemHeight = s.coerceIn(1, 3)
            } catch (_: Exception) {}

            val col = i % GRID_COLS
            val row = i / GRID_COLS
            // Limits drawing to the rows left below; an item of height 3 at index 9 (row 2) is
            // drawn only one row tall.
            val spanRows = minOf(itemHeight, GRID_ROWS - row)

            // Mark covered cells
            for (h in 1 until itemHeight) {
                // Covered marks use the full height, clipped at the grid end, not spanRows.
                if (i + h * GRID_COLS < SLOT_COUNT) covered[i + h * GRID_COLS] = true
            }

            // Create item cell with icon; 1 = partner's side, 0 = mine
            val isPartner = if (tag != "ex_my") 1 else 0
            val cell = FrameLayout(activity).apply {
                setOnClickListener {
                    // Passes 1 for the partner grid and 0 for mine, with the slot index.
                    activity.showExchangeTooltip(isPartner, i)
                }
            }

            // Icon
            val iconView = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // The activity loads the icon into the view for this vnum.
            activity.loadItemIconByVnum(iconView, vnum)
            cell.addView(iconView, FrameLayout.LayoutParams(-1, -1))

            // Stack count badge
            if (count > 1) {
                // Counts of 1 or less show no badge.
                val badge = TextView(activity).apply {
                    text = count.toString()
                    setTextColor(Color.WHITE)
                    textSize = 7f * sc
                    setShadowLayer(2f, 1f, 1f, Color.BLACK)
                    gravity = Gravity.BOTTOM or Gravity.END
                    setPadding(0, 0, (2 * sc * d).toInt(), (1 * sc * d).toInt())
                }
                cell.addView(badge, FrameLayout.LayoutParams(-1, -1))
            }

            // The cell is placed at the same margins as the background at that index and made
            // slotSizePx * spanRows tall.
            grid.addView(cell, FrameLayout.LayoutParams(
                slotSizePx, slotSizePx * spanRows
            ).apply {
                leftMargin = col * slotSizePx
                topMargin = row * slotSizePx
            })
        }
    }
}
