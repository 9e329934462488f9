/*
 * Turns one spoken or typed Turkish sentence into a Command. parse keeps the original words and a
 * normalized copy at matching positions, then checks the patterns in a fixed order: search, type,
 * seek, speed, link, tab, captions, sound, fullscreen, scroll, playback, back/forward, reload,
 * home, open, and finally the whole sentence as a site name; the first match returns. The order
 * matters: "geri sar" reaches the seek check before the back check. Site names are found with
 * SiteRegistry.find after case endings are stripped, and numbers come from count.
 */
package com.belralia.pofidik.browser

import java.math.BigDecimal
import java.util.Locale

object TurkishCommands : CommandInterpreter {
    /**
     * With the Turkish locale, 'I' lowercases to 'ı', which normalize then maps to 'i'.
     */
    private val tr = Locale.forLanguageTag("tr")

    /** Turkish lower case, Turkish letters to plain ones, punctuation dropped, spaces collapsed. */
    fun normalize(text: String) = text.lowercase(tr)
        .map { when (it) { 'ç' -> 'c'; 'ğ' -> 'g'; 'ı' -> 'i'; 'ö' -> 'o'; 'ş' -> 's'; 'ü' -> 'u'; 'â' -> 'a'; 'î' -> 'i'; 'û' -> 'u'; else -> it } }
        .filter { it.isLetterOrDigit() || it.isWhitespace() }.joinToString("")
        .trim().replace(Regex("\\s+"), " ")

    // All tables below are in normalized spelling (ı→i, ü→u, ş→s ...).
    private val numbers = mapOf("bir" to 1, "iki" to 2, "uc" to 3, "dort" to 4, "bes" to 5, "alti" to 6, "yedi" to 7, "sekiz" to 8, "dokuz" to 9,
        "on" to 10, "yirmi" to 20, "otuz" to 30, "kirk" to 40, "elli" to 50, "altmis" to 60, "yetmis" to 70, "seksen" to 80, "doksan" to 90)
    // Index is the ordinal; "ilk" (0) counts as first.
    private val ordinals = listOf("ilk", "birinci", "ikinci", "ucuncu", "dorduncu", "besinci", "altinci", "yedinci", "sekizinci", "dokuzuncu", "onuncu")
    // Case endings glued to a site name: "youtube'da" / "youtubeda" (at) and "youtube'u" / "vikipediyi" / "google'a" (to).
    private val at = listOf("nda", "nde", "ndan", "nden", "da", "de", "ta", "te", "dan", "den", "tan", "ten")
    /**
     * Two-letter endings come before one-letter ones, so "nu" is tried before "u"; the first
     * ending that leaves a known site wins.
     */
    private val to = listOf("nu", "ni", "yu", "yi", "ya", "ye", "na", "ne", "u", "i", "a", "e")
    private val apostrophe = Regex("['’‘`´]")

    /**
     * With bare on, the phrase is first tried as said; then each ending is stripped in list order.
     */
    private fun site(p: String, ends: List<String>, bare: Boolean = true) = (if (bare) SiteRegistry.find(p) else null)
        ?: ends.firstNotNullOfOrNull { if (p.endsWith(it)) SiteRegistry.find(p.dropLast(it.length)) else null }

    /** Digits and number words summed, minutes counted as 60 seconds; null when no number is said. */
    private fun count(t: List<String>): Int? {
        // Trace for "iki dakika otuz saniye": cur 2, minutes add 120, cur 30, seconds add 30,
        // total 150; a bare "5" gives 5.
        var total = 0; var cur = 0; var found = false
        for (x in t) {
            // Only leading digits count, up to six, so "30sn" gives 30.
            val v = Regex("^\\d{1,6}").find(x)?.value?.toInt() ?: numbers[x]
            when { v != null -> { cur += v; found = true }; x.startsWith("dakika") -> { total += cur * 60; cur = 0 }; x.startsWith("saniye") -> { total += cur; cur = 0 } }
        }
        return if (found) total + cur else null
    }

