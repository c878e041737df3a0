package com.dalsatra.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, while the app's own threads work. */
fun waitFor(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Every view under this one, depth first. */
fun View.allViews(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).allViews() } else listOf(this)

/** The shown text views whose text contains s (hints excluded). */
fun View.textViews(s: String) = allViews().filterIsInstance<TextView>().filter { s in it.text.toString() && it.isShown }

fun View.hasText(s: String) = textViews(s).isNotEmpty()

fun View.clickText(s: String) {
    val v = textViews(s).firstOrNull() ?: error("no view with text '$s'")
    check(v.performClick()) { "'$s' is not clickable" }
}

/** The shown EditText of MainActivity's panels with this hint. */
fun MainActivity.field(hint: String) =
    window.decorView.allViews().filterIsInstance<EditText>().single { it.isShown && it.hint == hint }

/** Types the credentials into MainActivity's login panel and presses ZALOGUJ. */
fun MainActivity.login(user: String, pass: String) {
    field("Wpisz login").setText(user)
    field("Wpisz hasło").setText(pass)
    window.decorView.clickText("ZALOGUJ")
}
