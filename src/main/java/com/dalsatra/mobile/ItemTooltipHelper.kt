/*
 * Builds a modal tooltip card for an inventory or exchange item from a flat integer array supplied
 * by NativeBridge, and lays it over the activity's content view. show and showExchange fetch the
 * array, reject arrays that are too short, and pass it to showData. showData reads fixed indices
 * into name, count, level limits, attack or defense figures, bonus lines and wearable classes,
 * then turns each text/colour pair into a TextView. Bonus text comes from locale files, which are
 * loaded lazily once and looked up through a numeric apply-type table. tooltipWindow tracks the
 * single overlay, and showData dismisses any previous one before adding a new one.
 */
package com.dalsatra.mobile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.nio.charset.Charset

class ItemTooltipHelper(private val activity: GameActivity) {

    /**
     * The overlay currently attached to the content view, or null. showData sets it and dismiss
     * clears it, so it points to at most one window.
     */
    var tooltipWindow: FrameLayout? = null

    // ── Apply type → locale string keys ──
    private val APPLY_TOOLTIP_KEYS = mapOf(
        1 to "TOOLTIP_MAX_HP",
        2 to "TOOLTIP_MAX_SP",
        3 to "TOOLTIP_CON",
        4 to "TOOLTIP_INT",
        5 to "TOOLTIP_STR",
        6 to "TOOLTIP_DEX",
        7 to "TOOLTIP_ATT_SPEED",
        8 to "TOOLTIP_MOV_SPEED",
        9 to "TOOLTIP_CAST_SPEED",
        10 to "TOOLTIP_HP_REGEN",
        11 to "TOOLTIP_SP_REGEN",
        12 to "TOOLTIP_APPLY_POISON_PCT",
        13 to "TOOLTIP_APPLY_STUN_PCT",
        14 to "TOOLTIP_APPLY_SLOW_PCT",
        15 to "TOOLTIP_APPLY_CRITICAL_PCT",
        16 to "TOOLTIP_APPLY_PENETRATE_PCT",
        17 to "TOOLTIP_APPLY_ATTBONUS_HUMAN",
        18 to "TOOLTIP_APPLY_ATTBONUS_ANIMAL",
        19 to "TOOLTIP_APPLY_ATTBONUS_ORC",
        20 to "TOOLTIP_APPLY_ATTBONUS_MILGYO",
        21 to "TOOLTIP_APPLY_ATTBONUS_UNDEAD",
        22 to "TOOLTIP_APPLY_ATTBONUS_DEVIL",
        23 to "TOOLTIP_APPLY_STEAL_HP",
        24 to "TOOLTIP_APPLY_STEAL_SP",
        25 to "TOOLTIP_APPLY_MANA_BURN_PCT",
        26 to "TOOLTIP_APPLY_DAMAGE_SP_RECOVER",
        27 to "TOOLTIP_APPLY_BLOCK",
        28 to "TOOLTIP_APPLY_DODGE",
        29 to "TOOLTIP_APPLY_RESIST_SWORD",
        30 to "TOOLTIP_APPLY_RESIST_TWOHAND",
        31 to "TOOLTIP_APPLY_RESIST_DAGGER",
        32 to "TOOLTIP_APPLY_RESIST_BELL",
        33 to "TOOLTIP_APPLY_RESIST_FAN",
        34 to "TOOLTIP_RESIST_BOW",
        35 to "TOOLTIP_RESIST_FIRE",
        36 to "TOOLTIP_RESIST_ELEC",
        37 to "TOOLTIP_RESIST_MAGIC",
        38 to "TOOLTIP_APPLY_RESIST_WIND",
        39 to "TOOLTIP_APPLY_REFLECT_MELEE",
        40 to "TOOLTIP_APPLY_REFLECT_CURSE",
        41 to "TOOLTIP_APPLY_POISON_REDUCE",
        42 to "TOOLTIP_APPLY_KILL_SP_RECOVER",
        43 to "TOOLTIP_APPLY_EXP_DOUBLE_BONUS",
        44 to "TOOLTIP_APPLY_GOLD_DOUBLE_BONUS",
        45 to "TOOLTIP_APPLY_ITEM_DROP_BONUS",
        46 to "TOOLTIP_APPLY_POTION_BONUS",
        47 to "TOOLTIP_APPLY_KILL_HP_RECOVER",
        48 to "TOOLTIP_APPLY_IMMUNE_STUN",
        49 to "TOOLTIP_APPLY_IMMUNE_SLOW",
        50 to "TOOLTIP_APPLY_IMMUNE_FALL",
        52 to "TOOLTIP_BOW_DISTANCE",
        53 to "TOOLTIP_ATT_GRADE",
        54 to "TOOLTIP_DEF_GRADE",
        55 to "TOOLTIP_MAGIC_ATT_GRADE",
        56 to "TOOLTIP_MAGIC_DEF_GRADE",
        58 to "TOOLTIP_MAX_STAMINA",
        59 to "TOOLTIP_APPLY_ATTBONUS_WARRIOR",
        60 to "TOOLTIP_APPLY_ATTBONUS_ASSASSIN",
        61 to "TOOLTIP_APPLY_ATTBONUS_SURA",
        62 to "TOOLTIP_APPLY_ATTBONUS_SHAMAN",
        63 to "TOOLTIP_APPLY_ATTBONUS_MONSTER",
        64 to "TOOLTIP_MALL_ATTBONUS",
        65 to "TOOLTIP_MALL_DEFBONUS",
        66 to "TOOLTIP_MALL_EXPBONUS",
        67 to "TOOLTIP_MALL_ITEMBONUS",
        68 to "TOOLTIP_MALL_GOLDBONUS",
        69 to "TOOLTIP_APPLY_MAX_HP_PCT",
        70 to "TOOLTIP_APPLY_MAX_SP_PCT",
        71 to "TOOLTIP_SKILL_DAMAGE_BONUS",
        72 to "TOOLTIP_NORMAL_HIT_DAMAGE_BONUS",
        73 to "TOOLTIP_SKILL_DEFEND_BONUS",
        74 to "TOOLTIP_NORMAL_HIT_DEFEND_BONUS",
        78 to "TOOLTIP_APPLY_RESIST_WARRIOR",
        79 to "TOOLTIP_APPLY_RESIST_ASSASSIN",
        80 to "TOOLTIP_APPLY_RESIST_SURA",
        81 to "TOOLTIP_APPLY_RESIST_SHAMAN",
        82 to "TOOLTIP_ENERGY",
        83 to "TOOLTIP_DEF_GRADE",
        84 to "TOOLTIP_COSTUME_ATTR_BONUS",
        85 to "TOOLTIP_MAGIC_ATTBONUS_PER",
        86 to "TOOLTIP_MELEE_MAGIC_ATTBONUS_PER",
        87 to "TOOLTIP_RESIST_ICE",
        88 to "TOOLTIP_RESIST_EARTH",
        89 to "TOOLTIP_RESIST_DARK",
        90 to "TOOLTIP_ANTI_CRITICAL_PCT",
        91 to "TOOLTIP_ANTI_PENETRATE_PCT",
        92 to "TOOLTIP_APPLY_BLEEDING_REDUCE",
        93 to "TOOLTIP_APPLY_BLEEDING_PCT",
        94 to "TOOLTIP_APPLY_ATTBONUS_WOLFMAN",
        95 to "TOOLTIP_APPLY_RESIST_WOLFMAN",
        96 to "TOOLTIP_APPLY_RESIST_CLAW",
        98 to "TOOLTIP_RESIST_MAGIC_REDUCTION",
        99 to "TOOLTIP_APPLY_ENCHANT_ELECT",
        100 to "TOOLTIP_APPLY_ENCHANT_FIRE",
        101 to "TOOLTIP_APPLY_ENCHANT_ICE",
        102 to "TOOLTIP_APPLY_ENCHANT_WIND",
        103 to "TOOLTIP_APPLY_ENCHANT_EARTH",
        104 to "TOOLTIP_APPLY_ENCHANT_DARK",
        105 to "TOOLTIP_APPLY_ATTBONUS_CZ",
        106 to "TOOLTIP_APPLY_ATTBONUS_INSECT",
        107 to "TOOLTIP_APPLY_ATTBONUS_DESERT",
        108 to "TOOLTIP_APPLY_ATTBONUS_SWORD",
        109 to "TOOLTIP_APPLY_ATTBONUS_TWOHAND",
        110 to "TOOLTIP_APPLY_ATTBONUS_DAGGER",
        111 to "TOOLTIP_APPLY_ATTBONUS_BELL",
        112 to "TOOLTIP_APPLY_ATTBONUS_FAN",
        113 to "TOOLTIP_APPLY_ATTBONUS_BOW",
        114 to "TOOLTIP_APPLY_ATTBONUS_CLAW",
        115 to "TOOLTIP_APPLY_RESIST_HUMAN",
        116 to "TOOLTIP_APPLY_RESIST_MOUNT_FALL"
    )

