package com.raldefen.mail.android;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens MainActivity under Robolectric as the launcher would, plays the WebView
 * finishing the page it was asked to load, and prints what the user now sees.
 * Run: mvn -q test -Dtest=OpenWebmail
 */
@RunWith(RobolectricTestRunner.class)
public class OpenWebmail {
    @Test
    public void open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) frame.getChildAt(0);
        LinearLayout overlay = (LinearLayout) frame.getChildAt(1);
        print("started", web, overlay);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
        print("page finished", web, overlay);
    }

    private static void print(String moment, WebView web, LinearLayout overlay) {
        System.out.println(moment + ": overlay " + (overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden")
            + ", text \"" + ((TextView) overlay.getChildAt(2)).getText() + "\", URL " + web.getUrl());
    }
}
