/*
 * Injects a presentation script into the current WebView when a game turns on or off, and skips
 * calls whose state is unchanged. update compares the WebView, enabled flag and game id against
 * cached values, and a generation counter lets stale script callbacks be ignored. pageChanged
 * should run on navigation so the next update injects again.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.webkit.WebView

class GamePresentation(
    context: Context,
    private val web: () -> WebView
) {
    /**
     * Read once on first use; the script text is called as a function with the enabled flag and
     * the resolver's return value.
     */
    private val script: String by lazy {
        context.assets.open("game-presentation.js")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    }

    private val resolver: String by lazy {
        context.assets.open("game-layout-resolver.js")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    }

    private var lastEnabled = false
    private var lastGameId: String? = null
    private var generation = 0
    private var lastWeb: WebView? = null

    fun update(gameActive: Boolean, gameId: String?) {
        val target = web()
        if (target !== lastWeb) {
            lastWeb = target
            lastEnabled = false
            lastGameId = null
        }
        // Pages outside the trusted origin never get the script; clearing lastEnabled makes the
        // next trusted page inject again.
        if (!OyunMolasiOrigin.isTrusted(target.url)) {
            lastEnabled = false
            return
        }
        val enabled = gameActive && !gameId.isNullOrBlank()
        // Example: same WebView, enabled, id still tetris returns early; switching to snake
        // re-injects; two disabled calls in a row do nothing.
        if (enabled == lastEnabled && (!enabled || gameId == lastGameId)) return
        val requestGeneration = ++generation
        lastEnabled = enabled
        lastGameId = gameId
        val request = "($resolver)()"
        // The callback acts only if no later update or pageChanged ran meanwhile.
        target.evaluateJavascript("$script($enabled,$request)") { result ->
            if (requestGeneration != generation ||
                target !== lastWeb ||
                gameId != lastGameId ||
                enabled != lastEnabled
            ) {
                return@evaluateJavascript
            }
            // Any result other than `true` clears the cache so a later
            // update retries the injection.
            if (enabled && result != "true") lastEnabled = false
        }
    }

    /**
     * Bumping generation voids pending callbacks; nulling lastWeb makes update reset its cache.
     */
    fun pageChanged() {
        generation++
        lastWeb = null
        lastEnabled = false
        lastGameId = null
    }
}
