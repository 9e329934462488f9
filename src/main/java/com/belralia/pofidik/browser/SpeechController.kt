/*
 * Runs one Android speech-recognition session at a time and reports to SpeechEvents its readiness,
 * sound level, partial text, final alternatives or a user-facing error message. On API 31+ it
 * prefers the on-device recognizer when one is available, and it restarts with the system
 * recognition service if that recognizer fails to start or fails with certain errors. Each start
 * first calls stop, which advances `generation`. The listener and the 18-second timeout capture
 * that value as their token and ignore anything that arrives after a later start or stop, so an
 * old recognizer cannot report into a newer session.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

class SpeechController(private val activity: Activity, private val events: SpeechEvents) {
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * Incremented only by stop(). A session's token is the value read right after its own stop, so
     * any later stop or restart makes that session's callbacks inactive.
     */
    private var generation = 0
    /**
     * True from just before startListening until a result, an error, the timeout or stop.
     */
    var listening = false; private set
    fun start(forceSystem: Boolean = false) {
        // Destroys any previous recognizer and removes its pending timeout before a new one is
        // created.
        stop()
        val token = generation
        // When the on-device path is chosen, the general availability check on the next line is
        // skipped.
        val onDevice = !forceSystem && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
        if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(activity)) { events.error("Bu cihazda konuşma tanıma hizmeti bulunamadı."); return }
        // If creating or starting the recognizer throws on the on-device path, start retries with
        // forceSystem, which makes onDevice false, so the retry cannot fall back again. On the
        // system path it stops and reports an error.
        try {
            recognizer = when { onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> SpeechRecognizer.createOnDeviceSpeechRecognizer(activity); else -> SpeechRecognizer.createSpeechRecognizer(activity) }
            recognizer?.setRecognitionListener(object : RecognitionListener {
                private fun active() = generation == token
                override fun onReadyForSpeech(params: Bundle?) { if (active()) events.ready() }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rms: Float) { if (active()) events.level(rms) }
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(results: Bundle?) { if (active()) events.partial(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()) }
                // Only the ranked alternatives list is used. A missing or empty list is reported
                // as an error, not as a result, and the confidence array is passed on even when it
                // is null.
                override fun onResults(results: Bundle?) { if (!active()) return; listening = false; handler.removeCallbacksAndMessages(null); val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty(); if (list.isEmpty()) events.error("Sesini anlayamadım. Yeniden deneyebilirsin.") else events.result(list, results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)) }
                override fun onError(code: Int) {
                    if (!active()) return
                    // Removing handler callbacks cancels the pending timeout so it cannot also
                    // fire after this error.
                    listening = false; handler.removeCallbacksAndMessages(null)
                    // On-device recognizer failures retry with the system recognition service.
                    if (onDevice && code in setOf(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_SERVER_DISCONNECTED, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) { start(forceSystem = true); return }
                    // Any other code, and every code on the system path, is mapped to a Turkish
                    // message for the user. Unlisted codes get the generic one.
                    events.error(when (code) {
                        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Sesini anlayamadım. Yeniden deneyebilirsin."
                        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Ses hizmetine ulaşılamadı. İnternet bağlantını kontrol et."
                        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Mikrofon şu anda meşgul."
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mikrofon izni gerekli."
                        else -> "Ses hizmeti işlemi tamamlayamadı. Yeniden deneyebilirsin."
                    })
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            listening = true
            recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            })
            // After 18,000 ms the timeout fires only if this session is still current and still
            // listening. It calls stop first so that late callbacks from the cancelled recognizer
            // are ignored, then reports the timeout.
            handler.postDelayed({ if (generation == token && listening) { stop(); events.error("Dinleme zaman aşımına uğradı. Yeniden deneyebilirsin.") } }, 18_000)
        } catch (e: Exception) { if (onDevice) start(forceSystem = true) else { stop(); events.error("Mikrofon hizmeti başlatılamadı.") } }
    }
    /**
     * The generation is bumped before cancel, so callbacks triggered by cancel or destroy see an
     * inactive token. When no recognizer exists, only the state is reset.
     */
    fun stop() { generation++; listening = false; handler.removeCallbacksAndMessages(null); recognizer?.cancel(); recognizer?.destroy(); recognizer = null }
}
