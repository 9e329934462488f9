/*
 * Receives page callbacks: location and progress changes, fullscreen toggles, errors and
 * downloads, plus redirects and file choices that hand back a continuation or callback to answer.
 */
package com.belralia.pofidik.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

interface WebEvents {
    fun location(url: String?, title: String?, finished: Boolean)
    fun progress(value: Int)
    fun fullscreen(active: Boolean)
    fun error(message: String)
    fun download(url: String)
    fun confirmRedirect(url: String, proceed: () -> Unit)
    fun chooseFile(
        params: WebChromeClient.FileChooserParams?,
        callback: ValueCallback<Array<Uri>>?
    )
}
