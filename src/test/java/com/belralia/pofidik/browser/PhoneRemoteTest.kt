/*
 * Plays the phone against the TV's built-in HTTP server. It launches BrowserActivity on a
 * simulated Wi-Fi network, opens the pairing panel, reads the port and six-digit code from the
 * screen, pairs, and sends commands as raw HTTP/1.1 over sockets. Requests run on one worker
 * thread while the test thread keeps idling the main looper, since the TV's answers wait on
 * main-thread work such as the approval tap. The tests cover the page served at "/", command
 * results, and the refusal statuses 403, 401 and 409.
 */
package com.belralia.pofidik.browser

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.view.KeyEvent
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

// The phone's side, spoken over real HTTP to the TV's LAN server (tools/netns/bin/java gives the LAN address).
@RunWith(RobolectricTestRunner::class)
class PhoneRemoteTest {
    /**
     * The wrapper passes the address as a system property; it is both the socket target and the
     * address given to the activity's network.
     */
    private val lan: String = System.getProperty("pofidik.lan") ?: error("pofidik.lan is not set: run the tests through tools/netns/bin/java")
    /**
     * A single worker, so requests never overlap.
     */
    private val pool = Executors.newSingleThreadExecutor()
    private lateinit var tv: ActivityController<BrowserActivity>
    /**
     * Zero until open() reads it from the pairing panel.
     */
    private var port = 0

    /**
     * json parses the body again on each access and throws if it is not JSON.
     */
    class Reply(val status: Int, val head: String, val body: String) { val json get() = JSONObject(body) }

    /**
     * Destroys the activity only if a test launched it, idles so its teardown runs, then stops the
     * worker.
     */
    @After fun close() { if (::tv.isInitialized) { tv.destroy(); idle() }; pool.shutdownNow() }

    private fun until(what: String, ok: () -> Boolean) {
        // Polls up to 300 times with 10 ms sleeps, about 3 s plus idle time; an exception from ok
        // counts as not yet, and each round idles the main looper so the TV side moves on.
        repeat(300) { if (runCatching(ok).getOrDefault(false)) return; idle(); Thread.sleep(10) }
        fail("timed out waiting for $what")
    }

    // One request per connection, sent from a worker while the main looper keeps running the TV's side.
    private fun http(method: String, path: String, body: JSONObject? = null, token: String? = null): Reply {
        val call = pool.submit<Reply> {
            Socket().use { s ->
                s.soTimeout = 5_000; s.connect(InetSocketAddress(lan, port), 2_000)
                // An empty body when none is given; Content-Type and Content-Length are sent only
                // with a body.
                val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
                // Host and Origin name the same LAN address and port the pairing page was served
                // from.
                val head = "$method $path HTTP/1.1\r\nHost: $lan:$port\r\nOrigin: http://$lan:$port\r\n" +
                    (if (body != null) "Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" else "") +
                    (token?.let { "Authorization: Bearer $it\r\n" } ?: "") + "\r\n"
                // Header and body go out in a single write.
                s.getOutputStream().run { write(head.toByteArray() + bytes); flush() }
                // readBytes reads to the end of the stream, so this waits until the server closes
                // the connection; soTimeout limits the wait to 5 s.
                val text = s.getInputStream().readBytes().toString(Charsets.UTF_8)
                // The status is the second space-separated token of the status line, so "HTTP/1.1
                // 200 OK" gives 200; head and body are split at the first blank line.
                Reply(text.split(' ')[1].toInt(), text.substringBefore("\r\n\r\n"), text.substringAfter("\r\n\r\n"))
            }
        }
        // Waiting through until keeps the main looper turning while the worker blocks on the
        // socket; a plain get would stall the TV side.
        until("$method $path") { call.isDone }
        // The task is already done here; an exception thrown on the worker is rethrown by get
        // wrapped in ExecutionException.
        return call.get(1, TimeUnit.SECONDS)
    }

    /**
     * The given fields become the JSON body, with seq added.
     */
    private fun command(seq: Int, token: String?, vararg fields: Pair<String, String>) =
        http("POST", "/api/command", JSONObject(fields.toMap()).put("seq", seq), token)

