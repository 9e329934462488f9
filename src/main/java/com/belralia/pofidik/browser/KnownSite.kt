/*
 * Holds a site's name, URL, aliases and optional search value.
 */
package com.belralia.pofidik.browser

data class KnownSite(
    val name: String,
    val url: String,
    val aliases: List<String>,
    val search: String? = null
)
