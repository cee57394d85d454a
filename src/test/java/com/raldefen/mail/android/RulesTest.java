/*
 * Unit tests, run without Robolectric, for the plain rules the app relies on. They cover
 * NavigationPolicy's origin and link checks and its filename cleanup, DeviceLinkCode parsing,
 * AttachmentTransfer's ordered assembly of chunks, and UpdatePolicy's checks on signed update
 * descriptions and on the downloaded file. Update cases build a JSON payload, sign it into an
 * envelope with a class-wide RSA key and change one field at a time, expecting a SecurityException
 * for each bad one. Most checks pass the fixed time NOW, while the file checks use a payload dated
 * around the real clock.
 */
package com.raldefen.mail.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    private static final String ID = "0f8e4c2a-5b1d-4e3f-9a7c-6d2b8e1f0a3c";

    @Test
    public void navigationTrustsOnlyTheWebmailOriginAndHandsOutSafeLinks() {
        // Upper-case letters in the host and the explicit default port 443 are accepted.
        assertTrue(NavigationPolicy.trusted("https://WEBMAIL.quillnet.example:443/inbox"));
        // Rejected: plain http, another port, user info, a longer host that merely starts with the
        // origin's name, an unparsable URL, and null.
        for (String url : new String[] {"http://webmail.quillnet.example/", "https://webmail.quillnet.example:8443/",
            "https://user@webmail.quillnet.example/", "https://webmail.quillnet.example.evil/", "https://x y", null})
            assertFalse(url, NavigationPolicy.trusted(url));
        assertTrue(NavigationPolicy.external("mailto:mira@example.org"));
        // A mailto link with an encoded or raw CR LF is not handed out, and neither is an https
        // link with user info.
        assertFalse(NavigationPolicy.external("mailto:mira@example.org%0D%0Abcc:x\r\n"));
        assertFalse(NavigationPolicy.external("https://user@news.example/"));
        // In "../a\nb" the "../" and the newline each become one underscore, giving "_a_b". A name
        // made only of a dot and spaces falls back to "attachment".
        assertEquals("_a_b", NavigationPolicy.filename("../a\nb"));
        assertEquals("attachment", NavigationPolicy.filename(" . "));
    }

    @Test
    public void deviceLinkCodesKeepOnlyTheExactSyntax() {
        // Surrounding spaces are trimmed, and a link= fragment on a regional host yields its code.
        assertEquals("receive.0123456789ABCDEF01", DeviceLinkCode.parse(" receive.0123456789ABCDEF01 "));
        assertEquals("receive.0123456789ABCDEF01",
            DeviceLinkCode.parse("https://inbox-regional.harbor.example/#link=receive.0123456789ABCDEF01"));
        // Rejected: lowercase letters, a query before the fragment, http, port 444, a foreign
        // host, and a lone "%".
        for (String code : new String[] {"receive.0123456789abcdef01", "https://inbox.harbor.example/?a#import=0123456789ABCDEF01",
            "http://inbox.harbor.example/#import=0123456789ABCDEF01",
            "https://inbox.harbor.example:444/#import=0123456789ABCDEF01", "https://evil.example/#import=0123456789ABCDEF01",
            "%"})
            assertNull(code, DeviceLinkCode.parse(code));
    }

    @Test
    public void attachmentTransfersTakeChunksInOrderUpToTheDeclaredSize() throws Exception {
        // An id like "short" is refused, and so is a size one over MAX_BYTES.
        assertThrows(IllegalArgumentException.class, () -> new AttachmentTransfer("short", "a", 1));
        assertThrows(IllegalArgumentException.class, () -> new AttachmentTransfer(ID, "a", AttachmentTransfer.MAX_BYTES + 1));
        AttachmentTransfer transfer = new AttachmentTransfer(ID, "a", 4);
        // Chunks are numbered from 1, so sending chunk 2 first is refused. 8 Base64 characters
        // carry 6 bytes, more than the 4 declared, and a 65,540-character chunk is refused as
        // well.
        assertThrows(IllegalArgumentException.class, () -> transfer.chunk(2, "AAA="));
        assertThrows(IllegalArgumentException.class, () -> transfer.chunk(1, "AAAAAAAA"));
        assertThrows(IllegalArgumentException.class, () -> transfer.chunk(1, "A".repeat(65_540)));
        transfer.chunk(1, "AAA=");
        // finish takes the last chunk's number and needs every declared byte. After chunk 1 only 2
        // of the 4 bytes have arrived, and after chunk 2 the number 3 does not match.
        assertThrows(IllegalArgumentException.class, () -> transfer.finish(1));
        transfer.chunk(2, "AQI=");
        assertThrows(IllegalArgumentException.class, () -> transfer.finish(3));
        transfer.finish(2);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        transfer.save(saved);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, saved.toByteArray());
    }

    /**
     * One 2048-bit RSA key pair for the whole class signs every envelope.
     */
    private static final KeyPair KEY = keys();
    /**
     * Fixed clock value in milliseconds, passed in as the current time.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final byte[] APK = "apk".getBytes(StandardCharsets.UTF_8);

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A valid payload: package "p", version 11, sequence 5, issued at NOW and expiring one day
     * later, with an artifact naming the 3-byte APK and its SHA-256 in hex.
     */
    private static JSONObject payload() throws Exception {
        return new JSONObject("{\"schema\":1,\"packageName\":\"p\",\"versionCode\":11,\"versionName\":\"0.2.0\",\"sequence\":5,"
            + "\"issuedAt\":" + NOW + ",\"expiresAt\":" + (NOW + 86_400_000L) + ",\"artifact\":{\"file\":"
            + "\"Quillnet-Client-0.2.0-Android.apk\",\"size\":3,\"sha256\":\""
            + UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(APK)) + "\"}}");
    }

    private static UpdatePolicy verify(JSONObject payload, int sequence, String digest) throws Exception {
        // Verifies as installed package "p" at version 10, given the last accepted sequence and
        // digest, at time NOW.
        return UpdatePolicy.verify(envelope(payload), KEY.getPublic(), "p", 10, sequence, digest, NOW);
    }

    private static void refused(JSONObject payload) {
        assertThrows(payload.toString(), SecurityException.class, () -> verify(payload, 0, ""));
    }

    @Test
    public void updatePoliciesMustBeSignedBoundAndFresh() throws Exception {
        UpdatePolicy policy = verify(payload(), 0, "");
        assertEquals(11, policy.versionCode);
        // Sequence 5 may repeat only with the digest accepted before. A different digest is
        // refused, and so is a last sequence of 6, which is above the payload's 5.
        assertEquals(policy.digest, verify(payload(), 5, policy.digest).digest);
        assertThrows(SecurityException.class, () -> verify(payload(), 5, "other"));
        assertThrows(SecurityException.class, () -> verify(payload(), 6, ""));
        refused(payload().put("packageName", "q"));
        // Refused: another package, a sequence given as a string, the version name "0.2", and an
        // artifact name for a different version.
        refused(payload().put("sequence", "5"));
        refused(payload().put("versionName", "0.2"));
        refused(payload().put("artifact", payload().getJSONObject("artifact").put("file", "Quillnet-Client-0.2.1-Android.apk")));
        // Refused: issuedAt 300,001 ms after NOW, expiresAt equal to NOW, and a lifetime of 31
        // days plus 1 ms.
        refused(payload().put("issuedAt", NOW + 300_001L));
        refused(payload().put("expiresAt", NOW));
        refused(payload().put("issuedAt", NOW - 1).put("expiresAt", NOW - 1 + 31L * 86_400_000L + 1));
        // A signature checked against a different key is refused.
        assertThrows(SecurityException.class, () -> UpdatePolicy.verify(envelope(payload()),
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), "p", 10, 0, "", NOW));
    }

    @Test
    public void updateFilesMustMatchTheSignedSizeDigestAndExpiry() throws Exception {
        // The file checks use a payload dated around the real current time rather than NOW.
        JSONObject live = payload().put("issuedAt", System.currentTimeMillis() - 1000)
            .put("expiresAt", System.currentTimeMillis() + 86_400_000L);
        UpdatePolicy policy = UpdatePolicy.verify(envelope(live), KEY.getPublic(), "p", 10, 0, "", System.currentTimeMillis());
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // copy passes through bytes that match the signed size and digest; the four bytes "apk!"
        // against a size of 3 are refused.
        policy.copy(new ByteArrayInputStream(APK), copied, new AtomicBoolean(), percent -> { });
        assertArrayEquals(APK, copied.toByteArray());
        assertThrows(SecurityException.class, () -> policy.copy(new ByteArrayInputStream("apk!".getBytes()),
            new ByteArrayOutputStream(), new AtomicBoolean(), percent -> { }));
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), APK);
        // verifyFile accepts the file with the signed content, and refuses it once one byte
        // changes even though the size is still 3.
        policy.verifyFile(file);
        Files.write(file.toPath(), "apx".getBytes());
        assertThrows(SecurityException.class, () -> policy.verifyFile(file));
    }

    /**
     * Wraps the payload as schema 1 with the Base64 payload bytes and a SHA256withRSA signature
     * over exactly those bytes.
     */
    private static String envelope(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEY.getPrivate());
        signer.update(bytes);
        return new JSONObject().put("schema", 1).put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }
}
