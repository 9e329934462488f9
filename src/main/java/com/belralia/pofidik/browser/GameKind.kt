/*
 * Coarse game categories that input profiles are tagged with.
 */
package com.belralia.pofidik.browser

enum class GameKind { MOVEMENT, BOARD, ACTION, IFRAME, GENERIC }
