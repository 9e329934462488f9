package com.belralia.pofidik.browser

// Mobile input is allowed only while no physical key is held and the quiet period after the last physical event has passed
class RemoteControlArbiter(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private val held = mutableSetOf<Int>()
    private var until = 0L
    // Every physical event, press or release, pushes the mobile quiet period 700 ms ahead.
    @Synchronized fun physical(code: Int, down: Boolean) { if (down) held += code else held -= code; until = clock() + 700 }
    @Synchronized fun canMobile(): Boolean = held.isEmpty() && clock() >= until
    // Even after a reset, mobile input stays blocked for 300 ms.
    @Synchronized fun reset() { held.clear(); until = clock() + 300 }
}
