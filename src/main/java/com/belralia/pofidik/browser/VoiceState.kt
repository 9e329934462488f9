/*
 * Lists the voice panel's states, each with the Turkish label its header shows.
 */
package com.belralia.pofidik.browser

enum class VoiceState(val label: String) {
    LISTENING("Dinleniyor"),
    HEARD("Algılanan konuşma"),
    PROCESSING("Komut işleniyor"),
    DONE("İşlem tamamlandı"),
    ERROR("İşlem gerçekleştirilemedi"),
}
