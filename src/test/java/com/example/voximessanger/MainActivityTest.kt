package com.example.voximessanger

import android.graphics.Color
import android.os.Looper
import android.webkit.ConsoleMessage
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.webView)
    private val bridge get() = webView.getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface

    private fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startOpensLoginPageFromAssets() {
        assertTrue(activity.application is VoxiApplication)
        val page = webView.lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertEquals(activity.assets.open("login.html").bufferedReader().readText(), page.data)
    }

    @Test
    fun asksForNotificationPermission() {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf("android.permission.POST_NOTIFICATIONS"), request.requestedPermissions)
    }

    @Test
    fun handsPushTokenToPageAfterTwoSeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(
            "window.sendFCMTokenToServer && window.sendFCMTokenToServer('$token');",
            webView.lastEvaluatedJavascript
        )
    }

    @Test
    fun historySurvivesRecreation() {
        webView.pushEntryToHistory("file:///android_asset/login.html")
        webView.pushEntryToHistory("file:///android_asset/main.html")
        controller.recreate()
        assertTrue(activity.webView.canGoBack())
        assertEquals("file:///android_asset/main.html", activity.webView.url)
    }

    @Test
    fun settingsBridgeShowsAndHidesTheModal() {
        bridge.openSettings()
        runMainLooper()
        assertTrue(webView.lastEvaluatedJavascript.contains("modal.style.display = 'flex'"))
        bridge.closeSettings()
        runMainLooper()
        assertTrue(webView.lastEvaluatedJavascript.contains("modal.style.display = 'none'"))
    }

    @Test
    fun logoutClearsHistoryAndOpensLogin() {
        webView.pushEntryToHistory("file:///android_asset/login.html")
        webView.pushEntryToHistory("file:///android_asset/main.html")
        bridge.logout()
        runMainLooper()
        assertTrue(webView.wasClearCacheCalled())
        assertFalse(activity.webView.canGoBack())
        assertEquals("file:///android_asset/login.html", webView.lastLoadedUrl)
    }

    @Test
    fun statusBarColourFromPageKeepsColourOnBadString() {
        bridge.setStatusBarColor("#112233")
        runMainLooper()
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
        bridge.setStatusBarColor("no colour")
        runMainLooper()
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
    }

    @Test
    fun mainPageSetsStatusBarByTheme() {
        for ((isDark, colour) in listOf("true" to "#1a1a1a", "false" to "#3b82f6")) {
            webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/main.html")
            webView.lastEvaluatedJavascriptCallback.onReceiveValue(isDark)
            assertEquals(Color.parseColor(colour), activity.window.statusBarColor)
        }
    }

    @Test
    fun pageLoadInjectsE2eeUnlockScript() {
        webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/main.html")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(webView.lastEvaluatedJavascript.contains("localStorage.getItem('voxi_encrypted_private_key')"))
    }

    @Test
    fun pageMessagesGoToLogcat() {
        bridge.log("со страницы")
        bridge.debug("ключ")
        webView.webChromeClient.onConsoleMessage(ConsoleMessage("консоль", "main.html", 7, ConsoleMessage.MessageLevel.LOG))
        assertEquals(listOf("со страницы", "консоль (main.html:7)"), ShadowLog.getLogsForTag("WebViewConsole").map { it.msg })
        assertEquals("ключ", ShadowLog.getLogsForTag("E2EE_DEBUG").single().msg)
    }
}
