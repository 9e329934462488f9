package com.belralia.pofidik.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    @Test fun launchShowsStartPageWithRestoredTabs() {
        val a = launch(listOf("https://a.example/x", "https://b.example/", ""), 2)
        assertTrue(a.root.texts().containsAll(listOf("Ne açmak istersin?", "Oyun Oyna", "Hızlı erişim", "Adres veya arama")))
        a.root.click("Sekmeler")
        assertTrue(panel.texts().toString(), panel.texts().containsAll(listOf("3 / 8 sekme", "a.example", "b.example", "● Yeni sekme")))
    }

    @Test fun addressLoadsAndIsRecorded() {
        val a = launch()
        shadowOf(a.web).performSuccessfulPageLoadClientCallbacks()
        a.address("kedi")
        assertEquals("https://www.google.com/search?q=kedi", shadowOf(a.web).lastLoadedUrl)
        assertFalse(a.root.texts().contains("Ne açmak istersin?"))
        assertEquals("https://www.google.com/search", BrowserStore(a).records("history").single().optString("url"))
    }
}
