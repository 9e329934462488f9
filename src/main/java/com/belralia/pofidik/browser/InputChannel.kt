/*
 * Five named input routes, as bare constants without fields or behaviour.
 */
package com.belralia.pofidik.browser

enum class InputChannel { NATIVE_KEYBOARD, OMTVINPUT, GAME_BRIDGE, IFRAME_BRIDGE, POINTER }