    /**
     * Built on the first bonus lookup and then kept. Each file is read through NativeBridge,
     * decoded as windows-1250 and split into lines. A file that returns null is skipped. If an
     * exception occurs partway through a file, the rest of that file is dropped but the keys
     * already read are kept.
     */
    private val localeStrings: Map<String, String> by lazy {
        val map = mutableMapOf<String, String>()
        for (name in arrayOf("locale_game.txt", "locale_interface.txt")) {
            try {
                val data = NativeBridge.readAssetFile(name) ?: continue
                val cp1250 = Charset.forName("windows-1250")
                val text = String(data, cp1250)
                for (line in text.lineSequence()) {
                    val tab = line.indexOf('\t')
                    // A result of -1 means the line has no tab, and 0 means the key is empty; both
                    // kinds of line are skipped.
                    if (tab <= 0) continue
                    val key = line.substring(0, tab)
                    var value = line.substring(tab + 1)
                    val tab2 = value.indexOf('\t')
                    // Only the text between the first and second tab is kept, so "K\tHP +%d\tx"
                    // stores "HP +%d" under K.
                    if (tab2 > 0) value = value.substring(0, tab2)
                    // The first occurrence wins, so a key in locale_game.txt overrides the same
                    // key in locale_interface.txt.
                    if (!map.containsKey(key)) map[key] = value
                }
            } catch (_: Exception) {}
        }
        map
    }

