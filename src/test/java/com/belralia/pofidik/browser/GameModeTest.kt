/*
 * Checks how BrowserActivity's game controller routes remote keys in three modes: game mode on a
 * page answering the detection script, pointer mode chosen from the menu, and plain browser mode.
 * GamePageLog replaces the WebView shadow so every key sent into the page and every evaluated
 * script is recorded. It still hands scripts to ShadowWebView, so lastEvaluatedJavascript and its
 * callback stay usable. tetris() fires the page-load callbacks, answers the detection script with
 * a game id and idles, and tests send keys only after that.
 */
package com.belralia.pofidik.browser

import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

// Robolectric's WebView engine answers nothing (keys, focus), so this shadow keeps the keys and scripts the page is given.
@Implements(WebView::class)
class GamePageLog : ShadowWebView() {
    /**
     * Both lists grow for the WebView's lifetime, so scripts also keeps the setup scripts run
     * before a test acts.
     */
    val keys = mutableListOf<Int>(); val scripts = mutableListOf<String>()
    /**
     * Returning true marks the key as handled; only keys the activity sends into the WebView reach
     * this list.
     */
    @Implementation protected fun dispatchKeyEvent(e: KeyEvent): Boolean { keys += e.keyCode; return true }
    /**
     * The super call keeps ShadowWebView's record of the last script and its callback.
     */
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script; super.evaluateJavascript(script, callback) }
}

private val BrowserActivity.page: GamePageLog get() = Shadow.extract(web)
/**
 * Fires the successful page-load callbacks first, then navigates through the address bar as a user
 * would.
 */
private fun open(url: String) = launch().apply { shadowOf(web).performSuccessfulPageLoadClientCallbacks(); address(url) }
private fun tetris() = open("https://oyunmolasi.com/oyun/tetris").apply {
    // Asserts that detection ran, then answers it with the JSON string "tetris", which the next
    // test checks as the active game id.
    assertTrue(DETECT in shadowOf(web).lastEvaluatedJavascript); shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"tetris\""); idle() }
private fun BrowserActivity.menu(label: String) { root.click("Tarayıcı menüsü"); tap(label) }
/**
 * A substring every detection script contains, so tests can look for it among evaluated scripts.
 */
private const val DETECT = "getAttribute('data-pofidik-game')"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GamePageLog::class])
class GameModeTest {
    @Test fun trustedGamePageGetsMappedKeysAndPresentation() {
        val a = tetris()
        assertEquals(ControlMode.GAME to "tetris", a.game.mode to a.game.activeGameId)
        // The presentation script must add the style marker and call a function with true as its
        // first argument; the regex matches ")" then optional spaces then "(true,".
        assertTrue(a.page.scripts.any { "pofidik-game-style" in it && Regex("\\)\\s*\\(true,").containsMatchIn(it) })
        a.key(KeyEvent.KEYCODE_DPAD_UP); a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Each key() sends a down and an up, so two presses give four codes: UP stays UP and
        // CENTER arrives as SPACE.
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SPACE), a.page.keys)
    }

    @Config(qualifiers = "xhdpi") @Test fun pointerModeMovesAndClicksIntoPage() {
        val a = open("https://example.com/")
        // Records the action and x of each touch; returning true consumes it.
        val touches = mutableListOf<Pair<Int, Float>>(); a.web.setOnTouchListener { _, e -> touches += e.action to e.x; true }
        a.menu("İmleç modu")
        assertEquals(ControlMode.POINTER, a.game.mode)
        a.key(KeyEvent.KEYCODE_DPAD_RIGHT); a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // One DPAD_RIGHT moves the pointer from x = 300 by Theme.dp(a, 18), and the xhdpi
        // qualifier fixes the density, so the expected x is the same on every run.
        val x = 300f + Theme.dp(a, 18)
        assertEquals(listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_UP to x), touches)
        // In pointer mode keys become touches, so none reach the page as key events.
        assertTrue(a.page.keys.isEmpty())
    }

    @Test fun diagnosticsFollowTheLastKey() {
        val a = launch()
        a.menu("Tanılama")
        // The diagnostics panel shows lastEvent as soon as it opens.
        assertTrue(panel.texts().toString(), a.game.lastEvent in panel.texts())
        a.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // Right after the key the panel still shows the previous text; it is only refreshed later.
        assertFalse(a.game.lastEvent in panel.texts())
        // Advancing the main looper by 200 ms lets that delayed refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(panel.texts().toString(), panel.texts().any { it == a.game.lastEvent && it.startsWith("Android=${KeyEvent.KEYCODE_DPAD_DOWN} ") })
    }

    // Rules: BACK, browser keys and the origin check.
    @Test fun backLeavesGameWithoutGoingBack() {
        // canGoBack is true, so a BACK that reached history would show up as a goBack call.
        val a = tetris(); shadowOf(a.web).setCanGoBack(true)
        a.key(KeyEvent.KEYCODE_BACK)
        assertEquals(ControlMode.BROWSER, a.game.mode)
        // BACK only leaves game mode; history is untouched.
        assertEquals(0, shadowOf(a.web).goBackInvocations)
    }

    @Test fun backLeavesPointerModeBeforeHistory() {
        val a = open("https://example.com/"); shadowOf(a.web).setCanGoBack(true)
        a.menu("İmleç modu")
        a.key(KeyEvent.KEYCODE_BACK)
        // The first BACK only leaves pointer mode, and the second one below goes back in history.
        assertEquals(ControlMode.BROWSER to 0, a.game.mode to shadowOf(a.web).goBackInvocations)
        a.key(KeyEvent.KEYCODE_BACK)
        assertEquals(1, shadowOf(a.web).goBackInvocations)
    }

    @Test fun browserModeLeavesRemoteKeysUnmapped() {
        val a = open("https://example.com/")
        a.key(KeyEvent.KEYCODE_DPAD_UP); a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(emptyList<Int>(), a.page.keys)
        // lastEvent lists the key code, action and mode, separated by " · ".
        assertTrue(a.game.lastEvent, a.game.lastEvent.startsWith("Android=${KeyEvent.KEYCODE_DPAD_CENTER} · UP · BROWSER ·"))
    }

    @Test fun untrustedOriginIsNeverAskedForGame() {
        // The first host only begins with the game domain and the second uses http, and neither
        // load may lead to a detection script.
        val a = open("https://oyunmolasi.com.evil.example/"); a.address("http://oyunmolasi.com/")
        // Two history entries show both loads happened, so no detection script means none was
        // asked, not that a load failed.
        assertEquals(2, BrowserStore(a).records("history").size)
        assertTrue(a.page.scripts.toString(), a.page.scripts.none { DETECT in it })
        assertEquals(ControlMode.BROWSER, a.game.mode)
    }
}
