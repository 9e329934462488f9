/*
 * Holds one tab's address, title and optional saved Bundle state.
 */
package com.belralia.pofidik.browser

import android.os.Bundle

data class BrowserTab(
    var url: String = "",
    var title: String = "Yeni sekme",
    var state: Bundle? = null,
)
