/*
 * Reduces a pasted or scanned device-link value to a bare code, either receive.HEX or approve.HEX,
 * and returns null for anything else.
 */
package com.raldefen.mail.android;

import java.net.URI;

/** Accepts only the exact device-link code syntax. */
final class DeviceLinkCode {
    static String parse(String value) {
        if (value == null || value.length() > 300) return null;
        String code = value.trim();
        if (code.matches("(?:receive|approve)\\.[A-F0-9]{18}")) return code;
        try {
            URI uri = new URI(code);
            // Only a plain https URL is accepted: port 443 or no port, path "/", no user info or
            // query, and one of two fixed hosts.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || !"/".equals(uri.getRawPath())
                || uri.getPort() != -1 && uri.getPort() != 443
                || !"inbox.harbor.example".equalsIgnoreCase(uri.getHost())
                    && !"inbox-regional.harbor.example".equalsIgnoreCase(uri.getHost())) return null;
            String fragment = uri.getRawFragment();
            if (fragment == null) return null;
            // import=HEX becomes approve.HEX, while link=receive.HEX yields receive.HEX once the
            // 5-character prefix is cut.
            if (fragment.matches("import=[A-F0-9]{18}")) return "approve." + fragment.substring(7);
            if (fragment.matches("link=receive\\.[A-F0-9]{18}")) return fragment.substring(5);
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }
}
