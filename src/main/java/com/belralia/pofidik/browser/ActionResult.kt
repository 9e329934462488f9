/*
 * Pairs a success flag with a message describing one action's outcome.
 */
package com.belralia.pofidik.browser

data class ActionResult(
    val ok: Boolean,
    val message: String,
)
