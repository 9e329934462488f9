package com.belralia.pofidik.browser

import android.content.Intent
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test fun launches() {
        val a = Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        assertNotNull(a.window.decorView)
    }
}
