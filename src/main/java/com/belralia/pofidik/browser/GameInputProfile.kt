/*
 * Holds one game's remote-control input settings: the channel keys are delivered through, the key
 * codes that D-pad directions and OK turn into, and how repeats and Back are handled.
 */
package com.belralia.pofidik.browser

import android.view.KeyEvent

/**
 * Defaults send each direction to its matching D-pad key and build okMapping from okKeyCode alone,
 * so a profile needs only its first four arguments.
 */
data class GameInputProfile(
    val gameId: String,
    val kind: GameKind,
    val inputChannel: InputChannel,
    val okKeyCode: Int,
    val directionMapping: Map<RemoteAction, Int> = mapOf(
        RemoteAction.UP to KeyEvent.KEYCODE_DPAD_UP,
        RemoteAction.DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
        RemoteAction.LEFT to KeyEvent.KEYCODE_DPAD_LEFT,
        RemoteAction.RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT
    ),
    val okMapping: Set<Int> = setOf(okKeyCode),
    val repeatPolicy: RepeatPolicy = RepeatPolicy.ENGINE_MANAGED,
    val okRepeatPolicy: RepeatPolicy = RepeatPolicy.INITIAL_ONLY,
    val backBehavior: BackBehavior = BackBehavior.EXIT_GAME,
    val verified: Boolean = false
)
