/*
 * Pairs remote devices to the host and tracks their sessions. newPairing opens a short window with
 * a random nonce and a six-digit code. request spends either one to create a pending ticket, which
 * lasts 60 s. decide approves or rejects that ticket, and an approval creates an IP-bound session
 * token. poll lets the client read the outcome, and session and accept check its later calls. Only
 * the owner token passes accept. Every public method is synchronized, and most call prune first;
 * the callbacks run while the lock is held.
 */
package com.belralia.pofidik.browser

import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets.UTF_8

internal class RemoteSessions(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val random: SecureRandom = SecureRandom(),
    private val pairTtl: Long = 120_000,
    private val sessionTtl: Long = 30 * 60_000,
    private val idleTtl: Long = 90_000
) {
    // Token of the one device whose commands accept lets through.
    private var owner: String? = null
    private var pairingUntil = 0L
    private var nonce = ""
    private var code = ""
    private val pending = linkedMapOf<String, PairRequest>()
    private val devices = linkedMapOf<String, RemoteSession>()
    // Per-IP rate-limit bucket: (window start, attempts in that window).
    private val attempts = linkedMapOf<String, Pair<Long, Int>>()
    var onChanged: () -> Unit = {}
    var onRevoked: (String) -> Unit = {}

    // 32 random bytes become 43 unpadded URL-safe Base64 characters.
    private fun token() = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
    // MessageDigest.isEqual checks every byte instead of returning at the first mismatch.
    private fun equal(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(UTF_8), b.toByteArray(UTF_8))

    @Synchronized
    fun newPairing(): PairWindow {
        // A new call replaces the earlier nonce and code; for example, 4217 becomes "004217".
        nonce = token(); code = random.nextInt(1_000_000).toString().padStart(6, '0')
        pairingUntil = clock() + pairTtl
        onChanged(); return pairing()
    }

    @Synchronized
    fun pairing() = PairWindow(nonce, code, (pairingUntil - clock()).coerceAtLeast(0))

    @Synchronized
    @Throws(IOException::class)
    fun request(ip: String, name: String, credential: String): PairRequest {
        prune(); val now = clock()
        // Attempts are counted before the credential check, so wrong codes count too. If the first
        // attempt comes at t=0, a sixth before t=60000 gets 429.
        val bucket = attempts[ip]?.takeIf { now - it.first < 60_000 } ?: Pair(now, 0)
        if (bucket.second >= 5) throw RemoteFailure(429, "Çok fazla eşleştirme denemesi. Bir dakika bekle.")
        attempts[ip] = Pair(bucket.first, bucket.second + 1)
        if (now >= pairingUntil || nonce.isEmpty() || (!equal(credential, nonce) && !equal(credential, code)))
            throw RemoteFailure(403, "Kod geçersiz, kullanılmış veya süresi dolmuş.")
        // This check runs before the window is consumed, so a 409 leaves the code usable.
        if (devices.size >= 4) throw RemoteFailure(409, "En fazla dört cihaz eşleşebilir.")
        // A successful request closes the window, so the next device needs newPairing.
        nonce = ""; code = ""; pairingUntil = 0
        // Control characters are dropped and the name is trimmed and cut to 40 characters; a blank
        // result gets the default label.
        val safeName = name.filterNot(Char::isISOControl).trim().take(40).ifBlank { "Web kumandası" }
        return PairRequest(token(), safeName, ip, now + 60_000).also {
            pending[it.ticket] = it
            onChanged()
        }.copy()
    }

    @Synchronized
    fun decide(ticket: String, allow: Boolean): Boolean {
        // Returns false for an unknown or expired ticket, or one that was already decided.
        prune(); val request = pending[ticket] ?: return false
        if (request.result != "pending") return false
        if (!allow) { request.result = "rejected"; onChanged(); return true }
        // The device limit is checked again because other tickets may have been approved since
        // request.
        if (devices.size >= 4) { request.result = "rejected"; onChanged(); return false }
        val now = clock()
        val session = RemoteSession(token(), request.name, request.ip, now, now + sessionTtl, now)
        devices[session.token] = session; request.session = session.token; request.result = "approved"
        // The first approved device becomes owner; later ones need grant.
        if (owner == null) owner = session.token
        onChanged(); return true
    }

    @Synchronized
    fun poll(ticket: String, ip: String): PairRequest {
        prune(); val request = pending[ticket] ?: throw RemoteFailure(410, "Eşleştirme talebi sona erdi.")
        if (request.ip != ip) throw RemoteFailure(403, "Cihaz adresi eşleşmiyor.")
        return request.copy()
    }

    @Synchronized
    fun session(token: String, ip: String, touch: Boolean = true): RemoteSession {
        prune(); val session = devices[token] ?: throw RemoteFailure(401, "Oturum sona erdi. TV ile yeniden eşleştir.")
        if (session.ip != ip) throw RemoteFailure(403, "Oturum bu ağ adresi için yetkili değil.")
        // touch resets the 90 s idle timer used by prune.
        if (touch) session.seen = clock()
        return session.copy()
    }

    @Synchronized
    fun accept(token: String, ip: String, seq: Long): RemoteSession {
        // Checks the session without refreshing seen, then takes the live object because session
        // returns a copy.
        session(token, ip, false); val session = devices[token]!!
        if (owner != token) throw RemoteFailure(409, "Kontrol başka cihazda. TV'den kontrol yetkisi verilmeli.")
        // seq must go up strictly and stay at or below 2^53−1. For example, after 7, a repeated 7
        // or a 5 is rejected and 8 is accepted.
        if (seq <= session.sequence || seq > 9_007_199_254_740_991)
            throw RemoteFailure(409, "Eski veya tekrarlanan komut reddedildi.")
        session.sequence = seq
        return session.copy()
    }

    @Synchronized fun isOwner(token: String): Boolean { prune(); return owner == token && devices.containsKey(token) }
    @Synchronized fun all(): List<RemoteSession> { prune(); return devices.values.map(RemoteSession::copy) }
    @Synchronized fun ownerToken(): String? { prune(); return owner }

    @Synchronized
    fun grant(token: String): Boolean {
        prune(); if (!devices.containsKey(token)) return false
        val old = owner; owner = token
        // The previous owner gets onRevoked but keeps its session.
        old?.takeIf { it != token }?.let(onRevoked)
        onChanged(); return true
    }

    @Synchronized
    fun close() {
        // Keys are copied first because revoke removes entries from devices, which also fires
        // callbacks for each device.
        devices.keys.toList().forEach(::revoke); pending.clear(); attempts.clear(); nonce = ""; code = ""; pairingUntil = 0
    }

    @Synchronized
    fun revoke(token: String) {
        if (devices.remove(token) != null) {
            // The host has no owner until grant or the next approval in decide.
            if (owner == token) owner = null
            onRevoked(token); onChanged()
        }
    }

    @Synchronized
    fun prune() {
        val now = clock()
        // A session ends at its 30-minute cap or after 90 s idle. The list is built before any
        // revoke call changes the map.
        devices.values.filter { now >= it.expires || now - it.seen >= idleTtl }.map { it.token }.forEach(::revoke)
        pending.entries.removeAll { now >= it.value.expires }
        attempts.entries.removeAll { now - it.value.first >= 60_000 }
    }
}
