/*
 * Shared helpers for the Robolectric tests. launch builds BrowserActivity from a launcher intent
 * and can first store a saved tab session. The View extensions walk the view tree to read texts,
 * click by content description and send keys. Each click and key helper idles the main looper
 * afterwards, so its effects are visible to the next line of a test.
 */
package com.belralia.pofidik.browser

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Test helpers: launch the app as the launcher does and work its screen as a user would.
fun launch(session: List<String> = emptyList(), index: Int = 0): BrowserActivity {
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pofidik", 0)
    // The session is stored as a JSON array of URLs plus the selected index, and commit writes it
    // before the activity is built.
    if (session.isNotEmpty()) prefs.edit().putString("session", JSONArray(session).toString()).putInt("index", index).commit()
    return Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().windowFocusChanged(true).get().also { idle() }
}
fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Depth-first walk that includes the root but skips a WebView's children, so page internals never
 * count as screen views.
 */
fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.takeIf { it !is WebView }?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
/**
 * Only shown views count; a TextView with blank text falls back to its content description, so
 * icon buttons appear by their label.
 */
fun View.texts() = all().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: it.contentDescription?.toString() }.toList()
/**
 * Clicks the first shown match and throws NoSuchElementException if there is none.
 */
fun View.click(label: String) { all().first { it.isShown && it.contentDescription == label }.performClick(); idle() }
val BrowserActivity.root: View get() = window.decorView
val BrowserActivity.web: WebView get() = root.all().filterIsInstance<WebView>().first()
val dialog: Dialog get() = ShadowDialog.getLatestDialog()
/**
 * Always the latest dialog, so it changes as soon as a new dialog opens.
 */
val panel: View get() = dialog.window!!.decorView
fun tap(label: String) = panel.click(label)
fun toast(): String? = ShadowToast.getTextOfLatestToast()
/**
 * Sends a down and then an up, and idles afterwards.
 */
fun BrowserActivity.key(code: Int) { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle() }
/**
 * Sets the address field's text and then clicks the go button, as typing and pressing go would.
 */
fun BrowserActivity.address(text: String) { root.all().filterIsInstance<TextView>().first { it.contentDescription == "Adres veya arama" }.text = text; root.click("Adrese git") }
