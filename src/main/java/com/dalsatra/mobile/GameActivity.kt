/*
 * Hosts the in-game screen: it inflates the HUD, adds a quick slot bar sized to the screen, and
 * wires the buttons to NativeBridge calls. onCreate registers this activity as the engine's
 * callback and then starts a background loop that pumps processNetwork every 16 ms until onDestroy
 * stops it. Because the engine's events reach the callback methods on that loop's thread, most
 * handlers hop to the UI thread before touching views or the helpers. Bars keep their fill
 * fraction in the view tag, so a later frame resize can re-apply it.
 */
package com.dalsatra.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.dalsatra.mobile.databinding.ActivityGameBinding
import kotlin.concurrent.thread

/**
 * Game screen: the HUD over the engine's view, and the windows of the helpers (inventory, tooltip,
 * shop, trade, safebox, script dialog, party invite, player popup). Gets the engine's events while
 * it lives and runs the network loop for them.
 */
class GameActivity : AppCompatActivity(), NativeCallback {

    /**
     * Assigned in onCreate; glContainer and etChatInput read it, so touching them before onCreate
     * throws.
     */
    private lateinit var binding: ActivityGameBinding
    /**
     * The helpers are built together with the activity object, before onCreate runs, and each is
     * handed this activity.
     */
    private val inventoryHelper = InventoryHelper(this)
    private val tooltipHelper = ItemTooltipHelper(this)
    val shopWindowHelper = ShopWindowHelper(this)
    val exchangeHelper = ExchangeHelper(this)
    private val safeboxHelper = SafeboxHelper(this)
    val scriptDialogHelper = ScriptDialogHelper(this)
    private val partyInviteHelper = PartyInviteHelper(this)
    private val playerInteractionHelper = PlayerInteractionHelper(this)

    val glContainer: FrameLayout get() = binding.glContainer
    val etChatInput: EditText get() = binding.etChatInput
    /**
     * Stays null until buildQuickSlots runs in onCreate; only this class can assign it.
     */
    var quickSlotContainer: FrameLayout? = null
        private set

