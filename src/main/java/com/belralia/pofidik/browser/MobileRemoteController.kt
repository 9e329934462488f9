/*
 * Runs a phone remote over the local network: it starts a local HTTP server on a background
 * thread, shows a pairing panel with a QR code and a short code, and asks on the TV before a
 * device may join. Commands arrive on server threads and are posted to the main-looper handler,
 * while the calling thread waits on a latch for up to 2 seconds. Only the session that owns
 * control drives input, and its keys are tracked by the ledger. Held keys are cancelled when a
 * physical key arrives, focus is lost, the owner changes or is revoked, or the phone goes quiet
 * for over a second.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Owns the LAN remote and its Android-specific integration with the TV UI and input path. */
internal class MobileRemoteController(
    private val activity: Activity,
    host: FrameLayout,
    private val web: () -> WebView,
    private val game: () -> RemoteInputManager,
    private val pointer: () -> RemotePointer,
    private val showPointer: () -> Unit,
    private val resetPointer: () -> Unit,
    private val key: (KeyEvent) -> Boolean,
    private val navigate: (String) -> Unit,
    private val type: (String, (ActionResult) -> Unit) -> Unit,
    private val home: () -> Unit,
    private val message: (String) -> Unit
) {
    /**
     * Main-looper handler: server callbacks and the per-second refresh are posted through it, so
     * views, the token and the key path are changed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by focus(); ready() requires it, so commands are refused while the TV window is not in
     * front.
     */
    private val foreground = AtomicBoolean(false)
    /**
     * Once close() sets this, the tick stops rescheduling, show() does nothing, a server that
     * finishes starting is closed at once, and pending pairings are denied.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Guards show() against launching a second start thread while one is still running; it is
     * cleared only in the posted blocks of that thread.
     */
    private val starting = AtomicBoolean(false)
    private val arbiter = RemoteControlArbiter()
    /**
     * Timed with uptimeMillis, the same clock KeyEvent uses, so the down and event times it
     * produces stay consistent with system key events.
     */
    private val ledger = RemoteKeyLedger(SystemClock::uptimeMillis)
    /**
     * Volatile because it is written on the main thread and read by the server callbacks wired up
     * in show().
     */
    @Volatile private var server: LocalRemoteServer? = null
    private var panel: SurfacePanel? = null
    /**
     * Token of the session whose input is currently applied, or null; any change of driving
     * session goes through release() first.
     */
    private var mobileToken: String? = null
    /**
     * Small badge with the count of connected devices; hidden while there are none, and tapping it
     * reopens the pairing panel.
     */
    private val indicator = Theme.text(activity, "", 12f, Theme.mint, true).apply {
        setPadding(dp(8), dp(4), dp(8), dp(4))
        background = Theme.shape(activity, Theme.bg, 10)
        visibility = View.GONE
        contentDescription = "Telefon kumandası bağlantısı"
        setOnClickListener { show() }
    }

    /**
     * Runs every 250 ms: prunes sessions, updates the badge, and cancels held keys when the ledger
     * has seen nothing for over a second, so a phone that stops sending key phases cannot leave a
     * D-pad key stuck down.
     */
    private val tick = object : Runnable {
        override fun run() {
            // After close() the loop ends here; removeCallbacksAndMessages also drops any
            // already-queued run.
            if (destroyed.get()) return
            server?.sessions?.prune()
            val all = server?.sessions?.all().orEmpty()
            indicator.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
            indicator.text = "● ${all.size}"
            indicator.contentDescription = "${all.size} cihaz bağlı"
            // Example: the last ledger event at 10,000 ms and now at 11,001 ms gives 1,001 >
            // 1,000, so release() sends cancelled ups for every held key.
            if (ledger.hasHeld && SystemClock.uptimeMillis() - ledger.lastAt > 1_000) release()
            handler.postDelayed(this, 250)
        }
    }

    init {
        host.addView(
            indicator,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            ).apply {
                leftMargin = dp(8)
                topMargin = dp(8)
            }
        )
        // The first tick is posted immediately; each run then schedules the next one itself.
        handler.post(tick)
    }

    private fun dp(value: Int): Int = Theme.dp(activity, value)

    /**
     * Checked for every mobile command and also handed to the server: the window must be in front,
     * the arbiter must allow mobile input, and the controller must not be closed.
     */
    private fun ready(): Boolean =
        foreground.get() && arbiter.canMobile() && !destroyed.get()

    private fun lanAddress(): InetAddress? {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return null
        val caps = manager.getNetworkCapabilities(network) ?: return null
        // A VPN, or any network that is neither Wi-Fi nor Ethernet, yields null, and show() then
        // asks the user to join the phone's local network.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) return null
        // Takes the first IPv4 address that is not loopback and lies in a private range (10/8,
        // 172.16/12, 192.168/16); IPv6 and public addresses are skipped, and null comes back when
        // none match.
        return manager.getLinkProperties(network)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
    }

    /**
     * Reuses a running server by just reopening its panel; otherwise it needs a LAN address before
     * a start thread is launched.
     */
    fun show() {
        if (destroyed.get()) return
        val existing = server
        if (existing != null) return showPanel(existing)
        val address = lanAddress() ?: return message(
            "TV'yi telefonla aynı Wi-Fi veya yerel Ethernet ağına bağla."
        )
        // A second call while a start is in flight returns without a message.
        if (!starting.compareAndSet(false, true)) return
        message("Yerel kumanda bağlantısı açılıyor…")
        // The server is built off the main thread; every outcome is posted back through the
        // handler, so starting and server are only changed there.
        Thread({
            try {
                val core = RemoteSessions()
                // Arguments are the bind address, an asset loader that reads the whole file, the
                // session store, the readiness check, the command executor, and a pairing handler
                // moved onto the main thread.
                val next = LocalRemoteServer(
                    address,
                    { path -> activity.assets.open(path).use { it.readBytes() } },
                    core,
                    { ready() },
                    { session, command -> execute(session, command) },
                    { request -> handler.post { approve(request) } }
                )
                // When the revoked session is the one driving input, its held keys are cancelled
                // and the token is cleared.
                core.onRevoked = { token ->
                    handler.post { if (mobileToken == token) release() }
                }
                // On any session change, control that has moved away from the driving token is
                // dropped so its keys do not stay down.
                core.onChanged = {
                    handler.post {
                        if (mobileToken != null && !core.isOwner(mobileToken!!)) release()
                    }
                }
                handler.post {
                    starting.set(false)
                    // close() may have run while the thread was working; the new server is then
                    // closed and never stored.
                    if (destroyed.get()) {
                        next.close()
                    } else {
                        server = next
                        next.start()
                        // A fresh pairing is made right after start so the first panel shows a
                        // live code.
                        core.newPairing()
                        showPanel(next)
                    }
                }
            } catch (_: Exception) {
                handler.post {
                    starting.set(false)
                    message("Yerel bağlantı açılamadı. Ağ erişimini ve TV ağ ayarını kontrol et.")
                }
            }
        }, "Pofidik-LAN-Start").apply { isDaemon = true }.start()
    }

    /**
     * Closes any earlier panel and renews the pairing when it has expired or has no nonce, so the
     * panel never opens on a dead code.
     */
    private fun showPanel(core: LocalRemoteServer) {
        panel?.close()
        if (core.sessions.pairing().let { it.remainingMs <= 0 || it.nonce.isEmpty() })
            core.sessions.newPairing()
        val surface = SurfacePanel(
            activity,
            "Telefon / Tablet Bağla",
            "Aynı Wi-Fi · TV onayı gerekli"
        )
        panel = surface
        val qr = ImageView(activity).apply {
            contentDescription = "Telefondan taranacak eşleştirme QR kodu"
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(-1, dp(220))
        }
        surface.custom(qr)
        val code = Theme.text(activity, "", 21f, Theme.ink, true).apply { gravity = Gravity.CENTER }
        surface.custom(code)
        surface.custom(
            Theme.text(activity, "${core.origin}/", 14f, Theme.mint).apply {
                gravity = Gravity.CENTER
            }
        )
        val expiry = Theme.text(activity, "", 12f, Theme.muted)
        surface.custom(expiry)
        surface.message(
            "Yerel HTTP şifrelenmez. Yalnız güvendiğin yerel ağda kullan. " +
                "Telefon bağlantısı TV'den onaylanır."
        )
        // Remembers the nonce already drawn, so the QR bitmap is rebuilt only when the nonce
        // changes while the per-second refresh just updates the texts.
        var renderedNonce = ""
        fun refresh() {
            val pairing = core.sessions.pairing()
            code.text = "Kod: ${pairing.code.ifBlank { "Yeni kod al" }}"
            // Integer division truncates: 59,999 ms remaining shows as 59 s.
            expiry.text = "Kod süresi: ${pairing.remainingMs / 1_000} sn · " +
                "Oturum: en fazla 30 dk"
            if (pairing.nonce != renderedNonce) {
                renderedNonce = pairing.nonce
                if (pairing.nonce.isEmpty()) {
                    qr.setImageDrawable(null)
                } else {
                    // The nonce travels in the URL fragment after the server origin.
                    val matrix = RemoteQr.matrix("${core.origin}/#pair=${pairing.nonce}")
                    // The matrix is flattened row by row: x is index % width and y is index /
                    // width; with width 25, index 27 maps to module (2, 1). The bitmap has one
                    // pixel per module and FIT_CENTER scales it up.
                    val pixels = IntArray(matrix.width * matrix.height) { index ->
                        if (matrix.get(index % matrix.width, index / matrix.width)) {
                            Color.BLACK
                        } else Color.WHITE
                    }
                    qr.setImageBitmap(
                        Bitmap.createBitmap(
                            pixels,
                            matrix.width,
                            matrix.height,
                            Bitmap.Config.ARGB_8888
                        )
                    )
                }
            }
        }
        refresh()
        surface.item("Yeni eşleştirme kodu", icon = "reload") {
            core.sessions.newPairing()
            refresh()
        }
        surface.section("Bağlı cihazlar")
        // The device list is read once when the panel is built; refresh() does not rebuild it, so
        // it changes only when showPanel runs again.
        val clients = core.sessions.all()
        if (clients.isEmpty()) surface.message("Henüz eşleşmiş cihaz yok.")
        clients.forEach { client ->
            val owner = core.sessions.isOwner(client.token)
            surface.item(
                client.name,
                "${if (owner) "Kontrol sahibi" else "İzleyici"} · ${client.ip}",
                "pointer"
            ) {
                devicePanel(client)
            }
        }
        surface.item("Yerel bağlantıyı kapat", "Tüm oturumlar iptal edilir", "close") {
            stop()
        }
        surface.show()
        // Reschedules itself only while the dialog is showing, and onClosed also removes it, so no
        // refresh runs after the panel closes.
        val repeatRefresh = object : Runnable {
            override fun run() {
                if (surface.dialog.isShowing) {
                    refresh()
                    handler.postDelayed(this, 1_000)
                }
            }
        }
        handler.postDelayed(repeatRefresh, 1_000)
        surface.onClosed {
            handler.removeCallbacks(repeatRefresh)
            // Identity check so that closing an older panel after a newer one opened leaves the
            // newer reference in place.
            if (panel === surface) panel = null
        }
    }

    private fun devicePanel(client: RemoteSession) {
        val core = server ?: return
        SurfacePanel(activity, client.name, "${client.ip} · Süreli yerel oturum").apply {
            item("Kontrolü bu cihaza ver", icon = "check") {
                // The current driver's keys are cancelled before control moves, then the panel is
                // rebuilt to show the new roles.
                release()
                core.sessions.grant(client.token)
                showPanel(core)
            }
            item("Bağlantıyı kes", icon = "close") {
                core.sessions.revoke(client.token)
                showPanel(core)
            }
        }.show()
    }

    /**
     * Runs on the main thread for each pairing request; after close() the request is denied
     * without showing anything.
     */
    private fun approve(request: PairRequest) {
        if (destroyed.get()) {
            server?.sessions?.decide(request.ticket, false)
            return
        }
        // The pairing panel is closed so the approval dialog is the one in front.
        panel?.close()
        val core = server ?: return
        SurfacePanel(activity, "Cihaz bağlansın mı?", "Onayı fiziksel TV kumandasından ver").apply {
            message(
                "${request.name}\n${request.ip}\nBu ad cihazın kendi bildirimidir. " +
                    "Yerel HTTP bağlantısı şifrelenmez."
            )
            item("Reddet", icon = "close") { core.sessions.decide(request.ticket, false) }
            item(
                "Onayla",
                if (core.sessions.ownerToken() == null) "Bu cihaz kontrol sahibi olacak"
                else "İzleyici bağlanır; yetki TV'den değişir",
                "check"
            ) { core.sessions.decide(request.ticket, true) }
            // Dismissing the dialog counts as a rejection, so the ticket is always decided.
            dialog.setOnCancelListener { core.sessions.decide(request.ticket, false) }
            show()
        }
    }

    /**
     * Called on a server thread: posts the work to the main thread and blocks until finish() or a
     * failure counts down the latch, or 2 seconds pass.
     */
    private fun execute(session: RemoteSession, command: JSONObject): JSONObject {
        val latch = CountDownLatch(1)
        val abandoned = AtomicBoolean(false)
        var result = JSONObject()
        var failure: RemoteFailure? = null
        fun finish(ok: Boolean = true, text: String? = "") {
            result = JSONObject().put("ok", ok).put("message", text)
            latch.countDown()
        }
        handler.post {
            // If the waiting side has already timed out, the queued block does nothing.
            if (abandoned.get()) return@post
            try {
                // Readiness and ownership are checked again on the main thread for every command,
                // and a failure answers 409.
                if (!ready() || server?.sessions?.isOwner(session.token) != true)
                    throw RemoteFailure(409, "Fiziksel kumanda veya TV penceresi öncelikli.")
                // A different owning session takes over: the previous session's held keys are
                // cancelled before its token is replaced.
                if (mobileToken != session.token) {
                    release()
                    mobileToken = session.token
                }
                when (command.getString("kind")) {
                    "text" -> {
                        val text = command.optString("text")
                        // Text completes through the callback, so return@post skips the finish()
                        // below; a callback slower than 2 seconds leaves the caller with a 503.
                        type(text) { action -> finish(action.ok, action.message) }
                        return@post
                    }
                    "navigate" -> {
                        release()
                        navigate(command.getString("text"))
                    }
                    "home" -> {
                        release()
                        home()
                    }
                    "reload" -> {
                        release()
                        web().reload()
                    }
                    "scroll" ->
                        web().scrollBy((command.optDouble("dx") * web().width).toInt(),
                            (command.optDouble("dy") * web().height).toInt())
                    "move" -> {
                        showPointer()
                        pointer().moveBy(
                            (command.optDouble("dx") * web().width * 1.4).toFloat(),
                            (command.optDouble("dy") * web().height * 1.4).toFloat()
                        )
                    }
                    "click" -> {
                        showPointer()
                        pointer().click()
                    }
                    "key" -> {
                        resetPointer()
                        // Any key name not listed maps to BACK.
                        val code = when (command.getString("key")) {
                            "UP" -> KeyEvent.KEYCODE_DPAD_UP
                            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
                            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
                            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
                            "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
                            else -> KeyEvent.KEYCODE_BACK
                        }
                        // The ledger turns the phase into an event to send or null; null means
                        // nothing is dispatched and the reply carries ok false.
                        val event = ledger.route(code, command.getString("phase"))
                        if (event != null) key(
                            KeyEvent(
                                event.downTime, event.eventTime, event.action, event.code,
                                event.repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                                0, InputDevice.SOURCE_DPAD
                            )
                        )
                        finish(ok = event != null)
                        return@post
                    }
                    "release" -> {
                        release()
                    }
                    else -> throw RemoteFailure(400, "Desteklenmeyen komut.")
                }
                // Every other accepted command replies ok with an empty message.
                finish()
            } catch (e: RemoteFailure) {
                failure = e
                latch.countDown()
            } catch (_: Exception) {
                failure = RemoteFailure(500, "TV komutu uygulanamadı.")
                latch.countDown()
            }
        }
        // On timeout, abandoned stops a block that has not started yet; a block already running
        // still takes effect, but its result is dropped.
        if (!latch.await(2, TimeUnit.SECONDS)) {
            abandoned.set(true)
            throw RemoteFailure(503, "TV yanıt süresi aşıldı.")
        }
        // Failure and result are read only after the latch opens, and the count-down makes the
        // main thread's writes visible here.
        failure?.let { throw it }
        return result
    }

    /**
     * Sends a canceled key event for every key the ledger still holds, then clears the driving
     * token and resets the pointer.
     */
    private fun release() {
        ledger.releaseAll().forEach { event ->
            key(KeyEvent(
                event.downTime, event.eventTime, event.action, event.code, event.repeat, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_CANCELED,
                InputDevice.SOURCE_DPAD
            ))
        }
        mobileToken = null
        resetPointer()
    }

    /**
     * Every down and up from the physical remote is reported to the arbiter, and any phone control
     * or held key is dropped so the physical remote wins.
     */
    fun physical(event: KeyEvent) {
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return
        arbiter.physical(event.keyCode, event.action == KeyEvent.ACTION_DOWN)
        if (mobileToken != null || ledger.hasHeld) release()
    }

    /**
     * Losing focus resets the arbiter and cancels phone input; ready() stays false until focus
     * returns.
     */
    fun focus(value: Boolean) {
        foreground.set(value)
        if (!value) {
            arbiter.reset()
            release()
        }
    }

    /**
     * Closes the server and clears it, so the next show() starts a new server.
     */
    fun stop() {
        release()
        server?.close()
        server = null
        indicator.visibility = View.GONE
    }

    /**
     * destroyed is set first so a start thread that finishes later closes its server instead of
     * storing it; pending handler work, including the tick, is dropped.
     */
    fun close() {
        destroyed.set(true)
        handler.removeCallbacksAndMessages(null)
        panel?.close()
        stop()
    }
}
