/*
 * Keeps desktop mode, text zoom and page zoom for each host of a WebView, saved in store.prefs.
 * The configure method applies the saved user agent and text zoom for a URL. After a page
 * finishes, loaded measures a baseline scale, sets ready and restores the saved page zoom. The
 * page and text methods change zoom and report an ActionResult through a callback. A token that
 * reset increments, plus a check that web() still returns the same WebView, makes delayed
 * callbacks from an earlier page give up.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class PagePreferences(context: Context, private val store: BrowserStore, private val web: () -> WebView) {
    private val handler = Handler(Looper.getMainLooper())
    private val agent = WebSettings.getDefaultUserAgent(context)
    private val density = context.resources.displayMetrics.density
    /**
     * This is the WebView scale that counts as 100%; with baseline 2.0, a scale of 3.0 reads as
     * pagePercent 150.
     */
    private var baseline = 1f
    /**
     * Delayed tasks and JavaScript callbacks capture this value and stop if it has changed.
     */
    private var token = 0
    /**
     * True while a page zoom awaits its check, so a second page call fails instead of stacking
     * zoomBy calls.
     */
    private var busy = false
    var ready = false
        private set
    var desktop = false
        private set
    var textPercent = 100
        private set
    val pagePercent: Int
        get() = (web().scale / baseline * 100).roundToInt().coerceAtLeast(1)

    // Measures the rendered size of visible text elements, so a text zoom change can be detected.
    private val probe = "(function(){return Array.from(document.querySelectorAll('p,span,a,h1,h2,li,button,label')).filter(function(e){return e.innerText&&e.getBoundingClientRect().width>0}).slice(0,24).map(function(e){var r=document.createRange();r.selectNodeContents(e);var b=r.getBoundingClientRect();return [b.width,b.height].join(',')}).join(';')})()"

    private fun key(name: String, url: String = web().url.orEmpty()) =
        "site.$name.${Uri.parse(url).host.orEmpty().lowercase(Locale.ROOT)}"

    /**
     * Removes every pending task on this handler, which is why busy is cleared here too.
     */
    fun reset() {
        token++
        ready = false
        busy = false
        handler.removeCallbacksAndMessages(null)
    }

    fun configure(url: String) {
        desktop = store.prefs.getBoolean(key("desktop", url), false)
        textPercent = store.prefs.getInt(key("text", url), 100)
        web().settings.apply {
            // The desktop agent swaps "Android" for a Linux desktop token and drops "Mobile"; it
            // is assigned only when it differs from the current agent.
            val wanted = if (desktop)
                agent.replace("Android", "X11; Linux x86_64").replace("Mobile", "")
            else agent
            if (userAgentString != wanted) userAgentString = wanted
            textZoom = textPercent
            useWideViewPort = true
            loadWithOverviewMode = true
        }
    }

    /**
     * Saves under the current page's host, then reapplies settings and reloads so the new agent
     * takes effect.
     */
    fun changeDesktop(value: Boolean) {
        store.prefs.edit().putBoolean(key("desktop"), value).apply()
        configure(web().url.orEmpty())
        web().reload()
    }

    fun loaded() {
        val run = token
        val target = web()
        handler.postDelayed({
            if (run != token || target != web()) return@postDelayed
            target.evaluateJavascript("window.visualViewport ? visualViewport.scale : 1") { raw ->
                if (run != token || target != web()) return@evaluateJavascript
                // Baseline is the WebView scale divided by the visual viewport scale; for example,
                // 2.625 / 1.0 gives 2.625. A non-numeric or non-positive result falls back to
                // screen density, and the 0.01 floor keeps pagePercent finite.
                baseline = ((raw.toFloatOrNull()?.takeIf { it > 0f }?.let { target.scale / it } ?: density)
                    .coerceAtLeast(0.01f))
                ready = true
                val desired = store.prefs.getInt(key("zoom"), 100)
                // Restores the saved zoom only when it is more than 2 points off, without saving
                // it again.
                if (abs(pagePercent - desired) > 2) page(desired, false) {}
            }
        }, 300)
    }

    fun page(percent: Int, persist: Boolean = true, done: (ActionResult) -> Unit) {
        if (!ready || busy) return done(ActionResult(false, "Sayfa ölçeği henüz hazır değil."))
        val run = token
        val target = web()
        val before = target.scale
        val goal = percent.coerceIn(25, 500)
        busy = true
        // The factor is goal/100 × baseline / current scale; for goal 150, baseline 2.0 and scale
        // 2.0, that is 1.5.
        target.zoomBy((goal / 100f * baseline / before).coerceIn(.01f, 100f))
        handler.postDelayed({
            // Cleared before the token check, so a stale run still releases the lock.
            busy = false
            if (run != token || target != web())
                return@postDelayed done(ActionResult(false, "Sayfa değişti."))
            // Success means the scale moved by over 0.002 or landed within 3 points of the goal;
            // the saved value is the measured pagePercent.
            val changed = abs(target.scale - before) > .002f
            val reached = abs(pagePercent - goal) <= 3
            if ((changed || reached) && persist) {
                store.prefs.edit().putInt(key("zoom"), pagePercent).apply()
            }
            done(
                ActionResult(
                    changed || reached,
                    when {
                        reached -> "Sayfa ölçeği %$pagePercent"
                        !changed -> "Bu sayfa ölçek değişimini uygulamadı (%$pagePercent)."
                        else -> "Sayfanın ölçek sınırı: %$pagePercent"
                    }
                )
            )
        }, 650)
    }

    /**
     * Measures text with probe, sets textZoom, waits 450 ms and probes again; the change counts
     * only if the results differ and the second is neither an empty string nor null.
     */
    fun text(percent: Int, done: (ActionResult) -> Unit) {
        if (!ready) return done(ActionResult(false, "Önce yüklenmiş bir sayfa aç."))
        val run = token
        val target = web()
        val goal = percent.coerceIn(50, 250)
        fun apply(before: String?) {
            if (run != token || target != web()) return done(ActionResult(false, "Sayfa değişti."))
            textPercent = goal
            target.settings.textZoom = goal
            store.prefs.edit().putInt(key("text"), goal).apply()
            handler.postDelayed({
                if (run != token || target != web()) return@postDelayed done(ActionResult(false, "Sayfa değişti."))
                // With JavaScript off, the setting is still saved but reported as unverified.
                if (before == null)
                    return@postDelayed done(ActionResult(false, "Yazı ayarı %$goal kaydedildi; JavaScript kapalı, etki ölçülemedi."))
                target.evaluateJavascript(probe) { after ->
                    val changed = before != after && after != "\"\"" && after != "null"
                    done(
                        ActionResult(
                            changed,
                            if (changed)
                                "Yazı boyutu %$goal · metin ölçüsü değişti"
                            else
                                "Yazı ayarı %$goal kaydedildi; görünür metin değişimi ölçülemedi."
                        )
                    )
                }
            }, 450)
        }
        if (target.settings.javaScriptEnabled) target.evaluateJavascript(probe, ::apply)
        else apply(null)
    }
}
