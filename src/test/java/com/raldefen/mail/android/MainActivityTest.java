/*
 * Checks MainActivity's WebView wiring through the clients it installs: load feedback on the
 * overlay, which navigations and subresources the trusted page may reach, back handling, file
 * picking, downloads and popups. Each test works on a fresh activity and imitates WebView's events
 * by calling the captured WebViewClient and WebChromeClient directly. It then reads started
 * intents, toasts and shadow state. Most tests first mark the trusted origin's page as loaded,
 * because several handlers behave differently once the WebView shows another site.
 */
package com.raldefen.mail.android;

import static com.raldefen.mail.android.Harness.*;
import static com.raldefen.mail.android.NavigationPolicy.ORIGIN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = web(activity);
    private final ViewGroup overlay = overlay(activity);
    /**
     * These are the clients the activity installed during setup; calling them stands in for
     * WebView's own callbacks.
     */
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

    @Test
    public void opensTheTrustedSiteAndOffersRetryAfterAFailedLoad() {
        // Setup alone loads the trusted origin's root, and the overlay shows "Opening…" in child
        // 2.
        assertEquals(ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Opening…", text(overlay, 2));
        client.onPageStarted(web, ORIGIN + "/", null);
        // A main-frame error between start and finish keeps the overlay visible and shows the
        // error text.
        client.onReceivedError(web, request(ORIGIN + "/", true, false), null);
        client.onPageFinished(web, ORIGIN + "/");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Webmail is unavailable. Check your connection and retry.", text(overlay, 2));
        // Child 3 of the overlay is the retry control; clicking it shows "Opening…" again.
        overlay.getChildAt(3).performClick();
        assertEquals("Opening…", text(overlay, 2));
        loaded(web, ORIGIN + "/");
        // A load without an error hides the overlay.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void keepsTheWebViewOnTheTrustedSite() {
        loaded(web, ORIGIN + "/");
        // A main-frame navigation within the origin stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/inbox", true, false)));
        // All three foreign navigations here are kept out of the WebView. Without a gesture, or
        // from a subframe, nothing else is started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A main-frame navigation with a gesture opens its URL in another app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/", true, true)));
        assertEquals("https://news.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Same-origin and data: subresources load normally (null is returned), while a foreign
        // script gets a 403 response.
        assertNull(client.shouldInterceptRequest(web, request(ORIGIN + "/app.js", false, false)));
        assertNull(client.shouldInterceptRequest(web, request("data:text/plain,a", false, false)));
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://cdn.example/x.js", false, false));
        assertEquals(403, blocked.getStatusCode());
        List<String> answers = new ArrayList<>();
        // A camera request from the trusted origin is denied.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(ORIGIN); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        });
        assertEquals(List.of("deny"), answers);
    }

    @Test
    public void backLetsThePageCloseItsDialogThenWalksHistoryThenLeaves() {
        loaded(web, ORIGIN + "/");
        // Back first evaluates a script in the page. Answering "true" means the page handled it,
        // so nothing else happens.
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(web, "true");
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history available and the page declining, the WebView goes back once and the task
        // stays in front.
        answer(web, "false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(web, "false");
        // With no history left, back moves the task to the background.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pageReceivesAtMostTwentyPickedContentUris() {
        loaded(web, ORIGIN + "/");
        List<Uri[]> received = new ArrayList<>();
        chrome.onShowFileChooser(web, received::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("", Uri.parse("file:///sdcard/a"));
        // The clip holds 22 items, one file: URI followed by 21 content: URIs, and the page
        // receives 19 of them.
        for (int i = 0; i < 21; i++) picked.addItem(new ClipData.Item(Uri.parse("content://files/" + i)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals(19, received.get(0).length);

        chrome.onShowFileChooser(web, received::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled picker hands null to the page.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
        // Once the WebView shows another origin, the chooser answers null at once and opens no
        // picker.
        web.loadUrl("https://other.example/");
        chrome.onShowFileChooser(web, received::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(received.get(2));
    }

    /**
     * Minimal chooser parameters where only the mode varies: no accept types, capture, title or
     * hint.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void downloadsOpenOutsideOrAskForANewerWebView() {
        // An ordinary https download is handed to another app, with its URL as the data.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://files.example/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // A blob: download from the page starts nothing and shows a toast instead.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + ORIGIN + "/1", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This download needs a newer Android System WebView"));
    }

    @Test
    public void userPopupsHandTheirFirstUrlOutAndOthersAreRefused() {
        loaded(web, ORIGIN + "/");
        // Without a user gesture, no popup window is created.
        assertFalse(chrome.onCreateWindow(web, false, false, popup()));
        assertEquals(Intent.ACTION_DIAL, popupOpens("tel:+15550100").getAction());
        assertEquals(Intent.ACTION_VIEW, popupOpens("mailto:mira@example.org").getAction());
        // A javascript: URL in a popup starts no activity.
        assertNull(popupOpens("javascript:alert(1)"));
        web.loadUrl("https://other.example/");
        // A popup from another origin is refused even with a gesture.
        assertFalse(chrome.onCreateWindow(web, false, true, popup()));
    }

    private Message popup() {
        // Builds the message WebView would pass to onCreateWindow, carrying a transport for the
        // new window.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
    }

    private Intent popupOpens(String url) {
        Message message = popup();
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        // The handler placed a temporary WebView in the transport, and that WebView's first
        // navigation decides what is opened.
        WebView temporary = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(temporary).getWebViewClient().shouldOverrideUrlLoading(temporary, request(url, true, false));
        return shadowOf(activity).getNextStartedActivity();
    }
}
