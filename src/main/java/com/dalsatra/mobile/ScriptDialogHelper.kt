/*
 * Turns a tagged script string into body text, answer choices and item images, then shows them as
 * a centered modal panel over the activity's content root. show() first removes any existing
 * dialog and walks the raw string one character at a time, separating bracketed tags from plain
 * text. If nothing visible results, it returns without drawing anything. Otherwise it builds the
 * views, attaches the overlay and records it in scriptDialog, which close() and every button
 * callback clear again. Buttons come from makeBarButton, and the answer and next buttons report
 * through NativeBridge.scriptAnswer before removing the overlay.
 */
package com.dalsatra.mobile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// Manages the Metin2-style medieval NPC script dialog:
//
// ┌───────────────────────────┐
// │  Witam w mojej gospodzie  │
// │                           │
// │  [Kup miksturę]           │
// │  [Zakończ]                │
// └───────────────────────────┘
//
// Styling matches Metin2 dark parchment frame (dark background, gold border lines).

class ScriptDialogHelper(private val activity: GameActivity) {

    /**
     * The overlay currently attached to the content root, or null when none is shown; show()
     * assigns it only after the overlay has been added.
     */
    var scriptDialog: FrameLayout? = null

    /**
     * Detaches the overlay from whatever parent holds it; with no dialog shown this just leaves
     * the field null.
     */
    fun close() {
        scriptDialog?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        scriptDialog = null
    }

    fun show(raw: String) {
        // One parsed INSERT_IMAGE tag; missing or non-numeric idx and index default to 0, total
        // defaults to 1, and strings default to empty.
        data class InsertImageEntry(
            val imageType: String,
            val idx: Int,
            val title: String,
            val desc: String,
            val index: Int,
            val total: Int
        )

        // Removing the previous dialog first keeps at most one overlay attached from this helper.
        close()
        val density = activity.resources.displayMetrics.density

        // The overlay goes on the activity's root content frame so it covers the whole screen.
        val contentRoot = activity.findViewById<FrameLayout>(android.R.id.content)

        // Strip known "side/background/animation" tags and collect answer choices.
        val strippedTags = setOf(
            "COLOR", "COLOR256", "NEXT", "DELAY", "CLEAR", "CLEAR_TEXT",
            "LEFTIMAGE", "TOPIMAGE", "BGIMAGE", "IMAGE", "SETMSGPOS",
            "ADJMSGPOS", "SETCMAPPOS", "SLEEP", "TITLE_IMAGE",
            "SET_CAMERA", "BLEND_CAMERA", "RESTORE_CAMERA", "FADE_OUT", "FADE_IN",
            "WHITE_OUT", "WHITE_IN", "TEXT_HORIZONTAL_ALIGN_CENTER",
            "WINDOW_SIZE", "RUN_CINEMA", "DUNGEON_RESULT", "ITEM", "MOB", "LETTER",
        )

        val textParts = mutableListOf<String>()
        // Pairs of button position and label; the position is always the list size at insertion,
        // so choices are numbered 0, 1, 2 in order of appearance.
        val choiceLabels = mutableListOf<Pair<Int, String>>()
        val insertImages = mutableListOf<InsertImageEntry>()

        var pos = 0
        val text = StringBuilder()

        // These flags matter only when no choices were found, where they pick between a close
        // button and a next button.
        var hasDone = false
        var hasWait = false

        while (pos < raw.length) {
            val ch = raw[pos]
            if (ch == '[') {
                // Flushing buffered text before each tag keeps text runs in their original order
                // around tags.
                if (text.isNotEmpty()) {
                    textParts.add(text.toString())
                    text.clear()
                }
                val closeIdx = raw.indexOf(']', pos)
                // A '[' with no later ']' is kept as a literal character and scanning continues
                // after it.
                if (closeIdx == -1) {
                    text.append(ch)
                    pos++
                    continue
                }
                val tagContent = raw.substring(pos + 1, closeIdx)
                // The tag name is the text before the first space or semicolon, uppercased, so
                // "[question 1;Yes]" is treated as QUESTION.
                val tagName = tagContent.split(" ", ";", limit = 2)[0].trim().uppercase()

                when (tagName) {
                    "QUESTION" -> {
                        // Drops the tag name and splits the rest on '|'; each option must be
                        // "number;label", and the number only decides acceptance, so "[QUESTION
                        // 5;Buy|9;Leave]" yields choices 0 "Buy" and 1 "Leave".
                        val options = tagContent.removePrefix(tagContent.split(" ", ";", limit = 2)[0]).trim().split("|")
                        for (opt in options) {
                            val parts = opt.trim().split(";", limit = 2)
                            if (parts.size == 2) {
                                val index = parts[0].trim().toIntOrNull()
                                // Options whose leading part is not an integer are skipped without
                                // taking a position.
                                if (index != null) choiceLabels.add(Pair(choiceLabels.size, parts[1].trim()))
                            }
                        }
                    }
                    "ENTER" -> text.append("\n")
                    "DONE" -> hasDone = true
                    "WAIT" -> hasWait = true
                    "INSERT_IMAGE" -> {
                        val params = mutableMapOf<String, String>()
                        // Arguments are "key;value" pairs separated by '|'; keys are uppercased
                        // and a repeated key keeps its last value.
                        val args = tagContent.removePrefix(tagContent.split(" ", ";", limit = 2)[0]).trim().split("|")
                        for (arg in args) {
                            val kv = arg.split(";", limit = 2)
                            if (kv.size == 2) {
                                params[kv[0].trim().uppercase()] = kv[1].trim()
                            }
                        }
                        insertImages.add(InsertImageEntry(
                            imageType = params["IMAGE_TYPE"] ?: "",
                            idx = params["IDX"]?.toIntOrNull() ?: 0,
                            title = params["TITLE"] ?: "",
                            desc = params["DESC"] ?: "",
                            index = params["INDEX"]?.toIntOrNull() ?: 0,
                            total = params["TOTAL"]?.toIntOrNull() ?: 1,
                        ))
                    }
                    else -> {
                        // Any tag outside the known list becomes a button labelled with the whole
                        // trimmed tag text, so "[Talk]" adds a choice "Talk", while listed tags
                        // simply vanish.
                        if (tagName !in strippedTags) {
                            choiceLabels.add(Pair(choiceLabels.size, tagContent.trim()))
                        }
                    }
                }
                // Scanning resumes just past the closing bracket, so tag text never reaches the
                // body.
                pos = closeIdx + 1
            } else {
                text.append(ch)
                pos++
            }
        }
        if (text.isNotEmpty()) {
            textParts.add(text.toString())
        }

        // ENTER tags put newlines into the text; each line is then trimmed and blank lines
        // dropped, so "  Hi\n\n  there " becomes "Hi\nthere".
        val rawBody = textParts.joinToString("")
        // Trim each paragraph and rejoin to remove indentation whitespace
        val body = rawBody.split("\n").map { it.trim() }.filter { it.isNotBlank() }.joinToString("\n")

        // An empty result returns after close() has already run, so any earlier dialog stays
        // removed and scriptDialog stays null.
        if (body.isEmpty() && choiceLabels.isEmpty() && insertImages.isEmpty()) return

        val overlay = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // A clickable full-screen overlay consumes taps outside the frame, so views underneath
            // receive none.
            isClickable = true
        }

