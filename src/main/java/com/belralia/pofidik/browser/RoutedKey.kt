package com.belralia.pofidik.browser

/**
 * Carries a key code with its phase and repeat count.
 */
data class RoutedKey(val keyCode: Int, val phase: KeyPhase, val repeatCount: Int)
