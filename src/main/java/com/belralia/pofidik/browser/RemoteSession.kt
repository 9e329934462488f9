/*
 * Holds one paired remote device; seen and sequence change after creation.
 */
package com.belralia.pofidik.browser

internal data class RemoteSession(val token: String, val name: String, val ip: String, val created: Long,
                         val expires: Long, var seen: Long, var sequence: Long = 0)
