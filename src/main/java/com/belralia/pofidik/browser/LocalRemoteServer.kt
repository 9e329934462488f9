/*
 * Runs a minimal HTTP/1.1 server on one LAN address that serves the three static files of a
 * browser remote page and a small JSON API for pairing, status, disconnect and remote commands.
 * start launches an accept thread that hands each socket to a bounded worker pool, where serve
 * parses the request by hand, checks Host, Origin and fetch headers, reads a JSON body for POST
 * and routes to RemoteSessions or the command callback. Each response closes its connection, so a
 * socket carries one request. close stops accepting, interrupts workers and closes the sessions.
 */
package com.belralia.pofidik.browser

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

import org.json.JSONObject

internal class LocalRemoteServer(
    bind: InetAddress,
    private val asset: (String) -> ByteArray,
    val sessions: RemoteSessions = RemoteSessions(),
    private val ready: () -> Boolean = { true },
    private val command: (RemoteSession, JSONObject) -> JSONObject,
    private val requestApproval: (PairRequest) -> Unit,
) {
    // Port 0 lets the OS pick a free port, the backlog is 12, and the socket listens only on the
    // given address.
    private val socket = ServerSocket(0, 12, bind)
    val port: Int get() = socket.localPort
    // Fixed once from the bound address and chosen port; serve compares the Host header with it
    // minus the scheme and the Origin header with it as a whole.
    val origin: String = "http://${bind.hostAddress}:${socket.localPort}"
    private val running = AtomicBoolean(false)
    // Runs 2 to 4 daemon threads with 16 queued tasks; once all are busy and the queue is full,
    // execute throws and the accept loop closes that client unanswered.
    private val workers = ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, ArrayBlockingQueue(16)) {
        Thread(it, "Pofidik-LAN").apply { isDaemon = true }
    }
    private val commandLock = Any()
    // Maps a client address to the start of its window in milliseconds and the count of requests
    // in that window.
    private val rates = mutableMapOf<String, Pair<Long, Int>>()

    fun start() {
        // compareAndSet makes a second start call do nothing, so only one accept thread exists.
        if (!running.compareAndSet(false, true)) return
        Thread({
            while (running.get()) {
                // After close clears running and closes the socket, accept throws and the loop
                // breaks; while still running, accept errors are skipped.
                try { val client = socket.accept(); try { workers.execute { serve(client) } } catch (_: Exception) { client.close() } } catch (_: Exception) { if (running.get()) continue else break }
            }
        }, "Pofidik-Accept").apply { isDaemon = true }.start()
    }

    // running is cleared before the socket closes so the accept thread's exception ends its loop
    // instead of retrying.
    fun close() { running.set(false); try { socket.close() } catch (_: Exception) {}; workers.shutdownNow(); sessions.close() }

    // Header keys are already lowercased by serve; a missing header or another scheme gives 401.
    private fun bearer(h: Map<String, String>) = h["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ") ?: throw RemoteFailure(401, "Yetkili oturum gerekli.")

    // Reads one byte at a time up to LF so no byte past the line is consumed; the size check comes
    // before each write, capping the line at max bytes, and ISO-8859-1 maps each byte to one char.
    private fun line(input: BufferedInputStream, max: Int): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) throw RemoteFailure(400, "Eksik HTTP isteği.")
            if (b == 10) break
            if (out.size() >= max) throw RemoteFailure(431, "HTTP başlığı çok uzun.")
            out.write(b)
        }
        return out.toString("ISO-8859-1").removeSuffix("\r")
    }

    // Allows at most 100 requests per address within a one-second window.
    private fun rate(ip: String) {
        synchronized(rates) {
            val now = System.nanoTime() / 1_000_000
            // The window is fixed from its first request: e.g. a request 1200 ms after the start
            // opens a new window with count 0, while the 101st request inside 1000 ms gets 429.
            val old = rates[ip]?.takeIf { now - it.first < 1000 } ?: (now to 0)
            if (old.second >= 100) throw RemoteFailure(429, "Komut hızı sınırı.")
            rates[ip] = old.first to old.second + 1
            // Stale entries, older than 5 seconds, are pruned only once more than 128 addresses
            // are tracked.
            if (rates.size > 128) rates.entries.removeAll { now - it.value.first > 5000 }
        }
    }

    private fun serve(s: Socket) {
        var response: JSONObject? = null; var status = 200
        s.use {
            // Each blocking read waits at most 3.5 seconds; a timeout is answered with 408.
            s.soTimeout = 3500
            try {
                val ip = s.inetAddress.hostAddress ?: throw RemoteFailure(403, "Ağ adresi yok.")
                // Counted before any bytes are read, so malformed requests also use up the limit.
                rate(ip)
                val input = BufferedInputStream(s.getInputStream())
                val first = line(input, 2048).split(' ')
                if (first.size != 3 || first[2] != "HTTP/1.1") throw RemoteFailure(400, "HTTP/1.1 gerekli.")
                val method = first[0]; val path = first[1]
                val headers = mutableMapOf<String, String>()
                var total = 0
                while (true) {
                    val h = line(input, 4096); if (h.isEmpty()) break
                    // total sums header line lengths without CR or LF across all headers, apart
                    // from the 4096-byte cap per line.
                    total += h.length; if (total > 8192) throw RemoteFailure(431, "HTTP başlık sınırı.")
                    val at = h.indexOf(':'); if (at <= 0) throw RemoteFailure(400, "Geçersiz HTTP başlığı.")
                    val k = h.substring(0, at).lowercase(Locale.US)
                    if (k in headers) throw RemoteFailure(400, "Tekrarlanan HTTP başlığı.")
                    headers[k] = h.substring(at + 1).trim()
                }
                // The Host value must equal host:port exactly, so a request naming any other host
                // is refused with 421.
                if (headers["host"] != origin.removePrefix("http://")) throw RemoteFailure(421, "Host eşleşmiyor.")
                if (headers["origin"] != null && headers["origin"] != origin) throw RemoteFailure(403, "Başka kökenden erişim engellendi.")
                // A missing Sec-Fetch-Site header is allowed; only the cross-site and same-site
                // values are refused.
                if (headers["sec-fetch-site"] in setOf("cross-site", "same-site")) throw RemoteFailure(403, "Yalnız aynı köken.")
                if ("transfer-encoding" in headers) throw RemoteFailure(400, "Parçalı HTTP kabul edilmez.")
                if (method != "GET" && method != "POST") throw RemoteFailure(405, "Yöntem desteklenmiyor.")
                var data = JSONObject()
                if (method == "POST") {
                    // POST is stricter than GET: the Origin header must be present and match, not
                    // just absent or matching.
                    if (headers["origin"] != origin) throw RemoteFailure(403, "Origin başlığı gerekli.")
                    if (headers["content-type"]?.substringBefore(';')?.trim() != "application/json") throw RemoteFailure(415, "JSON gerekli.")
                    val len = headers["content-length"]?.toIntOrNull() ?: throw RemoteFailure(411, "Gövde uzunluğu gerekli.")
                    if (len !in 0..16_384) throw RemoteFailure(413, "İstek çok büyük.")
                    val bytes = ByteArray(len); var off = 0
                    // read may return fewer bytes than asked, so it loops until len bytes arrive;
                    // a stream end before that gives 400.
                    while (off < len) { val n = input.read(bytes, off, len - off); if (n < 0) throw RemoteFailure(400, "Eksik gövde."); off += n }
                    data = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: Exception) { throw RemoteFailure(400, "Geçersiz JSON.") }
                }
                // Static files are served before any API routing and need no bearer token.
                if (method == "GET" && path in setOf("/", "/remote.js", "/remote.css")) {
                    val file = if (path == "/") "remote/index.html" else if (path == "/remote.js") "remote/remote.js" else "remote/remote.css"
                    val type = if (path == "/") "text/html; charset=utf-8" else if (path == "/remote.js") "text/javascript; charset=utf-8" else "text/css; charset=utf-8"
                    respond(s, 200, type, asset(file)); return
                }
                response = when {
                    // Registers a pending pair request, hands it to requestApproval, and returns
                    // its ticket for later polling.
                    method == "POST" && path == "/api/pair" -> { val p = sessions.request(ip, data.optString("name"), data.optString("credential")); requestApproval(p); JSONObject().put("ticket", p.ticket).put("state", "pending") }
                    // The token field is added only when the poll result is "approved".
                    method == "GET" && path == "/api/pair/status" -> { val p = sessions.poll(bearer(headers), ip); JSONObject().put("state", p.result).also { if (p.result == "approved") it.put("token", p.session) } }
                    // remainingMs uses the same millisecond clock as rate and is floored at 0;
                    // canControl needs both ownership and ready().
                    method == "GET" && path == "/api/status" -> { val token = bearer(headers); val d = sessions.session(token, ip); JSONObject().put("name", d.name).put("canControl", sessions.isOwner(token) && ready()).put("owner", sessions.isOwner(token)).put("lastSeq", d.sequence).put("remainingMs", (d.expires - System.nanoTime()/1_000_000).coerceAtLeast(0L)).put("transport", "http-unencrypted") }
                    // session is looked up for this token and address before revoke is called.
                    method == "POST" && path == "/api/disconnect" -> JSONObject().also { val token = bearer(headers); sessions.session(token, ip); sessions.revoke(token) }.put("ok", true)
                    // commandLock makes validation, sequence acceptance and command execution run
                    // for one request at a time across all workers; ready is checked after accept.
                    method == "POST" && path == "/api/command" -> synchronized(commandLock) { validate(data); val d = sessions.accept(bearer(headers), ip, data.optLong("seq")); if (!ready()) throw RemoteFailure(409, "Fiziksel kumanda kullanımda veya TV penceresi açık."); command(d, data) }
                    else -> throw RemoteFailure(404, "Bulunamadı.")
                }
                respond(s, 200, "application/json; charset=utf-8", response.toString().toByteArray(Charsets.UTF_8))
            } catch (failure: RemoteFailure) { status = failure.status; error(s, status, failure.message) }
            catch (_: SocketTimeoutException) { error(s, 408, "İstek zaman aşımı.") }
            catch (_: Exception) { error(s, 500, "Yerel bağlantı işlemi tamamlanamadı.") }
        }
    }

    // Write errors are ignored since the socket may already be broken.
    private fun error(s: Socket, status: Int, msg: String?) {
        try { respond(s, status, "application/json; charset=utf-8", JSONObject().put("error", msg).toString().toByteArray(Charsets.UTF_8)) } catch (_: Exception) {}
    }

    private fun respond(s: Socket, status: Int, type: String, bytes: ByteArray) {
        val csp = "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; img-src 'self' data:; base-uri 'none'; form-action 'self'; frame-ancestors 'none'; object-src 'none'"
        // The reason phrase is always "Response"; Connection: close matches serving one request
        // per socket.
        val h = "HTTP/1.1 $status Response\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\nX-Frame-Options: DENY\r\nContent-Security-Policy: $csp\r\n\r\n"
        s.getOutputStream().run { write(h.toByteArray(Charsets.ISO_8859_1)); write(bytes); flush() }
    }
    companion object {
        fun validate(d: JSONObject) {
            val kind = d.optString("kind")
            // kind must be one of nine listed values; any other, including a missing one, gives
            // 400.
            if (kind !in setOf("move", "click", "scroll", "key", "navigate", "text", "reload", "home", "release")) throw RemoteFailure(400, "Desteklenmeyen komut.")
            if (kind == "key" && (d.optString("key") !in setOf("UP", "DOWN", "LEFT", "RIGHT", "OK", "BACK") || d.optString("phase") !in setOf("down", "repeat", "up"))) throw RemoteFailure(400, "Geçersiz tuş.")
            // Absent dx or dy counts as 0.0; a value like 1.5, NaN or infinity gives 400.
            if (kind == "move" || kind == "scroll") listOf("dx", "dy").forEach { val v = d.optDouble(it, 0.0); if (!v.isFinite() || abs(v) > 1) throw RemoteFailure(400, "Geçersiz hareket.") }
            if (kind == "navigate" && d.optString("text").length !in 1..2048) throw RemoteFailure(400, "Adres sınırı.")
            if (kind == "text" && d.optString("text").length > 4000) throw RemoteFailure(400, "Metin sınırı.")
            // seq must be present and integral: 3.5 reads as long 3, 3.0 differs from 3.5, so it
            // is refused.
            if (!d.has("seq") || d.optDouble("seq", 0.0) != d.optLong("seq", 0).toDouble()) throw RemoteFailure(400, "Komut sıra numarası gerekli.")
        }
    }
}
