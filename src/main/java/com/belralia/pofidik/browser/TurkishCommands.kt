package com.belralia.pofidik.browser

import java.util.Locale

object TurkishCommands {
    private val tr = Locale.forLanguageTag("tr")

    /** Turkish lower case, Turkish letters to plain ones, punctuation dropped, spaces collapsed. */
    fun normalize(text: String) = text.lowercase(tr)
        .map { when (it) { 'ç' -> 'c'; 'ğ' -> 'g'; 'ı' -> 'i'; 'ö' -> 'o'; 'ş' -> 's'; 'ü' -> 'u'; 'â' -> 'a'; 'î' -> 'i'; 'û' -> 'u'; else -> it } }
        .filter { it.isLetterOrDigit() || it.isWhitespace() }.joinToString("")
        .trim().replace(Regex("\\s+"), " ")
}
