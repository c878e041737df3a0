/*
 * Builds a floating shop panel over the activity's content view and tracks which grid slot the
 * player has selected. `show` takes three parallel arrays of item vnums, prices and counts, all
 * indexed by slot number, and lays the items out on a 5×8 grid; items can be taller than one slot.
 * Tapping a slot goes through `selectSlot`, which moves the highlight and fills the info label.
 * "Kup" sends the selected slot index to `NativeBridge.shopBuy`, and "Sprzedaj" hands control to
 * the caller's callback. `close` detaches the overlay and clears the selection, and `show` calls
 * it first, so a second `show` replaces the window instead of stacking another.
 */
package com.dalsatra.mobile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Shop Window — buy items from a shop
 * Selecting an item then tapping "Kup" calls NativeBridge.shopBuy for the selected slot
 */
class ShopWindowHelper(private val activity: GameActivity) {

    /**
     * The full-screen overlay that holds the panel; it is non-null only while the window is
     * attached.
     */
    var shopWindow: FrameLayout? = null
    /**
     * Slot index is `row * 5 + column`, and a vnum of 0 marks an empty slot.
     */
    var shopVnums: IntArray = IntArray(0)
    var shopPrices: IntArray = IntArray(0)
    var shopCounts: IntArray = IntArray(0)
    /**
     * -1 means nothing is selected, and the buy button then does nothing.
     */
    var shopSelectedSlot = -1

    /**
     * When no window is open, this only resets the fields.
     */
    fun close() {
        shopWindow?.let { (it.parent as? ViewGroup)?.removeView(it) }
        shopWindow = null
        shopSelectedSlot = -1
    }

