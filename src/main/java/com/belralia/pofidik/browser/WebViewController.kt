/*
 * Keeps one WebView inside the host layout and builds a fresh one, with locked-down settings,
 * whenever a tab is activated or the render process dies. Every view's client callbacks capture
 * the generation that was current when the view was built and ignore events once it changes, so a
 * discarded view cannot report stale progress, location or errors through WebEvents. checkpoint
 * saves the current view's state into a tab before switching, and activate then rebuilds the view
 * and restores that state or reloads the URL. action runs the bundled controls script and may
 * re-check the page once after a delay; pause and destroy cancel that pending check.
 */
package com.belralia.pofidik.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.net.toUri

import java.io.ByteArrayInputStream

import org.json.JSONArray
import org.json.JSONObject

class WebViewController(
    private val activity: Activity,
    private val host: FrameLayout,
    private val store: BrowserStore,
    private val events: WebEvents
) {
    /**
     * Reassigned and the old instance destroyed on every replace(), so any reference kept from
     * before a tab switch points at a destroyed view.
     */
    lateinit var view: WebView
        private set
    /**
     * The lambda reads the property on each call, so PagePreferences always reaches the current
     * view rather than the one present at construction.
     */
    val preferences = PagePreferences(activity, store) { view }
    val desktop get() = preferences.desktop
    val textZoom get() = preferences.textPercent
    /**
     * shouldInterceptRequest runs off the main thread, and Volatile makes toggles from the UI
     * visible there; defaults to true when the pref is absent.
     */
    @Volatile var blocking = store.prefs.getBoolean("blocking", true)
    /**
     * Hosts the user approved for plain http. The set is held only in memory, survives replace(),
     * and so applies to every tab handled by this controller.
     */
    val allowedHttp = mutableSetOf<String>()
    private var custom: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Incremented by replace() and destroy(); for example, after a second activate it is 2, and a
     * late onPageFinished from the generation-1 view returns early.
     */
    private var generation = 0
    /**
     * Matched against the request host exactly or as a dot-separated suffix, so "ads.example.com"
     * matches "example.com" but "badexample.com" does not.
     */
    private val blockedDomains = setOf(
        "doubleclick.net", "googlesyndication.com", "google-analytics.com",
        "adservice.google.com", "connect.facebook.net", "scorecardresearch.com",
        "adsrvr.org", "taboola.com", "outbrain.com"
    )
    /**
     * Used only for the delayed re-check in action; pause and destroy drop every pending callback
     * on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read from assets on the first action call; the text is used as a callable expression, since
     * action appends "(name,value);" to it.
     */
    private val controls by lazy {
        activity.assets.open("controls.js").bufferedReader().use { it.readText() }
    }

    val isFullscreen get() = custom != null

    init { replace() }

    /**
     * A URL with no host gives null, which is never in the denied set, so JavaScript stays on for
     * such pages.
     */
    fun policy(url: String) {
        preferences.configure(url)
        view.settings.javaScriptEnabled = url.toUri().host !in store.prefs.getStringSet("jsDenied", emptySet()).orEmpty()
    }

    /**
     * Must run before activate rebuilds the view, because saveState reads the current instance;
     * tabs with a blank URL keep null state so activate will not try to restore them.
     */
    fun checkpoint(tab: BrowserTab?) {
        tab ?: return
        tab.state = if (tab.url.isBlank()) null else Bundle().also { view.saveState(it) }
    }

    /**
     * restoreState returns null when it fails; in that case, and when the tab has no saved state,
     * the URL is loaded again.
     */
    fun activate(tab: BrowserTab) {
        replace()
        policy(tab.url)
        if (tab.url.isBlank()) return
        val restored = tab.state?.let { view.restoreState(it) != null } == true
        if (!restored) view.loadUrl(tab.url)
    }

    /**
     * policy runs first so the JavaScript setting already matches the target host when loading
     * begins.
     */
    fun load(url: String) {
        policy(url)
        view.loadUrl(url)
    }

    /**
     * onPageStarted and onPageFinished skip about:blank apart from resetting preferences, so no
     * location event is sent for it.
     */
    fun blank() {
        view.stopLoading()
        view.loadUrl("about:blank")
    }

    /**
     * Ends fullscreen first so the custom view is detached before the old WebView is destroyed,
     * and bumps the generation before destroy so callbacks from the old view are ignored.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun replace() {
        exitFullscreen()
        generation += 1
        preferences.reset()
        val gen = generation
        // Per-view flag shared by that view's callbacks: error handlers set it, onPageStarted
        // clears it, and onPageFinished skips the success location event while it is set.
        var failed = false
        if (::view.isInitialized) {
            host.removeView(view)
            view.stopLoading()
            view.destroy()
        }
        view = WebView(activity).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(Theme.bg)
            settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = false
                mediaPlaybackRequiresUserGesture = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                // Reads preferences.textPercent once, after preferences.reset() above.
                textZoom = this@WebViewController.textZoom
                safeBrowsingEnabled = true
                // In desktop mode each "Android" in the agent string becomes the X11 desktop token
                // and each "Mobile" is removed.
                if (desktop) {
                    userAgentString = userAgentString.replace("Android", "X11; Linux x86_64").replace("Mobile", "")
                    useWideViewPort = true
                    loadWithOverviewMode = true
                }
            }
            CookieManager.getInstance().setAcceptCookie(store.prefs.getBoolean("cookies", true))
            // The accept-cookie switch is global to CookieManager, while third-party cookies are
            // turned off for this view only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)

            webViewClient = object : WebViewClient() {
                    // Returning true cancels the navigation. The checks run in order: unsupported
                    // scheme, unapproved plain http, then a cross-host main-frame change without a
                    // user gesture. Subframe requests that fail the first two checks are dropped
                    // silently.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val target = request.url.toString()
                        if (!Navigation.valid(target)) {
                            if (request.isForMainFrame) events.error("Bu bağlantı türü desteklenmiyor.")
                            return true
                        }
                        if (target.startsWith("http://") && request.url.host !in allowedHttp) {
                            // Approving records the host, so later http requests to it pass this
                            // check.
                            if (request.isForMainFrame) events.confirmRedirect(target) { request.url.host?.let(allowedHttp::add); load(target) }
                            return true
                        }
                        if (request.isForMainFrame) {
                            // With no current page the host is null, so the first navigation is
                            // never held for confirmation.
                            val old = view.url?.toUri()?.host
                            if (store.prefs.getBoolean("redirectProtection", true) && !request.hasGesture() && old != null && old != request.url.host) {
                                events.confirmRedirect(target) { load(target) }
                                return true
                            }
                            policy(target)
                        }
                        return false
                    }

                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                        val host = request.url.host ?: return null
                        // Main-frame requests are never blocked. A matched subresource gets an
                        // empty text body, whereas returning null lets WebView fetch it normally.
                        if (!blocking || request.isForMainFrame || blockedDomains.none { host == it || host.endsWith(".$it") }) return null
                        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                    }

                    // Cancelling rejects the certificate; setting failed stops onPageFinished from
                    // reporting the page as loaded.
                    override fun onReceivedSslError(v: WebView, handler: SslErrorHandler, error: SslError) {
                        handler.cancel()
                        failed = true
                        events.error("Sertifika doğrulanamadı. Bağlantı durduruldu.")
                    }

                    override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
                        // Only errors for the URL the current view is showing count; subresource
                        // failures and errors for a URL already left are ignored, and progress is
                        // pushed to 100 to end the indicator.
                        if (gen == generation && request.isForMainFrame && request.url.toString() == v.url) {
                            failed = true
                            events.progress(100)
                            events.error("Sayfa açılamadı. Bağlantını veya adresi kontrol et.")
                        }
                    }

                    override fun onReceivedHttpError(v: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                        // Status codes below 400 are not treated as failures.
                        if (gen == generation && request.isForMainFrame && request.url.toString() == v.url && errorResponse.statusCode >= 400) {
                            failed = true
                            events.error("Site ${errorResponse.statusCode} yanıtı verdi.")
                        }
                    }

                    // Preferences are reset on every start, then configured only for a real URL;
                    // the third location argument is false here and true in onPageFinished.
                    override fun onPageStarted(v: WebView, url: String, icon: Bitmap?) {
                        if (gen != generation) return
                        preferences.reset()
                        if (url == "about:blank") return
                        preferences.configure(url)
                        failed = false
                        events.location(url, v.title ?: url, false)
                    }

                    override fun onPageFinished(v: WebView, url: String) {
                        // The v.url check skips finish events for a URL the view has already moved
                        // past, such as a step in a redirect chain.
                        if (gen != generation || url == "about:blank" || v.url != url) return
                        events.progress(100)
                        if (!failed) {
                            preferences.loaded()
                            val t = v.title?.takeIf { it.isNotBlank() && it != "about:blank" } ?: url.toUri().host.orEmpty()
                            events.location(url, t, true)
                        }
                    }

                    // Returning true reports the crash as handled so the app process is not
                    // killed; only the current view triggers a rebuild, which leaves a blank view.
                    override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                        if (gen == generation) {
                            replace()
                            events.error("Web motoru kapandı. Sayfayı yeniden açabilirsin.")
                        }
                        return true
                    }
                }
            webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(v: WebView, newProgress: Int) {
                        if (gen == generation) events.progress(newProgress)
                    }
                    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                        // A second request while one is already shown is dismissed at once.
                        if (custom != null) { callback.onCustomViewHidden(); return }
                        custom = view
                        customCallback = callback
                        // -1 is MATCH_PARENT; the view is appended last, so it sits above the
                        // WebView, which is inserted at index 0.
                        host.addView(view, FrameLayout.LayoutParams(-1, -1))
                        view.requestFocus()
                        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        events.fullscreen(true)
                    }
                    override fun onHideCustomView() = exitFullscreen()
                    override fun onPermissionRequest(request: PermissionRequest) {
                        request.deny()
                        events.error("Sitelerin kamera ve mikrofon erişimi kapalı.")
                    }
                    // Denies the request and asks WebView not to retain the decision.
                    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) = callback.invoke(origin, false, false)
                    // With multiple windows enabled, new-window requests arrive here; returning
                    // false creates no window.
                    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                        events.error("Açılır pencere engellendi.")
                        return false
                    }
                    // Returning true hands the callback to events.chooseFile, which must complete
                    // it for WebView to accept later file-chooser requests.
                    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                        events.chooseFile(fileChooserParams, filePathCallback)
                        return true
                    }
                }
            setDownloadListener { url, _, _, _, _ -> events.download(url) }
        }
        host.addView(view, 0, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Also runs when nothing is shown, and then only clears the flag and sends fullscreen(false).
     * The callback field is cleared before it is invoked, so a re-entrant onHideCustomView finds
     * nothing left to hide.
     */
    fun exitFullscreen() {
        custom?.let { host.removeView(it) }
        custom = null
        val cb = customCallback
        customCallback = null
        cb?.onCustomViewHidden()
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        events.fullscreen(false)
    }

    /**
     * Strings are JSON-quoted and other values pass through toString, so action("seek", 10)
     * evaluates the script followed by ("seek",10);. The generation captured here lets late
     * results report that the page changed.
     */
    fun action(action: String, value: Any = 0, done: (ActionResult) -> Unit = {}) {
        if (!view.settings.javaScriptEnabled) {
            done(ActionResult(false, "Bu site için JavaScript kapalı."))
            return
        }
        val gen = generation
        view.evaluateJavascript("$controls(${JSONObject.quote(action)},${if (value is String) JSONObject.quote(value) else value.toString()});") {
            if (gen != generation) {
                done(ActionResult(false, "Sayfa değişti. Yeniden deneyebilirsin."))
                return@evaluateJavascript
            }
            // evaluateJavascript returns a JSON-encoded value; wrapping it in brackets decodes it,
            // so "\"ok\"" gives ok, and output that cannot be parsed gives an empty string.
            val result = runCatching { JSONArray("[$it]").optString(0) }.getOrDefault("")
            // The script has not finished yet; check the page state again after a short delay.
            if (result == "pending") handler.postDelayed({
                if (gen != generation) { done(ActionResult(false, "Sayfa değişti.")); return@postDelayed }
                // After 650 ms, fullscreen is confirmed by the document's fullscreen element or by
                // this controller's custom view; other actions are confirmed by the first video
                // element playing without an error.
                val check = if (action == "fullscreen") "!!document.fullscreenElement"
                    else "(function(){var v=document.querySelector('video');return !!v&&!v.paused&&!v.error;})()"
                view.evaluateJavascript(check) { checked ->
                    val outcome = if (checked == "true" || action == "fullscreen" && isFullscreen)
                        ActionResult(true, "İşlem tamamlandı")
                    else ActionResult(false, "Site bu işlemi engelledi. Oynatıcının kendi düğmesini kullan.")
                    done(outcome)
                }
            }, 650)
            else done(when (result) {
                "ok" -> ActionResult(true, "İşlem tamamlandı")
                else -> ActionResult(false, result.takeIf { it.isNotBlank() && it != "null" } ?: "Bu sayfada işlem desteklenmiyor.")
            })
        }
    }

    /**
     * Dropping pending callbacks means an action awaiting its re-check never calls done.
     */
    fun pause() { handler.removeCallbacksAndMessages(null); view.onPause() }
    fun resume() { view.onResume() }
    /**
     * Bumping the generation makes callbacks that are still in flight from this view return
     * without reporting anything.
     */
    fun destroy() {
        preferences.reset()
        generation += 1
        handler.removeCallbacksAndMessages(null)
        exitFullscreen()
        host.removeView(view)
        view.destroy()
    }
}
