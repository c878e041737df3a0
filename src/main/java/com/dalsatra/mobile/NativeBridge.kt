/*
 * Declares the Kotlin entry points into the native engine, grouped by connection, characters,
 * game, items, shop, exchange and safebox; each function's body lives in the loaded library.
 * GameActivity registers its callback with setCallbacks and then calls isConnected and
 * processNetwork from its own thread, and the engine delivers its events from inside
 * processNetwork.
 */
package com.dalsatra.mobile

/**
 * JNI bridge to the native game engine (libgameengine). Events come back through the
 * NativeCallback given to setCallbacks, delivered from processNetwork() on the caller's thread.
 */
object NativeBridge {
    /**
     * The library loads on the first use of NativeBridge, before any external function can be
     * called.
     */
    init { System.loadLibrary("gameengine") }

    external fun setCallbacks(cb: NativeCallback)
    external fun setExternalAssetDir(dir: String)
    /**
     * Null when the engine has no such file; ItemIconCache treats null as a missing icon.
     */
    external fun readAssetFile(name: String): ByteArray?
    external fun shutdown()

    // Connection
    external fun login(user: String, pass: String)
    /**
     * Returns whether the connection was set up.
     */
    external fun connectAuth(authHost: String, authPort: Int, gameHost: String, gamePort: Int): Boolean
    /**
     * The engine's events are raised from inside this call, on the calling thread.
     */
    external fun processNetwork()
    /**
     * GameActivity's loop checks this before each processNetwork.
     */
    external fun isConnected(): Boolean
    external fun getCurrentPhase(): Int
    external fun disconnect()

    // Characters
    external fun getEmpireId(): Int
    external fun selectEmpire(empire: Int)
    /**
     * Slots are indexed from 0; MainActivityTest reads slot 2 for the card labelled Slot 3.
     */
    external fun getCharacterSlotName(slot: Int): String
    external fun getCharacterSlotLevel(slot: Int): Int
    /**
     * Returns the job value sent by createCharacter, which MainActivityTest expects to be class +
     * 4 * gender.
     */
    external fun getCharacterSlotJob(slot: Int): Int
    external fun createCharacter(slot: Int, name: String, job: Int, shape: Int)
    external fun destroyCharacter(slot: Int, code: String)
    external fun selectCharacter(slot: Int)
    external fun getCharacterName(vid: Int): String

    // Game
    external fun sendChat(message: String)
    external fun attack()
    external fun getPlayerGold(): Long
    external fun scriptAnswer(answer: Int)

    // Items: [vnum, count] or null for an empty slot
    external fun getInventoryItem(slot: Int): IntArray?
    external fun getEquipmentItem(slot: Int): IntArray?
    external fun getSafeboxItem(slot: Int): IntArray?
    external fun getItemProtoSize(vnum: Int): Int
    external fun getItemProtoName(vnum: Int): String
    /**
     * Null when the engine has nothing to show for that window and cell.
     */
    external fun getItemTooltipData(window: Int, cell: Int): IntArray?
    external fun getExchangeTooltipData(side: Int, slot: Int): IntArray?
    external fun useItem(window: Int, cell: Int)
    /**
     * Moves count items from one window cell to another.
     */
    external fun moveItem(srcWindow: Int, srcCell: Int, dstWindow: Int, dstCell: Int, count: Int)
    external fun dropItem(window: Int, cell: Int, count: Int)
    external fun setQuickSlot(index: Int, type: Int, pos: Int)
    external fun findNearbyNpcVid(): Int
    external fun giveItemToNPC(vid: Int, window: Int, cell: Int)

    // Shop
    external fun shopBuy(slot: Int)
    external fun shopSell(cell: Int, count: Int)
    external fun shopClose()

    // Exchange
    external fun exchangeStart(vid: Int)
    external fun exchangeItemAdd(invCell: Int, exchangeSlot: Int)
    external fun exchangeGoldAdd(gold: Int)
    external fun exchangeAccept()
    external fun exchangeCancel()

    // Safebox
    external fun sendSafeboxOpen(password: String)
    external fun safeboxCheckin(safeboxCell: Int, window: Int, invCell: Int)
    external fun safeboxCheckout(safeboxCell: Int, window: Int, invCell: Int)
    external fun safeboxItemMove(fromCell: Int, toCell: Int, count: Int)
}
