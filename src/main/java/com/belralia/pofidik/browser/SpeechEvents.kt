/*
 * Callbacks through which SpeechController reports a recognition session's progress and outcome.
 */
package com.belralia.pofidik.browser

interface SpeechEvents {
    fun ready()
    fun level(value: Float)
    fun partial(text: String)
    fun result(alternatives: List<String>, confidence: FloatArray?)
    fun error(message: String)
}
