package quillnet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server, a stand-in for the webmail API on https://webmail.quillnet.example and the
 * update publication on https://downloads.quillnet.example, both on port 443 of this machine (a
 * hosts file and a trust store given to the app's JVM point the names here). The sessions and mail
 * come from a data file read on every request; the update envelope is made at start from the APK
 * and release key that stubs/server/build.sh makes.
 * Run: java quillnet.ReplacementServer <target/server> <stubs/server/mail.json>
 */
public final class ReplacementServer {
    static final String ORIGIN = "https://webmail.quillnet.example";
    static final String PUBLICATION = "/client/android/preview/";
    /** The password of every key store that stubs/server/build.sh makes. */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final File data;
    private final File apk;
    private final String envelope;
    private final String file;

    public static void main(String[] arguments) throws Exception {
        start(new File(arguments[0]), new File(arguments[1]));
        System.out.println("Replacement server listening on port 443");
    }

    /** Starts the server on port 443. */
    public static void start(File directory, File data) throws Exception {
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys(new File(directory, "tls.p12")), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        ReplacementServer handler = new ReplacementServer(directory, data);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception exception) {
                exception.printStackTrace();
                reply(exchange, 500, "");
            }
        });
        server.start();
    }

    private ReplacementServer(File directory, File data) throws Exception {
        this.data = data;
        apk = new File(directory, "update.apk");
        // The package, version code and version name come from the APK itself.
        Process badging = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
        String first = new BufferedReader(new InputStreamReader(badging.getInputStream(),
            StandardCharsets.UTF_8)).readLine();
        Matcher badge = Pattern.compile("name='([^']+)' versionCode='([0-9]+)' versionName='([^']+)'")
            .matcher(first == null ? "" : first);
        if (!badge.find()) throw new IllegalStateException("Unreadable update APK: " + apk);
        file = "Quillnet-Client-" + badge.group(3) + "-Android.apk";
        byte[] bytes = Files.readAllBytes(apk.toPath());
        long now = System.currentTimeMillis();
        byte[] payload = new JSONObject()
            .put("schema", 1)
            .put("packageName", badge.group(1))
            .put("versionCode", Integer.parseInt(badge.group(2)))
            .put("versionName", badge.group(3))
            // Grows with every start, so each start publishes a newer sequence.
            .put("sequence", now / 1000)
            .put("issuedAt", now)
            .put("expiresAt", now + 30L * 24 * 60 * 60 * 1000)
            .put("artifact", new JSONObject()
                .put("file", file)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("size", bytes.length))
            .toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) keys(new File(directory, "release.p12")).getKey("release", PASSWORD));
        signer.update(payload);
        envelope = new JSONObject()
            .put("schema", 1)
            .put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
            .toString();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (host.equals("downloads.quillnet.example") && method.equals("GET")) {
            if (path.equals(PUBLICATION + "latest.signed.json")) {
                reply(exchange, 200, envelope);
            } else if (path.equals(PUBLICATION + file)) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(apk.toPath(), output);
                }
            } else {
                reply(exchange, 404, "");
            }
            return;
        }
        if (!host.equals("webmail.quillnet.example") || !method.equals("POST")
            || !path.equals("/api/mail/push-device") && !path.equals("/api/mail/notification-sync")) {
            reply(exchange, 404, "");
            return;
        }
        JSONObject mail = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONObject session = session(mail, exchange.getRequestHeaders().getFirst("Cookie"));
        if (session == null) {
            reply(exchange, 401, "");
            return;
        }
        if (!ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"))) {
            reply(exchange, 403, "");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception malformed) {
            reply(exchange, 400, "");
            return;
        }
        if (path.equals("/api/mail/push-device")) {
            if (!(body.opt("token") instanceof String) || !(body.opt("binding") instanceof String)) {
                reply(exchange, 400, "");
                return;
            }
            System.out.println("push-device: session " + session.getString("cookie") + " token "
                + body.getString("token") + " binding " + body.getString("binding")
                + " locale " + body.optString("locale"));
            reply(exchange, 200, "{}");
            return;
        }
        JSONObject cursors = body.optJSONObject("cursors");
        if (cursors == null) {
            reply(exchange, 400, "");
            return;
        }
        JSONArray accounts = new JSONArray();
        JSONArray owned = session.getJSONArray("accounts");
        for (int index = 0; index < owned.length(); index++)
            accounts.put(account(mail, owned.getString(index), cursors, body.optBoolean("previews")));
        reply(exchange, 200, new JSONObject().put("accounts", accounts).toString());
    }

    /** The data file's session whose cookie the request carries, or null. */
    private static JSONObject session(JSONObject mail, String cookie) throws Exception {
        if (cookie == null) return null;
        JSONArray sessions = mail.getJSONArray("sessions");
        for (String part : cookie.split(";"))
            for (int index = 0; index < sessions.length(); index++)
                if (part.trim().equals(sessions.getJSONObject(index).getString("cookie")))
                    return sessions.getJSONObject(index);
        return null;
    }

    /** One account's new mail from its cursor on, at most 25 messages a reply. */
    private static JSONObject account(JSONObject mail, String accountId, JSONObject cursors,
        boolean previews) throws Exception {
        JSONArray accounts = mail.getJSONArray("accounts");
        JSONObject account = null;
        for (int index = 0; index < accounts.length(); index++)
            if (accounts.getJSONObject(index).getString("accountId").equals(accountId))
                account = accounts.getJSONObject(index);
        if (account == null) throw new IllegalStateException("Unknown account " + accountId);
        String uidValidity = account.getString("uidValidity");
        JSONObject cursor = cursors.optJSONObject(accountId);
        long from = cursor != null && uidValidity.equals(cursor.optString("uidValidity"))
            ? cursor.optLong("uidNext", 1) : 1;
        List<JSONObject> pending = new ArrayList<>();
        JSONArray messages = account.getJSONArray("messages");
        long next = from;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            if (message.getLong("uid") >= from) pending.add(message);
            next = Math.max(next, message.getLong("uid") + 1);
        }
        pending.sort((a, b) -> Long.compare(a.optLong("uid"), b.optLong("uid")));
        boolean more = pending.size() > 25;
        if (more) {
            pending = pending.subList(0, 25);
            next = pending.get(24).getLong("uid") + 1;
        }
        JSONArray keys = new JSONArray();
        JSONObject shown = new JSONObject();
        for (JSONObject message : pending) {
            String key = message.getString("key") + ":" + message.getLong("uid");
            keys.put(key);
            shown.put(key, new JSONObject()
                .put("sender", message.getString("sender"))
                .put("subject", message.getString("subject"))
                .put("snippet", message.getString("snippet")));
        }
        JSONObject reply = new JSONObject()
            .put("accountId", accountId)
            .put("uidValidity", account.getLong("uidValidity"))
            .put("uidNext", next)
            .put("messages", keys)
            .put("more", more);
        if (previews) reply.put("previews", shown);
        return reply;
    }

    private static KeyStore keys(File file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(file)) {
            keys.load(input, PASSWORD);
        }
        return keys;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }
}
