/*
 * Accepts a URL only when it parses as HTTPS on host oyunmolasi.com (case-insensitive), with no
 * user info and the default or 443 port.
 */
package com.belralia.pofidik.browser

import java.net.URI

object OyunMolasiOrigin {
    fun isTrusted(url: String?): Boolean {
        if (url == null) return false
        return try {
            val uri = URI(url)
            uri.scheme.equals("https", true) &&
                    uri.host.equals("oyunmolasi.com", true) &&
                    uri.userInfo == null &&
                    (uri.port == -1 || uri.port == 443)
        } catch (_: Exception) {
            // Null or unparsable input gives false.
            false
        }
    }
}
