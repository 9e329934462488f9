/*
 * Lists the three input control modes the browser can be in.
 */
package com.belralia.pofidik.browser

enum class ControlMode { BROWSER, GAME, POINTER }
