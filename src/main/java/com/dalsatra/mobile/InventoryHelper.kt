/*
 * Builds and runs a full-screen inventory overlay: a movable panel with equipment slots, three
 * pages of 45 item cells and a gold readout, all read from NativeBridge. open() builds the view
 * tree once and attaches it to the activity's content root. refreshContents() then fills it by
 * looking up children through string tags, and runs again after page switches, equipment-page
 * toggles and dialogs, and 200 ms after native actions. A long press on an item starts a drag
 * whose ghost icon is moved by handleDragTouch, so the host must forward touches to it. On
 * release, endDrag tries the quick slot bar, shop, exchange grid, inventory grid and a nearby NPC
 * in turn, then falls back to a drop confirmation.
 */
package com.dalsatra.mobile

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/** Manages the Inventory window (Ekwipunek) */
internal class InventoryHelper(private val activity: GameActivity) {

    /**
     * Non-null exactly while the window is open. refreshContents and switchPage return early when
     * it is null.
     */
    var inventoryWindow: FrameLayout? = null
        private set
    var inventoryOpen: Boolean = false
        private set
    /**
     * Selected page of 45 slots: page p covers absolute slots p*45 to p*45+44. open() resets it to
     * 0, which matches the tab that buildWindow highlights.
     */
    private var currentInventoryPage = 0
    /**
     * Unlike the inventory page, open() does not reset this, so the equipment page chosen earlier
     * is kept after a close and reopen.
     */
    private var currentEquipPage = 0 // 0 = base equip, 1 = bonus page
    // Drag-and-drop state
    private var dragSourceWindow = -1
    /**
     * Together with dragSourceWindow, identifies the dragged item. endDrag reads both values and
     * then clears them to -1.
     */
    private var dragSourceCell = -1
    /**
     * Ghost image on the content root while a drag runs. A non-null value here is what makes
     * handleDragTouch take over touch events.
     */
    private var dragView: ImageView? = null
    /**
     * Ghost edge length in pixels. It matches one grid cell and is used to centre the ghost under
     * the finger.
     */
    private var dragIconSize = 0

    /**
     * Flips between open and closed based on the inventoryOpen flag.
     */
    fun toggle() { if (inventoryOpen) close() else open() }

