package com.example.voximessanger

import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.webView)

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
}
