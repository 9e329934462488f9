/*
 * Records a key code, timing, action, repeat count and cancelled flag.
 */
package com.belralia.pofidik.browser

data class MobileKey(
    val code: Int,
    val downTime: Long,
    val eventTime: Long,
    val action: Int,
    val repeat: Int,
    val cancelled: Boolean = false
)
