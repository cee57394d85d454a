/*
 * Robolectric tests of app updates. One plays the page's updates message, then clicks
 * UpdatesActivity's action button through download, verification, the unknown-sources settings and
 * the installer hand-off. The other checks that UpdateClient drops a download once the installed
 * app's signing info is gone.
 */
package com.raldefen.mail.android;

import static com.raldefen.mail.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Before
    public void setUp() throws Exception {
        serve();
        releaseSigned();
    }

    @Test
    public void pageOpensUpdatesThatDownloadVerifyAndHandTheApkToTheInstaller() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(web(main), NavigationPolicy.ORIGIN + "/");
        post(web(main), "{\"type\":\"updates\",\"locale\":\"en\",\"theme\":\"light\"}");
        answer(web(main), "false");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdatesActivity.class.getName(), started.getComponent().getClassName());

        UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class, started).setup().get();
        // Views are taken by position, with the status text at child 3 and the action button at
        // child 4, so reordering the layout breaks these lookups.
        ViewGroup root = (ViewGroup) ((ViewGroup) updates.findViewById(android.R.id.content)).getChildAt(0);
        Button action = (Button) root.getChildAt(4);
        await(() -> text(root, 3).equals("An update is available"));
        // The same button advances every step, and each await waits for that step's status line
        // before the next click.
        action.performClick();
        await(() -> text(root, 3).startsWith("Signature and file verified"));

        action.performClick();
        await(() -> text(root, 3).startsWith("Android needs your permission"));
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(updates).getNextStartedActivity().getAction());
        // Until install permission is granted, the click opens the unknown-app-sources settings;
        // granting it lets the next click reach the installer.
        shadowOf(updates.getPackageManager()).setCanRequestPackageInstalls(true);
        action.performClick();
        await(() -> text(root, 3).startsWith("Confirm installation"));
        Intent install = shadowOf(updates).getNextStartedActivity();
        // The installer receives a content URI under the package's .updates authority, with read
        // permission granted, rather than a file path.
        assertEquals("content://" + app().getPackageName() + ".updates/updates/verified.apk", install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void updateClientKeepsOnlyFilesSignedLikeTheInstalledApp() throws Exception {
        UpdateClient client = new UpdateClient(app());
        UpdatePolicy policy = client.check();
        File apk = client.download(policy, new AtomicBoolean(), percent -> { });
        assertEquals(apk, client.downloaded(policy));
        // Clearing signingInfo makes check throw SecurityException, and the test then expects the
        // earlier download to be gone from the client and from disk.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signingInfo = null;
        assertThrows(SecurityException.class, client::check);
        assertNull(client.downloaded(policy));
        assertFalse(apk.exists());
    }
}
