/*
 * A fixed set of seven remote-control actions: four directions plus OK, BACK and MENU.
 */
package com.belralia.pofidik.browser

enum class RemoteAction { UP, DOWN, LEFT, RIGHT, OK, BACK, MENU }
