/*
 * Tracks held keys by code, turning down, repeat and up phases into MobileKey records that keep
 * the first-down time; releaseAll emits UP records for everything held and empties the map.
 */
package com.belralia.pofidik.browser

import android.view.KeyEvent

class RemoteKeyLedger(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private data class Held(val time: Long, var repeats: Int = 0)
    private val held = mutableMapOf<Int, Held>()
    var lastAt: Long = 0; private set
    val hasHeld get() = held.isNotEmpty()
    fun route(code: Int, phase: String): MobileKey? {
        val now = clock(); lastAt = now
        if (phase == "up") return held.remove(code)?.let { MobileKey(code, it.time, now, KeyEvent.ACTION_UP, 0) } ?: return null
        val existing = held[code]
        // A repeat with nothing held yields null, and a second down counts as a repeat. For
        // example, down at 100 then repeat at 150 gives repeats 1 and down time 100.
        val current = existing ?: if (phase == "repeat") return null else Held(now).also { held[code] = it }
        if (existing != null) current.repeats += 1
        return MobileKey(code, current.time, now, KeyEvent.ACTION_DOWN, current.repeats)
    }
    fun releaseAll(): List<MobileKey> { val now = clock(); return held.map { (c,k) -> MobileKey(c,k.time,now,KeyEvent.ACTION_UP,0,true) }.also { held.clear() } }
}
