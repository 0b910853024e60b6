/*
 * Hosts the app's HTML interface in a single WebView that loads its pages from bundled assets, and
 * connects that interface to native Android features. onCreate sets up the window and the WebView
 * in a fixed order: it exposes a JavaScript bridge named AndroidBridge, installs a chrome client
 * for fullscreen video, file picking and console logging, and installs a view client that injects
 * an E2EE password-prompt script after each page load. The file chooser and filePickerLauncher
 * share filePathCallback, which holds the one pending picker result until it is answered and
 * cleared. customView and customViewCallback hold the single active fullscreen view between show
 * and hide, and onBackPressed checks that state first. Every member reads the lateinit webView, so
 * none of them can run before onCreate assigns it.
 */
package com.example.voximessanger

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {

    /**
     * Assigned from the layout in onCreate. The bridge methods, both clients and the lifecycle
     * overrides all read it, so using it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    /**
     * Holds the page's pending file-chooser result. onShowFileChooser sets it, and
     * filePickerLauncher answers and then clears it; it is also cleared when a chooser cannot be
     * launched.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A non-null value means fullscreen is active. onShowCustomView uses it to refuse a second
     * view, and onBackPressed uses it to leave fullscreen before navigating back.
     */
    private var customView: View? = null
    /**
     * Paired with customView and notified in onHideCustomView, so the WebView learns that its
     * fullscreen view was dismissed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    // Java ←→ JS мост
    inner class WebAppInterface {

        /**
         * Page script calls this as AndroidBridge.openSettings(). WebView runs bridge methods on
         * its own background thread, not the main thread, so every body that touches views or the
         * WebView is posted with runOnUiThread. The JavaScript call therefore returns before that
         * work runs.
         */
        @JavascriptInterface
        fun openSettings() {
            runOnUiThread {
                Log.d("WebAppInterface", "openSettings вызван")
                // Shows the element with id settingsModal by setting display to flex and adding
                // the active class. On a page without that element, the script does nothing.
                webView.evaluateJavascript("""
        (function() {
            var modal = document.getElementById('settingsModal');
            if (modal) {
                modal.style.display = 'flex';
                modal.classList.add('active');
                console.log('Модальное окно открыто');
            }
        })();
    """.trimIndent(), null)
            }
        }

        /**
         * Reverses openSettings: it hides settingsModal and removes the active class, and it also
         * does nothing when the element is missing.
         */
        @JavascriptInterface
        fun closeSettings() {
            runOnUiThread {
                Log.d("WebAppInterface", "closeSettings вызван")
                webView.evaluateJavascript("""
        (function() {
            var modal = document.getElementById('settingsModal');
            if (modal) {
                modal.style.display = 'none';
                modal.classList.remove('active');
            }
        })();
    """.trimIndent(), null)
            }
        }

        /**
         * Returns the user to the login page. clearCache(true) also deletes the disk cache files,
         * and clearHistory drops the back/forward list, so onBackPressed's goBack has no earlier
         * pages to return to. The page then loads by file URL rather than through the
         * loadDataWithBaseURL path used in onCreate.
         */
        @JavascriptInterface
        fun logout() {
            runOnUiThread {
                Log.d("WebAppInterface", "logout вызван")
                webView.clearCache(true)
                webView.clearHistory()
                webView.loadUrl("file:///android_asset/login.html")
            }
        }

        /**
         * Accepts any string that Color.parseColor understands, for example "#3b82f6" or "red". A
         * value it cannot parse throws IllegalArgumentException, which is caught and logged, and
         * the status bar keeps its previous color.
         */
        @JavascriptInterface
        fun setStatusBarColor(color: String) {
            runOnUiThread {
                try {
                    window.statusBarColor = Color.parseColor(color)
                } catch (e: Exception) {
                    Log.e("StatusBar", "Ошибка изменения цвета", e)
                }
            }
        }

        /**
         * log and debug write to logcat straight from the bridge thread, because they touch no
         * views. They differ only in their tag; the injected script's debugLog calls debug, so its
         * output appears under E2EE_DEBUG.
         */
        @JavascriptInterface
        fun log(message: String) {
            Log.d("WebViewConsole", message)
        }
        @JavascriptInterface
        fun debug(message: String) {
            Log.d("E2EE_DEBUG", message)
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The handler turns whatever the picker returned into the Uri
     * array that the WebView callback expects.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A multi-item result arrives in clipData; for example, three picked files give an
            // itemCount of 3 and an array of three URIs. A single pick leaves clipData null and
            // puts its URI in data instead.
            if (data?.clipData != null) {
                val count = data.clipData!!.itemCount
                val uris = Array(count) { i -> data.clipData!!.getItemAt(i).uri }
                filePathCallback?.onReceiveValue(uris)
            } else {
                val uri: Uri? = data?.data
                if (uri != null) {
                    filePathCallback?.onReceiveValue(arrayOf(uri))
                } else {
                    // A result of null tells the WebView that nothing was chosen, and this path is
                    // taken for an OK result without any URI as well as for a cancel.
                    filePathCallback?.onReceiveValue(null)
                }
            }
        } else {
            filePathCallback?.onReceiveValue(null)
        }
        // Cleared after every result, so the next onShowFileChooser does not send a second null to
        // a callback that has already been answered.
        filePathCallback = null
    }

    /**
     * Order matters in this method. The window flags come first, then the WebView is looked up and
     * configured, then the bridge and both clients are attached, and only after that is the first
     * page loaded, so the first onPageFinished already reaches the custom client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        (application as VoxiApplication).setCurrentActivity(this)
        // Запрос разрешения на уведомления (Android 13+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on. On older
            // versions this block is skipped entirely.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 1001 is the request code that identifies this request in any permission-result
                // callback.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
        }

        // A transparent status bar combined with FLAG_LAYOUT_NO_LIMITS lets the layout draw under
        // the system bars, so page content extends behind the status bar. setStatusBarColor and
        // onPageFinished recolor the bar later.
        window.statusBarColor = Color.TRANSPARENT
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // Must run before anything else touches webView, because the property is lateinit.
        webView = findViewById(R.id.webview)
        val settings = webView.settings

        // Настройки
        settings.javaScriptEnabled = true
        // DOM storage provides localStorage, which the injected script reads for
        // voxi_encrypted_private_key. Without it, that lookup does not find the key.
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        // LOAD_NO_CACHE makes every load skip the HTTP cache, so pages and scripts are always
        // fetched fresh.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Together with useWideViewPort, this makes the WebView honour the page's viewport meta
        // tag and zoom out to fit content that is wider than the screen.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setDisplayZoomControls(false)
        settings.setBuiltInZoomControls(false)
        // Lets window.open run without a user gesture. Because multiple windows are enabled, new
        // windows are routed through WebChromeClient.onCreateWindow, which the client below leaves
        // at its default.
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Lets audio and video start playing without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.setSupportMultipleWindows(true)
        // In compatibility mode, some insecure HTTP subresources may load on HTTPS pages and
        // others are blocked.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Together with the next line, this stops script on file: pages from reading other file
        // URLs or any other origin.
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false

        // Lets desktop Chrome DevTools inspect the pages in this WebView, in debuggable builds only.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))

        // Подключаем мост
        webView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")

        // WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {

            // Only one fullscreen view can exist at a time, so a second request is refused at once
            // by reporting it as hidden. Otherwise the WebView is hidden, the view is added to the
            // decor view so that it covers the whole window, and the screen is locked to
            // landscape.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                webView.visibility = View.GONE
                (window.decorView as android.view.ViewGroup).addView(view)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                super.onShowCustomView(view, callback)
            }

            // Undoes onShowCustomView step by step: it detaches the view, notifies the WebView,
            // shows the WebView again, clears both fields and releases the orientation lock. The
            // null check means a repeated hide, for example from a back press, has no effect.
            override fun onHideCustomView() {
                if (customView == null) return
                customView?.visibility = View.GONE
                (window.decorView as android.view.ViewGroup).removeView(customView)
                customViewCallback?.onCustomViewHidden()
                webView.visibility = View.VISIBLE
                customView = null
                customViewCallback = null
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                super.onHideCustomView()
            }

            // Any chooser that is still pending is cancelled with null before the new callback is
            // stored, because WebView will not open another chooser until the previous callback is
            // answered. Returning true takes ownership of the callback; returning false leaves the
            // request unhandled and drops the stored callback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // When the params are null, the callback just stored is dropped and false is
                // returned. The run block's return exits onShowFileChooser itself.
                val intent = fileChooserParams?.createIntent() ?: run {
                    this@MainActivity.filePathCallback = null
                    return false
                }
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                intent.action = Intent.ACTION_GET_CONTENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)

                // If launching throws, the callback is dropped and false is returned, so the
                // result lambda never runs for this request.
                return try {
                    filePickerLauncher.launch(
                        Intent.createChooser(intent, "Выберите медиафайл")
                    )
                    true
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    false
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebViewConsole",
                    "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
                return true
            }
        }

        // WebViewClient
        webView.webViewClient = object : WebViewClient() {
            // Runs for every finished page, including the login page and main.html, so the script
            // below is injected again after each navigation and its timers start over each time.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("MainActivity", "✅ Страница загружена: $url")

                // Инжектим JavaScript
                webView.postDelayed({
                    // The 500 ms delay gives the page's own scripts time to run, such as the one
                    // that defines window.e2eeClient, before the injected checks look for them.
                    // The Runnable is posted to the main thread, which evaluateJavascript
                    // requires.
                    injectJavaScript()
                }, 500)

                // Если это главная страница, устанавливаем статус бар
                if (url?.contains("main.html") == true) {
                    Log.d("MainActivity", "✅ Загружена главная страница")
                    // evaluateJavascript hands back its result as a JSON-encoded string, so the
                    // boolean arrives as "true" or "false". A dark-mode body gives #1a1a1a, and
                    // any other result, including a missing body, gives #3b82f6.
                    webView.evaluateJavascript("document.body.classList.contains('dark-mode')") { isDark ->
                        if (isDark == "true") {
                            window.statusBarColor = Color.parseColor("#1a1a1a")
                        } else {
                            window.statusBarColor = Color.parseColor("#3b82f6")
                        }
                    }
                }
            }

            // Only logs the error description and the request URL. super keeps the WebView's
            // normal error handling.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Log.e("MainActivity", "❌ Ошибка: ${error?.description}")
                Log.e("MainActivity", "❌ URL: ${request?.url}")
            }

            // Runs on a WebView background thread for every resource request. It only logs the
            // URL, and returning super's result lets the WebView load the resource as usual.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                Log.d("MainActivity", "📡 Запрос: ${request?.url}")
                return super.shouldInterceptRequest(view, request)
            }
        }
        // Загружаем login.html через loadDataWithBaseURL, при ошибке — через loadUrl
        try {
            val htmlContent = assets.open("login.html").bufferedReader().use { it.readText() }
            webView.loadDataWithBaseURL(
                "file:///android_asset/",
                htmlContent,
                "text/html",
                "UTF-8",
                null
            )
            Log.d("MainActivity", "✅ login.html загружен")
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Ошибка загрузки login.html: ${e.message}")
            webView.loadUrl("file:///android_asset/login.html")
        }

        // Проверка наличия файлов в assets
        try {
            // Logs diagnostics only: the top-level .html and .js asset names, joined with ", "
            // (for example "a.html, b.js"). If list returns null, the safe calls log the text
            // "null".
            val assetFiles = assets.list("")?.filter { it.endsWith(".html") || it.endsWith(".js") }?.joinToString()
            Log.d("MainActivity", "📁 Файлы в assets: $assetFiles")
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Ошибка чтения assets: ${e.message}")
        }
        // Передача FCM-токена в веб-интерфейс
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The token arrives asynchronously and only on success; a failed task does
                // nothing.
                val token = task.result
                Log.d("FCM", "🔥 Токен устройства: $token")
                // Отправляем токен в веб-интерфейс через sendFCMTokenToServer
                webView.postDelayed({
                    // Runs 2000 ms later on whatever page is loaded at that moment. The && guard
                    // makes the call a no-op when that page does not define
                    // window.sendFCMTokenToServer, and in that case the token is not offered again
                    // until the next onCreate. The token is placed inside single quotes in the
                    // script.
                    webView.evaluateJavascript(
                        "window.sendFCMTokenToServer && window.sendFCMTokenToServer('$token');",
                        null
                    )
                }, 2000)
            }
        }
    }

    /**
     * Injects a self-running script with the following flow. initE2EE runs 500 ms after the DOM is
     * ready: if localStorage holds voxi_encrypted_private_key and window.e2eeClient is present but
     * not initialized, it shows e2eePasswordModal, and if that modal is absent it builds one. Only
     * a modal built this way gets handlers from this script: these decrypt the key with the
     * entered password, import it, and then show a status badge for 5 s that fades over 0.5 s.
     * checkAgain reopens the modal at 2, 5 and 10 s while the key is still locked. On pages
     * without a stored key, the script only logs.
     */
    private fun injectJavaScript() {
        val jsCode = """
        (function() {
            console.log('🔧 ========== ИНЖЕКТ НАЧАЛСЯ ==========');
            
            // ========== ПРОВЕРКА НАЛИЧИЯ ФАЙЛОВ ==========
            console.log('📁 Проверка загрузки файлов:');
            console.log('  - e2ee.js загружен?', typeof window.e2eeClient !== 'undefined');
            console.log('  - VoxiAPI загружен?', typeof window.VoxiAPI !== 'undefined');
            console.log('  - Модальное окно e2eePasswordModal существует?', !!document.getElementById('e2eePasswordModal'));
            
            // ========== ФУНКЦИЯ ДЛЯ ОТЛАДКИ ==========
            function debugLog(msg, data) {
                var logMsg = '🔍 ' + msg;
                if (data) logMsg += ': ' + JSON.stringify(data);
                console.log(logMsg);
                if (window.AndroidBridge && window.AndroidBridge.debug) {
                    window.AndroidBridge.debug(logMsg);
                }
            }
            
            // ========== ОСНОВНАЯ ФУНКЦИЯ ИНИЦИАЛИЗАЦИИ E2EE ==========
            function initE2EE() {
                debugLog('Инициализация E2EE...');
                
                // Проверяем наличие ключа
                var encryptedKey = localStorage.getItem('voxi_encrypted_private_key');
                debugLog('Зашифрованный ключ в localStorage', encryptedKey ? 'ЕСТЬ (' + encryptedKey.substring(0, 50) + '...)' : 'НЕТ');
                
                // Проверяем наличие e2eeClient
                if (!window.e2eeClient) {
                    debugLog('❌ e2eeClient не загружен! Проверьте подключение e2ee.js');
                    return;
                }
                
                // Проверяем, инициализирован ли уже
                if (window.e2eeClient.isInitialized && window.e2eeClient.isInitialized()) {
                    debugLog('✅ E2EE уже инициализирован');
                    return;
                }
                
                // Если есть ключ, показываем модальное окно
                if (encryptedKey) {
                    debugLog('🔑 Ключ найден, ищем модальное окно...');
                    var modal = document.getElementById('e2eePasswordModal');
                    
                    if (modal) {
                        debugLog('✅ Модальное окно найдено, открываем...');
                        modal.style.display = 'flex';
                        modal.classList.add('active');
                        
                        // Фокусируемся на поле ввода
                        var passwordInput = document.getElementById('e2eePassword');
                        if (passwordInput) {
                            setTimeout(function() {
                                passwordInput.focus();
                            }, 100);
                        }
                        
                        debugLog('✅ Модальное окно открыто');
                    } else {
                        debugLog('❌ Модальное окно e2eePasswordModal НЕ НАЙДЕНО в DOM!');
                        
                        // Пробуем создать модальное окно динамически
                        debugLog('🔄 Пробуем создать модальное окно динамически...');
                        createE2EEModalDynamically();
                    }
                } else {
                    debugLog('ℹ️ Нет зашифрованного ключа, E2EE не требуется');
                }
            }
            
            // ========== ДИНАМИЧЕСКОЕ СОЗДАНИЕ МОДАЛЬНОГО ОКНА ==========
            function createE2EEModalDynamically() {
                debugLog('Создаем модальное окно E2EE динамически');
                
                var modalHtml = `
                    <div id="e2eePasswordModal" class="modal" style="display: none;">
                        <div class="modal-content" style="max-width: 400px;">
                            <div class="modal-header">
                                <div class="modal-title">
                                    <i class="fas fa-lock" style="color: #3b82f6;"></i> 
                                    Сквозное шифрование (E2EE)
                                </div>
                                <button class="close-modal" id="closeE2EEModal">&times;</button>
                            </div>
                            <div class="modal-body">
                                <div style="text-align: center; margin-bottom: 20px;">
                                    <i class="fas fa-shield-alt" style="font-size: 48px; color: #3b82f6;"></i>
                                    <p style="margin-top: 12px; color: #6b7280;">
                                        Ваши сообщения защищены сквозным шифрованием
                                    </p>
                                </div>
                                
                                <div style="margin-bottom: 20px; padding: 14px; background: #f3f4f6; border-radius: 12px; border-left: 3px solid #3b82f6;">
                                    <div style="display: flex; gap: 12px; align-items: flex-start;">
                                        <i class="fas fa-shield-hooded" style="color: #3b82f6; font-size: 20px; margin-top: 2px;"></i>
                                        <div style="flex: 1;">
                                            <strong style="display: block; margin-bottom: 6px;">🔒 Что такое сквозное шифрование?</strong>
                                            <p style="color: #6b7280; font-size: 13px; line-height: 1.4; margin-bottom: 8px;">
                                                Сообщения шифруются на вашем устройстве и расшифровываются только у получателя. 
                                                <strong style="color: #3b82f6;">Никто, включая нас, не может прочитать их содержимое.</strong>
                                            </p>
                                        </div>
                                    </div>
                                </div>
                                
                                <div class="form-group">
                                    <label for="e2eePassword">
                                        <i class="fas fa-key"></i> Введите пароль для расшифровки
                                    </label>
                                    <input type="password" id="e2eePassword" class="form-control" placeholder="Ваш пароль" autocomplete="current-password">
                                </div>
                                <div id="e2eeError" class="error-message" style="display: none; color: #ef4444; font-size: 13px; margin-top: 8px;">
                                    <i class="fas fa-exclamation-circle"></i> Неверный пароль
                                </div>
                                <div class="modal-buttons" style="display: flex; gap: 12px; margin-top: 20px;">
                                    <button id="skipE2EEBtn" class="btn btn-secondary" style="flex: 1;">
                                        <i class="fas fa-lock-open"></i> Пропустить
                                    </button>
                                    <button id="submitE2EEPassword" class="btn btn-primary" style="flex: 1;">
                                        <i class="fas fa-unlock-alt"></i> Расшифровать
                                    </button>
                                </div>
                                <div style="margin-top: 16px; font-size: 12px; color: #6b7280; text-align: center;">
                                    <i class="fas fa-check-circle" style="color: #10b981;"></i>
                                    <span>Ваши данные в безопасности</span>
                                </div>
                            </div>
                        </div>
                    </div>
                `;
                
                // Добавляем в body
                var tempDiv = document.createElement('div');
                tempDiv.innerHTML = modalHtml;
                var modal = tempDiv.firstElementChild;
                document.body.appendChild(modal);
                
                debugLog('✅ Модальное окно создано динамически');
                
                // Добавляем обработчики
                var closeBtn = document.getElementById('closeE2EEModal');
                var skipBtn = document.getElementById('skipE2EEBtn');
                var submitBtn = document.getElementById('submitE2EEPassword');
                var passwordInput = document.getElementById('e2eePassword');
                var errorDiv = document.getElementById('e2eeError');
                
                if (closeBtn) {
                    closeBtn.onclick = function() {
                        var modalEl = document.getElementById('e2eePasswordModal');
                        if (modalEl) modalEl.style.display = 'none';
                    };
                }
                
                if (skipBtn) {
                    skipBtn.onclick = function() {
                        var modalEl = document.getElementById('e2eePasswordModal');
                        if (modalEl) modalEl.style.display = 'none';
                        debugLog('Пользователь пропустил E2EE');
                    };
                }
                
                if (submitBtn && passwordInput) {
                    submitBtn.onclick = async function() {
                        var password = passwordInput.value.trim();
                        if (!password) {
                            if (errorDiv) {
                                errorDiv.style.display = 'block';
                                errorDiv.innerHTML = '<i class="fas fa-exclamation-circle"></i> Введите пароль';
                            }
                            return;
                        }
                        
                        submitBtn.disabled = true;
                        submitBtn.innerHTML = '<i class="fas fa-spinner fa-spin"></i> Расшифровка...';
                        
                        try {
                            var encryptedKey = localStorage.getItem('voxi_encrypted_private_key');
                            debugLog('Пробуем расшифровать ключ...');
                            
                            if (window.e2eeClient && window.e2eeClient.decryptPrivateKeyWithPassword) {
                                var decrypted = await window.e2eeClient.decryptPrivateKeyWithPassword(encryptedKey, password);
                                
                                if (decrypted) {
                                    await window.e2eeClient.importPrivateKeyFromPem(decrypted);
                                    
                                    if (window.e2eeClient.isInitialized()) {
                                        var modalEl = document.getElementById('e2eePasswordModal');
                                        if (modalEl) modalEl.style.display = 'none';
                                        debugLog('✅ E2EE успешно инициализирован!');
                                        
                                        // Показываем статус
                                        showEncryptionStatus(true);
                                    } else {
                                        throw new Error('Не удалось импортировать ключ');
                                    }
                                } else {
                                    throw new Error('Неверный пароль');
                                }
                            } else {
                                throw new Error('e2eeClient не доступен');
                            }
                        } catch (error) {
                            debugLog('❌ Ошибка расшифровки: ' + error.message);
                            if (errorDiv) {
                                errorDiv.style.display = 'block';
                                errorDiv.innerHTML = '<i class="fas fa-exclamation-circle"></i> ' + error.message;
                            }
                            passwordInput.value = '';
                            passwordInput.focus();
                        } finally {
                            submitBtn.disabled = false;
                            submitBtn.innerHTML = '<i class="fas fa-unlock-alt"></i> Расшифровать';
                        }
                    };
                }
                
                if (passwordInput) {
                    passwordInput.onkeypress = function(e) {
                        if (e.key === 'Enter') {
                            submitBtn.click();
                        }
                    };
                }
                
                // Показываем модальное окно
                var modalEl = document.getElementById('e2eePasswordModal');
                if (modalEl) {
                    modalEl.style.display = 'flex';
                    modalEl.classList.add('active');
                    debugLog('✅ Модальное окно отображено');
                }
            }
            
            // ========== ПОКАЗ СТАТУСА E2EE ==========
            function showEncryptionStatus(enabled) {
                var statusDiv = document.getElementById('encryption-status');
                if (statusDiv) statusDiv.remove();
                
                var status = document.createElement('div');
                status.id = 'encryption-status';
                status.style.cssText = 'position: fixed; bottom: 20px; right: 20px; background: rgba(0,0,0,0.8); color: white; padding: 8px 15px; border-radius: 20px; font-size: 13px; z-index: 9999; font-family: monospace; display: flex; align-items: center; gap: 8px; backdrop-filter: blur(5px);';
                
                if (enabled) {
                    status.innerHTML = '<i class="fas fa-lock" style="color: #10b981;"></i> E2EE активен';
                    status.style.background = 'rgba(16,185,129,0.9)';
                } else {
                    status.innerHTML = '<i class="fas fa-lock-open" style="color: #f97316;"></i> E2EE неактивен';
                    status.style.background = 'rgba(0,0,0,0.8)';
                }
                
                document.body.appendChild(status);
                debugLog('Статус E2EE отображен: ' + (enabled ? 'Активен' : 'Неактивен'));
                
                setTimeout(function() {
                    if (status.parentNode) {
                        status.style.opacity = '0';
                        status.style.transition = 'opacity 0.5s';
                        setTimeout(function() {
                            if (status.parentNode) status.remove();
                        }, 500);
                    }
                }, 5000);
            }
            
            // ========== ПОВТОРНАЯ ПРОВЕРКА ==========
            function checkAgain() {
                debugLog('Повторная проверка E2EE...');
                var encryptedKey = localStorage.getItem('voxi_encrypted_private_key');
                if (encryptedKey && window.e2eeClient && (!window.e2eeClient.isInitialized || !window.e2eeClient.isInitialized())) {
                    var modal = document.getElementById('e2eePasswordModal');
                    if (modal && modal.style.display !== 'flex') {
                        modal.style.display = 'flex';
                        debugLog('✅ Модальное окно открыто повторно');
                    }
                }
            }
            
            // ========== ЗАПУСК ==========
            debugLog('Запуск инициализации...');
            
            // Ждем загрузки DOM
            if (document.readyState === 'loading') {
                document.addEventListener('DOMContentLoaded', function() {
                    debugLog('DOM загружен, запускаем initE2EE');
                    setTimeout(initE2EE, 500);
                });
            } else {
                debugLog('DOM уже загружен, запускаем initE2EE');
                setTimeout(initE2EE, 500);
            }
            
            // Повторные проверки
            setTimeout(checkAgain, 2000);
            setTimeout(checkAgain, 5000);
            setTimeout(checkAgain, 10000);
            
            debugLog('========== ИНЖЕКТ ЗАВЕРШЕН ==========');
        })();
    """.trimIndent()

        // Called from the postDelayed runnable, so it runs on the main thread as
        // evaluateJavascript requires. The null callback discards the script's result.
        webView.evaluateJavascript(jsCode, null)
        Log.d("MainActivity", "✅ JavaScript инжектирован")
    }
    /**
     * Checked in priority order: leave fullscreen first, then go back in the WebView history, and
     * only then let the activity handle back, which by default finishes it. The chrome client's
     * onHideCustomView is called directly to exit fullscreen.
     */
    override fun onBackPressed() {
        when {
            customView != null -> webView.webChromeClient?.onHideCustomView()
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * Stores the WebView's back/forward list in the bundle. It does not store the page's DOM, its
     * JavaScript state or its scroll content.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * onRestoreInstanceState runs after onCreate, so the history restored here replaces the login
     * page that onCreate has already started loading.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }
}
