/*
 * Shared helpers for the Robolectric tests. They locate the activity's WebView and overlay,
 * imitate the page's load cycle, bridge posts and script answers, and poll the main looper until
 * background work settles. The content frame must hold the WebView at index 0 and the overlay at
 * index 1, since every lookup depends on that order. serve and log run a replacement mail server
 * in a separate JVM, with its data file and log under target/server. releaseSigned installs
 * matching signing certificates for the update tests.
 */
package com.raldefen.mail.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** Plays the page, the device and the user for the tests, and starts the replacement server. */
final class Harness {
    /**
     * Session cookie the tests set for the trusted origin; the server log lines the tests wait for
     * include it.
     */
    static final String SESSION = "session=4f1c2a9e7b3d";
    /**
     * Account id that the tests expect in message targets and stored cursors.
     */
    static final String ACCOUNT = "9642c8c7-0854-409e-88d2-3e8554e2c002";
    /** The server's data file for these tests, a copy of stubs/server/mail.json they may change. */
    static final File MAIL = new File("target/server/mail.json");
    static final File LOG = new File("target/server/server.log");
    /**
     * Started at most once per JVM and then shared by every test class.
     */
    private static Process server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ViewGroup frame(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) frame(activity).getChildAt(0);
    }

    static ViewGroup overlay(Activity activity) {
        return (ViewGroup) frame(activity).getChildAt(1);
    }

    /**
     * Returns the text of the TextView at index in parent; the overlay keeps its status message at
     * index 2.
     */
    static String text(ViewGroup parent, int index) {
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }

    /** The WebView starts and finishes loading url. */
    static void loaded(WebView web, String url) {
        // loadUrl records the URL, the client callbacks then act out the start and the finish, and
        // idling runs whatever they posted to the main thread.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    /** The trusted page posts json through the bridge from its main frame. */
    static JavaScriptReplyProxy post(WebView web, String json) {
        // Posts as the trusted origin's main frame to the object named RaldefenAndroid, and
        // returns the reply proxy whose replies the tests read.
        return WebViewCompat.postFromPage(web, "RaldefenAndroid", NavigationPolicy.ORIGIN, true, json);
    }

    static String script(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    static List<String> scripts(WebView web) {
        // Every script the WebView evaluated, in order, taken from the ScriptLog shadow attached
        // to it.
        return ((ScriptLog) Shadow.extract(web)).scripts;
    }

    /**
     * Builds a GET request with no headers that is not a redirect; mainFrame and gesture choose
     * which navigation rules apply.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page answers the script last evaluated with value. */
    static void answer(WebView web, String value) {
        // Idling afterwards runs any follow-up work the callback posted, such as going back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        ShadowLooper.idleMainLooper();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds, idling the main looper on each pass so callbacks
        // posted from background threads run before the condition is checked. On timeout it throws
        // AssertionError.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    static void drain(Class<?> owner) throws Exception {
        ShadowLooper.idleMainLooper();
        // Reads the class's static IO executor by reflection. Submitting an empty task and waiting
        // on it returns once that task has run, and the final idle handles any results posted back
        // to the main thread.
        Field io = owner.getDeclaredField("IO");
        io.setAccessible(true);
        ((ExecutorService) io.get(null)).submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** Restores the data file and starts the server once, in its own process (not under Conscrypt). */
    static void serve() throws Exception {
        // The data file is restored on every call, so each test starts from the stub copy even
        // though the server keeps running.
        Files.copy(new File("stubs/server/mail.json").toPath(), MAIL.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (server != null) return;
        // Runs the server with this JVM's java binary and class path, and merges its output into
        // the log file.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "quillnet.ReplacementServer", "target/server", MAIL.getPath())
            .redirectErrorStream(true).redirectOutput(LOG).start();
        // The hook stops the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The server counts as started once it has logged "listening".
        await(() -> log().contains("listening"));
    }

    static String log() {
        try {
            return new String(Files.readAllBytes(LOG.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable log counts as empty, so polling simply goes on.
            return "";
        }
    }

    static void signIn() {
        // Grants the notification permission, sets the session cookie, reports a signed-in page in
        // English, then idles so posted work runs.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie(NavigationPolicy.ORIGIN, SESSION);
        MailNotifications.state(app(), true, "en", "test");
        ShadowLooper.idleMainLooper();
    }

    /**
     * The installed app carries the release key's certificate. Robolectric cannot collect an APK's
     * signers, so the download paths get what it parses from update.apk with its JAR signer.
     */
    static void releaseSigned() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/server/release.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        // After this, the installed package reports the release certificate.
        var packages = shadowOf(app().getPackageManager());
        packages.getInternalMutablePackageInfo(app().getPackageName()).signingInfo =
            signing(keys.getCertificate("release").getEncoded());
        File apk = new File("target/server/update.apk");
        PackageInfo info = app().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        try (JarFile jar = new JarFile(apk)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // A JAR entry's certificates are only available after its data has been read to the
            // end.
            jar.getInputStream(manifest).readAllBytes();
            info.signingInfo = signing(manifest.getCertificates()[0].getEncoded());
        }
        // Both stages of the download path report the update's signers, because the archive parser
        // here cannot supply them itself.
        for (String name : new String[] {"pending.apk", "verified.apk"})
            packages.setPackageArchiveInfo(new File(app().getFilesDir(), "updates/" + name).getAbsolutePath(), info);
    }

    private static SigningInfo signing(byte[] certificate) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate)});
        return signing;
    }
}
