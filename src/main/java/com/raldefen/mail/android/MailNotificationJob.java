/*
 * Polls the server for new mail through JobScheduler and posts a notification for each new
 * message. configure keeps a persisted 15-minute periodic job and also asks for a one-shot run;
 * onStartJob reads the binding and the WebView session cookie, then runs sync on a background
 * thread and reports back on the main thread. sync sends the per-account cursors stored in
 * preferences, shows notifications under the MailNotifications class lock, and saves the advanced
 * cursors. The runs map holds a cancel flag for each running job id, so onStopJob can halt a sync
 * between rounds.
 */
package com.raldefen.mail.android;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MailNotificationJob extends JobService {
    private static final int IMMEDIATE = 204;
    private static final int PERIODIC = 205;
    /**
     * One shared thread, so syncs from the immediate and periodic jobs never overlap.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Maps each job id to the cancel flag of its current run; it is touched only in JobService
     * callbacks and in the posted completion, all on the main thread.
     */
    private final HashMap<Integer, AtomicBoolean> runs = new HashMap<>();

    static void configure(Context context, boolean enabled) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!enabled) {
            scheduler.cancel(IMMEDIATE);
            scheduler.cancel(PERIODIC);
            return;
        }
        // The periodic job is scheduled only when none is pending, so calling configure again does
        // not restart its period.
        if (scheduler.getPendingJob(PERIODIC) == null)
            scheduler.schedule(job(context, PERIODIC).setPersisted(true)
                .setPeriodic(15 * 60_000).build());
        request(context);
    }

    static void request(Context context) {
        String binding = MailNotifications.preferences(context).getString("binding", "");
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An immediate job that is already pending absorbs further requests, so a burst of pushes
        // produces one sync.
        if (MailNotifications.active(context, binding) && scheduler.getPendingJob(IMMEDIATE) == null)
            scheduler.schedule(job(context, IMMEDIATE).build());
    }

    private static JobInfo.Builder job(Context context, int identifier) {
        return new JobInfo.Builder(identifier,
            new ComponentName(context, MailNotificationJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        SharedPreferences preferences = MailNotifications.preferences(this);
        String binding = preferences.getString("binding", "");
        // Returning false reports that no work is in progress.
        if (!MailNotifications.active(this, binding)) return false;
        String cookie = CookieManager.getInstance()
            .getCookie(NavigationPolicy.ORIGIN);
        if (cookie == null || cookie.isEmpty()) return false;
        String userAgent = preferences.getString("userAgent", "");
        AtomicBoolean cancelled = new AtomicBoolean();
        // A new start stores a fresh flag for the same id, replacing any earlier one.
        runs.put(parameters.getJobId(), cancelled);
        IO.execute(() -> {
            boolean reschedule = sync(binding, cookie, userAgent, cancelled);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Two-argument remove succeeds only while this run's flag is still mapped; after
                // onStopJob or a newer start has taken the entry, jobFinished is skipped. Passing
                // true asks the scheduler to retry with backoff.
                if (runs.remove(parameters.getJobId(), cancelled))
                    jobFinished(parameters, reschedule);
            });
        });
        // True keeps the job alive until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean cancelled = runs.remove(parameters.getJobId());
        if (cancelled != null) cancelled.set(true);
        // Returning true asks the scheduler to run the stopped job again later.
        return true;
    }

    /**
     * Returns true when the job should be retried. It runs up to 4 request rounds and starts
     * another round only when the server reports more messages and notification budget remains; if
     * all 4 rounds are used, it returns true so the rest is fetched on the retry.
     */
    private boolean sync(String binding, String cookie, String userAgent,
        AtomicBoolean cancelled) {
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                if (cancelled.get() || !MailNotifications.active(this, binding)) return false;
                SharedPreferences preferences = MailNotifications.preferences(this);
                JSONObject cursors = new JSONObject(
                    preferences.getString("notificationCursors", "{}"));
                JSONArray accounts = load(cursors, cookie, userAgent);
                // Null means the server rejected the session with 401, 403 or 404, so the job ends
                // without a retry.
                if (accounts == null || cancelled.get()) return false;
                // This is the same lock the static synchronized methods of MailNotifications use,
                // so state cannot clear the binding while this round shows notifications and
                // writes cursors.
                synchronized (MailNotifications.class) {
                    if (!MailNotifications.active(this, binding)) return false;
                    JSONObject nextCursors = new JSONObject();
                    // The app keeps no more than 40 active notifications; for example, with 35
                    // already showing, this round may post 5.
                    int budget = 40 - getSystemService(NotificationManager.class)
                        .getActiveNotifications().length;
                    boolean more = false;
                    for (int index = 0; index < accounts.length(); index++) {
                        JSONObject account = accounts.getJSONObject(index);
                        String accountId = account.getString("accountId");
                        // An account with no uidNext keeps whatever cursor it had before.
                        if (!account.has("uidNext")) {
                            nextCursors.put(accountId, cursors.optJSONObject(accountId));
                            continue;
                        }
                        String uidValidity = account.getString("uidValidity");
                        String cursor = account.getString("uidNext");
                        JSONArray messages = account.getJSONArray("messages");
                        JSONObject previews = account.optJSONObject("previews");
                        for (int message = 0; message < messages.length(); message++) {
                            String key = messages.getString(message);
                            String target = MailNotifications.messageTarget(accountId, key,
                                uidValidity);
                            // One malformed id or key throws, which ends the round with a retry
                            // and leaves the saved cursors untouched.
                            if (target == null) throw new IOException("Invalid notification target");
                            if (budget <= 0) {
                                // When the budget runs out, the cursor becomes the UID after the
                                // colon of the first message not shown; for a key ending in
                                // ":1234" that is "1234", so the next sync resumes there.
                                cursor = key.substring(key.indexOf(':') + 1);
                                break;
                            }
                            MailNotifications.show(this, binding, target,
                                previews == null ? null : previews.optJSONObject(key));
                            budget -= 1;
                        }
                        nextCursors.put(accountId, new JSONObject()
                            .put("uidValidity", uidValidity)
                            .put("uidNext", cursor));
                        more |= account.optBoolean("more");
                    }
                    // If the cursors fail to save, the job is retried; messages shown again reuse
                    // their notification tags and replace the earlier notifications.
                    if (!preferences.edit().putString("notificationCursors",
                        nextCursors.toString()).commit()) return true;
                    if (more && budget > 0) continue;
                    return false;
                }
            } catch (Exception ignored) {
                // Any JSON, network or storage error reschedules the job.
                return true;
            }
        }
        // Reached only after all 4 rounds ended with more messages pending.
        return true;
    }

    /**
     * POSTs the cursors with previews requested and returns the response's accounts array.
     * Redirects are refused, and the session cookie and user agent are sent by hand.
     */
    private JSONArray load(JSONObject cursors, String cookie, String userAgent)
        throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            NavigationPolicy.ORIGIN + "/api/mail/notification-sync").openConnection();
        try {
            byte[] body = new JSONObject().put("cursors", cursors).put("previews", true)
                .toString().getBytes(StandardCharsets.UTF_8);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(35_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Origin", NavigationPolicy.ORIGIN);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // Auth and not-found statuses map to null, which stops retries; any other non-200
            // status throws, which leads to a retry.
            if (status == 401 || status == 403 || status == 404) return null;
            if (status != 200) throw new IOException("Notification sync unavailable");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4_096];
                while (true) {
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // The check runs before each write, so the body never exceeds 262,144 bytes;
                    // for example, 260,000 bytes already buffered plus a 4,096-byte read is
                    // rejected.
                    if (output.size() + count > 262_144)
                        throw new IOException("Invalid notification response");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("accounts");
            }
        } finally {
            connection.disconnect();
        }
    }
}
