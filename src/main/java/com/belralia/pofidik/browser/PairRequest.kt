/*
 * Holds one pairing request, whose result starts as "pending" and whose session starts as null;
 * both can be changed later.
 */
package com.belralia.pofidik.browser

data class PairRequest(
    val ticket: String,
    val name: String,
    val ip: String,
    val expires: Long,
    var result: String = "pending",
    var session: String? = null
)
