/*
 * Maps game ids to remote-input profiles, with a fallback for ids it does not know. Each built-in
 * profile is stored under its own gameId and relies on the profile defaults for anything not set.
 */
package com.belralia.pofidik.browser

import android.view.KeyEvent

object GameProfiles {
    /**
     * platform sends Space for UP instead of the D-pad up key; tokat-kosusu is the only entry
     * using the iframe bridge.
     */
    private val known = mapOf(
        "tetris" to GameInputProfile("tetris", GameKind.MOVEMENT, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_SPACE),
        "snake" to GameInputProfile("snake", GameKind.MOVEMENT, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER),
        "platform" to GameInputProfile(
            "platform", GameKind.MOVEMENT, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_SPACE,
            directionMapping = mapOf(
                RemoteAction.UP to KeyEvent.KEYCODE_SPACE,
                RemoteAction.DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
                RemoteAction.LEFT to KeyEvent.KEYCODE_DPAD_LEFT,
                RemoteAction.RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT
            )
        ),
        "duckhunt" to GameInputProfile("duckhunt", GameKind.ACTION, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER),
        "game2048" to GameInputProfile("game2048", GameKind.BOARD, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER),
        "sudoku" to GameInputProfile("sudoku", GameKind.BOARD, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER),
        "chess" to GameInputProfile("chess", GameKind.BOARD, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER),
        "solitaire" to GameInputProfile("solitaire", GameKind.BOARD, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER),
        "tokat-kosusu" to GameInputProfile(
            "tokat-kosusu",
            GameKind.IFRAME,
            InputChannel.IFRAME_BRIDGE,
            KeyEvent.KEYCODE_ENTER
        )
    )

    /**
     * Only the built-in ids; resolve still answers for any other id.
     */
    val profileIds: Set<String> get() = known.keys

    fun resolve(id: String?): GameInputProfile {
        val key = id.orEmpty().trim()
        // The lookup is exact and case-sensitive after trimming, so "Chess" misses and gets a
        // GENERIC profile with Enter as OK under its own id, and a null or blank id is named
        // "manual".
        return known[key] ?: GameInputProfile(key.ifBlank { "manual" }, GameKind.GENERIC, InputChannel.NATIVE_KEYBOARD, KeyEvent.KEYCODE_ENTER)
    }
}