    /**
     * Returns null when the type is unmapped or its key is missing from the locale files.
     * Otherwise it formats the value into the locale pattern: "Max HP +%d" with 500 gives "Max HP
     * +500". If the pattern cannot take an Int argument, the unformatted pattern is returned
     * instead.
     */
    private fun formatApplyBonus(applyType: Int, applyValue: Int): String? {
        val key = APPLY_TOOLTIP_KEYS[applyType] ?: return null
        val fmt = localeStrings[key] ?: return null
        return try { String.format(fmt, applyValue) } catch (_: Exception) { fmt }
    }

    /**
     * Shows a tooltip for an exchange slot with no use button. Any exception or null result from
     * the bridge ends the call silently.
     */
    fun showExchange(side: Int, slot: Int) {
        val d = try { NativeBridge.getExchangeTooltipData(side, slot) } catch (_: Exception) { null } ?: return
        // showData reads indices up to 38, and this length check guards all of those reads.
        if (d.size < 41) return
        showData(d)
    }
    /**
     * Shows a tooltip with a use button for an inventory cell. Clicking the button asks the bridge
     * to use the item and ignores any failure. It then removes the overlay and only after that
     * runs onUseItem, so the callback never sees the tooltip still attached.
     */
    fun show(windowType: Int, cell: Int, onUseItem: () -> Unit) {
        val d = try { NativeBridge.getItemTooltipData(windowType, cell) } catch (_: Exception) { null } ?: return
        if (d.size < 41) return
        showData(d, onUse = {
            try { NativeBridge.useItem(windowType, cell) } catch (_: Exception) {}
            dismiss()
            onUseItem()
        })
    }

