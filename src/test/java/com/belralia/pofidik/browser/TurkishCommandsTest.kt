/*
 * Unit tests of TurkishCommands.parse and SiteRegistry.find that run without Robolectric. Each
 * case pairs a spoken or typed phrase with the Command it must parse to. A Command holds an action
 * name, a text, an integer amount and a target, and the whole value is compared with assertEquals,
 * so fields left at their defaults must also match.
 */
package com.belralia.pofidik.browser

import org.junit.Assert.assertEquals
import org.junit.Test

class TurkishCommandsTest {
    /**
     * The phrase is also the assertion message, so a failure names its case.
     */
    private fun check(vararg cases: Pair<String, Command>) = cases.forEach { (p, c) -> assertEquals(p, c, TurkishCommands.parse(p)) }
    /**
     * The defaults, an empty string and 0, stand for fields a command does not use.
     */
    private fun c(action: String, text: String = "", amount: Int = 0, target: String = "") = Command(action, text, amount, target)

    /**
     * Case, the dotless and dotted i, the hyphen and the exclamation mark all disappear in
     * normalizing, so all four spellings find the same entry.
     */
    @Test fun aliasesMatchThroughNormalize() = listOf("Oyun Molası", "oyun molasi", "OYUN MOLASI", "Oyun-Molası!")
        .forEach { assertEquals(it, "Oyun Molası", SiteRegistry.find(it)?.name) }

    /**
     * Blank input gives "empty"; unparsed text gives "invalid" with the trimmed phrase as its
     * text; a bare verb gives "clarify" with the question to ask as its text.
     */
    @Test fun emptyInvalidAndClarify() = check(
        "" to c("empty"), "   " to c("empty"), "  bugün hava nasıl " to c("invalid", "bugün hava nasıl"),
        "aç" to c("clarify", "Neyi açmamı istersin?"), "ara" to c("clarify", "Ne aramamı istersin?"),
        "sekmeye geç" to c("clarify", "Hangi sekmeye geçeyim?"), "yaz" to c("clarify", "Ne yazmamı istersin?"),
        "hızı değiştir" to c("clarify", "Hızı kaç yapayım?"))

    /**
     * Known site names match despite apostrophes, missing Turkish letters, upper case and the
     * curly apostrophe; a dotted domain not in the registry opens over https with no target, and
     * other words fall back to a search.
     */
    @Test fun sitesAndSearch() {
        val yt = c("navigate", "https://www.youtube.com", target = "YouTube")
        check("youtube'u aç" to yt, "YouTube aç" to yt, "youtubeu ac" to yt, "YOUTUBE’U AÇ" to yt,
            "google'a git" to c("navigate", "https://www.google.com", target = "Google"),
            "oyun molası aç" to c("navigate", "https://oyunmolasi.com", target = "Oyun Molası"),
            "vikipediyi aç" to c("navigate", "https://www.wikipedia.org", target = "Wikipedia"),
            "haberler.com'u aç" to c("navigate", "https://haberler.com"), "haberler.com aç" to c("navigate", "https://haberler.com"),
            "kedi sitesi aç" to c("search", "kedi sitesi"),
            "google'da kedi ara" to c("search", "kedi", target = "Google"), "Google'da Kedi ara" to c("search", "kedi", target = "Google"),
            "youtube'da kedi videoları ara" to c("search", "kedi videoları", target = "YouTube"),
            "kedi ara" to c("search", "kedi"), "kedi videoları ara" to c("search", "kedi videoları"),
            "internette kedi ara" to c("search", "kedi"))
    }

    @Test fun tabsAndPage() {
        check("yeni sekme aç" to c("newTab"), "sekmeyi kapat" to c("closeTab"), "bu sekmeyi kapat" to c("closeTab"),
            "tüm sekmeleri kapat" to c("closeAll"), "bütün sekmeleri kapat" to c("closeAll"),
            "üçüncü sekmeye geç" to c("tab", amount = 3), "ucuncu sekmeye gec" to c("tab", amount = 3), "3. sekmeye geç" to c("tab", amount = 3),
            "sekme 3" to c("tab", amount = 3), "ikinci sekmeyi aç" to c("tab", amount = 2), "sekizinci sekmeye geç" to c("tab", amount = 8),
            "geri git" to c("back"), "geri" to c("back"), "ileri git" to c("forward"), "İleri" to c("forward"),
            "sayfayı yenile" to c("reload"), "sayfayi yenile" to c("reload"), "yenile" to c("reload"),
            "ana sayfa" to c("home"), "ana sayfaya git" to c("home"), "başlangıç sayfası" to c("home"),
            "aşağı kaydır" to c("scroll", target = "down"), "asagi in" to c("scroll", target = "down"),
            "yukarı kaydır" to c("scroll", target = "up"), "yukarı çık" to c("scroll", target = "up"))
        // "geri" belongs to the PAGE kind of intent.
        assertEquals(IntentKind.PAGE, TurkishCommands.parse("geri").kind)
    }

    /**
     * The amount carries the argument: mute and captions use 1 for on and 0 for off, speed is the
     * rate times 100 (both "1,5" and "bir buçuk" give text 1.5 and amount 150), and seek is signed
     * seconds, 10 by default, with a minute counted as 60.
     */
    @Test fun video() = check(
        "videoyu oynat" to c("videoStart"), "videoyu başlat" to c("videoStart"), "video aç" to c("videoStart"),
        "oynat" to c("play"), "devam et" to c("play"), "devam" to c("play"),
        "durdur" to c("pause"), "duraklat" to c("pause"), "videoyu durdur" to c("pause"),
        "sesi kapat" to c("mute", amount = 1), "sessiz" to c("mute", amount = 1), "sesi aç" to c("mute", amount = 0),
        "altyazıyı aç" to c("captions", amount = 1), "altyaziyi kapat" to c("captions", amount = 0),
        "hızı 1.5 yap" to c("speed", "1.5", 150), "hızı 1,5 yap" to c("speed", "1.5", 150), "oynatma hızı 2" to c("speed", "2", 200),
        "hızı bir buçuk yap" to c("speed", "1.5", 150),
        "30 saniye ileri sar" to c("seek", amount = 30), "10 saniye geri sar" to c("seek", amount = -10),
        "ileri sar" to c("seek", amount = 10), "geri sar" to c("seek", amount = -10), "1 dakika ileri sar" to c("seek", amount = 60),
        "bir dakika geri sar" to c("seek", amount = -60), "kırk beş saniye ileri sar" to c("seek", amount = 45),
        "altmış saniye ileri sar" to c("seek", amount = 60),
        "tam ekran" to c("fullscreen"), "tam ekran yap" to c("fullscreen"), "tam ekrandan çık" to c("exitFullscreen"))

    /**
     * A phrase ending in "yaz" types its words, into the search field when the search box is
     * named; a link command takes the words before the link word as its text.
     */
    @Test fun forms() = check(
        "arama kutusuna merhaba yaz" to c("searchField", "merhaba"),
        "iletişim bağlantısını aç" to c("link", "iletişim"), "iletişim linkine tıkla" to c("link", "iletişim"),
        "merhaba dünya yaz" to c("type", "merhaba dünya"))
}
