/*
 * Maps Android key codes to remote actions: four D-pad directions, three keys counted as OK, BACK
 * and MENU; any other code yields null, which callers treat as not a remote key.
 */
package com.belralia.pofidik.browser

import android.view.KeyEvent

object RemoteKeyMapper {
    fun action(keyCode: Int): RemoteAction? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> RemoteAction.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> RemoteAction.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> RemoteAction.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> RemoteAction.RIGHT
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> RemoteAction.OK
        KeyEvent.KEYCODE_BACK -> RemoteAction.BACK
        KeyEvent.KEYCODE_MENU -> RemoteAction.MENU
        else -> null
    }
}
