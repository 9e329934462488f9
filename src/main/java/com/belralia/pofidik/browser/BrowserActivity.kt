package com.belralia.pofidik.browser

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout

class BrowserActivity : Activity(), WebEvents {
    lateinit var game: RemoteInputManager
    private lateinit var web: WebViewController
    override fun onCreate(state: Bundle?) { super.onCreate(state)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val host = FrameLayout(this)
        root.addView(host, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        web = WebViewController(this, host, BrowserStore(this), this)
        host.addView(HomeScreen(this, BrowserStore(this), {}, {}, {}, {}))
    }
    override fun location(url: String?, title: String?, finished: Boolean) {}
    override fun progress(value: Int) {}
    override fun fullscreen(active: Boolean) {}
    override fun error(message: String) {}
    override fun download(url: String) {}
    override fun confirmRedirect(url: String, proceed: () -> Unit) {}
    override fun chooseFile(params: android.webkit.WebChromeClient.FileChooserParams?, callback: android.webkit.ValueCallback<Array<android.net.Uri>>?) {}
}
