/*
 * Classifies URL strings for in-app navigation and cleans suggested download names. `trusted`
 * accepts only the HTTPS webmail origin on the default port with no user info. `external` accepts
 * http(s) links that have a host, or mailto/tel links without line breaks. Any string that `URI`
 * cannot parse yields false.
 */
package com.raldefen.mail.android;

import java.net.URI;
import java.util.Locale;

final class NavigationPolicy {
    static final String ORIGIN = "https://webmail.quillnet.example";

    static boolean trusted(String value) {
        try {
            URI u = new URI(value);
            return "https".equalsIgnoreCase(u.getScheme())
                    && u.getRawUserInfo() == null
                    && "webmail.quillnet.example".equalsIgnoreCase(u.getHost())
                    && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean external(String value) {
        try {
            URI u = new URI(value);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("https") || scheme.equals("http")) {
                // An opaque form such as "https:foo" has no host and is rejected.
                return u.getHost() != null && u.getRawUserInfo() == null;
            }
            return (scheme.equals("mailto") || scheme.equals("tel"))
                    && !value.contains("\r") && !value.contains("\n");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Slashes, backslashes and control characters become "_", and leading dots and spaces are
     * stripped, so "../x" becomes "_x". Null or all-stripped input falls back to "attachment", and
     * the result is capped at 150 characters.
     */
    static String filename(String value) {
        String safe = value == null ? "attachment" : value
                .replaceAll("[\\\\/\\p{Cntrl}]", "_")
                .replaceAll("^[. ]+", "")
                .trim();
        if (safe.isEmpty()) {
            safe = "attachment";
        }
        return safe.substring(0, Math.min(150, safe.length()));
    }
}