    /**
     * A value of 0 means no target. onTargetInfo sets it and onTargetClear resets it, both on the
     * UI thread, and the target bar's click handler reads it.
     */
    private var targetVid = 0
    @Volatile private var running = false
    private var networkThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar. The sticky immersive flags below also hide navigation, which comes
        // back only briefly after a swipe.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // The binding must exist before buildQuickSlots, which inserts its bar into binding.root.
        binding = ActivityGameBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs after setContentView, because it looks up layoutLoading's index in the root.
        buildQuickSlots()
        with(binding) {
            // Each frame/bar pair shares one rule: the bar's width is the frame's width times the
            // fraction stored in the bar's tag.
            for ((frame, bar) in listOf(frameHp to viewHpBar, frameMp to viewMpBar, frameExp to viewExpBar, frameTargetHp to viewTargetHpBar))
                // Re-fits only when the frame's width changes (new right−left against old
                // right−left). The fit is posted, so the width change does not happen inside the
                // current layout pass. Example: a frame that grows from 0 to 300 px with tag 0.784
                // gets a 235 px bar.
                frame.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ -> if (r - l != or - ol) frame.post { fitBar(frame, bar) } }
            btnInventory.setOnClickListener { inventoryHelper.toggle() }
            btnSendChat.setOnClickListener { sendChat() }
            btnAttack.setOnClickListener { NativeBridge.attack() }
            // Tapping the target bar opens the player popup only while a target is set.
            layoutTarget.setOnClickListener { if (targetVid != 0) playerInteractionHelper.show(targetVid) }
        }

        // Registered before the loop starts, so the first processNetwork already has a receiver
        // for its events.
        NativeBridge.setCallbacks(this)
        running = true
        // Polls about 60 times a second and only calls processNetwork while connected. An
        // interrupt during sleep raises InterruptedException, which ends the thread quietly.
        networkThread = thread {
            try {
                while (running) {
                    if (NativeBridge.isConnected()) NativeBridge.processNetwork()
                    Thread.sleep(16)
                }
            } catch (_: InterruptedException) {}
        }
    }

    /**
     * Clears the flag first so the loop exits on its next check, then interrupts to cut the
     * current 16 ms sleep short. The thread is not joined.
     */
    override fun onDestroy() {
        running = false
        networkThread?.interrupt()
        networkThread = null
        super.onDestroy()
    }

    /** Typed for the helpers, which look up android.R.id.content; still null for an absent id. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<View>(id) as T

    /**
     * The inventory drag handler sees every touch first, then the safebox's. The first one to
     * return true consumes the event, and normal view dispatch never sees it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        inventoryHelper.handleDragTouch(ev) || safeboxHelper.handleDragTouch(ev) || super.dispatchTouchEvent(ev)

    /**
     * Builds a 2×2 grid of empty slots scaled to the screen height. For example, with density 2
     * and 960 px height (480 dp), sc = (480−80)/565 ≈ 0.708, slot = 42 px, pitch ≈ 46.5 px, and
     * the bar is 88 px square.
     */
    private fun buildQuickSlots() {
        val density = resources.displayMetrics.density
        // The scale is capped at 1, so screens taller than 645 dp keep 30 dp slots.
        val sc = minOf(1.0f, (resources.displayMetrics.heightPixels / density - 80f) / 565f)
        val slot = (30 * sc * density).toInt()
        val pitch = 30 * sc * density + 2 * density
        val bar = FrameLayout(this)
        for (i in 0 until 4) {
            bar.addView(View(this).apply {
                background = GradientDrawable().apply {
                    setColor(Color.argb(180, 30, 28, 25)); setStroke(1, Color.argb(160, 140, 115, 55))
                }
            }, FrameLayout.LayoutParams(slot, slot).apply {
                // i % 2 picks the column and i / 2 the row, so slots 0..3 fill the grid row by
                // row.
                leftMargin = ((i % 2) * pitch).toInt(); topMargin = ((i / 2) * pitch).toInt()
            })
        }
        val size = (pitch + slot).toInt()
        // At the bottom, 8 dp right of the chat box (272 dp wide with its margin): no helper window
        // covers it where it opens (inventory right, shop left, the others in the middle).
        val lp = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.START).apply {
            leftMargin = (280 * density).toInt(); bottomMargin = (8 * density).toInt()
        }
        // Inserted at layoutLoading's index, so the loading overlay stays above the bar in drawing
        // order until the map loads.
        binding.root.addView(bar, binding.root.indexOfChild(binding.layoutLoading), lp)
        quickSlotContainer = bar
    }

    private fun sendChat() {
        val msg = binding.etChatInput.text.toString()
        // Blank input sends nothing and stays in the field; otherwise the field is cleared right
        // after sending.
        if (msg.isBlank()) return
        NativeBridge.sendChat(msg)
        binding.etChatInput.setText("")
    }

    private fun appendChat(line: CharSequence) {
        val tv = binding.tvChat; val sv = binding.svChat
        // Adds a newline only between lines, so the log never starts with an empty line.
        if (tv.length() > 0) tv.append("\n")
        tv.append(line)
        // Posted so the scroll runs after the TextView has re-laid out with the new line, when
        // tv.bottom includes it.
        sv.post { sv.scrollTo(0, tv.bottom) }
    }

    /**
     * Stores the fill fraction, clamped to 0..1, in the bar's tag. A max of 0 or less gives 0.
     * Example: 980 of 1250 gives 0.784, and 1300 of 1250 gives 1.0.
     */
    private fun setBar(frame: FrameLayout, bar: View, value: Long, max: Long) {
        bar.tag = if (max > 0) value.coerceIn(0L, max).toDouble() / max else 0.0
        fitBar(frame, bar)
    }

    private fun fitBar(frame: FrameLayout, bar: View) {
        // A missing or non-Double tag counts as empty. Before the first layout the frame width is
        // 0, so the bar stays 0 until the layout listener re-fits it.
        val w = (frame.width * (bar.tag as? Double ?: 0.0)).toInt()
        // Layout params are reassigned only when the width actually differs, since each assignment
        // requests another layout.
        if (bar.layoutParams.width != w) bar.layoutParams = bar.layoutParams.apply { width = w }
    }

    fun dismissTooltip() = tooltipHelper.dismiss()

    /**
     * Passes the tooltip a callback that redraws the inventory grid; the tooltip decides when to
     * call it.
     */
    fun showItemTooltip(window: Int, cell: Int) = tooltipHelper.show(window, cell) { inventoryHelper.refreshContents() }

    fun showExchangeTooltip(side: Int, slot: Int) = tooltipHelper.showExchange(side, slot)

    fun loadAssetBitmap(path: String): Bitmap? =
        try { assets.open(path).use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }

    fun loadItemIconByVnum(view: ImageView, vnum: Int) {
        val icon = ItemIconCache.getIcon(vnum)
        // Without a cached icon, the view shows a blue-grey square with a 1 dp darker border
        // instead.
        if (icon != null) view.setImageBitmap(icon)
        else view.setImageDrawable(GradientDrawable().apply {
            setColor(Color.rgb(0x5A, 0x6E, 0x8C)); setStroke((1 * resources.displayMetrics.density).toInt(), Color.rgb(0x2A, 0x34, 0x44))
        })
    }

    // ─── NativeCallback ────────────────────────────────────────

    override fun onMapLoaded() = runOnUiThread { binding.layoutLoading.visibility = View.GONE }

    /**
     * HP and SP are widened to Long so they share setBar with experience, which arrives as Long.
     */
    override fun onPlayerStatsUpdate(hp: Int, maxHp: Int, sp: Int, maxSp: Int, exp: Long, nextExp: Long, level: Int) = runOnUiThread {
        with(binding) {
            setBar(frameHp, viewHpBar, hp.toLong(), maxHp.toLong()); tvHp.text = "$hp / $maxHp"
            setBar(frameMp, viewMpBar, sp.toLong(), maxSp.toLong()); tvMp.text = "$sp / $maxSp"
            setBar(frameExp, viewExpBar, exp, nextExp); tvExp.text = "$exp / $nextExp"
            tvLevel.text = "Poz. $level"
        }
    }

    /**
     * The engine gives the target's HP as a percentage, so the bar's max is 100.
     */
    override fun onTargetInfo(vid: Int, name: String, hpPercent: Int, type: Int) = runOnUiThread {
        targetVid = vid
        with(binding) {
            tvTargetName.text = name
            tvTargetHp.text = "$hpPercent%"
            setBar(frameTargetHp, viewTargetHpBar, hpPercent.toLong(), 100L)
            layoutTarget.visibility = View.VISIBLE
        }
    }

    /**
     * Resetting targetVid keeps a tap on the hidden bar from opening a popup for the old target.
     */
    override fun onTargetClear() = runOnUiThread { targetVid = 0; binding.layoutTarget.visibility = View.GONE }

    override fun onChatMessage(type: Int, message: String) = runOnUiThread {
        // The chat type picks the base colour that parseColorCodes starts from.
        appendChat(ChatHelper.parseColorCodes(message, ChatHelper.getChatColor(type)))
    }

    /**
     * Shop and trade errors go into the chat log in ERROR_COLOR rather than in a dialog.
     */
    override fun onShopError(error: String) = runOnUiThread { appendChat(ChatHelper.parseColorCodes(error, ERROR_COLOR)) }
    override fun onExchangeError(error: String) = runOnUiThread { appendChat(ChatHelper.parseColorCodes(error, ERROR_COLOR)) }

    override fun onShopOpen(vnums: IntArray, prices: IntArray, counts: IntArray) = runOnUiThread {
        // The shop window gets a callback that opens the inventory.
        shopWindowHelper.show(vnums, prices, counts) { inventoryHelper.open() }
    }

    override fun onShopClose() = runOnUiThread { shopWindowHelper.close() }

    override fun onInventoryUpdate() = runOnUiThread {
        inventoryHelper.refreshContents()
        // The safebox grid is redrawn only while it is open.
        if (safeboxHelper.isOpen) safeboxHelper.onSafeboxUpdate()
    }

    /**
     * The skin value is not used.
     */
    override fun onScriptDialog(skin: Int, text: String) = runOnUiThread { scriptDialogHelper.show(text) }
    override fun onPartyInvite(leaderVID: Int, leaderName: String) = runOnUiThread { partyInviteHelper.show(leaderVID, leaderName) }

    override fun onExchangeStart(partnerName: String) = runOnUiThread { exchangeHelper.start(partnerName) }
    override fun onExchangeItemAdd(isMe: Boolean, vnum: Int, pos: Int, count: Int) = runOnUiThread { exchangeHelper.itemAdd(isMe, vnum, pos, count) }
    override fun onExchangeItemDel(isMe: Boolean, pos: Int) = runOnUiThread { exchangeHelper.itemDel(isMe, pos) }
    override fun onExchangeGoldAdd(isMe: Boolean, gold: Int) = runOnUiThread { exchangeHelper.goldAdd(isMe, gold) }
    override fun onExchangeAccept(isMe: Boolean, accepted: Boolean) = runOnUiThread { exchangeHelper.accept(isMe, accepted) }
    override fun onExchangeEnd() = runOnUiThread { exchangeHelper.close() }

    /**
     * These four run on the thread that delivers the event, with no runOnUiThread here; any thread
     * switch is left to SafeboxHelper.
     */
    override fun onSafeboxOpen(bSize: Int) = safeboxHelper.onSafeboxOpen(bSize)
    override fun onSafeboxUpdate() = safeboxHelper.onSafeboxUpdate()
    override fun onSafeboxGoldChange(gold: Int) = safeboxHelper.onSafeboxGoldChange(gold)
    override fun onSafeboxPasswordRequest() = safeboxHelper.onSafeboxPasswordRequest()

    /**
     * Finishing leads to onDestroy, which stops the network loop.
     */
    override fun onDisconnected() = runOnUiThread { finish() }

    /**
     * The game screen ignores all the events from here to the end of the list.
     */
    override fun onPhaseChanged(phase: Int) {}
    override fun onLoginResult(success: Boolean, message: String) {}
    override fun onCharacterListReady(count: Int) {}
    override fun onCharacterCreateSuccess(slot: Int) {}
    override fun onCharacterCreateFailure(type: Int) {}
    override fun onCharacterDeleteSuccess(slot: Int) {}
    override fun onCharacterDeleteFailure() {}
    override fun onGameEntered() {}
    override fun onPlayerDead() {}
    override fun onPlayerRevive() {}
    override fun onChatBubble(vid: Int, message: String) {}
    override fun onCharacterNameTag(vid: Int, name: String, level: Int, type: Int, empire: Int, alignment: Int, guildName: String) {}
    override fun onCharacterNameTagRemove(vid: Int) {}
    override fun onDamageNumber(vid: Int, damage: Int, flag: Int) {}
    override fun onAffectUpdate(affectType: Int, added: Boolean, duration: Long) {}
    override fun onQuestUpdate() {}
    override fun onQuestConfirm(message: String, timeout: Int, requestPID: Int) {}
    override fun onQuickSlotUpdate() {}
    override fun onSkillLevelUpdate() {}
    override fun onSkillCooldownEnd(skillVnum: Int) {}
    override fun onRefineOpen(pos: Int, type: Int, resultVnum: Int, cost: Int, prob: Int, matVnums: IntArray, matCounts: IntArray) {}
    override fun onItemShopOpen(dailyRewardDay: Int, dataTime: Int, accountId: Int) {}
    override fun onItemShopClose() {}
    override fun onItemShopClear() {}
    override fun onItemShopCoins(type: Int, coins: Int) {}
    override fun onItemShopRewardStatus(gotReward: Int) {}
    override fun onItemShopError(errorCode: Int) {}
    override fun onItemShopCategories(indices: IntArray, names: Array<String>, parents: IntArray) {}
    override fun onItemShopItems(ids: IntArray, vnums: IntArray, counts: IntArray, prices: IntArray, priceTypes: IntArray, categories: IntArray, discounts: IntArray, discountTimes: IntArray, limitedTimes: IntArray, limitedCounts: IntArray, addTimes: IntArray) {}
    override fun onMountChanged(mountVnum: Int) {}
    override fun onItemShopBuyStats(ids: IntArray, categories: IntArray, buyCounts: IntArray) {}
    override fun onItemShopDailyReward(day: Int, vnums: IntArray, counts: IntArray) {}
    override fun onSkillGroupChange(group: Int) {}

    private companion object {
        /**
         * Light red, used for shop and trade errors in the chat log.
         */
        val ERROR_COLOR = Color.rgb(255, 110, 110)
    }
}