    // Launches the TV on a Wi-Fi LAN and opens the pairing panel from the menu; port comes from its origin text.
    private fun open(): BrowserActivity {
        // Launched like launch() in Ui.kt, but the controller is kept so close() can destroy it.
        tv = Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().windowFocusChanged(true)
        val a = tv.get()
        val cm = a.getSystemService(ConnectivityManager::class.java)!!
        val net = checkNotNull(cm.activeNetwork) { "Robolectric reports no active network" }
        // Marks the active network as Wi-Fi and gives it the LAN address with a /24 prefix, so the
        // pairing panel shows an address the worker can reach.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("$lan/24")) })
        idle(); a.root.click("Tarayıcı menüsü"); tap("Telefon / Tablet Bağla")
        val origin = Regex("http://${Regex.escape(lan)}:(\\d+)/")
        // The origin may appear only after the server starts, so the panel is polled.
        until("pairing panel") { panel.texts().any(origin::matches) }
        port = panel.texts().firstNotNullOf(origin::matchEntire).groupValues[1].toInt()
        return a
    }

    /**
     * The code shown as "Kod: " plus exactly six digits; firstNotNullOf throws if there is none.
     */
    private val code get() = panel.texts().firstNotNullOf(Regex("Kod: (\\d{6})")::matchEntire).groupValues[1]

    // The phone asks with the code, the TV's owner approves, the phone collects its token.
    private fun pair(code: String): String {
        // The pair request carries no token; its reply gives a ticket that is only used to poll
        // the status.
        val ticket = http("POST", "/api/pair", JSONObject().put("name", "Telefon").put("credential", code)).json.getString("ticket")
        until("approval panel") { panel.texts().contains("Cihaz bağlansın mı?") }
        // The approval panel shows the sent name and then the phone's address on separate lines.
        assertTrue(panel.texts().toString(), panel.texts().any { it.startsWith("Telefon\n$lan\n") })
        tap("Onayla")
        // Polled with the ticket as bearer; once approved, the status carries the command token.
        val status = http("GET", "/api/pair/status", token = ticket).json
        assertEquals("approved", status.getString("state"))
        return status.getString("token")
    }

    @Test fun phonePairsAndDrivesTheBrowser() {
        val a = open()
        val page = http("GET", "/")
        assertEquals(200, page.status)
        assertTrue(page.head, page.head.contains("Content-Type: text/html"))
        assertTrue(page.body.contains("remote.js"))
        val token = pair(code)
        // A newly paired phone starts at lastSeq 0, so the first command uses seq 1.
        assertEquals(0, http("GET", "/api/status", token = token).json.getInt("lastSeq"))
        val go = command(1, token, "kind" to "navigate", "text" to "example.com")
        // The body is the failure message, so a refusal shows its reason.
        assertEquals(go.body, 200, go.status)
        assertTrue(go.json.getBoolean("ok"))
        assertEquals("https://example.com", shadowOf(a.web).lastLoadedUrl)
        // A key is sent as two commands, the down phase and then the up phase.
        assertTrue(command(2, token, "kind" to "key", "key" to "DOWN", "phase" to "down").json.getBoolean("ok"))
        assertTrue(command(3, token, "kind" to "key", "key" to "DOWN", "phase" to "up").json.getBoolean("ok"))
    }

    @Test fun serverRefusesWrongCodeMissingTokenReplayAndYieldsToPhysicalKeys() {
        val a = open()
        val right = code
        // The next code modulo one million, padded to six digits, so 999999 wraps to 000000 and
        // never equals the right code.
        val wrong = ((right.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals(403, http("POST", "/api/pair", JSONObject().put("name", "Telefon").put("credential", wrong)).status)
        val token = pair(right)
        fun go(seq: Int, site: String, t: String? = token) = command(seq, t, "kind" to "navigate", "text" to site).status
        // Without a token the answer is 401, and seq 1 stays unused, so the same seq succeeds
        // next.
        assertEquals(401, go(1, "example.com", null))
        assertEquals(200, go(1, "example.com"))
        // Replaying seq 1 gives 409, so each command needs a higher seq.
        assertEquals(409, go(1, "example.com"))
        // A physical key held down takes control back from the phone until 700 ms after its release.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)); idle()
        // While a physical key is held, even a new seq gets 409 and the page stays the same.
        assertEquals(409, go(2, "example.org"))
        assertEquals("https://example.com", shadowOf(a.web).lastLoadedUrl)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)); idle()
        // 800 ms is past the 700 ms hold-off after the release.
        Thread.sleep(800)
        assertEquals(200, go(3, "example.org"))
        assertEquals("https://example.org", shadowOf(a.web).lastLoadedUrl)
    }
}
