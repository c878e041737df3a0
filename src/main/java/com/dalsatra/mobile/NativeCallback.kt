package com.dalsatra.mobile

/**
 * Callback interface for Native->Java events.
 */
interface NativeCallback {
    /**
     * Each method reports one event from the native side as plain values and primitive arrays
     * rather than objects.
     */
    fun onPhaseChanged(phase: Int)
    fun onLoginResult(success: Boolean, message: String)
    fun onCharacterListReady(count: Int)
    fun onCharacterCreateSuccess(slot: Int)
    fun onCharacterCreateFailure(type: Int)
    fun onCharacterDeleteSuccess(slot: Int)
    /**
     * Unlike the create failure, a delete failure carries no reason code or slot.
     */
    fun onCharacterDeleteFailure()
    fun onGameEntered()
    fun onChatMessage(type: Int, message: String)
    fun onDisconnected()
    fun onMapLoaded()

    fun onPlayerDead()
    fun onPlayerRevive()
    /**
     * The three arrays are passed side by side, and one shop entry is read from the same index in
     * each.
     */
    fun onShopOpen(vnums: IntArray, prices: IntArray, counts: IntArray)
    fun onShopClose()
    fun onShopError(error: String)
    fun onTargetInfo(vid: Int, name: String, hpPercent: Int, type: Int)
    fun onTargetClear()
    fun onInventoryUpdate()
    /**
     * exp and nextExp are Long, so implementations must not narrow them to Int.
     */
    fun onPlayerStatsUpdate(hp: Int, maxHp: Int, sp: Int, maxSp: Int, exp: Long, nextExp: Long, level: Int)
    fun onScriptDialog(skin: Int, text: String)

    // Party
    fun onPartyInvite(leaderVID: Int, leaderName: String)

    fun onChatBubble(vid: Int, message: String)

    // Guild, Empire, Status
    fun onCharacterNameTag(vid: Int, name: String, level: Int, type: Int, empire: Int, alignment: Int, guildName: String)
    fun onCharacterNameTagRemove(vid: Int)
    fun onDamageNumber(vid: Int, damage: Int, flag: Int)
    fun onAffectUpdate(affectType: Int, added: Boolean, duration: Long)

    // Quest
    fun onQuestUpdate()
    fun onQuestConfirm(message: String, timeout: Int, requestPID: Int)

    // Safebox
    fun onSafeboxOpen(bSize: Int)
    fun onSafeboxUpdate()
    fun onSafeboxGoldChange(gold: Int)
    fun onSafeboxPasswordRequest()

    // QuickSlot
    fun onQuickSlotUpdate()
    fun onSkillLevelUpdate()
    fun onSkillCooldownEnd(skillVnum: Int)

    // Refine
    fun onRefineOpen(pos: Int, type: Int, resultVnum: Int, cost: Int, prob: Int, matVnums: IntArray, matCounts: IntArray)

    // Item Shop
    fun onItemShopOpen(dailyRewardDay: Int, dataTime: Int, accountId: Int)
    fun onItemShopClose()
    fun onItemShopClear()
    fun onItemShopCoins(type: Int, coins: Int)
    fun onItemShopRewardStatus(gotReward: Int)
    fun onItemShopError(errorCode: Int)
    fun onItemShopCategories(indices: IntArray, names: Array<String>, parents: IntArray)
    /**
     * All eleven arrays are read together by index, so each must have the same length.
     */
    fun onItemShopItems(ids: IntArray, vnums: IntArray, counts: IntArray,
                        prices: IntArray, priceTypes: IntArray, categories: IntArray,
                        discounts: IntArray, discountTimes: IntArray,
                        limitedTimes: IntArray, limitedCounts: IntArray,
                        addTimes: IntArray)
    fun onMountChanged(mountVnum: Int)
    fun onItemShopBuyStats(ids: IntArray, categories: IntArray, buyCounts: IntArray)
    fun onItemShopDailyReward(day: Int, vnums: IntArray, counts: IntArray)

    // Skill group
    fun onSkillGroupChange(group: Int)

    // Exchange (trade)
    fun onExchangeStart(partnerName: String)
    fun onExchangeEnd()
    /**
     * isMe tells which side of the trade changed: true for the local player, false for the
     * partner.
     */
    fun onExchangeItemAdd(isMe: Boolean, vnum: Int, pos: Int, count: Int)
    fun onExchangeItemDel(isMe: Boolean, pos: Int)
    fun onExchangeAccept(isMe: Boolean, accepted: Boolean)
    fun onExchangeGoldAdd(isMe: Boolean, gold: Int)
    fun onExchangeError(error: String)
}