    /**
     * Removes any current tooltip first, so repeated calls replace the card instead of stacking
     * overlays.
     */
    private fun showData(d: IntArray, onUse: (() -> Unit)? = null) {
        dismiss()
        // Index layout: values come from 6–11, the two limit pairs from 12/13 and 14/15, the three
        // apply pairs from 16/17, 18/19 and 20/21, and the seven attribute pairs from 25–38.
        val vnum = d[0]; val count = d[1]; val type = d[2]; val subType = d[3]
        val antiFlags = d[4]
        val values = IntArray(6) { d[6 + it] }
        val limitTypes = intArrayOf(d[12], d[14]); val limitValues = intArrayOf(d[13], d[15])
        val applyTypes = intArrayOf(d[16], d[18], d[20]); val applyValues = intArrayOf(d[17], d[19], d[21])
        // Seven (type, value) attribute pairs starting at index 25
        val attrs = Array(7) { d[25 + it * 2] to d[26 + it * 2] }
        // A failed name lookup falls back to the empty string, which the name line below replaces
        // with "Item #vnum".
        val protoName = try { NativeBridge.getItemProtoName(vnum) } catch (_: Exception) { "" }
        // A pair counts only if both its type and its value are nonzero. Any such pair switches
        // the name to the gold colour.
        val hasAttrs = attrs.any { it.first != 0 && it.second != 0 }

        val density = activity.resources.displayMetrics.density
        // Scales with screen width relative to 360 px. A 1080 px screen gives 3.0, clamped to 2.5,
        // and a 240 px screen gives 0.67, raised to 0.8.
        val scale = (activity.resources.displayMetrics.widthPixels / 360f).coerceIn(0.8f, 2.5f)
        val nameColor = if (hasAttrs) Color.rgb(255, 200, 0) else Color.rgb(242, 231, 193)
        val grey = Color.rgb(194, 194, 194)
        val green = Color.rgb(100, 230, 100)
        val red = Color.rgb(230, 100, 100)

        val lines = mutableListOf<Pair<String, Int>>()
        val name = if (protoName.isNotEmpty()) protoName else "Item #$vnum"
        lines.add(name to nameColor)
        if (count > 1) lines.add("Ilość: $count" to grey)

        // Adds a line only for a LEVEL limit with a positive value. Other limit types produce no
        // text.
        fun addLevelReq(limitIdx: Int) {
            if (limitTypes[limitIdx] == LimitType.LEVEL && limitValues[limitIdx] > 0)
                lines.add("Od Poziomu: ${limitValues[limitIdx]}" to grey)
        }
        // Items that are neither weapons nor armour get no limit or stat lines, only the name,
        // count, bonuses and (for costumes) classes.
        when (type) {
            ItemType.WEAPON -> {
                for (i in 0..1) addLevelReq(i)
                val minA = values[3]
                val maxA = values[4]
                val rate = values[5]
                // The min/max attack at values[3]/[4] are each raised by values[5]: min 10, max 14
                // and rate 3 give "13 - 17". When max does not exceed min, a single value is shown
                // if min is positive.
                if (maxA > minA)
                    lines.add("Wartość Ataku: ${minA + rate} - ${maxA + rate}" to green)
                else if (minA > 0)
                    lines.add("Wartość Ataku: ${minA + rate}" to green)
                // Only bell and fan subtypes show magic attack, taken from values[1]/[2] plus the
                // same rate.
                if (subType == WeaponSub.BELL || subType == WeaponSub.FAN) {
                    val minB = values[1]
                    val maxB = values[2]
                    if (minB > 0 || maxB > 0)
                        lines.add("Atak Magiczny: ${minB + rate} - ${maxB + rate}" to green)
                }
            }
            ItemType.ARMOR -> {
                for (i in 0..1) addLevelReq(i)
                val defense = values[1]
                val rate = values[5]
                // The rate counts double for armour: defense 20 with rate 3 shows "Obrona 26".
                val totalDef = defense + (rate * 2)
                if (defense > 0) lines.add("Obrona $totalDef" to green)
                val magDefense = values[0]
                if (magDefense > 0) lines.add("Obrona Magiczna +$magDefense" to green)
            }
        }

        // Pairs with a zero type or a zero value are skipped. A localized line turns red for a
        // negative value, while an unlocalized fallback line is always green.
        for (i in 0..2) {
            if (applyTypes[i] != 0 && applyValues[i] != 0) {
                val text = formatApplyBonus(applyTypes[i], applyValues[i])
                if (text != null) {
                    lines.add(text to if (applyValues[i] > 0) green else red)
                } else {
                    lines.add("Bonus #${applyTypes[i]}: ${applyValues[i]}" to green)
                }
            }
        }

        // Attribute pairs follow the same rules as the apply bonuses above.
        for ((attrType, attrValue) in attrs) {
            if (attrType != 0 && attrValue != 0) {
                val text = formatApplyBonus(attrType, attrValue)
                if (text != null) {
                    lines.add(text to if (attrValue > 0) green else red)
                } else {
                    lines.add("Bonus #$attrType: $attrValue" to green)
                }
            }
        }

        // Classes allowed to wear the item
        if (type == ItemType.WEAPON || type == ItemType.ARMOR
            || type == ItemType.COSTUME) {
            // A set bit in antiFlags removes that class from the list. For example, antiFlags 12
            // (4|8) leaves "Sura  Szaman". If all four bits are set, the section is left out.
            val cls = mutableListOf<String>()
            if (antiFlags and AntiFlag.WARRIOR == 0) cls.add("Wojownik")
            if (antiFlags and AntiFlag.ASSASSIN == 0) cls.add("Ninja")
            if (antiFlags and AntiFlag.SURA == 0) cls.add("Sura")
            if (antiFlags and AntiFlag.SHAMAN == 0) cls.add("Szaman")
            if (cls.isNotEmpty()) {
                lines.add("[ Do ubrania ]" to grey)
                lines.add(cls.joinToString("  ") to grey)
            }
        }

        if (lines.isEmpty()) return

        // The card width scales with screen width through scale, while padding, stroke and corner
        // radius scale with density. At scale 2.5 the card is 325 px wide.
        val tw = (130f * scale).toInt()
        val pad = (5f * density).toInt()
        val stroke = (1f * density).toInt()
        val corner = 4f * density
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 20, 18, 15)); setStroke(stroke, Color.argb(200, 140, 120, 60))
                cornerRadius = corner
            }
        }

        for ((text, rgb) in lines) {
            card.addView(TextView(activity).apply {
                this.text = text
                setTextColor(rgb)
                // setTextSize with a single float interprets the value in sp.
                setTextSize(6f * scale)
                setShadowLayer(2f, 1f, 1f, Color.BLACK); gravity = Gravity.CENTER_HORIZONTAL
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // Only the show path passes onUse, so exchange tooltips never get a button. marginPx
        // serves as both the spacer height and the button's vertical padding.
        if (onUse != null) {
            val marginPx = corner.toInt()
            val button = TextView(activity).apply {
                text = "U\u017cyj"
                setTextColor(Color.rgb(255, 225, 140))
                setTextSize(7f * scale); gravity = Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, Color.BLACK)
                setPadding(0, marginPx, 0, marginPx)
                background = GradientDrawable().apply {
                    setColor(Color.argb(200, 60, 52, 35))
                    setStroke(stroke, Color.argb(180, 140, 120, 60))
                    cornerRadius = corner
                }
                setOnClickListener { onUse() }
            }
            // An empty View of height marginPx separates the last text line from the button.
            card.addView(View(activity), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, marginPx))
            card.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // A full-screen FrameLayout holds the centred card, and a tap anywhere on it dismisses the
        // tooltip. The button has its own click listener, so taps on it run onUse instead.
        val window = FrameLayout(activity).apply {
            setOnClickListener { dismiss() }
            addView(card, FrameLayout.LayoutParams(tw, FrameLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        }
        // Attached to the activity's android.R.id.content root so it covers the whole game layout.
        activity.findViewById<FrameLayout>(android.R.id.content).addView(window, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        tooltipWindow = window
    }

    /**
     * Detaches the overlay when its parent is a FrameLayout, then clears the reference. It does
     * nothing when no tooltip is shown.
     */
    fun dismiss() { tooltipWindow?.let { (it.parent as? FrameLayout)?.removeView(it) }; tooltipWindow = null }

    /**
     * Numeric item type codes compared against d[2] in showData.
     */
    private object ItemType {
        const val WEAPON = 1
        const val ARMOR = 2
        const val USE = 3
        const val MATERIAL = 5
        const val SPECIAL = 6
        const val COSTUME = 28
        const val RING = 33
        const val BELT = 34
    }

    /**
     * Weapon subtype codes compared against d[3]. Bell and fan select the magic attack line.
     */
    private object WeaponSub {
        const val SWORD = 0
        const val DAGGER = 1
        const val BOW = 2
        const val TWO_HAND = 3
        const val BELL = 4
        const val FAN = 5
        const val ARROW = 6
        const val CLAW = 8
    }

    /**
     * Limit type code compared against the limit pairs at d[12] and d[14].
     */
    private object LimitType {
        const val LEVEL = 1
    }

    /**
     * Bit masks tested against d[4]. A set bit excludes that class from the wearable list.
     */
    private object AntiFlag {
        const val WARRIOR = 4
        const val ASSASSIN = 8
        const val SURA = 16
        const val SHAMAN = 32
    }
}
