/*
 * Robolectric shadow of WebView that appends each evaluateJavascript script, in call order, to the
 * package-visible scripts list.
 */
package com.raldefen.mail.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeping every script it is given, not only the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Passing the call on keeps ShadowWebView's own handling of the script and its callback.
        super.evaluateJavascript(script, callback);
    }
}
