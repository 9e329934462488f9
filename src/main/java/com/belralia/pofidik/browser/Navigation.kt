package com.belralia.pofidik.browser

import java.net.URI
import java.net.URLEncoder

object Navigation {
    fun address(input: String, engine: String): String {
        val text = input.trim()
        if (text.isBlank()) return ""
        if (text.startsWith("https://", true) || text.startsWith("http://", true)) {
            return if (valid(text)) text else ""
        }
        // Any other scheme, such as javascript: or file:, gives an empty result instead of a
        // search. A colon before a port number or a space, as in "example.com:8080" or "tarif: kek",
        // starts no scheme.
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:(?![0-9\\s])").containsMatchIn(text)) return ""
        if (!text.contains(' ') && text.contains('.')) {
            val secure = "https://$text"
            return if (valid(secure)) secure else ""
        }
        SiteRegistry.find(text)?.let { return it.url }
        return engine + URLEncoder.encode(text, "UTF-8")
    }

    fun valid(value: String): Boolean =
        try {
            val uri = URI(value)
            uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() && uri.userInfo == null
        } catch (_: Exception) {
            false
        }

    fun search(query: String, engine: String) =
        engine + URLEncoder.encode(query, "UTF-8")
}
