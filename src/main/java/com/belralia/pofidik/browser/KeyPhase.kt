/*
 * Three phases of a key press: DOWN, REPEAT and UP.
 */
package com.belralia.pofidik.browser

enum class KeyPhase { DOWN, REPEAT, UP }
