/*
 * Builds the browser's single screen and routes all of its input. onCreate stacks a toolbar, a
 * thin progress bar and a host frame, creates the WebView controller, the pointer overlay, the
 * game input manager and the panels, then restores the saved tabs and opens the current one.
 * Several helpers get lambdas that read web.view when called, so they follow whatever view the
 * controller holds at that moment. Page callbacks arrive through WebEvents and speech callbacks
 * through SpeechEvents. Typed and spoken commands both pass through the interpreter to run, which
 * calls the same go, back and tab methods as the toolbar, and tab changes are followed by
 * store.session so the saved session keeps up.
 */
package com.belralia.pofidik.browser

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import org.json.JSONArray

/** The browser's one screen: toolbar, the web host with the start page over it, and the wiring of every feature. */
class BrowserActivity : Activity(), WebEvents, SpeechEvents {
    /**
     * Not private: DiagnosticPanelTick reads its mode, profile and last event on every tick.
     */
    lateinit var game: RemoteInputManager
    private lateinit var store: BrowserStore
    private lateinit var dialogs: Dialogs
    private lateinit var toolbar: BrowserToolbar
    private lateinit var loading: ProgressBar
    private lateinit var host: FrameLayout
    private lateinit var web: WebViewController
    private lateinit var pointer: RemotePointer
    private lateinit var presentation: GamePresentation
    private lateinit var downloads: DownloadsController
    private lateinit var saved: SavedPagesPanel
    private lateinit var speech: SpeechController
    private lateinit var voice: VoicePanel
    private lateinit var remote: MobileRemoteController
    /**
     * Typed as the interface, but fixed to the Turkish interpreter for both spoken and typed
     * commands.
     */
    private val interpreter: CommandInterpreter = TurkishCommands
    private val tabs = TabStore()
    /**
     * Non-null only while the start page covers the web view; back() and nav() both branch on it.
     */
    private var home: HomeScreen? = null
    /**
     * The WebView's pending file-chooser callback, which must be answered once; chooseFile and
     * onActivityResult clear it after answering.
     */
    private var upload: ValueCallback<Array<Uri>>? = null
    /**
     * The answer given on BACK's first down event, returned again for its repeats and its up
     * event, so a press is either consumed as a whole or falls through to the default handling as
     * a whole.
     */
    private var backTaken = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = BrowserStore(this); dialogs = Dialogs(this)
        // The toolbar's back button ignores back()'s Boolean; only the key path uses it.
        toolbar = BrowserToolbar(this, { back() }, { forward() }, ::go, { web.view.reload() }, ::mic, ::showTabs, ::menu)
        loading = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { visibility = View.GONE }
        host = FrameLayout(this)
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Theme.bg)
            // The -1/-2 values are MATCH_PARENT and WRAP_CONTENT; the host gets height 0 with
            // weight 1, so it fills whatever the toolbar and the 3 dp bar leave.
            addView(toolbar, LinearLayout.LayoutParams(-1, -2)); addView(loading, LinearLayout.LayoutParams(-1, Theme.dp(context, 3))); addView(host, LinearLayout.LayoutParams(-1, 0, 1f)) })
        // The controller gets this activity as its WebEvents listener, so page callbacks come back
        // to location, progress, download and the methods after them.
        web = WebViewController(this, host, store, this)
        // The lambda reads web.view on each use rather than holding one view, since opening a tab
        // can swap the view.
        game = RemoteInputManager { web.view }
        pointer = RemotePointer(this) { web.view }.apply { visibility = View.GONE }
        // The overlay spans the host; showHome later inserts the start page at child index 1,
        // between the first child and the ones after it.
        host.addView(pointer, FrameLayout.LayoutParams(-1, -1))
        presentation = GamePresentation(this) { web.view }
        // Each mode change keeps the game presentation on only in GAME mode and the cursor visible
        // only in POINTER mode, and shows a toast naming the new mode.
        game.onModeChanged = { mode, _ ->
            presentation.update(mode == ControlMode.GAME, game.activeGameId)
            pointer.visibility = if (mode == ControlMode.POINTER) View.VISIBLE else View.GONE
            message(when (mode) { ControlMode.GAME -> "Oyun modu açık"; ControlMode.POINTER -> "İmleç modu açık"; else -> "Tarayıcı modu" })
        }
        downloads = DownloadsController(this, store, dialogs, ::message)
        // The last lambda rebuilds the start page, but only when it is already showing.
        saved = SavedPagesPanel(this, store, ::go) { if (home != null) showHome() }
        speech = SpeechController(this, this)
        voice = VoicePanel(this, { speech.stop() }, ::listen, ::typed)
        // The phone can show the cursor at any time, but hiding it is skipped while pointer mode
        // owns it; typed text goes to the page's "type" action and its result message is also
        // toasted.
        remote = MobileRemoteController(this, host, { web.view }, { game }, { pointer }, { pointer.visibility = View.VISIBLE },
            { if (game.mode != ControlMode.POINTER) pointer.visibility = View.GONE }, ::route, ::go,
            { text, done -> web.action("type", text) { message(it.message); done(it) } }, ::goHome, ::message)
        // Relies on restore leaving a current tab, as the !! on the next line needs it.
        store.restore(tabs)
        open(tabs.current!!)
    }

    private fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    /**
     * An engine name that is not in the registry falls back to Google.
     */
    private fun engine() = SiteRegistry.engines[store.prefs.getString("engine", "Google")] ?: SiteRegistry.engines.getValue("Google")
    /**
     * Rebuilds the address bar's suggestion list from the store; called after opening a tab and
     * after each finished page.
     */
    private fun suggest() = toolbar.address.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, store.suggestions()))

    // Address or search from the toolbar, the start page, saved pages, commands and the phone.
    private fun go(input: String) {
        val url = Navigation.address(input, engine())
        if (url.isEmpty()) return message("Bu adres açılamaz. Bir web adresi veya aranacak sözcük yaz.")
        val tab = tabs.current ?: return
        // The tab's url is set before loading, so the toolbar and the saved session show the
        // target even before the page reports back.
        tab.url = url; hideHome(); toolbar.location(url); web.load(url)
    }

    /**
     * Any old start page is removed first, so a rebuild never stacks two copies.
     */
    private fun showHome() { home?.let(host::removeView); home = HomeScreen(this, store, ::go, ::mic, ::showTabs, ::settings).also { host.addView(it, 1, FrameLayout.LayoutParams(-1, -1)) } }
    private fun hideHome() { home?.let(host::removeView); home = null }

    private fun goHome() {
        // The title goes back to a new tab's default, which showTabs treats as "not loaded yet".
        tabs.current?.apply { url = ""; title = BrowserTab().title }
        web.blank(); toolbar.location(""); showHome(); store.session(tabs)
    }

    // Shows a tab: its page in a fresh WebView, or the start page for a blank one.
    private fun open(tab: BrowserTab) {
        // The tab is activated first, so the reset calls and nav() below see its view and history.
        web.activate(tab); game.pageChanged(); presentation.pageChanged()
        toolbar.location(tab.url); nav(); suggest()
        if (tab.url.isBlank()) showHome() else hideHome()
    }

    /**
     * Back stays bright whenever a page is shown, even without history, because back() then falls
     * through to goHome; it dims only on the start page when the view has no history.
     */
    private fun nav() { toolbar.back.alpha = if (web.view.canGoBack() || home == null) 1f else .4f; toolbar.forward.alpha = if (web.view.canGoForward()) 1f else .4f }

    // Fullscreen first, then the page's history, then the start page; false when nothing is left.
    private fun back(): Boolean = when {
        // On the start page with no fullscreen, false lets the key path hand BACK to the default
        // handling.
        web.isFullscreen -> { web.exitFullscreen(); true }
        home != null -> false
        web.view.canGoBack() -> { web.view.goBack(); true }
        else -> { goHome(); true }
    }

    /**
     * Returns whether a forward step was taken, for the command report.
     */
    private fun forward() = web.view.canGoForward().also { if (it) web.view.goForward() }

    private fun newTab(): Boolean {
        // The old tab is captured before add() moves the current index, so its state can be saved
        // with checkpoint below.
        val old = tabs.current
        // add() refuses past the limit of 8 that this message states.
        if (!tabs.add()) { message("En fazla 8 sekme açılabilir."); return false }
        web.checkpoint(old); open(tabs.current!!); store.session(tabs); return true
    }

    private fun switchTo(i: Int) {
        // Switching to the shown tab or to an index outside the list does nothing.
        if (i == tabs.index || i !in tabs.tabs.indices) return
        web.checkpoint(tabs.current); tabs.select(i); open(tabs.current!!); store.session(tabs)
    }

    private fun closeTab(i: Int) {
        // Taken before close() shifts the index; only closing the shown tab needs a reopen.
        val current = i == tabs.index
        tabs.close(i)
        // A tab list is never left empty: closing the last tab leaves one blank tab.
        if (tabs.tabs.isEmpty()) tabs.add()
        if (current) open(tabs.current!!)
        store.session(tabs)
    }

    private fun closeAll() = dialogs.confirm("Tüm sekmeleri kapat", "Açık sekmelerin hepsi kapansın mı?") { resetTabs() }
    /**
     * Index -1 marks "no tab" before add() creates the single blank tab that is then opened.
     */
    private fun resetTabs() { tabs.tabs.clear(); tabs.index = -1; tabs.add(); open(tabs.current!!); store.session(tabs) }

    private fun showTabs() {
        // The subtitle counts open tabs against the limit of 8, e.g. "3 / 8 sekme".
        val p = SurfacePanel(this, "Sekmeler", "${tabs.tabs.size} / 8 sekme")
        p.item("Yeni sekme", icon = "plus") { newTab() }
        tabs.tabs.forEachIndexed { i, t ->
            // A restored tab keeps the blank tab's title until its page loads, so its host names it.
            val title = if (t.url.isNotBlank() && t.title == BrowserTab().title) Uri.parse(t.url).host.orEmpty() else t.title
            // A filled dot marks the shown tab; a blank tab has no host and is labelled as the
            // start page.
            p.item((if (i == tabs.index) "● " else "") + title, Uri.parse(t.url).host ?: "Başlangıç sayfası", "tabs") {
                // Each row captures its own index, so the sub-panel switches to or closes the tab
                // that was listed at build time.
                SurfacePanel(this, t.title, t.url).apply { item("Sekmeye geç", icon = "go") { switchTo(i) }; item("Sekmeyi kapat", icon = "close") { closeTab(i) } }.show()
            }
        }
        p.item("Tüm sekmeleri kapat", icon = "close") { closeAll() }
        p.show()
    }

    /**
     * Rebuilt on every call, so the game and pointer labels match the current mode.
     */
    private fun menu() = SettingsPanel(this).show(listOf(
        SettingItem("Yeni sekme", icon = "plus") { newTab() },
        SettingItem("Ana sayfa", icon = "home") { goHome() },
        SettingItem("Favorilere ekle", "Açık sayfayı bir klasöre kaydet", "star") { bookmark() },
        SettingItem("Favoriler", icon = "star") { saved.show("bookmarks") },
        SettingItem("Geçmiş", icon = "history") { saved.show("history") },
        SettingItem("İndirmeler", icon = "download") { downloads.show() },
        SettingItem("Komut yaz", "Sesli komutu yazarak ver", "mic") { typed() },
        SettingItem(if (game.active) "Oyun modunu kapat" else "Oyun modu", game.activeGameId ?: "Kumanda tuşları oyuna gider", "game") { if (game.active) game.stop() else game.start() },
        SettingItem("Oyunda OK tuşu", if (game.useSpace) "Boşluk" else "Enter", "game") { game.useSpace = !game.useSpace },
        SettingItem(if (game.mode == ControlMode.POINTER) "İmleç modunu kapat" else "İmleç modu", "Yön tuşları imleci taşır, OK tıklar", "pointer") { game.setPointerMode(game.mode != ControlMode.POINTER) },
        SettingItem("Tanılama", "Tuş ve mod bilgisi", "settings") { diagnostics() },
        SettingItem("Telefon / Tablet Bağla", icon = "pointer") { remote.show() },
        SettingItem("Ayarlar", icon = "settings") { settings() }))

    /**
     * The lambda tells the settings whether a page, rather than the start page, is open.
     */
    private fun settings() = SettingsController(this, store, web, { home == null && tabs.current?.url.orEmpty().isNotBlank() }, ::clearData, ::typed,
        { dialogs.info("Yardım", "Kumanda: yön tuşları ve OK sayfada gezinir, Geri önceki sayfaya döner, Menü tuşu menüyü açar.\nSesli komut: mikrofona \"youtube'u aç\", \"google'da kedi ara\", \"yeni sekme aç\" gibi konuş.\nTelefon: Ayarlar'dan \"Telefon / Tablet Bağla\" ile aynı ağdaki telefonu kumanda yap.") }) { remote.show() }.show()

    private fun clearData(done: () -> Unit) {
        // Cookies, site storage, cache, page history and stored history are wiped; bookmarks are
        // left alone, as the settings test checks.
        CookieManager.getInstance().removeAllCookies(null); WebStorage.getInstance().deleteAllData()
        web.view.clearCache(true); web.view.clearHistory(); store.save("history", JSONArray())
        resetTabs(); done()
    }

    private fun bookmark() {
        // Only a tab with a page can be bookmarked; a blank tab gets a hint toast.
        val tab = tabs.current?.takeIf { it.url.isNotBlank() } ?: return message("Önce bir web sayfası aç.")
        // The folder prompt defaults to "Genel".
        dialogs.ask("Favori klasörü", "Genel") { store.bookmark(tab.url, tab.title, it); message("Favorilere eklendi.") }
    }

    private fun diagnostics() {
        val p = SurfacePanel(this, "Tanılama", "Canlı tuş ve mod bilgisi")
        val text = Theme.text(this, game.lastEvent, 16f); val status = Theme.text(this, "", 13f, Theme.muted)
        p.custom(text); p.custom(status); p.show()
        // The tick reposts itself while the panel shows, so the text follows key presses live.
        text.post(DiagnosticPanelTick(p, text, this, status))
    }

    // Voice and typed commands share one path.
    private fun mic() {
        // A second press while listening stops and hides the voice panel.
        if (speech.listening) { speech.stop(); voice.hide(); return }
        // Request code 2 is matched in onRequestPermissionsResult, which starts listening once
        // access is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
        listen()
    }

    private fun listen() { voice.show(); speech.start() }
    private fun typed() = dialogs.ask("Komut yaz") { text -> run(interpreter.parse(text)) { message(it.message) } }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        // A cancelled request gives an empty result array, which firstOrNull turns into the
        // refusal message.
        if (code == 2) { if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) listen() else message("Mikrofon izni gerekli.") }
    }

    override fun ready() = voice.update(VoiceState.LISTENING, "Seni dinliyorum…")
    override fun level(value: Float) = voice.level(value)
    override fun partial(text: String) { if (text.isNotBlank()) voice.update(VoiceState.HEARD, text) }
    /**
     * Errors go to the voice panel when it is open, otherwise to a toast.
     */
    override fun error(message: String) { if (voice.isShowing) voice.update(VoiceState.ERROR, message) else message(message) }
    override fun result(alternatives: List<String>, confidence: FloatArray?) {
        // The top alternative is shown while the interpreter weighs all alternatives with their
        // confidences.
        voice.update(VoiceState.PROCESSING, alternatives.first())
        run(interpreter.alternatives(alternatives, confidence)) { voice.update(if (it.ok) VoiceState.DONE else VoiceState.ERROR, it.message) }
    }

    /**
     * Maps each command onto the activity's own methods and reports one ActionResult through
     * report.
     */
    private fun run(c: Command, report: (ActionResult) -> Unit) {
        fun done(text: String) = report(ActionResult(true, text))
        when (c.kind) {
            IntentKind.SITE -> { go(c.text); done("${c.target.ifBlank { c.text }} açılıyor") }
            // A search tied to a known site uses that site's search URL; an unknown or empty
            // target uses the chosen engine.
            IntentKind.SEARCH -> { go(Navigation.search(c.text, SiteRegistry.sites.firstOrNull { it.name == c.target }?.search ?: engine())); done("\"${c.text}\" aranıyor") }
            IntentKind.TAB -> when (c.action) {
                "newTab" -> if (newTab()) done("Yeni sekme açıldı") else report(ActionResult(false, "En fazla 8 sekme açılabilir."))
                "closeTab" -> { closeTab(tabs.index); done("Sekme kapatıldı") }
                "tab" -> if (c.amount - 1 in tabs.tabs.indices) { switchTo(c.amount - 1); done("${c.amount}. sekmeye geçildi") } else report(ActionResult(false, "${c.amount}. sekme yok."))
                else -> { closeAll(); done("Tüm sekmeleri kapatmak için onay ver.") }
            }
            IntentKind.PAGE -> when (c.action) {
                "back" -> if (back()) done("Geri gidildi") else report(ActionResult(false, "Geri gidilecek sayfa yok."))
                "forward" -> if (forward()) done("İleri gidildi") else report(ActionResult(false, "İleri gidilecek sayfa yok."))
                "reload" -> { web.view.reload(); done("Sayfa yenileniyor") }
                "home" -> { goHome(); done("Başlangıç sayfası") }
                "scroll" -> { web.view.scrollBy(0, (if (c.target == "up") -2 else 2) * web.view.height / 3); done(if (c.target == "up") "Yukarı kaydırıldı" else "Aşağı kaydırıldı") }
                else -> report(ActionResult(false, "Bu komut desteklenmiyor."))
            }
            // Video and form commands run inside the page, with the text when present and
            // otherwise the number (a seek of -10, a speed of 150).
            IntentKind.VIDEO, IntentKind.FORM -> web.action(c.action, if (c.text.isNotBlank()) c.text else c.amount, report)
            // Clarifications never succeed; "clarify" carries the interpreter's own question.
            IntentKind.CLARIFICATION -> report(ActionResult(false, when (c.action) {
                "clarify" -> c.text
                "empty" -> "Bir şey duyamadım. Örneğin \"youtube'u aç\" diyebilirsin."
                else -> "\"${c.text}\" komutunu anlayamadım. Örneğin \"google'da kedi ara\" ya da \"yeni sekme aç\" diyebilirsin."
            }))
        }
    }

    // Page events.
    override fun location(url: String?, title: String?, finished: Boolean) {
        val tab = tabs.current ?: return
        // A null url keeps the tab's previous address, and a blank title keeps the old title.
        if (url != null) tab.url = url
        if (!title.isNullOrBlank()) tab.title = title
        hideHome(); toolbar.location(tab.url); nav()
        // A page that is still loading only resets the game state; history, session and
        // suggestions wait until it finishes.
        if (!finished) { game.pageChanged(); presentation.pageChanged(); return }
        store.record(tab.url, tab.title); store.session(tabs); suggest()
        // The game marker is read only on origins that OyunMolasiOrigin accepts.
        if (OyunMolasiOrigin.isTrusted(url)) web.view.evaluateJavascript("(function(){var e=document.querySelector('[data-pofidik-game]');return e?e.getAttribute('data-pofidik-game'):null})()") {
            // The script result comes back as a JSON literal; wrapping it in brackets lets
            // JSONArray parse a quoted string, and a parse failure yields null.
            game.detectedGame(runCatching { JSONArray("[$it]").optString(0) }.getOrNull())
        }
    }

    /**
     * The bar shows below 100 and hides at 100.
     */
    override fun progress(value: Int) { loading.progress = value; loading.visibility = if (value < 100) View.VISIBLE else View.GONE }
    override fun fullscreen(active: Boolean) { toolbar.visibility = if (active) View.GONE else View.VISIBLE }
    override fun download(url: String) = downloads.enqueue(url)
    /**
     * The dialog names the target host, or the full URL when it has none.
     */
    override fun confirmRedirect(url: String, proceed: () -> Unit) = dialogs.confirm("Yönlendirme", "Sayfa seni ${Uri.parse(url).host ?: url} adresine götürmek istiyor.\n$url") { proceed() }

    override fun chooseFile(params: WebChromeClient.FileChooserParams?, callback: ValueCallback<Array<Uri>>?) {
        // An earlier chooser still waiting is answered with null before its callback is replaced.
        upload?.onReceiveValue(null); upload = callback
        // Missing params throw here on purpose, so the same catch handles them and the case where
        // no app can pick files; request code 3 ties the result to onActivityResult.
        try { startActivityForResult(params?.createIntent() ?: throw ActivityNotFoundException(), 3) }
        catch (_: ActivityNotFoundException) { upload?.onReceiveValue(null); upload = null; message("Dosya seçecek uygulama bulunamadı.") }
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        if (code == 3) { upload?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); upload = null }
    }

    // Keys: physical ones pass the phone remote's arbiter first; the phone's keys come straight to route.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { remote.physical(event); return route(event) }

    /**
     * Gamepad and game-mode handling go first; a key they take goes no further.
     */
    private fun route(e: KeyEvent): Boolean {
        if (game.dispatchGamepad(e) || game.dispatch(e)) return true
        val down = e.action == KeyEvent.ACTION_DOWN
        val app = when (e.keyCode) {
            // When a game handles BACK itself, the key goes to the page and is consumed.
            KeyEvent.KEYCODE_BACK -> if (game.active && game.profile.backBehavior == BackBehavior.GAME_DEFINED) { web.view.dispatchKeyEvent(e); true }
                else { if (down && e.repeatCount == 0) backTaken = backKey(); backTaken }
            // The menu opens on key up; both the down and the up event are consumed.
            KeyEvent.KEYCODE_MENU -> { if (!down) menu(); true }
            else -> game.mode == ControlMode.POINTER && when (val action = RemoteKeyMapper.action(e.keyCode)) {
                RemoteAction.UP, RemoteAction.DOWN, RemoteAction.LEFT, RemoteAction.RIGHT -> { if (down) pointer.move(action.name.lowercase()); true }
                RemoteAction.OK -> { if (down && e.repeatCount == 0) pointer.click(); true }
                else -> false
            }
        }
        // Consumed keys and unconsumed ones are both logged, the latter with whether the default
        // dispatch took them.
        if (app) { game.record(e); return true }
        return super.dispatchKeyEvent(e).also { game.record(e, it) }
    }

    // BACK: the game first (EXIT_GAME), then fullscreen, pointer mode, the page's history, the start page.
    private fun backKey(): Boolean = when {
        // Each step of the order consumes BACK; only back() can return false.
        game.active -> { game.stop(); true }
        web.isFullscreen -> { web.exitFullscreen(); true }
        game.mode == ControlMode.POINTER -> { game.setPointerMode(false); true }
        else -> back()
    }

    override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
        // Joystick motion goes to the page only while a game runs; otherwise it takes the default
        // path.
        if (!game.active || !e.isFromSource(InputDevice.SOURCE_JOYSTICK)) return super.dispatchGenericMotionEvent(e)
        game.recordMotion(web.view.dispatchGenericMotionEvent(e)); return true
    }

    override fun onWindowFocusChanged(focused: Boolean) { super.onWindowFocusChanged(focused); remote.focus(focused) }
    /**
     * The tab state and session are saved before the WebView pauses.
     */
    override fun onPause() { web.checkpoint(tabs.current); store.session(tabs); web.pause(); super.onPause() }
    override fun onResume() { super.onResume(); web.resume() }
    /**
     * Speech and the phone link are closed before the WebView is destroyed.
     */
    override fun onDestroy() { speech.stop(); remote.close(); web.destroy(); super.onDestroy() }
}