    /**
     * The guard stops a second overlay from being stacked on top of the first.
     */
    fun open() {
        if (inventoryOpen) return
        inventoryOpen = true
        currentInventoryPage = 0
        val iw = buildWindow()
        inventoryWindow = iw
        activity.findViewById<FrameLayout>(android.R.id.content)
            .addView(iw, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        // This must run after inventoryWindow is set, because refreshContents finds every view
        // through that field.
        refreshContents()
    }

    /**
     * Removes only the overlay. A drag ghost lives directly on the content root and is not touched
     * here.
     */
    fun close() {
        if (!inventoryOpen) return
        inventoryOpen = false
        inventoryWindow?.let { activity.findViewById<FrameLayout>(android.R.id.content).removeView(it) }
        inventoryWindow = null
    }

    /**
     * Returns false when no drag is active, so the caller can handle the event elsewhere. While a
     * drag is active it consumes every event, including ones it ignores.
     */
    fun handleDragTouch(ev: MotionEvent): Boolean {
        if (dragView == null) return false
        val rawX = ev.rawX; val rawY = ev.rawY
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Centres the ghost on the finger: with a 64 px icon and rawX 500, the ghost's x
                // becomes 468.
                dragView?.let { it.x = rawX - dragIconSize / 2f; it.y = rawY - dragIconSize / 2f }
            }
            // Release is the only action that resolves a drop target.
            MotionEvent.ACTION_UP -> endDrag(rawX, rawY)
            // A cancelled gesture drops nothing: the drag ends and the window is redrawn.
            MotionEvent.ACTION_CANCEL -> { dragSourceWindow = -1; endDrag(rawX, rawY); refreshContents() }
        }
        return true
    }

    /**
     * Creates every view with empty contents and returns the transparent overlay, with the panel
     * placed inside it. Items, equipment icons and gold are filled in later by refreshContents.
     */
    private fun buildWindow(): FrameLayout {
        val density = activity.resources.displayMetrics.density
        val screenW = activity.resources.displayMetrics.widthPixels
        val screenH = activity.resources.displayMetrics.heightPixels
        // Shrinks the layout to fit short screens but never enlarges it. At 400 dp of height, (400
        // - 80) / 565 ≈ 0.566. At 700 dp the result is about 1.097, which is capped to 1.0.
        val sc = minOf(1.0f, (screenH / density - 80f) / 565f)
        // Converts design units to pixels. At density 2.0 and sc 1.0, s(32) = 64 px.
        // refreshContents, startDrag and endDrag repeat the same formula, so their cell math lines
        // up with this layout.
        fun s(v: Int) = (v * sc * density).toInt()
        fun makeSlotBg(alpha: Int = 180) = GradientDrawable().apply {
            setColor(Color.argb(alpha, 30, 28, 25))
            setStroke(1, Color.argb(120, 90, 80, 55))
        }

        // Full-screen overlay; tapping outside the panel closes the window unless a shop is open
        val overlay = FrameLayout(activity)
        // Checked only when the window is built. If a shop is open at that moment, tapping outside
        // never closes the inventory, even after the shop is gone.
        if (activity.shopWindowHelper.shopWindow == null) {
            overlay.isClickable = true
            overlay.setOnClickListener { close() }
        }

        val panelW = s(176); val panelH = s(560)
        val borderW = (1f * density).toInt()
        val panel = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(245, 40, 36, 32))
                cornerRadius = 4f * density
                setStroke(borderW, Color.argb(200, 140, 115, 55))
            }
            // Being clickable makes the panel consume taps, so they never reach the overlay's
            // close listener.
            isClickable = true
        }

        // Title bar (drag handle) with close button
        val titleBar = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 110, 90, 35))
                cornerRadius = 3f * density
            }
        }
        titleBar.addView(TextView(activity).apply {
            text = "Plecak"
            setTextColor(Color.rgb(255, 235, 170))
            textSize = 11f * sc
            gravity = Gravity.CENTER
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        titleBar.addView(TextView(activity).apply {
            text = "\u2715"
            setTextColor(Color.rgb(255, 200, 100))
            textSize = 11f * sc
            gravity = Gravity.CENTER
            setOnClickListener { close() }
        }, FrameLayout.LayoutParams(s(22), s(22), Gravity.CENTER_VERTICAL or Gravity.END).apply {
            marginEnd = s(2)
        })
        // These captured values are shared by the DOWN and MOVE branches below. The panel moves
        // through translation, so its x and y placement stays as set.
        var downX = 0f; var downY = 0f; var startTx = 0f; var startTy = 0f
        // DOWN returns true so the later MOVE events are delivered. Any other action returns
        // false.
        titleBar.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY
                    startTx = panel.translationX; startTy = panel.translationY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // New offset is the start offset plus finger travel: a start of 10 plus 40 px
                    // to the right gives 50.
                    panel.translationX = startTx + (e.rawX - downX)
                    panel.translationY = startTy + (e.rawY - downY)
                    true
                }
                else -> false
            }
        }
        panel.addView(titleBar, FrameLayout.LayoutParams(s(161), s(22)).apply {
            leftMargin = s(8); topMargin = s(7)
        })

        // Equipment background image
        activity.loadAssetBitmap("ui/equipment_bg.png")?.let { bmp ->
            panel.addView(ImageView(activity).apply {
                setImageBitmap(bmp)
                scaleType = ImageView.ScaleType.FIT_XY
            }, FrameLayout.LayoutParams(s(155), s(187)).apply {
                leftMargin = s(10); topMargin = s(33)
            })
        }

        // Equipment slot definitions: (wearSlot, xPos, yPos, w, h)
        data class EqSlotDef(val wearSlot: Int, val x: Int, val y: Int, val w: Int, val h: Int)

        // Coordinates are relative to the slot area. The loop adds 13 and 36, so the slot at (39,
        // 37) lands at s(52), s(73).
        val eqSlots = listOf(
            EqSlotDef(0, 39, 37, 32, 64),
            EqSlotDef(1, 39, 2, 32, 32),
            EqSlotDef(2, 39, 145, 32, 32),
            EqSlotDef(3, 75, 67, 32, 32),
            EqSlotDef(4, 3, 3, 32, 96),
            EqSlotDef(5, 114, 67, 32, 32),
            EqSlotDef(6, 114, 35, 32, 32),
            EqSlotDef(7, 2, 144, 32, 32),
            EqSlotDef(8, 74, 144, 32, 32),
            EqSlotDef(9, 114, 2, 32, 32),
            EqSlotDef(10, 75, 35, 32, 32)
        )
        // Each wear slot gets a frame with a tagged, empty icon. Taps open a tooltip for whatever
        // the current equipment page maps the slot to.
        for (def in eqSlots) {
            val slotFrame = FrameLayout(activity)
            slotFrame.background = makeSlotBg(100)
            slotFrame.setOnClickListener {
                // Uses the same mapping as refreshContents. On page 1 only wear slots 0 and 1 map,
                // to 19 and 20; every other slot gives -1, and a tap then does nothing.
                val tooltipSlot = if (currentEquipPage == 1) {
                    when (def.wearSlot) { 0 -> 19; 1 -> 20; else -> -1 }
                } else def.wearSlot
                // Equipment cells are addressed at offset 135 in window type 1
                if (tooltipSlot >= 0) activity.showItemTooltip(1, tooltipSlot + 135)
            }
            val icon = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // refreshContents finds this icon through the tag, so the two tag formats must
                // stay identical.
                tag = "equip_icon_${def.wearSlot}"
            }
            slotFrame.addView(icon, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            panel.addView(slotFrame, FrameLayout.LayoutParams(s(def.w), s(def.h)).apply {
                leftMargin = s(13 + def.x); topMargin = s(36 + def.y)
            })
        }

        // Equipment page toggle button
        panel.addView(TextView(activity).apply {
            text = "\uD83D\uDC54"
            textSize = 12f * sc
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.argb(180, 60, 50, 35))
                cornerRadius = 3f * density
                setStroke(1, Color.argb(150, 120, 100, 50))
            }
            setOnClickListener {
                // Switches between pages 0 and 1, and the refresh redraws the equipment icons for
                // the new page.
                currentEquipPage = if (currentEquipPage == 0) 1 else 0
                refreshContents()
            }
        }, FrameLayout.LayoutParams(s(26), s(26)).apply {
            leftMargin = s(88); topMargin = s(38)
        })

        // Inventory page tabs
        val tabLabels = arrayOf("I", "II", "III")
        // Only tab 0 starts highlighted, since open() always resets the page to 0. switchPage
        // restyles the tabs after that.
        for (i in 0 until 3) {
            val isActive = (i == 0)
            panel.addView(TextView(activity).apply {
                text = tabLabels[i]
                setTextColor(if (isActive) Color.rgb(255, 225, 140) else Color.rgb(140, 130, 100))
                textSize = 10f * sc
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    setColor(if (isActive) Color.argb(220, 80, 68, 40) else Color.argb(160, 50, 45, 35))
                    cornerRadius = 3f * density
                    setStroke(1, Color.argb(if (isActive) 200 else 100, 130, 110, 55))
                }
                tag = "inv_tab_$i"
                setOnClickListener { switchPage(i) }
            }, FrameLayout.LayoutParams(s(53), s(20)).apply {
                // Tabs are 53 units wide starting at x = 8, so tab 2 starts at s(114).
                leftMargin = s(i * 53 + 8); topMargin = s(224)
            })
        }

        // Inventory grid: 5 x 9 empty slot backgrounds
        val grid = FrameLayout(activity).apply { tag = "inv_grid" }
        panel.addView(grid, FrameLayout.LayoutParams(s(160), s(288)).apply {
            leftMargin = s(8); topMargin = s(246)
        })
        // These 45 background views are the grid's first children. refreshContents keeps exactly
        // these and treats every later child as a stale item cell.
        for (row in 0 until 9) {
            for (col in 0 until 5) {
                grid.addView(View(activity).apply { background = makeSlotBg() },
                    FrameLayout.LayoutParams(s(32), s(32)).apply {
                        leftMargin = s(col * 32); topMargin = s(row * 32)
                    })
            }
        }

        // Gold bar
        val goldTop = s(536)
        val goldBar = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(200, 35, 32, 28))
                setStroke(1, Color.argb(150, 100, 85, 45))
                cornerRadius = 2f * density
            }
        }
        goldBar.addView(View(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(220, 190, 50))
                setStroke(borderW, Color.rgb(170, 140, 20))
            }
        }, FrameLayout.LayoutParams(s(12), s(12)).apply {
            leftMargin = s(4); topMargin = s(3)
        })
        goldBar.addView(TextView(activity).apply {
            // Placeholder text until the first refresh replaces it.
            text = "0 Yang"
            setTextColor(Color.rgb(255, 215, 0))
            textSize = 10f * sc
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            tag = "inv_gold"
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            leftMargin = s(18); rightMargin = s(4)
        })
        panel.addView(goldBar, FrameLayout.LayoutParams(s(160), s(18)).apply {
            leftMargin = s(8); topMargin = goldTop
        })

        // Place the panel at the right edge, vertically centered
        panel.x = (screenW - panelW - s(8)).toFloat()
        panel.y = ((screenH - panelH) / 2).toFloat()
        overlay.addView(panel, FrameLayout.LayoutParams(panelW, panelH))
        return overlay
    }

    /**
     * Records the page, restyles all three tabs using the same colours as buildWindow, and redraws
     * the grid.
     */
    private fun switchPage(page: Int) {
        currentInventoryPage = page
        val iw = inventoryWindow ?: return
        val density = activity.resources.displayMetrics.density
        for (i in 0 until 3) {
            val btn = iw.findViewWithTag<TextView>("inv_tab_$i") ?: continue
            val isActive = (i == page)
            btn.setTextColor(if (isActive) Color.rgb(255, 225, 140) else Color.rgb(140, 130, 100))
            btn.background = GradientDrawable().apply {
                setColor(if (isActive) Color.argb(220, 80, 68, 40) else Color.argb(160, 50, 45, 35))
                cornerRadius = 3f * density
                setStroke(1, if (isActive) Color.argb(200, 130, 110, 55) else Color.argb(100, 130, 110, 55))
            }
        }
        refreshContents()
    }

    /**
     * Rebuilds all item cells from scratch on every call instead of updating them in place. It
     * also redraws the equipment icons and the gold text.
     */
    fun refreshContents() {
        val iw = inventoryWindow ?: return
        val density = activity.resources.displayMetrics.density
        val screenH = activity.resources.displayMetrics.heightPixels
        // Must use the same scale formula as buildWindow so item cells sit exactly on the
        // background slots.
        val sc = minOf(1.0f, (screenH / density - 80f) / 565f)

        // Refresh inventory item grid — multi-cell spanning
        val grid = iw.findViewWithTag<FrameLayout>("inv_grid")
        if (grid != null) {
            // Strips the previous refresh's item cells and keeps the 45 backgrounds. New cells are
            // added after the backgrounds, so they draw on top of them.
            while (grid.childCount > 45) grid.removeViewAt(grid.childCount - 1)
            val startSlot = currentInventoryPage * 45
            // Marks cells covered by a taller item above, so nothing is drawn over that item's
            // lower part. Items only extend downward within their column.
            val occupied = BooleanArray(45)
            for (i in 0 until 45) {
                if (occupied[i]) continue
                val slot = startSlot + i
                // Both a thrown exception and a null result count as an empty cell. Element 0 is
                // used as the vnum and element 1 as the stack count.
                val item = try { NativeBridge.getInventoryItem(slot) } catch (_: Exception) { null } ?: continue
                val vnum = item[0]; val count = item[1]
                // Item height in cells, clamped to 1..3. A failed lookup counts as 1.
                val h = try { NativeBridge.getItemProtoSize(vnum) } catch (_: Exception) { 1 }.coerceIn(1, 3)
                val col = i % 5; val row = i / 5
                // An item at i = 7 (row 1, column 2) with height 3 marks cells 12 and 17. Indexes
                // past 44 are not marked.
                for (j in 1 until h) { val oi = i + j * 5; if (oi < 45) occupied[oi] = true }

                val cell = FrameLayout(activity)

                val iconView = ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                activity.loadItemIconByVnum(iconView, vnum)
                cell.addView(iconView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

                // Stack counts are shown only for stacks larger than one.
                if (count > 1) {
                    cell.addView(TextView(activity).apply {
                        text = count.toString()
                        setTextColor(Color.WHITE)
                        textSize = 7f * sc
                        setShadowLayer(2f, 1f, 1f, Color.BLACK)
                        gravity = Gravity.BOTTOM or Gravity.END
                        setPadding(0, 0, (2 * sc * density).toInt(), (1 * sc * density).toInt())
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }

                // A tap goes to the exchange when an exchange window is open, otherwise to a sale
                // when a shop is open, otherwise to a tooltip. The slot is absolute and already
                // includes the page offset.
                cell.setOnClickListener {
                    // Exchange mode: add item to exchange on tap
                    if (activity.exchangeHelper.exchangeWindow != null) {
                        val invSize = try { NativeBridge.getItemProtoSize(vnum) } catch (_: Exception) { 1 }
                        val needed = invSize.coerceIn(1, 3)
                        // A negative result means the exchange has no free space of that height,
                        // and then nothing is added.
                        val exSlot = activity.exchangeHelper.findEmptyExchangeSlot(needed)
                        if (exSlot >= 0) { try { NativeBridge.exchangeItemAdd(slot, exSlot) } catch (_: Exception) {} }
                        return@setOnClickListener
                    }
                    // Shop mode: confirm sell on tap
                    if (activity.shopWindowHelper.shopWindow != null) {
                        confirmSell(slot)
                        return@setOnClickListener
                    }
                    activity.showItemTooltip(1, slot)
                }
                // Long press starts a drag from window type 1. Returning true consumes the long
                // click, so no tap follows.
                cell.setOnLongClickListener { startDrag(1, slot, iconView); true }

                grid.addView(cell, FrameLayout.LayoutParams(
                    (32 * sc * density).toInt(), (32 * h * sc * density).toInt()).apply {
                    leftMargin = (col * 32 * sc * density).toInt()
                    topMargin = (row * 32 * sc * density).toInt()
                })
            }
        }

        // Refresh equipment icons (page-aware)
        val wearSlots = intArrayOf(1, 6, 5, 0, 10, 4, 3, 2, 7, 8, 9)
        for (wearSlot in wearSlots) {
            val iconView = iw.findViewWithTag<ImageView>("equip_icon_$wearSlot") ?: continue
            // Bonus page: map to extended slot indexes
            val effectiveSlot = if (currentEquipPage == 1) {
                when (wearSlot) {
                    0 -> 19; 1 -> 20; else -> -1
                }
            } else wearSlot
            // Slots with no bonus-page mapping are cleared instead of keeping an old icon.
            if (effectiveSlot < 0) {
                iconView.setImageBitmap(null)
                continue
            }
            val eq = try { NativeBridge.getEquipmentItem(effectiveSlot) } catch (_: Exception) { null }
            if (eq != null) {
                activity.loadItemIconByVnum(iconView, eq[0])
            } else {
                iconView.setImageBitmap(null)
            }
        }

        // Refresh gold display
        iw.findViewWithTag<TextView>("inv_gold")?.let {
            // %,d adds locale grouping, so 1234567 shows as "1,234,567 Yang" in an English locale.
            // Unlike the other native calls here, this one has no try wrapper.
            it.text = String.format("%,d Yang", NativeBridge.getPlayerGold())
        }
    }

    // ── Drag & Drop: long-press to pick up, release to drop ──

    private fun startDrag(windowType: Int, cellIndex: Int, sourceIcon: ImageView) {
        // Closes any open tooltip, records the drag source, and sizes the ghost to one grid cell
        // using the shared scale formula.
        activity.dismissTooltip()
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        val density = activity.resources.displayMetrics.density
        val sc = minOf(1.0f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f)
        dragIconSize = (32 * sc * density).toInt()

        dragSourceWindow = windowType
        dragSourceCell = cellIndex

        // Create ghost icon following finger
        val ghost = ImageView(activity).apply {
            // The ghost reuses the source icon's drawable instead of loading the image again.
            setImageDrawable(sourceIcon.drawable)
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.8f
        }
        dragView = ghost
        // The ghost starts at the root's origin until the first MOVE places it. The dimmed source
        // stays dimmed until refreshContents rebuilds the cells.
        root.addView(ghost, FrameLayout.LayoutParams(dragIconSize, dragIconSize))

        // Dim source
        sourceIcon.alpha = 0.3f
    }

    /**
     * The ghost is removed first, even when no drag is recorded. The targets are then tried in a
     * fixed order, and the first one hit handles the drop and returns.
     */
    private fun endDrag(rawX: Float, rawY: Float) {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        dragView?.let { root.removeView(it) }
        dragView = null

        val srcWin = dragSourceWindow
        // ACTION_CANCEL clears this before calling, so a cancelled drag stops here after removing
        // the ghost.
        if (srcWin < 0) return // no active drag
        val srcSlot = dragSourceCell
        // Both values are cleared before any branch runs, so no later touch can reuse this source.
        dragSourceWindow = -1; dragSourceCell = -1

        // Check quick slot bar
        val quickBar = activity.quickSlotContainer
        // The quick bar, shop and exchange only accept drags from window type 1, which is the only
        // type startDrag is given in this class.
        if (quickBar != null && srcWin == 1) {
            val loc = IntArray(2); quickBar.getLocationOnScreen(loc)
            val relX = rawX - loc[0]; val relY = rawY - loc[1]
            if (relX >= 0 && relY >= 0 && relX < quickBar.width && relY < quickBar.height) {
                val density = activity.resources.displayMetrics.density
                val sc = minOf(1.0f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f)
                // Treats the bar as a 2x2 grid with a pitch of 30 units plus 2 dp. At density 2
                // and sc 1.0 the pitch is 64 px, so a release at (70, 10) gives column 1, row 0
                // and quick slot 1.
                val slotW = 30 * sc * density + 2 * density
                val col = (relX / slotW).toInt().coerceIn(0, 1)
                val row = (relY / slotW).toInt().coerceIn(0, 1)
                val qi = row * 2 + col
                try { NativeBridge.setQuickSlot(qi, 1, srcSlot) } catch (_: Exception) {}
                // The refresh is posted 200 ms later on the main looper. It also rebuilds the
                // dimmed source cell.
                Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200)
                return
            }
        }

        // Check shop window → sell item
        val shopWin = activity.shopWindowHelper.shopWindow
        if (shopWin != null && srcWin == 1) {
            // The shop's drop area is taken to be the overlay's first child. If that child is not
            // a FrameLayout, the shop check is skipped.
            val shopBg = shopWin.getChildAt(0) as? FrameLayout
            if (shopBg != null) {
                val loc = IntArray(2); shopBg.getLocationOnScreen(loc)
                val relX = rawX - loc[0]; val relY = rawY - loc[1]
                if (relX >= 0 && relY >= 0 && relX < shopBg.width && relY < shopBg.height) {
                    confirmSell(srcSlot)
                    return
                }
            }
        }

        // Check exchange window my grid → add item to exchange
        val exWin = activity.exchangeHelper.exchangeWindow
        if (exWin != null && srcWin == 1) {
            val myGrid = exWin.findViewWithTag<FrameLayout>("ex_my")
            if (myGrid != null) {
                val loc = IntArray(2); myGrid.getLocationOnScreen(loc)
                val relX = rawX - loc[0]; val relY = rawY - loc[1]
                if (relX >= 0 && relY >= 0 && relX < myGrid.width && relY < myGrid.height) {
                    val invItem = try { NativeBridge.getInventoryItem(srcSlot) } catch (_: Exception) { null }
                    val itemVnum = invItem?.get(0) ?: 0
                    // A missing item gives vnum 0, which is treated as size 1 without a proto
                    // lookup.
                    val invSize = if (itemVnum != 0) try { NativeBridge.getItemProtoSize(itemVnum) } catch (_: Exception) { 1 } else 1
                    val needed = invSize.coerceIn(1, 3)
                    val exSlot = activity.exchangeHelper.findEmptyExchangeSlot(needed)
                    if (exSlot >= 0) { try { NativeBridge.exchangeItemAdd(srcSlot, exSlot) } catch (_: Exception) {} }
                    Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200)
                    return
                }
            }
        }

        // If the inventory closed during the drag, there is no grid to hit, so the drop
        // confirmation opens right away.
        val iw = inventoryWindow ?: run { confirmDrop(srcWin, srcSlot); return }
        // Check inventory grid → move item
        val grid = iw.findViewWithTag<FrameLayout>("inv_grid")
        if (grid != null) {
            val loc = IntArray(2); grid.getLocationOnScreen(loc)
            val relX = rawX - loc[0]; val relY = rawY - loc[1]
            val density = activity.resources.displayMetrics.density
            val sc = minOf(1.0f, (activity.resources.displayMetrics.heightPixels / density - 80f) / 565f)
            val cellW = 32 * sc * density
            // The bounds cover the whole 5x9 grid on the shown page. On page 1, row 2, column 3
            // gives target 45 + 13 = 58.
            if (relX >= 0 && relY >= 0 && relX < cellW * 5 && relY < cellW * 9) {
                val col = (relX / cellW).toInt().coerceIn(0, 4)
                val row = (relY / cellW).toInt().coerceIn(0, 8)
                val targetSlot = currentInventoryPage * 45 + row * 5 + col
                // Releasing over the source cell moves nothing, but the refresh still runs and
                // restores the dimmed icon.
                if (targetSlot != srcSlot) {
                    try { NativeBridge.moveItem(srcWin, srcSlot, 1, targetSlot, 0) } catch (_: Exception) {}
                }
                Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200)
                return
            }
        }

        // Check NPC → give item
        val npcVid = NativeBridge.findNearbyNpcVid()
        // A non-zero vid sends the item to that NPC whenever the release missed every earlier
        // target, no matter where the finger is. These calls have no try wrapper.
        if (npcVid != 0) {
            NativeBridge.giveItemToNPC(npcVid, srcWin, srcSlot)
            Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200)
            return
        }

        // Outside shop/inventory → drop item (confirmation dialog)
        val shop = activity.shopWindowHelper.shopWindow
        // With a shop open, a release anywhere else only refreshes and drops nothing.
        if (shop != null) { Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200); return }
        confirmDrop(srcWin, srcSlot)
    }

    /**
     * The item name comes from the first element of the tooltip data passed to getItemProtoName.
     * Any failure falls back to the generic phrase. The dialog cannot be cancelled, so one of its
     * buttons must be pressed, and both lead to a refresh that restores the dimmed cell.
     */
    private fun confirmDrop(windowType: Int, slot: Int) {
        var itemName = ""
        try {
            val data = NativeBridge.getItemTooltipData(windowType, slot)
            if (data != null && data.isNotEmpty()) itemName = NativeBridge.getItemProtoName(data[0])
        } catch (_: Exception) {}
        if (itemName.isEmpty()) itemName = "ten przedmiot"
        AlertDialog.Builder(activity)
            .setTitle("Wyrzucanie przedmiotu")
            .setMessage("Czy na pewno chcesz wyrzucić $itemName?")
            .setPositiveButton("Tak") { _, _ ->
                try { NativeBridge.dropItem(windowType, slot, 1) } catch (_: Exception) {}
                // Refreshes 200 ms after the drop request, like the other native actions.
                Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200)
            }
            .setNegativeButton("Nie") { d, _ -> d.dismiss(); refreshContents() }
            .setCancelable(false)
            .show()
    }

    /**
     * Works like confirmDrop but with window type fixed at 1, and it sells a count of 1. It is
     * reached both from a tap while a shop is open and from a drop onto the shop panel.
     */
    private fun confirmSell(slot: Int) {
        // Get item name for confirmation dialog
        var itemName = ""
        try {
            val item = NativeBridge.getItemTooltipData(1, slot)
            if (item != null && item.isNotEmpty()) {
                itemName = NativeBridge.getItemProtoName(item[0])
            }
        } catch (_: Exception) {}
        if (itemName.isEmpty()) itemName = "ten przedmiot"

        AlertDialog.Builder(activity)
            .setTitle("Sprzedaż przedmiotu")
            .setMessage("Czy na pewno chcesz sprzedać $itemName?")
            .setPositiveButton("Tak") { _, _ ->
                try { NativeBridge.shopSell(slot, 1) } catch (_: Exception) {}
                // The delayed refresh shows the sold item's cell emptied once the grid is rebuilt.
                Handler(Looper.getMainLooper()).postDelayed({ refreshContents() }, 200)
            }
            .setNegativeButton("Nie") { d, _ -> d.dismiss(); refreshContents() }
            .setCancelable(false)
            .show()
    }

}
