// Stand-in for androidx.webkit: keeps each web message listener with its object name and origin
// rules, and lets whoever plays the page post a message from a page origin. As in the real
// WebView, a message reaches a listener only when its origin matches one of the listener's rules.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private record Registration(WebView view, String name, Set<String> rules,
        WebMessageListener listener) {
    }

    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private WebViewCompat() {
    }

    public static void addWebMessageListener(WebView view, String name, Set<String> rules,
        WebMessageListener listener) {
        REGISTRATIONS.add(new Registration(view, name, Set.copyOf(rules), listener));
    }

    /**
     * Plays the page: posts data through the object named name from the given origin, and returns
     * the proxy that holds the replies, or null when no listener of that view accepts the origin.
     */
    public static JavaScriptReplyProxy postFromPage(WebView view, String name, String origin,
        boolean isMainFrame, String data) {
        Uri source = Uri.parse(origin);
        String sourceOrigin = source.getScheme() + "://" + source.getHost()
            + (source.getPort() == -1 ? "" : ":" + source.getPort());
        for (Registration registration : REGISTRATIONS) {
            if (registration.view != view || !registration.name.equals(name)) continue;
            if (!registration.rules.contains("*") && !registration.rules.contains(sourceOrigin)) continue;
            JavaScriptReplyProxy proxy = new JavaScriptReplyProxy();
            registration.listener.onPostMessage(view, new WebMessageCompat(data), source,
                isMainFrame, proxy);
            return proxy;
        }
        return null;
    }
}
