/*
 * An immutable value that groups a nonce, a code and the remaining time in milliseconds.
 */
package com.belralia.pofidik.browser

data class PairWindow(
    val nonce: String,
    val code: String,
    val remainingMs: Long
)
