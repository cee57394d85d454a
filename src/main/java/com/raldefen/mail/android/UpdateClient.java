/*
 * Fetches a signed release manifest and verifies it with the public key of the certificate this
 * app is signed with. It then stores the accepted sequence and payload digest in private
 * preferences. `download` streams the named APK into pending.apk, checks it, and renames it to
 * verified.apk, which `downloaded` later rechecks. Each file check requires the policy to match
 * the stored sequence and digest, so `check` must succeed first, and accepting a newer manifest
 * makes older retained files fail and get deleted.
 */
package com.raldefen.mail.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

final class UpdateClient {
    final String base;
    private final Context context;

    /**
     * Keeps the application context so the client does not hold the caller's Activity.
     */
    UpdateClient(Context c) { context = c.getApplicationContext(); base = "https://downloads.quillnet.example/client/android/preview/"; }

    /**
     * From API 28 the current APK signers come from signingInfo, which is null when not requested.
     * Older releases use the legacy signatures array.
     */
    private Signature[] signers(PackageInfo p) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return p.signingInfo == null ? null : p.signingInfo.getApkContentsSigners();
        return p.signatures;
    }
    /**
     * Must match what `signers` reads, or the array it returns is null.
     */
    private int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Zero or several signers throw, so `check` and `verify` cannot proceed on such an install.
     */
    private byte[] ownCertificate() throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), signatureFlags());
        Signature[] certificates = signers(info);
        if (certificates == null || certificates.length != 1) throw new SecurityException();
        return certificates[0].toByteArray();
    }

    private HttpURLConnection connection(String file) throws Exception {
        // The URL is rebuilt from the base and the file, then rechecked, so a file value cannot
        // move the request to another scheme, host or port.
        URL url = new URL(base + file);
        // Pin the publication origin.
        if (!"https".equals(url.getProtocol()) || !"downloads.quillnet.example".equals(url.getHost()) || url.getPort() != -1) throw new SecurityException();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so only the pinned origin can answer. Identity encoding
        // keeps Content-Length equal to the bytes read, which `download` compares with the
        // manifest size.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
        c.setUseCaches(false); c.setRequestProperty("User-Agent", "QuillnetClientAndroid-Updater/" + BuildConfig.VERSION_NAME); c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    UpdatePolicy check() throws Exception {
        HttpURLConnection c = connection("latest.signed.json");
        String envelope;
        // Bounded read: at most 64 KiB within 30 seconds.
        try {
            // An unknown length (-1) passes here and is bounded by the loop below.
            if (c.getResponseCode() != 200 || c.getContentLengthLong() > 64 * 1024) throw new SecurityException();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read; long deadline = System.nanoTime() + 30_000_000_000L;
            try (InputStream in = c.getInputStream()) {
                while ((read = in.read(buffer)) != -1) {
                    // The deadline is checked only between reads, so one blocked read can still
                    // wait for the 15 s read timeout.
                    if (out.size() + read > 64 * 1024 || System.nanoTime() - deadline > 0) throw new SecurityException();
                    out.write(buffer, 0, read);
                }
            }
            envelope = out.toString("UTF-8");
        } finally { c.disconnect(); }
        // Only an envelope signed by the key of this app's own signing certificate passes
        // verification.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ownCertificate()));
        SharedPreferences p = context.getSharedPreferences("android-updates", Context.MODE_PRIVATE);
        // The class lock serializes the read-verify-write of the stored sequence across all
        // instances, so a slower check cannot overwrite a newer sequence with an older one.
        synchronized (UpdateClient.class) {
            UpdatePolicy policy = UpdatePolicy.verify(envelope, certificate.getPublicKey(), context.getPackageName(), BuildConfig.VERSION_CODE, p.getInt("sequence", 0), p.getString("digest", ""), System.currentTimeMillis());
            // A synchronous commit is used, and a failed write throws, so a policy is never
            // returned unless its sequence and digest are stored for `verify`.
            if (!p.edit().putInt("sequence", policy.sequence).putString("digest", policy.digest).putInt("availableVersionCode", policy.versionCode).commit()) throw new SecurityException();
            return policy;
        }
    }

    /** Return the verified package retained by `download`, if it is still
     *  valid for the current persisted release sequence. */
    File downloaded(UpdatePolicy policy) throws Exception {
        // A missing file gives null. A file that fails any check is deleted and also gives null.
        File destination = new File(new File(context.getFilesDir(), "updates"), "verified.apk");
        if (!destination.isFile()) return null;
        try { verify(policy, destination); return destination; }
        catch (Exception e) { destination.delete(); return null; }
    }

    File download(UpdatePolicy policy, AtomicBoolean cancellation, IntConsumer progress) throws Exception {
        File directory = new File(context.getFilesDir(), "updates"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        File partial = new File(directory, "pending.apk"), destination = new File(directory, "verified.apk"); HttpURLConnection c = connection(policy.filename);
        try {
            // The length must equal the manifest size exactly, so an unknown length fails.
            if (c.getResponseCode() != 200 || c.getContentLengthLong() != policy.size) throw new SecurityException();
            // Syncing puts the bytes on disk before they are verified and renamed.
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) { policy.copy(in, out, cancellation, progress); out.getFD().sync(); }
            // The finally block deletes pending.apk. After a successful rename that file no longer
            // exists, so the delete only removes failed or cancelled downloads.
            verify(policy, partial);
            // Atomic handoff: a crash cannot leave a half APK at `destination`.
            if (cancellation.get() || !partial.renameTo(destination)) throw new IOException();
            return destination;
        } finally { c.disconnect(); partial.delete(); }
    }

    /**
     * Checks run cheapest first: stored sequence and digest, then size, expiry and hash, then
     * package name and version from the archive, then the signer byte comparison.
     */
    void verify(UpdatePolicy policy, File file) throws Exception {
        SharedPreferences p = context.getSharedPreferences("android-updates", Context.MODE_PRIVATE);
        if (policy.sequence != p.getInt("sequence", 0) || !policy.digest.equals(p.getString("digest", ""))) throw new SecurityException();
        policy.verifyFile(file);
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        // From API 28 the long version code is read, and before that the int field.
        long archiveVersion = archive == null ? -1 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
        if (archive == null || !context.getPackageName().equals(archive.packageName) || archiveVersion != policy.versionCode || !policy.versionName.equals(archive.versionName)) throw new SecurityException();
        Signature[] archiveSigners = signers(archive);
        if (archiveSigners == null || archiveSigners.length != 1 || !MessageDigest.isEqual(archiveSigners[0].toByteArray(), ownCertificate())) throw new SecurityException();
    }
}
