/*
 * A single screen that checks for a newer release, downloads it, verifies it again and hands it to
 * the system package installer. onCreate builds the layout in code and starts a check. The one
 * action button then routes to check, download or install, based on the shared fields policy and
 * apk. Each network or file step runs on one background thread and posts its result back with
 * runOnUiThread, guarded by isDestroyed. Any exception goes to failure, which clears that state,
 * so the next press checks again.
 */
package com.raldefen.mail.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdatesActivity extends Activity {
    /**
     * A single thread runs check, download and verify in order, so two of these jobs never
     * overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * This flag is passed to client.download, and onDestroy sets it, so a running download can see
     * that the screen has closed.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private UpdateClient client;
    /**
     * policy holds the last release found by a check. apk is set only once a file for that release
     * is downloaded or already present.
     */
    private UpdatePolicy policy;
    private File apk;
    private boolean arabic;
    /**
     * Set when the settings screen is opened for the install permission, and consumed once by
     * onResume.
     */
    private boolean permissionPending;
    /**
     * Read and written only on the UI thread. It stops button presses while a job runs.
     */
    private boolean busy;
    private TextView details, status;
    private ProgressBar progress;
    private Button action;

    /**
     * Picks the Arabic string only when the intent's locale extra is exactly "ar". A missing or
     * other locale gives English and a left-to-right layout.
     */
    private String text(final String en, final String ar) { return arabic ? ar : en; }

    @Override public void onCreate(final Bundle saved) {
        super.onCreate(saved);
        arabic = "ar".equals(getIntent().getStringExtra("locale"));
        final boolean light = "light".equals(getIntent().getStringExtra("theme"));
        final int foreground = light ? Color.rgb(23, 32, 51) : Color.rgb(237, 243, 252);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(32, 32, 32, 32);
        root.setBackgroundColor(light ? Color.rgb(243, 246, 250) : Color.rgb(11, 23, 41));
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Padding is rebuilt from the base of 32 plus the system window insets. For example, a top
        // inset of 48 gives a top padding of 80. Returning the inset leaves it unconsumed.
        root.setOnApplyWindowInsetsListener((view, inset) -> { view.setPadding(32 + inset.getSystemWindowInsetLeft(), 32 + inset.getSystemWindowInsetTop(), 32 + inset.getSystemWindowInsetRight(), 32 + inset.getSystemWindowInsetBottom()); return inset; });
        final TextView title = new TextView(this); title.setText(text("Raldefen Mail updates", "تحديثات Raldefen Mail")); title.setTextSize(24); title.setTextColor(foreground); title.setGravity(Gravity.CENTER); root.addView(title);
        details = new TextView(this); details.setTextColor(foreground); details.setTextSize(14); details.setGravity(Gravity.CENTER); details.setPadding(0, 24, 0, 24); root.addView(details);
        // A maximum of 100 lets the download's percent values be used directly as progress.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 12));
        status = new TextView(this); status.setTextColor(foreground); status.setGravity(Gravity.CENTER); status.setTextSize(16); status.setPadding(0, 24, 0, 24); root.addView(status);
        // Installs a verified file, downloads a newer release, or checks again
        action = new Button(this); action.setOnClickListener(view -> { if (busy) return; if (apk != null) install(); else if (policy != null && policy.versionCode > BuildConfig.VERSION_CODE) download(); else check(); }); root.addView(action);
        final Button back = new Button(this); back.setText(text("Back to mail", "العودة للبريد")); back.setOnClickListener(view -> finish()); root.addView(back);
        setContentView(root);
        client = new UpdateClient(this);
        // Checking at once means the screen opens showing a result rather than an idle button.
        check();
    }

    /**
     * Sets the shared busy state. download switches the bar to determinate right after calling
     * this.
     */
    private void working(final String message) {
        busy = true; status.setText(message); progress.setVisibility(View.VISIBLE); progress.setIndeterminate(true); action.setEnabled(false);
    }

    private void check() {
        // Clearing policy and apk first means the button handler starts from a check again until
        // this one succeeds.
        policy = null; apk = null; details.setText(text("Installed version: ", "الإصدار الحالي: ") + BuildConfig.VERSION_NAME); action.setText(text("Check for updates", "البحث عن تحديثات"));
        working(text("Checking for updates…", "جارٍ البحث عن تحديثات…"));
        executor.execute(() -> {
            try {
                // Any exception here, or from client.downloaded below, ends in failure.
                final UpdatePolicy latest = client.check();
                // This uses the same cutoff, the installed version code, as the button handler and
                // the up-to-date branch below.
                final File pending = latest.versionCode > BuildConfig.VERSION_CODE ? client.downloaded(latest) : null;
                runOnUiThread(() -> {
                    // The activity may be destroyed by the time this posted block runs, so its
                    // views are left untouched then.
                    if (isDestroyed()) return;
                    policy = latest; apk = pending; busy = false; progress.setVisibility(View.GONE); action.setEnabled(true);
                    // Equal version codes count as up to date. For example, installed 12 and
                    // latest 12 shows "Check again".
                    if (latest.versionCode <= BuildConfig.VERSION_CODE) { status.setText(text("You're up to date", "التطبيق محدّث")); action.setText(text("Check again", "تحقّق مرة أخرى")); return; }
                    // Appends to the installed-version line that check wrote into details.
                    details.append(text("\nNew version: ", "\nالإصدار الجديد: ") + latest.versionName);
                    status.setText(pending == null ? text("An update is available", "يتوفر تحديث جديد") : text("Verified update ready to install", "التحديث الموثّق جاهز للتثبيت"));
                    action.setText(pending == null ? text("Download update", "تنزيل التحديث") : text("Install update", "تثبيت التحديث"));
                });
            } catch (final Exception exception) { failure(); }
        });
    }

    private void download() {
        // Replaces the indeterminate bar set by working with one that starts at 0.
        working(text("Downloading verified update…", "جارٍ تنزيل التحديث الموثّق…")); progress.setIndeterminate(false); progress.setProgress(0);
        executor.execute(() -> {
            try {
                // The progress callback is called off the UI thread, so each update is posted back
                // before it changes views.
                final File downloaded = client.download(policy, cancelled, percent -> runOnUiThread(() -> { if (!isDestroyed()) { progress.setProgress(percent); status.setText(text("Downloading · ", "جارٍ التنزيل · ") + percent + "%"); } }));
                // Storing apk makes the next button press route to install.
                runOnUiThread(() -> { if (isDestroyed()) return; apk = downloaded; busy = false; progress.setVisibility(View.GONE); action.setEnabled(true); action.setText(text("Install update", "تثبيت التحديث")); status.setText(text("Signature and file verified. Android will ask you to confirm installation.", "تم التحقق من التوقيع والملف. سيطلب أندرويد موافقتك على التثبيت.")); });
            } catch (final Exception exception) { failure(); }
        });
    }

    private void install() {
        working(text("Verifying update…", "جارٍ التحقق من التحديث…"));
        executor.execute(() -> {
            try {
                // The file is verified again just before installing. A failed verification skips
                // the installer and clears apk through failure.
                client.verify(policy, apk);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false; progress.setVisibility(View.GONE); action.setEnabled(true);
                    // Without the install permission, send the user to settings; onResume retries afterwards
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        permissionPending = true; status.setText(text("Android needs your permission for this app to request installation. Return here after choosing.", "يحتاج أندرويد موافقتك للسماح لهذا التطبيق بطلب التثبيت. ارجع لهذه الشاشة بعد اختيارك."));
                        // The "package:" URI opens the unknown-sources setting for this app only.
                        try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
                        catch (final ActivityNotFoundException exception) { permissionPending = false; status.setText(text("Android did not allow installation on this device.", "أندرويد لم يسمح بالتثبيت على هذا الجهاز.")); }
                        // The status text stays shown. onResume launches the install once the user
                        // returns.
                        return;
                    }
                    launchInstaller();
                });
            } catch (final Exception exception) { failure(); }
        });
    }

    private void launchInstaller() {
        // The authority is the package name plus ".updates". It must match a FileProvider declared
        // for this app.
        final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
        // The read grant lets the installer open the content URI for the file.
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(intent); status.setText(text("Confirm installation in Android. Your account data stays in place.", "أكّد التثبيت في أندرويد. بيانات حساباتك تظل محفوظة.")); }
        catch (final ActivityNotFoundException exception) { status.setText(text("No package installer is available.", "مثبّت التطبيقات غير متاح.")); }
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is cleared before the permission test, so returning without granting does not
        // loop. install verifies the file again before launching.
        if (permissionPending) { permissionPending = false; if (getPackageManager().canRequestPackageInstalls()) install(); }
    }

    /**
     * May be called from the background thread, so all view and state changes are posted to the UI
     * thread.
     */
    private void failure() { runOnUiThread(() -> { if (isDestroyed()) return; busy = false; policy = null; apk = null; progress.setVisibility(View.GONE); action.setEnabled(true); action.setText(text("Try again", "حاول مرة أخرى")); status.setText(text("Update unavailable or verification failed. Check your connection and try again.", "التحديث غير متاح أو لم ينجح التحقق منه. راجع اتصالك وحاول مرة أخرى.")); }); }
    /**
     * The cancel flag is set before shutdownNow interrupts the running task.
     */
    @Override protected void onDestroy() { cancelled.set(true); executor.shutdownNow(); super.onDestroy(); }
}
