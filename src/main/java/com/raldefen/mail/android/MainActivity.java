/*
 * Hosts the web mail client in one WebView, with a full-screen overlay that shows loading or
 * failure until a trusted main page finishes loading. Requests and navigations are filtered
 * through NavigationPolicy, and untrusted links, popups and downloads are handed to other apps.
 * Pages on NavigationPolicy.ORIGIN send JSON messages to a web message listener that handles
 * notification state, new-mail hints, QR device-link scans, the updates screen, and a chunked
 * attachment transfer (begin, chunk, end, cancel) that ends in a system save dialog. Replies go
 * back either as JSON acknowledgements or as window CustomEvents through evaluateJavascript.
 * updateAvailable is volatile because a background executor writes it.
 */
package com.raldefen.mail.android;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
	/**
	 * Request codes that let onActivityResult tell a file-chooser result from a save-dialog
	 * result.
	 */
	private static final int PICK_FILES = 20;
	private static final int SAVE_FILE = 21;
	private WebView web;
	private LinearLayout overlay;
	private ProgressBar progress;
	private TextView status;
	private Button retry;
	/**
	 * WebView waits for every chooser callback to be answered, so this one is answered with null
	 * when it is replaced, when the picker cannot start, and in onDestroy.
	 */
	private ValueCallback<Uri[]> fileCallback;
	private final ArrayList<WebView> popups = new ArrayList<>();
	/**
	 * Set by failed() and cleared on each page start; onPageFinished checks it so that a failed
	 * load still finishing does not hide the error overlay.
	 */
	private boolean navigationFailed;
	private AttachmentTransfer transfer;
	/**
	 * True while the save dialog for a completed transfer is open; this blocks new transfers,
	 * scans and the updates screen, and keeps the transfer from being discarded on a message
	 * error.
	 */
	private boolean choosingSave;
	private boolean scanningLink;
	/**
	 * The notification target is held here until the page has loaded and the overlay is gone; see
	 * openNotification.
	 */
	private String pendingNotification;
	private boolean notificationsAuthenticated;
	private String notificationLocale = "en";
	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity starts; whether or not permission is granted, the state is re-synced.
	 */
	private final ActivityResultLauncher<String> notificationPermission =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> syncNotifications());
	/**
	 * Saves run on io and update checks on updateIo, so a slow check never delays a save.
	 * onDestroy lets a queued save finish but interrupts a running check.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final ExecutorService updateIo = Executors.newSingleThreadExecutor();
	private volatile boolean updateAvailable;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The launch intent may carry a notification target, which is read before the page is
		// loaded.
		pendingNotification = MailNotifications.openTarget(this, getIntent());
		var root = new FrameLayout(this);
		root.setBackgroundColor(Color.rgb(11, 23, 41));
		// Pads the root so content avoids the system bars, the cutout and the keyboard. Android R
		// and later use the typed insets API; older versions fall back to the system window
		// insets.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				var bars = insets.getInsets(WindowInsets.Type.systemBars() |
						WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			}
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});
		web = new WebView(this);
		root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The overlay is added after the WebView, so it draws on top and hides the page until it
		// is shown to be usable.
		overlay = new LinearLayout(this);
		overlay.setOrientation(LinearLayout.VERTICAL);
		overlay.setGravity(Gravity.CENTER);
		overlay.setPadding(36, 36, 36, 36);
		overlay.setBackgroundColor(Color.rgb(11, 23, 41));
		var title = new TextView(this);
		title.setText(R.string.app_name);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);
		overlay.addView(title);
		progress = new ProgressBar(this);
		overlay.addView(progress);
		status = new TextView(this);
		status.setTextColor(Color.rgb(190, 205, 230));
		status.setTextSize(16);
		status.setGravity(Gravity.CENTER);
		status.setPadding(0, 24, 0, 24);
		overlay.addView(status);
		retry = new Button(this);
		retry.setText(R.string.retry);
		retry.setOnClickListener(v -> load());
		overlay.addView(retry);
		root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);

		var settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSafeBrowsingEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(true);
		// Multiple windows must be supported for onCreateWindow to be called. With automatic
		// opening turned off, scripts cannot call window.open without a user gesture.
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		// The app's version is appended to the stock user agent. The same string is passed to
		// MailNotifications in syncNotifications.
		settings.setUserAgentString(settings.getUserAgentString() + " RaldefenMailAndroid/" + BuildConfig.VERSION_NAME);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
		WebView.setWebContentsDebuggingEnabled(false);
		MailNotifications.channel(this);

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Subframes may load only trusted URLs, and they never launch other apps.
				if (!request.isForMainFrame()) return !NavigationPolicy.trusted(request.getUrl().toString());
				// A main-frame URL that is not trusted is never loaded here. It is handed to
				// another app only if a user gesture caused it, so a redirect or a scripted
				// navigation cannot launch one.
				if (NavigationPolicy.trusted(request.getUrl().toString())) return false;
				if (request.hasGesture()) external(request.getUrl().toString());
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				var scheme = request.getUrl().getScheme();
				if (NavigationPolicy.trusted(request.getUrl().toString()) ||
						"about".equals(scheme) || "blob".equals(scheme) || "data".equals(scheme)) return null;
				return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
						new ByteArrayInputStream(new byte[0]));
			}

			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
				// A new page start drops any half-received transfer, because the page that was
				// sending it is going away.
				navigationFailed = false;
				cancelTransfer();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Untrusted or failed loads leave the overlay up. Cookies are flushed so that the
				// session survives the process ending.
				if (!NavigationPolicy.trusted(url) || navigationFailed) return;
				overlay.setVisibility(View.GONE);
				CookieManager.getInstance().flush();
				openNotification();
				// Same feature check as the listener registration below, so downloads.js is
				// injected only where the listener exists. The asset is read fully in 4 KB blocks
				// and decoded as UTF-8; any failure shows the export_failed toast.
				if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
					try (var input = getAssets().open("downloads.js")) {
						var output = new java.io.ByteArrayOutputStream();
						var buffer = new byte[4096];
						for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
						web.evaluateJavascript(new String(output.toByteArray(), StandardCharsets.UTF_8), null);
						sendUpdateState();
					} catch (Exception e) {
						toast(R.string.export_failed);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures switch to the error overlay; failed subresources are
				// ignored. HTTP errors such as a 404 for the page are treated the same way.
				if (request.isForMainFrame()) failed();
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				if (request.isForMainFrame()) failed();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Every certificate error cancels the load and shows the failure overlay.
				handler.cancel();
				failed();
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Every page request for camera, microphone or other media permissions is denied.
				request.deny();
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// An earlier chooser that is still open is answered with null before the new
				// request is taken. Untrusted pages get null right away.
				if (fileCallback != null) fileCallback.onReceiveValue(null);
				fileCallback = null;
				if (!NavigationPolicy.trusted(view.getUrl())) {
					callback.onReceiveValue(null);
					return true;
				}
				fileCallback = callback;
				// The picker returns only openable documents of any type. Multiple selection is
				// allowed only when the page asked for it.
				var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
						.addCategory(Intent.CATEGORY_OPENABLE)
						.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
				try {
					startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_files)), PICK_FILES);
				} catch (android.content.ActivityNotFoundException e) {
					fileCallback.onReceiveValue(null);
					fileCallback = null;
				}
				return true;
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message result) {
				// A window is created only when the user triggered it from a trusted page;
				// returning false refuses the window.
				if (!user || !NavigationPolicy.trusted(view.getUrl())) return false;
				// The popup never renders; its first navigation is handed to an external app.
				var temporary = new WebView(MainActivity.this);
				temporary.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						external(request.getUrl().toString());
						popups.remove(temporary);
						temporary.destroy();
						return true;
					}
				});
				// A popup that never navigates is destroyed with the activity.
				popups.add(temporary);
				((WebView.WebViewTransport) result.obj).setWebView(temporary);
				result.sendToTarget();
				return true;
			}
		});
		web.setDownloadListener((url, agent, disposition, mime, length) -> {
			// Downloads with a scheme NavigationPolicy allows externally are handed to another
			// app; any other download shows the update_webview toast.
			if (NavigationPolicy.external(url)) external(url);
			else toast(R.string.update_webview);
		});
		if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
			WebViewCompat.addWebMessageListener(web, "RaldefenAndroid",
					Collections.singleton(NavigationPolicy.ORIGIN),
					(view, message, origin, trusted, replyProxy) -> {
				// The fourth argument is WebViewCompat's main-frame flag, so messages from
				// subframes are dropped. The origin and the current page URL are also checked
				// again.
				if (!trusted || !NavigationPolicy.trusted(origin.toString()) ||
						!NavigationPolicy.trusted(view.getUrl())) return;
				// These defaults are echoed back in the failure reply when parsing fails before id
				// and seq are read.
				String id = "";
				int seq = -1;
				try {
					var raw = message.getData();
					// A missing message or one longer than 80,000 characters is rejected through
					// the catch block, which sends an ok:false reply.
					if (raw == null || raw.length() > 80_000) throw new IllegalArgumentException();
					var payload = new JSONObject(raw);
					var type = payload.getString("type");
					if (type.equals("notification-state")) {
						notificationsAuthenticated = payload.optBoolean("authenticated", false);
						notificationLocale = "ar".equals(payload.optString("locale")) ? "ar" : "en";
						syncNotifications();
						// Asks for POST_NOTIFICATIONS at most once: only on Android 13 or later,
						// only when signed in and not yet permitted. The flag is written with a
						// synchronous commit before launching, so repeated state messages cannot
						// prompt again.
						if (notificationsAuthenticated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
								!MailNotifications.permitted(this) &&
								!MailNotifications.preferences(this).getBoolean("permissionAsked", false)) {
							MailNotifications.preferences(this).edit().putBoolean("permissionAsked", true).commit();
							notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
						}
						// Control messages return without a reply; only transfer messages are
						// acknowledged.
						return;
					}
					if (type.equals("new-mail")) {
						if (notificationsAuthenticated) MailNotificationJob.request(this);
						return;
					}
					if (type.equals("scan-device-link")) {
						// A scan is refused while one is already running or while a transfer or
						// save is in progress. scanningLink is then held until one of the outcomes
						// below clears it.
						if (scanningLink || transfer != null || choosingSave) return;
						scanningLink = true;
						// evaluateJavascript returns the result as JSON text, so an open composer
						// yields "true". In that case the page gets a null, not-cancelled result
						// without a scan.
						web.evaluateJavascript("Boolean(document.querySelector('.composer'))", composing -> {
							// When the callback runs, the activity may have been destroyed or the
							// page may have left the trusted origin.
							if (isDestroyed() || !NavigationPolicy.trusted(web.getUrl())) {
								scanningLink = false;
								return;
							}
							if ("true".equals(composing)) {
								scanningLink = false;
								sendLinkScan(null, false);
								return;
							}
							try {
								// The scanner accepts QR codes only. Success sends the parsed
								// code, cancel sends null with cancelled true, and a failure or a
								// client that cannot start sends null with cancelled false.
								GmsBarcodeScanning.getClient(this, new GmsBarcodeScannerOptions.Builder()
										.setBarcodeFormats(Barcode.FORMAT_QR_CODE)
										.enableAutoZoom()
										.build()).startScan()
										.addOnSuccessListener(barcode -> {
											scanningLink = false;
											sendLinkScan(DeviceLinkCode.parse(barcode.getRawValue()), false);
										})
										.addOnCanceledListener(() -> {
											scanningLink = false;
											sendLinkScan(null, true);
										})
										.addOnFailureListener(e -> {
											scanningLink = false;
											sendLinkScan(null, false);
										});
							} catch (RuntimeException e) {
								scanningLink = false;
								sendLinkScan(null, false);
							}
						});
						return;
					}
					if (type.equals("updates")) {
						if (transfer != null || choosingSave) return;
						var updates = new Intent(this, UpdatesActivity.class);
						// Locale and theme are narrowed to two values each before being passed to
						// UpdatesActivity. The screen is refused with a toast while a draft is
						// open.
						updates.putExtra("locale", "ar".equals(payload.optString("locale")) ? "ar" : "en");
						updates.putExtra("theme", "light".equals(payload.optString("theme")) ? "light" : "dark");
						web.evaluateJavascript("Boolean(document.querySelector('.composer'))", composing -> {
							if (isDestroyed() || !NavigationPolicy.trusted(web.getUrl())) return;
							if ("true".equals(composing)) toast(R.string.close_draft_before_update);
							else startActivity(updates);
						});
						return;
					}
					// Every remaining type is a transfer message. A missing id or seq throws a
					// JSONException, which is answered with ok:false.
					id = payload.getString("id");
					seq = payload.getInt("seq");
					if (type.equals("begin")) {
						// begin must open a fresh transfer with seq 0 while no save dialog is
						// open; a missing name falls back to "attachment".
						if (transfer != null || choosingSave || seq != 0) throw new IllegalArgumentException();
						transfer = new AttachmentTransfer(id, payload.optString("name", "attachment"),
								payload.getInt("size"));
					} else {
						// Every later message must carry the active transfer's id, otherwise it is
						// rejected and the transfer is dropped.
						if (transfer == null || !transfer.id.equals(id)) throw new IllegalArgumentException();
						if (type.equals("chunk")) transfer.chunk(seq, payload.getString("data"));
						else if (type.equals("end")) {
							// choosingSave is set only after the dialog starts. If
							// startActivityForResult throws, the catch block still sees false and
							// discards the transfer.
							transfer.finish(seq);
							startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
									.addCategory(Intent.CATEGORY_OPENABLE)
									.setType("application/octet-stream")
									.putExtra(Intent.EXTRA_TITLE, transfer.name), SAVE_FILE);
							choosingSave = true;
						} else if (type.equals("cancel")) cancelTransfer();
						else throw new IllegalArgumentException();
					}
					// Acknowledges with the same id and seq so the page can match the reply to its
					// message; cancel is acknowledged too.
					replyProxy.postMessage(new JSONObject().put("id", id).put("seq", seq).put("ok", true).toString());
				} catch (Exception e) {
					// Any error drops the whole transfer, so a page cannot resume after a bad
					// chunk; a complete transfer whose save dialog is open is kept for its save.
					if (!choosingSave) cancelTransfer();
					try {
						// A failure reply that cannot be sent is ignored.
						replyProxy.postMessage(new JSONObject().put("id", id).put("seq", seq).put("ok", false).toString());
					} catch (Exception ignored) {
					}
				}
			});
		}
		// Back presses always go to back(), which lets the page close its own UI first.
		getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				back();
			}
		});
		load();
		checkUpdatesInBackground();
	}

	private void checkUpdatesInBackground() {
		var preferences = getSharedPreferences("android-updates", MODE_PRIVATE);
		// Uses the stored result of earlier checks, so the flag is correct even if this run skips
		// the network check.
		updateAvailable = preferences.getInt("availableVersionCode", 0) > BuildConfig.VERSION_CODE;
		var now = System.currentTimeMillis();
		var last = preferences.getLong("lastAutoCheck", 0);
		// Automatic checks run at most once every six hours.
		if (last > 0 && now >= last && now - last < 21600000L) return;
		// The timestamp is written before the check, so a failed check still waits the full six
		// hours.
		preferences.edit().putLong("lastAutoCheck", now).apply();
		updateIo.execute(() -> {
			try {
				// On failure the cached flag stays unchanged. On success the new value is pushed
				// to the page on the UI thread.
				updateAvailable = new UpdateClient(this).check().versionCode > BuildConfig.VERSION_CODE;
				runOnUiThread(this::sendUpdateState);
			} catch (Exception ignored) {}
		});
	}

	private void sendUpdateState() {
		if (!isDestroyed() && NavigationPolicy.trusted(web.getUrl())) {
			// The boolean is inserted into the script as the literal true or false.
			web.evaluateJavascript("window.dispatchEvent(new CustomEvent('raldefen-android-update-state',{detail:{available:" + updateAvailable + "}}))", null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		var target = MailNotifications.openTarget(this, intent);
		// An intent without a target leaves any pending target in place.
		if (target == null) return;
		pendingNotification = target;
		openNotification();
	}

	private void openNotification() {
		// The target stays pending until the overlay is hidden on a trusted page; onPageFinished
		// calls this again.
		if (pendingNotification == null || overlay.getVisibility() != View.GONE ||
				!NavigationPolicy.trusted(web.getUrl())) return;
		// quote makes a JavaScript string literal. replaceState changes the hash without adding a
		// history entry, and because it fires no hashchange, the event is dispatched by hand.
		var target = JSONObject.quote("#notification=" + pendingNotification);
		web.evaluateJavascript("history.replaceState(history.state,''," + target +
				");window.dispatchEvent(new HashChangeEvent('hashchange'))", null);
		pendingNotification = null;
	}

	private void load() {
		overlay.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		retry.setVisibility(View.GONE);
		status.setText(R.string.opening);
		web.loadUrl(NavigationPolicy.ORIGIN + "/");
	}

	/**
	 * The flag is set before posting so that a following onPageFinished sees it. runOnUiThread
	 * runs at once when already on the UI thread.
	 */
	private void failed() {
		navigationFailed = true;
		runOnUiThread(() -> {
			status.setText(R.string.unavailable);
			progress.setVisibility(View.GONE);
			retry.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.VISIBLE);
		});
	}

	private void toast(int resource) {
		Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
	}

	private void sendLinkScan(String code, boolean cancelled) {
		if (isDestroyed() || !NavigationPolicy.trusted(web.getUrl())) return;
		// For example, a cancelled scan gives {value:null,cancelled:true}, and a code is sent as a
		// quoted string.
		var detail = "{value:" + (code == null ? "null" : JSONObject.quote(code)) +
				",cancelled:" + cancelled + "}";
		web.evaluateJavascript("window.dispatchEvent(new CustomEvent('raldefen-device-link-scan',{detail:" +
				detail + "}))", null);
	}

	private void external(String url) {
		if (!NavigationPolicy.external(url)) return;
		// tel: links open the dialer with ACTION_DIAL rather than placing a call. When no app can
		// handle the URL, nothing happens.
		var intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		try {
			startActivity(intent);
		} catch (android.content.ActivityNotFoundException ignored) {
		}
	}

	private void back() {
		// On an untrusted page, back moves the task to the background instead of navigating.
		if (!NavigationPolicy.trusted(web.getUrl())) {
			moveTaskToBack(true);
			return;
		}
		// Let the page close its open dialog, menu, composer or reader first.
		web.evaluateJavascript("(()=>{const l=document.querySelector('.device-link-dialog [data-device-link-close]');if(l){l.click();return true}const n=document.querySelector('.mobile-nav-backdrop, .account-menu-backdrop');if(n){n.click();return true}const c=document.querySelector('.composer-window-actions button:last-child');if(c){c.click();return true}const b=document.querySelector('.mail-app.mobile-reading .reader-panel .mobile-back');if(b){b.click();return true}return false})()", value -> {
			// The script returns true after clicking the first close control it finds; only when
			// none exists does back go through history or leave the app.
			if ("true".equals(value)) return;
			if (web.canGoBack()) web.goBack();
			else moveTaskToBack(true);
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FILES && fileCallback != null) {
			var uris = new ArrayList<Uri>();
			if (resultCode == RESULT_OK && data != null) {
				if (data.getClipData() != null) {
					// Keeps at most 20 picked items; for example, picking 25 files passes the
					// first 20. Non-content URIs are then dropped, and an empty list is reported
					// as null, meaning cancelled.
					for (int i = 0; i < Math.min(20, data.getClipData().getItemCount()); i++) uris.add(data.getClipData().getItemAt(i).getUri());
				} else if (data.getData() != null) uris.add(data.getData());
			}
			uris.removeIf(uri -> !"content".equals(uri.getScheme()));
			fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
			fileCallback = null;
		}
		if (requestCode != SAVE_FILE) return;
		// State is cleared before the result is checked, so a new transfer can begin while the
		// completed one is still being written on io.
		var completed = transfer;
		transfer = null;
		choosingSave = false;
		if (completed == null) return;
		var destination = data == null ? null : data.getData();
		// A cancelled dialog, a missing destination or a non-content URI discards the data without
		// writing.
		if (resultCode != RESULT_OK || destination == null || !"content".equals(destination.getScheme())) {
			completed.discard();
			return;
		}
		io.execute(() -> {
			var saved = false;
			// Mode "w" writes the file. A null stream counts as failure, and the data is discarded
			// in finally on every path.
			try (var output = getContentResolver().openOutputStream(destination, "w")) {
				if (output == null) throw new IOException();
				completed.save(output);
				saved = true;
			} catch (Exception ignored) {
			} finally {
				completed.discard();
			}
			var ok = saved;
			runOnUiThread(() -> toast(ok ? R.string.saved : R.string.export_failed));
		});
	}

	private void cancelTransfer() {
		// Used on page start, on message errors outside a save, on a cancel message and in
		// onDestroy; it always resets both transfer flags.
		if (transfer != null) transfer.discard();
		transfer = null;
		choosingSave = false;
	}

	private void syncNotifications() {
		// Passes sign-in state, locale and the WebView's user agent to MailNotifications.
		MailNotifications.state(this, notificationsAuthenticated,
				notificationLocale, web.getSettings().getUserAgentString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-syncs on each resume, but only while the page reports a signed-in user.
		if (web != null && notificationsAuthenticated) syncNotifications();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cookies are flushed on pause so a session survives if the process is killed in the
		// background.
		CookieManager.getInstance().flush();
	}

	@Override
	protected void onDestroy() {
		if (fileCallback != null) fileCallback.onReceiveValue(null);
		cancelTransfer();
		// Destroys popups that never navigated; those that did have already removed themselves.
		for (var popup : popups) popup.destroy();
		web.stopLoading();
		web.destroy();
		io.shutdown();
		updateIo.shutdownNow();
		super.onDestroy();
	}
}
