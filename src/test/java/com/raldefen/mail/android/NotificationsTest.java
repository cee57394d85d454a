/*
 * Tests the notification path end to end against the replacement server. The page's sign-in state
 * creates or clears a binding and schedules sync jobs. Firebase tokens and pushes reach
 * MailMessagingService, and MailNotificationJob fetches mail, posts notifications and stores
 * per-account cursors. The binding, a 36-character value kept in MailNotifications' preferences,
 * ties tokens, pushes and notification taps to one sign-in. Tests observe the effects through
 * those preferences, JobScheduler, NotificationManager and the server log. Because setUp restores
 * the server's data file before each test, a test may rewrite it freely.
 */
package com.raldefen.mail.android;

import static com.raldefen.mail.android.Harness.*;
import static com.raldefen.mail.android.NavigationPolicy.ORIGIN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final JobScheduler jobs = app().getSystemService(JobScheduler.class);
    private final NotificationManager manager = app().getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        serve();
    }

    private String binding() {
        // Returns an empty string when no sign-in is bound.
        return MailNotifications.preferences(app()).getString("binding", "");
    }

    @Test
    public void pageSignInStateBindsSchedulesAndAsksForPermissionOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        loaded(web, ORIGIN + "/");
        // A signed-in state asks for the notification permission but schedules nothing while the
        // permission is missing.
        post(web, "{\"type\":\"notification-state\",\"authenticated\":true,\"locale\":\"ar\"}");
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        String binding = binding();
        // The new binding is 36 characters long.
        assertEquals(36, binding.length());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        post(web, "{\"type\":\"notification-state\",\"authenticated\":true}");
        // Once the permission is granted, a repeated state asks for nothing new and keeps the same
        // binding.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(binding, binding());
        // With the permission granted, jobs 204 and 205 are scheduled.
        assertNotNull(jobs.getPendingJob(204));
        assertNotNull(jobs.getPendingJob(205));
        jobs.cancel(204);
        // A new-mail message from the page puts the cancelled job 204 back.
        post(web, "{\"type\":\"new-mail\"}");
        assertNotNull(jobs.getPendingJob(204));
        // Signing out clears the binding and cancels all jobs, and later new-mail messages
        // schedule nothing.
        post(web, "{\"type\":\"notification-state\",\"authenticated\":false}");
        assertEquals("", binding());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        post(web, "{\"type\":\"new-mail\"}");
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void pushTokenIsRegisteredWithTheSessionAndCachedForAnHour() throws Exception {
        signIn();
        // drain waits for the registration queued on the IO executor.
        drain(MailNotifications.class);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The server logs each registration with its session, token, binding and locale.
        String line = "push-device: session " + SESSION + " token " + token + " binding " + binding() + " locale en";
        await(() -> log().contains(line));
        Intent newToken = new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", token);
        Robolectric.buildService(MailMessagingService.class, newToken).create().startCommand(0, 1);
        drain(MailNotifications.class);
        // split with limit -1 yields one more piece than there are matches, so one logged line
        // gives 2 pieces and a count of 1. The same token within the hour is not sent again.
        assertEquals(1, log().split(line, -1).length - 1);
        var preferences = MailNotifications.preferences(app());
        // Moving registeredAt back one hour (3,600,000 ms) makes the same token register a second
        // time.
        preferences.edit().putLong("registeredAt", preferences.getLong("registeredAt", 0) - 3_600_000L).commit();
        Robolectric.buildService(MailMessagingService.class, newToken).create().startCommand(0, 2);
        await(() -> log().split(line, -1).length - 1 == 2);
    }

    @Test
    public void pushesForTheCurrentBindingOrDeletedMessagesRequestASync() {
        signIn();
        jobs.cancelAll();
        // A push for an older binding is ignored.
        push(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("event", "new-mail").putExtra("binding", "old"));
        assertNull(jobs.getPendingJob(204));
        push(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("event", "new-mail").putExtra("binding", binding()));
        assertNotNull(jobs.getPendingJob(204));
        jobs.cancelAll();
        // A deleted_messages push carries no binding and still requests a sync.
        push(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("message_type", "deleted_messages"));
        assertNotNull(jobs.getPendingJob(204));
    }

    private static void push(Intent intent) {
        Robolectric.buildService(MailMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs one sync as job 204. onStartJob returns true because the work goes on in the
     * background, and the helper waits until the job reports finished.
     */
    private MailNotificationJob sync() throws Exception {
        var job = Robolectric.buildService(MailNotificationJob.class).create().get();
        assertTrue(job.onStartJob(new JobParameters(null, "", 204, new PersistableBundle(), null, null, 0,
            false, false, false, null, null, null)));
        await(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    private String cursors() {
        // Cursors are a JSON object keyed by account, and "{}" is returned when none is stored.
        return MailNotifications.preferences(app()).getString("notificationCursors", "{}");
    }

    @Test
    public void syncPostsNotificationsWithPreviewsAndStoresTheCursor() throws Exception {
        signIn();
        assertFalse(shadowOf(sync()).getIsRescheduleNeeded());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Two notifications are posted, and the cursor moves on to uidNext 103 for the account's
        // uidValidity.
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "Mira Okafor".equals(n.extras.getString(Notification.EXTRA_TITLE))
            && "Harbour tour on Friday".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        assertEquals("{\"" + ACCOUNT + "\":{\"uidValidity\":\"1700000001\",\"uidNext\":\"103\"}}", cursors());
    }

    @Test
    public void syncKeepsFortyOnScreenAndResumesAtTheFirstUnshown() throws Exception {
        signIn();
        Notification other = new Notification.Builder(app(), "mail-arrivals").setSmallIcon(R.drawable.ic_mail_notification).build();
        // 39 other notifications leave room for one more under the limit of 40.
        for (int i = 0; i < 39; i++) manager.notify("other" + i, 1, other);
        assertFalse(shadowOf(sync()).getIsRescheduleNeeded());
        assertEquals(40, shadowOf(manager).getAllNotifications().size());
        // Only one message was shown, so the cursor stops at 102 rather than 103.
        assertTrue(cursors().contains("\"uidNext\":\"102\""));
    }

    @Test
    public void syncEndsOnARefusedSessionAndRetriesOtherFailures() throws Exception {
        signIn();
        CookieManager.getInstance().setCookie(ORIGIN, "session=expired");
        // A refused session finishes the job without asking for a reschedule.
        assertFalse(shadowOf(sync()).getIsRescheduleNeeded());
        CookieManager.getInstance().setCookie(ORIGIN, SESSION);
        String mail = new String(Files.readAllBytes(MAIL.toPath()), "UTF-8");
        // With the message identifier replaced by "short", the job asks to be rescheduled and
        // stores no cursor.
        Files.write(MAIL.toPath(), mail.replace("Qm8xTz3vRk5nWp2sLa7dYe", "short").getBytes("UTF-8"));
        assertTrue(shadowOf(sync()).getIsRescheduleNeeded());
        assertEquals("{}", cursors());
        // Prefixing the first account id with "0" also leads to a reschedule.
        Files.write(MAIL.toPath(), mail.replace("\"accounts\": [\"", "\"accounts\": [\"0").getBytes("UTF-8"));
        assertTrue(shadowOf(sync()).getIsRescheduleNeeded());
    }

    @Test
    public void targetsAndBindingsMatchOnlyTheCurrentSignIn() {
        // A leading zero, in either the UID or the uidValidity, gives no target.
        assertNull(MailNotifications.messageTarget(ACCOUNT, "Qm8xTz3vRk5nWp2sLa7dYe:0101", "1"));
        assertNull(MailNotifications.messageTarget(ACCOUNT, "Qm8xTz3vRk5nWp2sLa7dYe:1", "01"));
        String target = ACCOUNT + "/Qm8xTz3vRk5nWp2sLa7dYe:1/1";
        Intent tap = new Intent(MailNotifications.OPEN_MESSAGE, Uri.parse("raldefen-notification:" + target));
        signIn();
        String binding = binding();
        // openTarget returns the target only when the tap's binding matches the current one; a
        // target with a trailing slash also gives null.
        assertNull(MailNotifications.openTarget(app(), tap.putExtra("binding", "old")));
        assertEquals(target, MailNotifications.openTarget(app(), tap.putExtra("binding", binding)));
        assertNull(MailNotifications.openTarget(app(), tap.setData(Uri.parse("raldefen-notification:" + target + "/"))));
        assertTrue(MailNotifications.active(app(), binding));
        // Reporting the same signed-in state again keeps the binding.
        MailNotifications.state(app(), true, "en", "test");
        assertEquals(binding, binding());
        shadowOf(manager).setNotificationsEnabled(false);
        // Turning notifications off makes the binding inactive.
        assertFalse(MailNotifications.active(app(), binding));
        // Signing out clears the binding, and the empty binding is not active.
        MailNotifications.state(app(), false, "en", "test");
        assertEquals("", binding());
        assertFalse(MailNotifications.active(app(), ""));
    }
}
