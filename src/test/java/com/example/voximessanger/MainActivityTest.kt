/*
 * Robolectric tests that drive MainActivity and read results back from the shadow of its WebView:
 * the page it loaded, the last JavaScript it evaluated, its registered bridge and its clients.
 * JUnit builds a fresh test instance for each test, so each test gets its own activity, already
 * set up by the field initializer. Work the bridge posts to the main thread runs only when the
 * main looper is idled, so bridge calls are followed by runMainLooper, or by idleFor for delayed
 * work, before anything is asserted.
 */
package com.example.voximessanger

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the page load and permission
     * request have already happened when a test body starts.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * These are getters rather than stored values, so after controller.recreate() they resolve to
     * the new activity and its new WebView.
     */
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.webView)
    /**
     * The bridge is called directly from Kotlin, with no page script involved, and the cast throws
     * if the object registered under AndroidBridge has any other type.
     */
    private val bridge get() = webView.getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface

    /**
     * idle() runs only tasks that are already due; tasks posted with a delay need idleFor, which
     * also moves the clock forward.
     */
    private fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startOpensLoginPageFromAssets() {
        assertTrue(activity.application is VoxiApplication)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        val page = webView.lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertEquals(activity.assets.open("login.html").bufferedReader().readText(), page.data)
    }

    @Test
    @Config(shadows = [DebuggingRecorder::class])
    fun releaseBuildKeepsPagesClosedToInspector() {
        // The recorded flag is a nullable Boolean, so this also fails if the activity never called
        // the setter and the value is still null.
        assertEquals(false, DebuggingRecorder.debugging)
    }

    @Test
    fun asksForNotificationPermission() {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf("android.permission.POST_NOTIFICATIONS"), request.requestedPermissions)
    }

    @Test
    fun handsPushTokenToPageAfterTwoSeconds() {
        // The token call is delayed by two seconds, so the clock must advance that far first; the
        // stub returns the same token for the whole process, so reading it again here gives the
        // value the activity sent.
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
        // recreate() runs the save and restore of instance state, so the two history entries must
        // come back through the saved bundle.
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
        // An unparseable string must be ignored by the activity, leaving the colour set by the
        // first call in place.
        bridge.setStatusBarColor("no colour")
        runMainLooper()
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
    }

    @Test
    fun mainPageSetsStatusBarByTheme() {
        // Each pass finishes main.html and then answers the theme query through the callback the
        // activity passed to evaluateJavascript: "true" gives #1a1a1a and "false" gives #3b82f6.
        for ((isDark, colour) in listOf("true" to "#1a1a1a", "false" to "#3b82f6")) {
            webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/main.html")
            webView.lastEvaluatedJavascriptCallback.onReceiveValue(isDark)
            assertEquals(Color.parseColor(colour), activity.window.statusBarColor)
        }
    }

    @Test
    fun pageLoadInjectsE2eeUnlockScript() {
        webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/main.html")
        // The unlock script is injected 500 ms after the page finishes, so the clock is advanced
        // by exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(webView.lastEvaluatedJavascript.contains("localStorage.getItem('voxi_encrypted_private_key')"))
        assertTrue(webView.lastEvaluatedJavascript.contains("var modal = tempDiv.firstElementChild;"))
    }

    @Test
    fun pageMessagesGoToLogcat() {
        bridge.log("со страницы")
        bridge.debug("ключ")
        webView.webChromeClient.onConsoleMessage(ConsoleMessage("консоль", "main.html", 7, ConsoleMessage.MessageLevel.LOG))
        assertEquals(listOf("со страницы", "консоль (main.html:7)"), ShadowLog.getLogsForTag("WebViewConsole").map { it.msg })
        assertEquals("ключ", ShadowLog.getLogsForTag("E2EE_DEBUG").single().msg)
    }

    /**
     * createIntent returns whatever the test passes in; a null intent is the case where
     * onShowFileChooser must refuse and return false.
     */
    private class ChooserParams(private val intent: Intent?) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*", "video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = intent
    }

    /**
     * One entry per callback invocation: the picked Uris as a list, or null when the request ended
     * without a pick.
     */
    private val answers = mutableListOf<List<Uri>?>()

    private fun openChooser(intent: Intent? = Intent()) = webView.webChromeClient.onShowFileChooser(
        activity.webView, ValueCallback<Array<Uri>> { answers += it?.toList() }, ChooserParams(intent)
    )

    private fun answerChooser(resultCode: Int, data: Intent?) {
        // Unlike peekNextStartedActivityForResult, this removes the started chooser, so each call
        // answers one request.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, resultCode, data)
    }

    @Test
    fun fileChooserAsksForMediaAndHandsBackEveryPick() {
        assertTrue(openChooser())
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE))
        assertArrayEquals(arrayOf("image/*", "video/*"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val uris = (1..3).map { Uri.parse("content://media/$it") }
        // Three picks arrive as ClipData items rather than as the intent's data, and all three
        // must come back in a single answer.
        val picks = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])); addItem(ClipData.Item(uris[2])) }
        answerChooser(Activity.RESULT_OK, Intent().apply { clipData = picks })
        assertEquals(listOf(uris), answers)
    }

    @Test
    fun fileChooserAnswersEachRequestOnce() {
        val uri = Uri.parse("content://media/7")
        openChooser()
        answerChooser(Activity.RESULT_OK, Intent().setData(uri))
        openChooser()
        answerChooser(Activity.RESULT_CANCELED, null)
        // Trace: OK with data gives [uri], cancel gives null, and the fourth open answers the
        // still pending third with null, making three answers.
        openChooser()
        openChooser()
        assertEquals(listOf(listOf(uri), null, null), answers)
        // With no intent the chooser is refused, and the request left pending by the fourth open
        // is answered with null, making four.
        assertFalse(openChooser(intent = null))
        assertEquals(listOf(listOf(uri), null, null, null), answers)
    }

    @Test
    fun fullscreenVideoCoversWindowUntilBack() {
        val video = View(activity)
        var hidden = 0
        webView.webChromeClient.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, activity.webView.visibility)
        assertSame(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // A second custom view while one is shown is turned away at once through its own callback
        // (+10), and the first view stays up.
        webView.webChromeClient.onShowCustomView(View(activity)) { hidden += 10 }
        assertEquals(10, hidden)
        // Back while in fullscreen hides the first view through its callback (+1, so 11), detaches
        // it and restores the WebView and orientation.
        activity.onBackPressed()
        assertEquals(11, hidden)
        assertNull(video.parent)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        webView.pushEntryToHistory("file:///android_asset/login.html")
        webView.pushEntryToHistory("file:///android_asset/main.html")
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        // With two history entries the first back goes back once, and the second back, with no
        // history left, finishes the activity.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
