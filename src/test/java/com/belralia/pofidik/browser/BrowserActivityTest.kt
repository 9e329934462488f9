/*
 * Robolectric tests drive BrowserActivity through its views and its WebView shadow, covering tab
 * restore, address loading, back and home, the tab limit, bookmarks and history, downloads,
 * settings and data clearing, redirects, file upload and fullscreen, plus plain TabStore,
 * BrowserStore and Navigation rules. Results are read from the shadow's last loaded URL, from
 * toasts, from the texts of the open panel and from fresh BrowserStore instances over the same
 * data.
 */
package com.belralia.pofidik.browser

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * Fires the shadow's successful page-load callbacks, then submits the address through the
     * address bar.
     */
    private fun page(a: BrowserActivity, url: String) { shadowOf(a.web).performSuccessfulPageLoadClientCallbacks(); a.address(url) }
    /**
     * The menu button is found by its content description, and then the named item is tapped.
     */
    private fun menu(a: BrowserActivity, item: String) { a.root.click("Tarayıcı menüsü"); tap(item) }
    /**
     * A GET request for the main frame, with no gesture and no redirect flag.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun launchShowsStartPageWithRestoredTabs() {
        // Tab index 2 is blank, so the start page shows; the restored pages are listed by host,
        // and the blank current tab carries the dot and the default title.
        val a = launch(listOf("https://a.example/x", "https://b.example/", ""), 2)
        assertTrue(a.root.texts().containsAll(listOf("Ne açmak istersin?", "Oyun Oyna", "Hızlı erişim", "Adres veya arama")))
        a.root.click("Sekmeler")
        assertTrue(panel.texts().toString(), panel.texts().containsAll(listOf("3 / 8 sekme", "a.example", "b.example", "● Yeni sekme")))
    }

    @Test fun addressLoadsAndIsRecorded() {
        val a = launch()
        page(a, "kedi")
        // A search word goes to the default engine, and the history entry is stored without its
        // query.
        assertEquals("https://www.google.com/search?q=kedi", shadowOf(a.web).lastLoadedUrl)
        assertFalse(a.root.texts().contains("Ne açmak istersin?"))
        assertEquals("https://www.google.com/search", BrowserStore(a).records("history").single().optString("url"))
        // A refused address gives a toast and loads nothing new.
        a.address("javascript:alert(1)")
        assertEquals("Bu adres açılamaz. Bir web adresi veya aranacak sözcük yaz.", toast())
        assertEquals("https://www.google.com/search?q=kedi", shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun backReloadAndHome() {
        val a = launch()
        page(a, "example.com")
        a.root.click("Yenile"); assertEquals(1, shadowOf(a.web).reloadInvocations)
        // With history, BACK steps the page back; without it, BACK goes home, which loads
        // about:blank and shows the start page.
        shadowOf(a.web).setCanGoBack(true); a.key(KeyEvent.KEYCODE_BACK); assertEquals(1, shadowOf(a.web).goBackInvocations)
        shadowOf(a.web).setCanGoBack(false); a.key(KeyEvent.KEYCODE_BACK)
        assertEquals("about:blank", shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.root.texts().contains("Ne açmak istersin?"))
    }

    @Test fun tabsOpenSwitchCloseAndCloseAll() {
        val a = launch(listOf("https://a.example/", "https://b.example/"), 0)
        a.root.click("Sekmeler"); tap("b.example"); tap("Sekmeye geç")
        assertEquals("https://b.example/", shadowOf(a.web).lastLoadedUrl)
        a.root.click("Sekmeler"); tap("Yeni sekme")
        assertTrue(a.root.texts().contains("Ne açmak istersin?"))
        // Closing a tab drops the count to 2, and cancelling "close all" keeps it there.
        a.root.click("Sekmeler"); assertTrue(panel.texts().contains("3 / 8 sekme")); tap("a.example"); tap("Sekmeyi kapat")
        a.root.click("Sekmeler"); assertTrue(panel.texts().contains("2 / 8 sekme")); tap("Tüm sekmeleri kapat"); tap("Vazgeç")
        a.root.click("Sekmeler"); assertTrue(panel.texts().contains("2 / 8 sekme")); tap("Tüm sekmeleri kapat"); tap("Onayla")
        a.root.click("Sekmeler"); assertTrue(panel.texts().contains("1 / 8 sekme"))
        // Starting from 1 tab, seven presses succeed and the eighth hits the limit toast.
        repeat(8) { menu(a, "Yeni sekme") }
        assertEquals("En fazla 8 sekme açılabilir.", toast())
    }

    @Test fun favouritesAndHistory() {
        val a = launch()
        page(a, "https://example.com/a")
        // The bookmark is saved in the folder typed into the dialog, "Okul".
        menu(a, "Favorilere ekle"); panel.all().filterIsInstance<EditText>().first().setText("Okul"); tap("Devam et")
        a.key(KeyEvent.KEYCODE_BACK)
        // Rows in the saved-pages panel carry their URL as content description, which is how the
        // test finds them.
        menu(a, "Favoriler"); tap("Okul"); tap(panel.all().first { it.contentDescription?.startsWith("https://") == true }.contentDescription.toString()); tap("Sayfayı aç")
        assertEquals("https://example.com/a", shadowOf(a.web).lastLoadedUrl)
        menu(a, "Geçmiş"); assertTrue(panel.texts().contains("example.com"))
        tap(panel.all().first { it.contentDescription?.startsWith("https://") == true }.contentDescription.toString()); tap("Kaydı sil")
        // Deleting the only history row leaves the history empty.
        assertTrue(BrowserStore(a).records("history").isEmpty())
    }

    @Test fun downloadAsksThenEnqueuesAndIsListed() {
        val a = launch()
        // A download waits for confirmation; after it, exactly one request reaches DownloadManager
        // and the file shows in the downloads panel.
        shadowOf(a.web).downloadListener.onDownloadStart("https://files.example/rapor.pdf", "", "", "application/pdf", 10)
        idle(); tap("Onayla")
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        menu(a, "İndirmeler")
        assertTrue(panel.texts().any { it.endsWith("rapor.pdf") })
    }

    @Test fun settingsEngineAndClearData() {
        val a = launch()
        a.root.click("Ayarlar"); panel.click("Arama motoru · Google"); tap("DuckDuckGo")
        page(a, "kedi")
        // After picking DuckDuckGo, a search word loads its query URL.
        assertEquals("https://duckduckgo.com/?q=kedi", shadowOf(a.web).lastLoadedUrl)
        BrowserStore(a).bookmark("https://example.com/", "Örnek", "")
        a.root.click("Tarayıcı menüsü"); tap("Ayarlar"); panel.click("Verileri temizle · Çerezler, site verileri ve geçmiş"); tap("Onayla")
        assertTrue(BrowserStore(a).records("history").isEmpty())
        // Clearing data removes history but keeps the bookmark and brings back the start page.
        assertEquals(1, BrowserStore(a).records("bookmarks").size)
        assertTrue(a.root.texts().contains("Ne açmak istersin?"))
    }

    @Test fun pageEventsRedirectUploadAndFullscreen() {
        val a = launch()
        page(a, "https://example.com/")
        // An off-page http redirect asks first: cancelling keeps the current page, and confirming
        // loads the target.
        a.web.webViewClient.shouldOverrideUrlLoading(a.web, request("http://plain.example/")); idle(); tap("Vazgeç")
        assertEquals("https://example.com/", shadowOf(a.web).lastLoadedUrl)
        a.web.webViewClient.shouldOverrideUrlLoading(a.web, request("http://plain.example/")); idle(); tap("Onayla")
        assertEquals("http://plain.example/", shadowOf(a.web).lastLoadedUrl)

        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("*/*"); override fun isCaptureEnabled() = false
            override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // FileChooserParams.parseResult needs the WebView provider, which Robolectric lacks: the chooser's start is checked.
        a.web.webChromeClient!!.onShowFileChooser(a.web, ValueCallback {}, params)
        // The intent from createIntent is the one started for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)

        var hidden = false
        // A custom view puts the page in fullscreen and hides the toolbar; BACK leaves fullscreen,
        // calls the hide callback and shows the toolbar again.
        a.web.webChromeClient!!.onShowCustomView(View(a)) { hidden = true }
        val toolbar = a.root.all().first { it is BrowserToolbar }
        assertEquals(View.GONE, toolbar.visibility)
        a.key(KeyEvent.KEYCODE_BACK)
        assertTrue(hidden); assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test fun storeAndTabRules() {
        // Over four tabs: closing one before the current shifts the index down, closing the
        // current selects the tab that moves into its place, and closing the last one selects the
        // one before it.
        val tabs = TabStore(); repeat(4) { tabs.add("https://$it.example/") }
        tabs.select(1); tabs.close(0); assertEquals(0, tabs.index)
        tabs.close(0); assertEquals("https://2.example/", tabs.current!!.url)
        tabs.select(1); tabs.close(1); assertEquals(0, tabs.index)
        val store = BrowserStore(launch())
        // The three URLs differing only in query count as one entry with 3 visits, and it is
        // listed after the newer single visit.
        repeat(3) { store.record("https://example.com/a?q=$it", "A") }; store.record("https://other.example/", "B")
        assertEquals(listOf(1, 3), store.records("history").map { it.optInt("visits") })
        store.bookmark("https://example.com/", "A", ""); store.bookmark("https://example.com/b", "B", "Okul")
        // An empty folder name is stored as "Genel".
        assertEquals(listOf("Genel", "Okul"), store.records("bookmarks").map { it.optString("folder") })
        // Script, file and ftp addresses and blank input all give an empty address.
        for (bad in listOf("javascript:alert(1)", "file:///etc/passwd", "ftp://example.com", "   ")) assertEquals("", Navigation.address(bad, "https://s/?q="))
    }
}
