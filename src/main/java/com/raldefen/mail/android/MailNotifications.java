/*
 * Keeps mail-notification state in the private "mail-notifications" preferences: the authenticated
 * flag, a random binding id, locale, user agent, sync cursors and a cache of the last push
 * registration. state sets these whenever the session turns on or off; a new binding is made on
 * each activation, so pushes, jobs and notification taps tied to an older binding are rejected by
 * active or openTarget. refreshToken registers the push token with the server, show posts a
 * notification and openTarget validates a tapped one. The static synchronized methods lock on this
 * class, as the sync job's lock does.
 */
package com.raldefen.mail.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MailNotifications {
    static final String OPEN_MESSAGE = "com.raldefen.mail.android.OPEN_MESSAGE";

    private static final String CHANNEL = "mail-arrivals";
    private static final int ID = 100;
    /**
     * One thread, so push-device registrations run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mail-notifications", Context.MODE_PRIVATE);
    }

    /**
     * True only if the POST_NOTIFICATIONS permission is granted on Android 13 and later,
     * notifications are enabled for the app, and the channel is not blocked; a channel that does
     * not exist yet counts as allowed, since show creates it.
     */
    static boolean permitted(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED)
            && manager.areNotificationsEnabled()
            && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Creating a channel whose id already exists leaves the user's settings for it unchanged, so
     * calling this before every notification is harmless.
     */
    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL,
                context.getString(R.string.mail_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    static synchronized void state(Context context, boolean active, String locale,
        String userAgent) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = preferences(app);
        // Activation keeps an existing binding or creates a new UUID, while deactivation stores
        // "", so each logout-and-login cycle yields a new binding.
        String previous = active ? preferences.getString("binding", "") : "";
        String binding = active && previous.isEmpty() ? UUID.randomUUID().toString() : previous;
        // commit writes synchronously, so the job configuration and the active checks below
        // already see the new values.
        preferences.edit()
            .putBoolean("authenticated", active)
            .putString("binding", binding)
            .putString("locale", locale)
            .putString("userAgent", userAgent)
            .commit();
        if (!active) app.getSystemService(NotificationManager.class).cancelAll();
        MailNotificationJob.configure(app, active && permitted(app));
        if (active && permitted(app))
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> refreshToken(app, token));
    }

    /**
     * Reads preferences and the WebView cookie on the main thread, then does the network work on
     * the IO thread. Tokens that are null or longer than 4,096 characters are ignored.
     */
    static void refreshToken(Context context, String token) {
        Context app = context.getApplicationContext();
        if (token == null || token.length() > 4_096) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            SharedPreferences preferences = preferences(app);
            if (!preferences.getBoolean("authenticated", false) || !permitted(app)) return;
            String binding = preferences.getString("binding", "");
            String userAgent = preferences.getString("userAgent", "");
            String cookie = CookieManager.getInstance().getCookie(NavigationPolicy.ORIGIN);
            if (binding.isEmpty() || cookie == null || cookie.isEmpty()) return;
            IO.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    // The binding is checked again because state may have changed it between the
                    // post and this task.
                    if (!binding.equals(preferences(app).getString("binding", ""))) return;
                    // Only a Base64 SHA-256 digest of the cookie is stored, which is enough to
                    // notice a new session.
                    String session = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(cookie.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                    // Registration is skipped when binding, token and session all match the last
                    // success and that success is under an hour old (60 × 60,000 = 3,600,000 ms).
                    boolean cached = binding.equals(preferences.getString("registeredBinding", ""))
                        && token.equals(preferences.getString("registeredToken", ""))
                        && session.equals(preferences.getString("registeredSession", ""))
                        && System.currentTimeMillis() - preferences.getLong("registeredAt", 0)
                        < 60 * 60_000;
                    if (cached) return;
                    byte[] body = new JSONObject()
                        .put("token", token)
                        .put("binding", binding)
                        .put("locale", preferences.getString("locale", "en"))
                        .toString().getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL(NavigationPolicy.ORIGIN + "/api/mail/push-device")
                        .openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(10_000);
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
                    // The cache is written only after a 200 response and only if the binding is
                    // still current; on failure the next call registers again.
                    if (connection.getResponseCode() == 200
                        && binding.equals(preferences.getString("binding", "")))
                        preferences.edit()
                            .putString("registeredBinding", binding)
                            .putString("registeredToken", token)
                            .putString("registeredSession", session)
                            .putLong("registeredAt", System.currentTimeMillis())
                            .commit();
                } catch (Exception ignored) {
                    // Registration failures are ignored.
                } finally {
                    if (connection != null) connection.disconnect();
                }
            });
        });
    }

    /**
     * Null or empty bindings are never active; otherwise the user must be authenticated, the
     * binding must be the stored one, and posting must be permitted.
     */
    static boolean active(Context context, String binding) {
        SharedPreferences preferences = preferences(context);
        return binding != null && !binding.isEmpty()
            && preferences.getBoolean("authenticated", false)
            && binding.equals(preferences.getString("binding", ""))
            && permitted(context);
    }

    /**
     * Each part must match a strict shape: the account is a UUID, the key is 22 URL-safe
     * characters, a colon and a UID of 1 to 10 digits without a leading zero, and uidValidity has
     * the same numeric form. None of the parts can contain "/", so the joined target splits back
     * into exactly three pieces.
     */
    static String messageTarget(String accountId, String key, String uidValidity) {
        if (accountId == null || key == null || uidValidity == null
            || !accountId.matches("[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}")
            || !key.matches("[A-Za-z0-9_-]{22}:[1-9][0-9]{0,9}")
            || !uidValidity.matches("[1-9][0-9]{0,9}")) return null;
        return accountId + '/' + key + '/' + uidValidity;
    }

    static String openTarget(Context context, Intent intent) {
        if (intent == null || !OPEN_MESSAGE.equals(intent.getAction())) return null;
        SharedPreferences preferences = preferences(context);
        String binding = preferences.getString("binding", "");
        if (!preferences.getBoolean("authenticated", false)
            || binding.isEmpty() || !binding.equals(intent.getStringExtra("binding")))
            return null;
        String data = intent.getDataString();
        if (data == null || !data.startsWith("raldefen-notification:")) return null;
        // With limit -1, trailing empty pieces are kept, so a value such as "a/b/" gives 3 parts
        // whose last one then fails validation.
        String[] parts = data.substring("raldefen-notification:".length()).split("/", -1);
        return parts.length == 3 ? messageTarget(parts[0], parts[1], parts[2]) : null;
    }

    static synchronized void show(Context context, String binding, String target,
        JSONObject preview) {
        SharedPreferences preferences = preferences(context);
        // Checked again here because the binding may have changed since the caller's check.
        if (!active(context, binding)) return;
        channel(context);
        boolean arabic = "ar".equals(preferences.getString("locale", "en"));
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The target goes in the data URI, which makes each message's PendingIntent distinct even
        // though every one uses request code 0; the binding extra lets openTarget reject taps from
        // an earlier session.
        intent.setAction(OPEN_MESSAGE)
            .setData(Uri.parse("raldefen-notification:" + target))
            .putExtra("binding", binding);
        PendingIntent open = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The body is localized for the "ar" locale and is English otherwise.
        String body = arabic ? "وصل بريد جديد. افتح Harbor Inbox لعرضه."
            : "You have new mail. Open Harbor Inbox to view it.";
        Notification.Builder notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_mail_notification)
            .setContentTitle("Harbor Inbox")
            .setContentText(body)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_EMAIL)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open);
        if (preview != null) {
            String sender = preview.optString("sender", "");
            String subject = preview.optString("subject", "");
            String snippet = preview.optString("snippet", "");
            // When all three preview fields are empty, the generic title and body stay.
            if (!sender.isEmpty() || !subject.isEmpty() || !snippet.isEmpty()) {
                // The lock-screen copy carries only the generic title and body, with none of the
                // preview text.
                Notification publicVersion = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_mail_notification)
                    .setContentTitle("Harbor Inbox")
                    .setContentText(body)
                    .setContentIntent(open)
                    .build();
                // For example, sender "", subject "Hi" and snippet "See you" give the app title,
                // the text "Hi" and the expanded text "Hi\nSee you".
                String title = sender.isEmpty() ? "Harbor Inbox" : sender;
                String text = subject.isEmpty() ? snippet : subject;
                notification.setPublicVersion(publicVersion).setContentTitle(title);
                if (!text.isEmpty()) notification.setContentText(text);
                if (!snippet.isEmpty())
                    notification.setStyle(new Notification.BigTextStyle()
                        .bigText(subject.isEmpty() ? snippet : subject + '\n' + snippet));
            }
        }
        // The tag is the target and the id is fixed at 100, so posting the same message again
        // replaces its notification rather than adding one.
        context.getSystemService(NotificationManager.class).notify(target, ID, notification.build());
    }
}
