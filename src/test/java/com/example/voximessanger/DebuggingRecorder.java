package com.example.voximessanger;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: Robolectric's WebView shadow that keeps the last inspector switch. Java, as Kotlin can't hide an inherited static. */
@Implements(WebView.class)
public class DebuggingRecorder extends ShadowWebView {
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