    /**
     * `prices` and `counts` are read at the same index as each non-zero vnum, so they need at
     * least that many entries. The script dialog is closed first so the two overlays are not shown
     * together.
     */
    fun show(vnums: IntArray, prices: IntArray, counts: IntArray, onOpenInventory: () -> Unit) {
        activity.scriptDialogHelper.close()
        close()
        shopVnums = vnums
        shopPrices = prices
        shopCounts = counts
        shopSelectedSlot = -1

        // Dialog dimensions
        val density = activity.resources.displayMetrics.density
        val screenW = activity.resources.displayMetrics.widthPixels
        val screenH = activity.resources.displayMetrics.heightPixels
        val padPx = 40f
        // This is the usable height in dp, with 40 dp kept free above and below. For example, a
        // screen 1080 px high at density 3 gives 360 dp, so `maxH` is 280 and `sc` is about 0.496.
        val maxH = screenH / density - padPx * 2
        val origH = 565f
        // Capped at 1, so the layout only ever shrinks to fit and never grows.
        val sc = minOf(1.0f, maxH / origH)

        // Converts layout units to pixels. With `sc` 0.5 and density 3, `px(32)` gives 48.
        fun px(v: Int): Int = (v * sc * density).toInt()

        // Root overlay
        val root = FrameLayout(activity)
        val totalW = px(176)  // 5 cols × 32px + padding
        val totalH = px(376)  // 8 rows × 32px grid + header + footer

        // Panel
        val panel = FrameLayout(activity)
        panel.background = GradientDrawable().apply {
            setColor(Color.argb(245, 40, 36, 32))
            cornerRadius = 4f * density
            setStroke((1f * density).toInt(), Color.argb(200, 140, 115, 55))
        }
        // A clickable panel consumes taps on its background, so they do not fall through to views
        // behind it.
        panel.isClickable = true

        // Title bar
        val titleBar = FrameLayout(activity)
        titleBar.background = GradientDrawable().apply {
            setColor(Color.argb(220, 110, 90, 35))
            cornerRadius = 3f * density
        }

        val titleText = TextView(activity).apply {
            text = "Sklep"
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
            textSize = 11f * sc
            gravity = Gravity.CENTER
            // The native side is told first; then the local view and selection are dropped.
            setOnClickListener {
                NativeBridge.shopClose()
                close()
            }
        }
        val closeLp = FrameLayout.LayoutParams(px(22), px(22), Gravity.END or Gravity.CENTER_VERTICAL)
        closeLp.marginEnd = px(2)
        titleBar.addView(closeBtn, closeLp)

        // Drag on title bar
        var startTx = 0f; var startTy = 0f
        var downX = 0f; var downY = 0f
        // On ACTION_DOWN the listener stores the raw finger position and the current translation,
        // and each MOVE applies the finger's total offset to those starting values. Returning true
        // for DOWN keeps the MOVE events coming, and all other actions return false. The offset
        // lives on this panel only, so a later `show` starts back at the default position.
        titleBar.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startTx = panel.translationX; startTy = panel.translationY; true }
                MotionEvent.ACTION_MOVE -> { panel.translationX = startTx + (e.rawX - downX); panel.translationY = startTy + (e.rawY - downY); true }
                else -> false
            }
        }

        val titleLp = FrameLayout.LayoutParams(px(160), px(22))
        titleLp.leftMargin = px(8); titleLp.topMargin = px(7)
        panel.addView(titleBar, titleLp)

        // Shop grid — 5 columns × 8 rows
        val shopGrid = FrameLayout(activity).apply { tag = "shop_grid" }
        val gridLp = FrameLayout.LayoutParams(px(160), px(256))
        gridLp.leftMargin = px(8); gridLp.topMargin = px(33)
        panel.addView(shopGrid, gridLp)

        // Track which slots are occupied
        val occupied = BooleanArray(40)
        for (r in 0 until 8) {
            for (c in 0 until 5) {
                val slotIdx = r * 5 + c
                val slot = FrameLayout(activity)
                slot.background = makeSlotBg()
                slot.tag = "shop_slot_$slotIdx"
                slot.setOnClickListener { selectSlot(slotIdx, panel, sc, density) }
                val lp = FrameLayout.LayoutParams(px(32), px(32))
                lp.leftMargin = px(c * 32); lp.topMargin = px(r * 32)
                shopGrid.addView(slot, lp)

                // Items — check real proto size
                if (!occupied[slotIdx] && slotIdx < vnums.size && vnums[slotIdx] != 0) {
                    val vnum = vnums[slotIdx]
                    // If the lookup fails, the item is treated as one slot high, and the result is
                    // then clamped to 1–3 rows.
                    val rows = try { NativeBridge.getItemProtoSize(vnum) } catch (_: Exception) { 1 }
                    val safeRows = rows.coerceIn(1, 3)
                    // Marks that would fall past slot 39 are skipped.
                    for (r0 in 1 until safeRows) { if (slotIdx + r0 * 5 < 40) occupied[slotIdx + r0 * 5] = true }

                    val itemFrame = FrameLayout(activity)
                    val iconIv = ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setPadding(px(2), px(2), px(2), px(2))
                    }
                    activity.loadItemIconByVnum(iconIv, vnum)
                    itemFrame.addView(iconIv, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

                    // A count label appears only when there is more than one item in the stack.
                    if (shopCounts[slotIdx] > 1) {
                        val countTv = TextView(activity).apply {
                            text = shopCounts[slotIdx].toString()
                            textSize = 7f * sc
                            setTextColor(Color.WHITE)
                            setShadowLayer(1f, 1f, 1f, Color.BLACK)
                            gravity = Gravity.BOTTOM or Gravity.END
                            setPadding(0, 0, px(2), 0)
                        }
                        itemFrame.addView(countTv, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    }
                    // The item frame sits on top of the slot frame and would take its taps, so it
                    // gets the same handler. A tap anywhere on a tall item selects the item's top
                    // slot.
                    itemFrame.setOnClickListener { selectSlot(slotIdx, panel, sc, density) }
                    // The frame height spans every row the item occupies, e.g. `px(96)` for a
                    // three-row item.
                    val itemLp = FrameLayout.LayoutParams(px(32), px(32 * safeRows))
                    itemLp.leftMargin = px(c * 32); itemLp.topMargin = px(r * 32)
                    shopGrid.addView(itemFrame, itemLp)
                }
            }
        }

        // Info label
        val infoTv = TextView(activity).apply {
            tag = "shop_info"
            text = "Wybierz przedmiot"
            setTextColor(Color.rgb(200, 200, 200))
            textSize = 9f * sc
            gravity = Gravity.CENTER
            maxLines = 2
        }
        val infoLp = FrameLayout.LayoutParams(px(160), px(24))
        // 293 is the grid's top margin (33) plus its height (256) plus a 4-unit gap.
        infoLp.leftMargin = px(8); infoLp.topMargin = px(293)  // after 8 rows of grid
        panel.addView(infoTv, infoLp)

        // Buy button
        val buyBtn = TextView(activity).apply {
            text = "Kup"
            textSize = 10f * sc
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 40, 110, 40))
                cornerRadius = 3f * density
                setStroke(1, Color.argb(180, 80, 160, 80))
            }
            isClickable = true
            // Only a selection that points at a non-empty vnum sends a request. Nothing here
            // refreshes the grid or the gold label afterwards.
            setOnClickListener {
                if (shopSelectedSlot >= 0 && shopSelectedSlot < shopVnums.size &&
                    shopVnums[shopSelectedSlot] != 0) {
                    NativeBridge.shopBuy(shopSelectedSlot)
                }
            }
        }
        val buyLp = FrameLayout.LayoutParams(px(78), px(22))
        buyLp.leftMargin = px(8); buyLp.topMargin = px(319)
        panel.addView(buyBtn, buyLp)

        // Sell button (opens inventory)
        val sellBtn = TextView(activity).apply {
            text = "Sprzedaj"
            textSize = 10f * sc
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 130, 80, 20))
                cornerRadius = 3f * density
                setStroke(1, Color.argb(180, 180, 120, 40))
            }
            isClickable = true
            setOnClickListener {
                // The shop window stays open while the callback runs.
                onOpenInventory()
            }
        }
        val sellLp = FrameLayout.LayoutParams(px(78), px(22))
        sellLp.leftMargin = px(90); sellLp.topMargin = px(319)
        panel.addView(sellBtn, sellLp)

        // Yang row
        val yangRow = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(200, 35, 32, 28))
                setStroke(1, Color.argb(150, 100, 85, 45))
                cornerRadius = 2f * density
            }
        }
        val coinIcon = View(activity).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(220, 190, 50)); setStroke((1f * density).toInt(), Color.rgb(170, 140, 20)) }
        }
        val coinLp = FrameLayout.LayoutParams(px(12), px(12)); coinLp.leftMargin = px(4); coinLp.topMargin = px(3)
        yangRow.addView(coinIcon, coinLp)

        val yangTv = TextView(activity).apply {
            tag = "shop_gold"
            // Gold is read once when the window opens and falls back to 0 if the call throws.
            val gold = try { NativeBridge.getPlayerGold() } catch (_: Exception) { 0L }
            // `%,d` groups digits using the default locale, e.g. 1234567 becomes "1,234,567 Yang"
            // in an English locale.
            text = String.format("%,d Yang", gold)
            setTextColor(Color.rgb(255, 215, 0))
            textSize = 10f * sc
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        yangRow.addView(yangTv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            leftMargin = px(18); rightMargin = px(4) })

        val yangLp = FrameLayout.LayoutParams(px(160), px(18))
        yangLp.leftMargin = px(8); yangLp.topMargin = px(345)
        panel.addView(yangRow, yangLp)

        // Position the panel at the left edge, vertically centered
        panel.x = px(8).toFloat()
        // Centres the panel vertically in pixels, while x stays fixed at 8 units. For example, a
        // 1080 px screen with a 560 px panel gives y = 260.
        panel.y = ((screenH - totalH) / 2).toFloat()
        // `root` gets the FrameLayout default of MATCH_PARENT. It is not clickable, so touches
        // outside the panel still reach the views beneath.
        root.addView(panel, FrameLayout.LayoutParams(totalW, totalH))

        val contentView = activity.findViewById<FrameLayout>(android.R.id.content)
        contentView.addView(root)
        // Assigned last, so `close` can find and remove this overlay.
        shopWindow = root
    }

    /**
     * Used both for new slots and to restore a slot after it loses the highlight, so both look the
     * same.
     */
    private fun makeSlotBg(alpha: Int = 180): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.argb(alpha, 30, 28, 25))
            setStroke(1, Color.argb(120, 90, 80, 55))
        }
    }

    /**
     * Slots are found by their "shop_slot_N" tags, so this works only on a panel built by `show`.
     * Callers pass indices 0–39, and a selected empty slot is allowed; it just shows "Pusty slot".
     */
    private fun selectSlot(idx: Int, panel: FrameLayout, sc: Float, density: Float) {
        // Deselect previous
        if (shopSelectedSlot >= 0) {
            panel.findViewWithTag<FrameLayout>("shop_slot_$shopSelectedSlot")?.background = makeSlotBg()
        }
        shopSelectedSlot = idx

        // Highlight new slot
        panel.findViewWithTag<FrameLayout>("shop_slot_$idx")?.background = GradientDrawable().apply {
            setColor(Color.argb(200, 60, 55, 40))
            setStroke(2, Color.rgb(255, 215, 76))
        }

        // Update info
        val infoTv = panel.findViewWithTag<TextView>("shop_info")
        if (idx >= 0 && idx < shopVnums.size && shopVnums[idx] != 0) {
            // If the native name lookup throws, "???" is shown instead.
            val name = try { NativeBridge.getItemProtoName(shopVnums[idx]) } catch (_: Exception) { "???" }
            // The price comes from the same slot index, e.g. 15000 is shown as "Name — 15,000
            // Yang".
            val price = shopPrices[idx]
            infoTv?.text = String.format("%s — %,d Yang", name, price)
            infoTv?.setTextColor(Color.rgb(255, 225, 140))
        } else {
            infoTv?.text = "Pusty slot"
            infoTv?.setTextColor(Color.rgb(150, 150, 150))
        }
    }
}