    override fun parse(input: String): Command {
        val raw = input.trim()
        if (raw.isEmpty()) return Command("empty")
        // Words that normalize to nothing, such as a lone dash, are dropped, so w and n stay
        // aligned index by index.
        val w = raw.split(Regex("\\s+")).filter { normalize(it).isNotEmpty() }
        val n = w.map { normalize(it) }
        if (n.isEmpty()) return Command("invalid", raw)
        val s = n.joinToString(" "); val last = n.last()
        fun has(vararg k: String) = k.any { it in n }
        fun ask(q: String) = Command("clarify", q)
        // Original words from a until b: as said when keep, else lower case without edge punctuation (and a final 'suffix when bare).
        fun words(a: Int, b: Int, keep: Boolean = false, bare: Boolean = false) = w.subList(minOf(a, w.size), maxOf(minOf(a, w.size), b))
            .joinToString(" ") { if (keep) it else it.lowercase(tr).trim { c -> !c.isLetterOrDigit() } }
            .let { if (bare) it.split(apostrophe)[0] else it }.trim()

        // Free text first; Turkish puts the verb last.
        if (last in setOf("ara", "arat", "bul", "arastir")) {
            // Tries the first 3, 2, then 1 words (never the verb) as a site with a locative
            // ending: "youtube'da kedi ara" matches "youtubeda" at k = 1.
            val hit = (minOf(3, n.size - 1) downTo 1).firstNotNullOfOrNull { k -> site(n.take(k).joinToString(" "), at, false)?.let { k to it } }
            // "internette" or "webde" after the site is skipped, so it does not become part of the
            // query.
            val a = (hit?.first ?: 0).let { if (n.getOrNull(it) in setOf("internette", "internetten", "webde")) it + 1 else it }
            val q = words(a, n.size - 1).removeSuffix(" diye")
            return if (q.isEmpty()) ask("Ne aramamı istersin?") else Command("search", q, target = hit?.second?.name.orEmpty())
        }
        if (last in setOf("yaz", "yazin", "yazar")) {
            // box is -1 when no field word is said, so the text then starts at word 0; "arama
            // kutusuna merhaba yaz" gives searchField with "merhaba", kept as said.
            val box = n.indexOfFirst { it in setOf("kutusuna", "kutuya", "alanina", "alana", "cubuguna") }
            val t = words(box + 1, n.size - 1, keep = true)
            return if (t.isEmpty()) ask("Ne yazmamı istersin?") else Command(if (box > 0 && n[box - 1] == "arama") "searchField" else "type", t)
        }
        // "geri sar" / "ileri sar" are seeks, not back / forward.
        if (last in setOf("sar", "sarin") || (has("ileri", "geri") && n.any { it.startsWith("saniye") || it.startsWith("dakika") })) {
            val c = count(n)
            // Without a number the seek is 10 s, and "geri" makes it negative: "geri sar" gives
            // -10, "30 saniye ileri" gives 30.
            return if (c == null && !has("ileri", "geri")) ask("Ne kadar sarayım?") else Command("seek", amount = (if (has("geri")) -1 else 1) * (c ?: 10))
        }
        if (has("hiz", "hizi", "hizini")) {
            // Digits win: "1,5" becomes 1.5; next come number words plus "bucuk" for a half; then
            // "normal" for 1.0.
            val v = Regex("(\\d+)(?:[.,](\\d+))?").find(raw)?.let { "${it.groupValues[1]}.${it.groupValues[2].ifEmpty { "0" }}".toDouble() }
                ?: count(n)?.let { it + if (has("bucuk")) 0.5 else 0.0 } ?: if (has("normal")) 1.0 else null
            // Text is the plain decimal, amount is the speed times 100: 1.5 gives "1.5" and 150,
            // while 2 gives "2" and 200.
            return if (v == null) ask("Hızı kaç yapayım?") else Command("speed", BigDecimal(v.toString()).stripTrailingZeros().toPlainString(), Math.round(v * 100).toInt())
        }
        val li = n.indexOfFirst { it.startsWith("baglanti") || Regex("link(i|e|ine|ini)?").matches(it) }
        if (li >= 0 || last in setOf("tikla", "tiklat")) {
            // The link text is the words before the link word, or before the verb, with any
            // apostrophe suffix cut off.
            val t = words(0, if (li >= 0) li else n.size - 1, bare = true)
            return if (t.isEmpty()) ask("Hangi bağlantıyı açayım?") else Command("link", t)
        }
        if (n.any { it.startsWith("sekme") }) {
            // An ordinal's index is its number, and "ilk" (0) is raised to 1; "ucuncu" gives 3,
            // else count picks up digits.
            val num = n.firstNotNullOfOrNull { x -> ordinals.indexOf(x).takeIf { it >= 0 }?.coerceAtLeast(1) } ?: count(n)
            return when {
                has("yeni") -> Command("newTab")
                has("kapat") -> Command(if (has("tum", "butun", "hepsini", "sekmeleri")) "closeAll" else "closeTab")
                num == null || has("sonraki", "onceki") -> ask("Hangi sekmeye geçeyim?")
                else -> Command("tab", amount = num)
            }
        }
        if (n.any { it.startsWith("altyazi") } || "alt yazi" in s) return when {
            has("ac") -> Command("captions", amount = 1); has("kapat") -> Command("captions", amount = 0); else -> ask("Altyazıyı açayım mı, kapatayım mı?") }
        // && binds tighter than ||: "sessiz" alone mutes, and "ses" mutes only together with
        // "kapat" or "kes"; amount 1 mutes, 0 unmutes.
        if (has("sessiz", "sessize") || has("ses", "sesi", "sesini") && has("kapat", "kes")) return Command("mute", amount = 1)
        if (has("ses", "sesi", "sesini") && has("ac")) return Command("mute", amount = 0)
        if ("tam ekran" in s) return Command(if (has("cik", "kapat", "ekrandan")) "exitFullscreen" else "fullscreen")
        if (has("asagi", "yukari")) return Command("scroll", target = if (has("asagi")) "down" else "up")
        // Only a two-word "video oynat"-style phrase starts a video; longer ones fall to play
        // below.
        if (n[0].startsWith("video") && n.size == 2 && last in setOf("oynat", "baslat", "ac", "izle")) return Command("videoStart")
        if (has("durdur", "duraklat", "dur")) return Command("pause")
        if (has("oynat", "devam", "baslat")) return Command("play")
        // "geri" counts as back only alone or with one more word.
        if (n[0] == "geri" && n.size <= 2 || "onceki sayfa" in s) return Command("back")
        if (n[0] == "ileri" && n.size <= 2 || "sonraki sayfa" in s) return Command("forward")
        if (n.any { it.startsWith("yenile") } || "yeniden yukle" in s) return Command("reload")
        // Matches "anasayfa", "ana sayfa" and "baslangic sayfa…".
        if (Regex("\\b(ana ?sayfa|baslangic sayfa)").containsMatchIn(s)) return Command("home")
        if (last in setOf("ac", "acin", "git", "gir", "gec")) {
            if (n.size == 1) return ask(if (last == "ac" || last == "acin") "Neyi açmamı istersin?" else "Nereye gitmemi istersin?")
            val url = "https://" + w[0].lowercase(tr).replace(Regex("^https?://"), "").split(apostrophe)[0].trimEnd('.')
            // Only a two-word phrase whose address looks like a domain and passes Navigation.valid
            // is opened directly.
            if (n.size == 2 && Regex("https://[\\p{L}\\d-]+(\\.[\\p{L}\\d-]+)+(/\\S*)?").matches(url) && Navigation.valid(url)) return Command("navigate", url)
            site(n.dropLast(1).joinToString(" "), to)?.let { return Command("navigate", it.url, target = it.name) }
            // A phrase that is neither an address nor a site becomes a search for the words before
            // the verb.
            return Command("search", words(0, n.size - 1, bare = true))
        }
        SiteRegistry.find(s)?.let { return Command("navigate", it.url, target = it.name) }
        return Command("invalid", raw)
    }
}
