/*
 * Turns raw key events into RoutedKey values, remembering for each Android key code the repeat
 * count of its latest DOWN until an UP or a clear.
 */
package com.belralia.pofidik.browser

import android.view.KeyEvent

class PressedKeys {
    private val held = linkedMapOf<Int, Int>()

    fun route(androidKeyCode: Int, action: Int, repeatCount: Int, mappedKeyCode: Int): RoutedKey? = when (action) {
        KeyEvent.ACTION_DOWN -> {
            val previous = held[androidKeyCode]
            // The repeat count never goes down while a key is held: a stored 2 with an incoming 0
            // gives 3, so the key is routed as REPEAT.
            val effective = if (previous == null) repeatCount else maxOf(repeatCount, previous + 1)
            held[androidKeyCode] = effective
            RoutedKey(mappedKeyCode, if (effective > 0) KeyPhase.REPEAT else KeyPhase.DOWN, effective)
        }
        // An UP is only routed for keys whose DOWN was seen
        KeyEvent.ACTION_UP -> held.remove(androidKeyCode)?.let { RoutedKey(mappedKeyCode, KeyPhase.UP, 0) }
        else -> null
    }

    /**
     * Returns the released key codes before emptying the map.
     */
    fun clear(): List<Int> = held.keys.toList().also { held.clear() }
    fun contains(androidKeyCode: Int): Boolean = held.containsKey(androidKeyCode)
}