        // Metin2 medieval frame: dark background with gold border
        val frame = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(250, 35, 32, 24))
                // Sizes are multiplied by density to get pixels; at density 2 the stroke is (1.5 ×
                // 2) = 3 px.
                setStroke((1.5f * density).toInt(), Color.argb(220, 140, 115, 55))
                cornerRadius = 2f * density
            }
            // The frame has a fixed width of 280 dp, wraps its height and is centered in the
            // overlay.
            layoutParams = FrameLayout.LayoutParams(
                (280f * density).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        // Inner border line (decorative)
        val innerBorder = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(0, 0, 0, 0))
                setStroke(1, Color.argb(140, 96, 79, 46))
                cornerRadius = 1f * density
            }
            // The inner border fills the frame minus a 4 dp margin and later holds the content, so
            // the text sits inside both borders.
            val lp = FrameLayout.LayoutParams(-1, -1).apply {
                val ins = (4f * density).toInt()
                setMargins(ins, ins, ins, ins)
            }
            frame.addView(this, lp)
        }

        // Corner accent marks
        val cornerInset = (5f * density).toInt()
        val cornerColor = Color.argb(200, 160, 135, 65)
        // Four 5 dp squares are pinned to the frame corners; they are added after the inner
        // border, so they draw on top of it.
        for (gravity in listOf(Gravity.TOP or Gravity.START, Gravity.TOP or Gravity.END,
            Gravity.BOTTOM or Gravity.START, Gravity.BOTTOM or Gravity.END)) {
            val cv = View(activity).apply {
                background = GradientDrawable().apply {
                    setColor(cornerColor)
                    cornerRadius = 1f * density
                }
            }
            val p = FrameLayout.LayoutParams(cornerInset, cornerInset, gravity)
            frame.addView(cv, p)
        }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padH = (14f * density).toInt()
            val padV = (10f * density).toInt()
            setPadding(padH, padV, padH, padV)
        }

        // Text body
        if (body.isNotEmpty()) {
            // The body text is added first, followed by a 1 dp separator that appears only when
            // there is body text.
            content.addView(TextView(activity).apply {
                this.text = body
                setTextColor(Color.rgb(220, 215, 195))
                textSize = 12.5f
                setLineSpacing(2f * density, 1f)
                val bp = (6f * density).toInt()
                setPadding(0, 0, 0, bp)
            })
            // Separator line between text and buttons
            val separator = View(activity).apply {
                background = GradientDrawable().apply {
                    setColor(Color.argb(100, 140, 115, 55))
                }
            }
            val lp = LinearLayout.LayoutParams(-1, (1f * density).toInt()).apply {
                bottomMargin = (6f * density).toInt()
            }
            content.addView(separator, lp)
        }

        // Insert images (item icons)
        if (insertImages.isNotEmpty()) {
            // All images share one centered horizontal row with no wrapping.
            val grid = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                val gp = (4f * density).toInt()
                setPadding(0, gp, 0, (8f * density).toInt())
            }
            for (img in insertImages) {
                val cell = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    val cp = (4f * density).toInt()
                    setPadding(cp, 0, cp, 0)
                }
                val sz = (48f * density).toInt()
                val box = FrameLayout(activity).apply {
                    background = GradientDrawable().apply {
                        setColor(Color.argb(180, 30, 28, 25))
                        setStroke(1, Color.argb(150, 140, 115, 55))
                        cornerRadius = 3f * density
                    }
                }
                val icon = ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    val pp = (4f * density).toInt()
                    setPadding(pp, pp, pp, pp)
                }
                // An icon is loaded only for type ITEM with a positive idx; other entries keep an
                // empty 48 dp box.
                if (img.imageType.equals("ITEM", ignoreCase = true) && img.idx > 0) {
                    activity.loadItemIconByVnum(icon, img.idx)
                }
                box.addView(icon, FrameLayout.LayoutParams(sz, sz))
                cell.addView(box)
                if (img.title.isNotEmpty()) {
                    cell.addView(TextView(activity).apply {
                        this.text = img.title
                        setTextColor(Color.rgb(255, 225, 140))
                        textSize = 10f
                        gravity = Gravity.CENTER
                        setPadding(0, (2f * density).toInt(), 0, 0)
                    })
                }
                grid.addView(cell)
            }
            content.addView(grid, LinearLayout.LayoutParams(-1, -2))
        }

        // Answer buttons
        if (choiceLabels.isNotEmpty()) {
            // Each button sends its sequential position, not the number written in the script.
            for ((choiceIdx, label) in choiceLabels) {
                content.addView(makeBarButton(density, label) {
                    NativeBridge.scriptAnswer(choiceIdx)
                    (overlay.parent as? ViewGroup)?.removeView(overlay)
                    scriptDialog = null
                })
            }
        } else if (hasDone && !hasWait) {
            // Without choices, DONE without WAIT gives a close button that sends nothing; any
            // other case falls through to the next button.
            content.addView(makeBarButton(density, "Zamknij") {
                (overlay.parent as? ViewGroup)?.removeView(overlay)
                scriptDialog = null
            })
        } else {
            // "Next" button - sends 254
            content.addView(makeBarButton(density, "Dalej") {
                // The fixed value 254 is sent before the overlay is removed and the field cleared.
                NativeBridge.scriptAnswer(254)
                (overlay.parent as? ViewGroup)?.removeView(overlay)
                scriptDialog = null
            })
        }

        // Assembly runs inside out: the content goes into the inner border, which is already in
        // the frame, then the frame into the overlay and the overlay onto the root, and only then
        // is scriptDialog set.
        innerBorder.addView(content, FrameLayout.LayoutParams(-1, -2))
        overlay.addView(frame)
        contentRoot.addView(overlay)
        scriptDialog = overlay
    }

    // Metin2-style horizontal bar button
    private fun makeBarButton(
        density: Float,
        label: String,
        onClick: () -> Unit
    ): TextView =
        TextView(activity).apply {
            text = label
            textSize = 12f
            setTextColor(Color.rgb(255, 225, 140))
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.argb(200, 55, 48, 32))
                setStroke(1, Color.argb(180, 130, 110, 55))
                cornerRadius = 2f * density
            }
            isClickable = true
            isFocusable = true
            // Every button is full width and 28 dp high, with a 4 dp top margin that spaces
            // stacked buttons.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (28f * density).toInt()
            ).apply { topMargin = (4f * density).toInt() }
            // The listener only invokes the callback; removing the overlay and clearing
            // scriptDialog are left to each caller's lambda.
            setOnClickListener { onClick() }
        }
}
