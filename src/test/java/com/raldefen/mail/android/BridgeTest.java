/*
 * Drives the page-to-app bridge of a freshly set-up MainActivity. Each test marks the trusted page
 * as loaded, posts JSON as that page through Harness.post, and reads back the app's replies or the
 * scripts it evaluates. Attachment transfers are begin, chunk and end messages that share an id
 * and carry a sequence number; each reply echoes id and seq with an ok flag. Other tests send
 * scanner results, notification taps and a background update check through the same activity and
 * check what reaches the page.
 */
package com.raldefen.mail.android;

import static com.raldefen.mail.android.Harness.*;
import static com.raldefen.mail.android.NavigationPolicy.ORIGIN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String ID = "0f8e4c2a-5b1d-4e3f-9a7c-6d2b8e1f0a3c";
    /**
     * Each test gets its own activity, already created, started and resumed by setup(), together
     * with the WebView at the front of its frame.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = web(activity);

    /**
     * Builds one transfer message from type, the fixed ID, seq and any extra fields in more (which
     * must start with a comma), posts it and returns the first reply.
     */
    private String send(String type, int seq, String more) {
        var proxy = post(web, "{\"type\":\"" + type + "\",\"id\":\"" + ID + "\",\"seq\":" + seq + more + "}");
        return proxy.replies.get(0);
    }

    @Test
    public void savesAnAttachmentThePageSendsInChunks() throws Exception {
        loaded(web, ORIGIN + "/");
        // The first script evaluated after the trusted page loads names the bridge object,
        // RaldefenAndroid.
        assertTrue(scripts(web).get(0).contains("RaldefenAndroid"));
        String ok = "{\"id\":\"" + ID + "\",\"seq\":%d,\"ok\":true}";
        assertEquals(String.format(ok, 0), send("begin", 0, ",\"name\":\"../notes.txt\",\"size\":5"));
        assertEquals(String.format(ok, 1), send("chunk", 1, ",\"data\":\"aGVs\""));
        assertEquals(String.format(ok, 2), send("chunk", 2, ",\"data\":\"bG8=\""));
        // end carries the number of the last chunk, 2, so its reply repeats seq 2 rather than a
        // new number.
        assertEquals(String.format(ok, 2), send("end", 2, ""));
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The page's name "../notes.txt" reaches the save dialog as "_notes.txt".
        assertEquals("_notes.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/notes.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The saved bytes are captured by registering a stream for the chosen document URI before
        // the picker result is delivered.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        // The write finishes off the main thread, so the test polls until the confirmation toast
        // appears.
        await(() -> "Attachment saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", written.toString("UTF-8"));
    }

    @Test
    public void bridgeRefusesTransfersOutOfOrderAndBlocksOthersWhileOneIsOpen() {
        loaded(web, ORIGIN + "/");
        String refused = "{\"id\":\"" + ID + "\",\"seq\":%d,\"ok\":false}";
        // A transfer must begin at seq 0, so begin with seq 1 is refused.
        assertEquals(String.format(refused, 1), send("begin", 1, ",\"size\":5"));
        send("begin", 0, ",\"size\":5");
        // While the first transfer is open, a second begin is refused.
        assertEquals(String.format(refused, 0), send("begin", 0, ",\"size\":5"));
        assertEquals(String.format(refused, 2), send("chunk", 2, ",\"data\":\"aGVs\""));
        // After the out-of-order chunk 2 has been refused, even chunk 1 is refused.
        assertEquals(String.format(refused, 1), send("chunk", 1, ",\"data\":\"aGVs\""));
        send("begin", 0, ",\"size\":3");
        send("chunk", 1, ",\"data\":\"aGVs\"");
        send("end", 1, "");
        // The finished transfer now waits on its save dialog. Meanwhile scan and update requests
        // evaluate no scripts, and a new begin is refused.
        int scripts = scripts(web).size();
        post(web, "{\"type\":\"scan-device-link\"}");
        post(web, "{\"type\":\"updates\"}");
        assertEquals(scripts, scripts(web).size());
        assertEquals(String.format(refused, 0), send("begin", 0, ",\"size\":3"));
        // A message of more than 80,000 characters is answered with an empty id and seq -1.
        assertEquals("{\"id\":\"\",\"seq\":-1,\"ok\":false}",
            post(web, "{\"type\":\"chunk\",\"data\":\"" + "A".repeat(80_000) + "\"}").replies.get(0));
    }

    @Test
    public void scanningADeviceLinkSendsTheCodeACancelOrNullWhileComposing() {
        loaded(web, ORIGIN + "/");
        post(web, "{\"type\":\"scan-device-link\"}");
        // The app first evaluates a script and waits for the page's answer; "false" lets the
        // scanner run.
        answer(web, "false");
        GmsBarcodeScanning.finishScan("https://inbox.harbor.example/#import=0123456789ABCDEF01", null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A scanned import link becomes an approve code: the characters after #import= are sent as
        // "approve.0123456789ABCDEF01".
        assertTrue(script(web).contains("'raldefen-device-link-scan',{detail:{value:\"approve.0123456789ABCDEF01\",cancelled:false}}"));
        post(web, "{\"type\":\"scan-device-link\"}");
        answer(web, "false");
        // A scan that returns no value is reported as cancelled.
        GmsBarcodeScanning.finishScan(null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(script(web).contains("{detail:{value:null,cancelled:true}}"));
        post(web, "{\"type\":\"scan-device-link\"}");
        // Answering "true" returns a null value that is not marked cancelled, straight away and
        // without a scan.
        answer(web, "true");
        assertTrue(script(web).contains("{detail:{value:null,cancelled:false}}"));
    }

    @Test
    public void notificationTapSetsThePageHashOnceTheTrustedPageHasLoaded() {
        signIn();
        String target = ACCOUNT + "/Qm8xTz3vRk5nWp2sLa7dYe:101/1700000001";
        // The tap carries the current sign-in's binding, which the activity checks before using
        // the target.
        Intent tap = new Intent(app(), MainActivity.class).setAction(MailNotifications.OPEN_MESSAGE)
            .setData(Uri.parse("raldefen-notification:" + target))
            .putExtra("binding", MailNotifications.preferences(app()).getString("binding", ""));
        var opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        WebView page = web(opened.get());
        // The hash is set by a replaceState script. The target is JSON-quoted inside it, so each
        // slash appears as \/.
        String expected = "history.replaceState(history.state,'',\"#notification=" + target.replace("/", "\\/") + "\")";
        // Nothing is evaluated before the page reports that it has finished loading.
        assertTrue(scripts(page).stream().noneMatch(s -> s.contains(expected)));
        loaded(page, ORIGIN + "/");
        assertTrue(scripts(page).get(0).startsWith(expected));
        // A second tap delivered to the running activity updates the hash at once, here with
        // message 102.
        opened.newIntent(tap.setData(Uri.parse("raldefen-notification:" + target.replace("101", "102"))));
        assertTrue(script(page).contains(":102\\/"));
    }

    @Test
    public void backgroundCheckTellsThePageAtMostEverySixHours() throws Exception {
        serve();
        releaseSigned();
        activity.finish();
        var prefs = app().getSharedPreferences("android-updates", 0);
        // Clearing the preferences drops any stored last-check time, and the next activity then
        // reports an available update.
        prefs.edit().clear().commit();
        WebView checked = web(Robolectric.buildActivity(MainActivity.class).setup().get());
        loaded(checked, ORIGIN + "/");
        String available = "'raldefen-android-update-state',{detail:{available:true}}";
        await(() -> scripts(checked).stream().anyMatch(s -> s.contains(available)));
        long last = prefs.getLong("lastAutoCheck", 0);
        // Moving the last check back 21,500,000 ms, just under six hours (21,600,000 ms), does not
        // start a new check, so the stored time stays as written.
        prefs.edit().putLong("lastAutoCheck", last - 21_500_000L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(last - 21_500_000L, prefs.getLong("lastAutoCheck", 0));
    }
}
