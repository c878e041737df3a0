/*
 * Maps chat type numbers to colors and turns text with pipe-prefixed color and link markup into
 * styled text for an Android TextView. parseColorCodes reads the text once and keeps the active
 * color in a local variable that the markup changes. It passes each visible character to
 * appendColored, which gives that character its own span.
 */
package com.dalsatra.mobile

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

object ChatHelper {

    /**
     * Type 5 and any unlisted type fall through to light gray.
     */
    fun getChatColor(type: Int): Int = when (type) {
        0 -> Color.rgb(255, 255, 255)
        1 -> Color.rgb(255, 200, 200)
        2 -> Color.rgb(255, 230, 186)
        3 -> Color.rgb(0, 255, 228)
        4 -> Color.rgb(253, 255, 124)
        6 -> Color.rgb(167, 255, 212)
        7 -> Color.rgb(74, 225, 74)
        8 -> Color.rgb(167, 255, 212)
        else -> Color.LTGRAY
    }

    /**
     * Parse Metin2 color codes into SpannableString for Android TextView.
     * |CffRRGGBB ... |r = colored text
     * |H...|h ... |h = item link (rendered in color, not clickable)
     * |cAARRGGBB ... = same as |C
     * |R = reset to default color, || = literal '|'
     */
    fun parseColorCodes(text: String, defColor: Int): CharSequence {
        // Fast path: no color codes
        if (!text.contains('|')) {
            return SpannableString(text).also {
                it.setSpan(ForegroundColorSpan(defColor), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        val sb = SpannableStringBuilder()
        var color = defColor
        var i = 0

        while (i < text.length) {
            // A '|' at the end of the text, or one followed by a character that no branch matches,
            // falls through and is added as plain text.
            if (text[i] == '|' && i + 1 < text.length) {
                val next = text[i + 1]
                when {
                    // All eight hex digits must be present; if fewer remain, the '|' is kept as a
                    // literal character. Example: |Cff00ff00 parses to 0xFF00FF00, which is opaque
                    // green, because the leading ff becomes the alpha byte.
                    next == 'C' && i + 10 <= text.length -> {
                        // Metin2 color: |CffRRGGBB — new color, 10 chars; invalid hex keeps the current color
                        val colorHex = text.substring(i + 2, i + 10)
                        try {
                            color = colorHex.toLong(16).toInt()
                        } catch (_: NumberFormatException) { }
                        i += 10
                        continue
                    }
                    next == 'c' && i + 10 <= text.length -> {
                        // Same 10-chars pattern as |C
                        val colorHex = text.substring(i + 2, i + 10)
                        try {
                            color = colorHex.toLong(16).toInt()
                        } catch (_: NumberFormatException) { }
                        i += 10
                        continue
                    }
                    next == 'r' -> { color = defColor; i += 2; continue }
                    next == 'H' -> {
                        // Item link — render in current color as plain text
                        val startTag = text.indexOf("|h", i + 2)
                        if (startTag >= 0) {
                            val endTag = text.indexOf("|h", startTag + 2)
                            if (endTag >= 0) {
                                val linkText = text.substring(startTag + 2, endTag)
                                for (ch in linkText) {
                                    sb.appendColored(ch, color)
                                }
                                i = endTag + 2; continue
                            }
                        }
                    }
                    next == 'R' -> { color = defColor; i += 2; continue }
                    next == '|' -> { sb.appendColored('|', color); i += 2; continue }
                }
            }
            sb.appendColored(text[i], color)
            i++
        }

        return sb
    }

    /**
     * Each character gets its own one-character span, so a color change only affects characters
     * added after it.
     */
    private fun SpannableStringBuilder.appendColored(ch: Char, color: Int) {
        val sp = SpannableString(ch.toString())
        sp.setSpan(ForegroundColorSpan(color), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        append(sp)
    }
}
