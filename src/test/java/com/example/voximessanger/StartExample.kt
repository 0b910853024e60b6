package com.example.voximessanger

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * README's start command: Robolectric plays Android, starting MainActivity as the launcher does,
 * and this prints what the app did. The test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val webView = shadowOf(activity.webView)
        val page = webView.lastLoadDataWithBaseURL
        println("Page: ${page.baseUrl}, title ${Regex("<title>(.*)</title>").find(page.data)?.groupValues?.get(1)}")
        println("Bridge: AndroidBridge = ${webView.getJavascriptInterface("AndroidBridge")?.javaClass?.name}")
        println("Script handed to the page: ${webView.lastEvaluatedJavascript}")
        println("Status bar colour: #%08x".format(activity.window.statusBarColor))
    }
}
