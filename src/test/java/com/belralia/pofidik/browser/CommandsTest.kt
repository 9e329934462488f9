/*
 * Drives BrowserActivity under Robolectric with voice and typed input and checks what each command
 * produces: the URL the WebView loads, the script it evaluates, the toast and the dialog panel.
 * Typed commands go through say, which opens the menu dialog and fills its only EditText. Voice
 * goes through the shadow speech recognizer's result bundle. Checks read the latest toast or
 * dialog through the Ui.kt helpers, so each one must follow the command whose output it expects.
 */
package com.belralia.pofidik.browser

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

// Voice and typed commands share one path into BrowserActivity.run.
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    // Types a command the way a user does: menu, "Komut yaz", the field, "Devam et".
    private fun BrowserActivity.say(text: String) {
        // Each tap idles the main looper, so the command dialog is open before panel is read again
        // for its field.
        root.click("Tarayıcı menüsü"); tap("Komut yaz")
        // single() fails the test if the dialog holds no EditText or more than one.
        panel.all().filterIsInstance<EditText>().single().setText(text); tap("Devam et")
    }
    /**
     * Null until the WebView has been asked to load something, which the refusal case checks with
     * assertNull.
     */
    private fun BrowserActivity.loaded() = shadowOf(web).lastLoadedUrl

    @Test fun voiceResultOpensSiteAndPanelShowsDone() {
        val a = launch()
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        a.root.click("Sesli kontrol")
        // The bundle carries one recognized phrase under RESULTS_RECOGNITION, and idle then lets
        // the activity handle it on the main looper.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("youtube'u aç")) })
        idle()
        assertEquals("https://www.youtube.com", a.loaded())
        // The failure message prints every visible panel text, so a missing label shows up at
        // once.
        assertTrue(panel.texts().toString(), panel.texts().containsAll(listOf(VoiceState.DONE.label, "YouTube açılıyor")))
    }

    @Test fun typedCommandSearches() {
        val a = launch()
        a.say("google'da kedi ara")
        // The words between the site name and the verb, here "kedi", become the q parameter.
        assertEquals("https://www.google.com/search?q=kedi", a.loaded())
    }

    @Test fun videoCommandRunsControlsScriptAndReportsItsResult() {
        val a = launch(listOf("https://video.example/"))
        a.say("videoyu durdur")
        val js = shadowOf(a.web).lastEvaluatedJavascript
        // The script must be the asset controls.js followed by a call with the action and amount,
        // here ("pause",0);.
        assertTrue(js, js.startsWith(a.assets.open("controls.js").reader().readText()) && js.endsWith("(\"pause\",0);"))
        // The callback receives a JSON-encoded string with its quotes; "ok" becomes the generic
        // done toast, while the other string below is shown as the toast itself.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\""); idle()
        assertEquals("İşlem tamamlandı", toast())
        a.say("videoyu durdur")
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"Bu sayfada video bulunamadı.\""); idle()
        assertEquals("Bu sayfada video bulunamadı.", toast())
    }

    @Test fun unclearUnknownMissingTabAndSiteSearch() {
        val a = launch()
        a.say("aç")
        // A bare verb asks back and loads nothing.
        assertEquals("Neyi açmamı istersin?", toast()); assertNull(a.loaded())
        a.say("bugün hava nasıl")
        // The first toast() call only supplies the failure message.
        assertTrue(toast(), toast()!!.startsWith("\"bugün hava nasıl\" komutunu anlayamadım."))
        a.say("üçüncü sekmeye geç")
        // With no stored session there are fewer than three tabs, so switching to the third is
        // reported as missing.
        assertEquals("3. sekme yok.", toast())
        // The named site's own search wins over the chosen engine.
        BrowserStore(a).prefs.edit().putString("engine", "Bing").commit()
        // commit() above writes synchronously, so the engine is already Bing here, and the YouTube
        // URL shows the site's own search won.
        a.say("youtube'da kedi ara")
        assertEquals("https://www.youtube.com/results?search_query=kedi", a.loaded())
    }

    @Test fun closeAllWaitsForConfirmation() {
        // Two stored tabs with index 1 selected, so the tab panel reads 2 / 8 before closing.
        val a = launch(listOf("https://a.example/", "https://b.example/"), 1)
        val page = a.web
        a.say("tüm sekmeleri kapat")
        // The confirmation dialog is kept in a local because opening the tab panel below changes
        // what panel returns.
        val confirm = panel
        assertTrue(confirm.texts().toString(), confirm.texts().containsAll(listOf("Tüm sekmeleri kapat", "Vazgeç", "Onayla")))
        assertEquals("Tüm sekmeleri kapatmak için onay ver.", toast())
        // The same WebView instance shows that asking for confirmation closed nothing.
        assertSame(page, a.web)
        a.root.click("Sekmeler"); assertTrue(panel.texts().contains("2 / 8 sekme"))
        // Confirming on the kept dialog leaves a single new tab, counted 1 / 8 and showing the
        // start prompt.
        confirm.click("Onayla")
        a.root.click("Sekmeler"); assertTrue(panel.texts().toString(), panel.texts().contains("1 / 8 sekme"))
        assertTrue(a.root.texts().contains("Ne açmak istersin?"))
    }
}
