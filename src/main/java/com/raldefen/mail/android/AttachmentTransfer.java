/*
 * Buffers one attachment in memory from numbered Base64 chunks: the constructor fixes the id, the
 * name and the declared size, chunk appends pieces in strict order, finish checks the count and
 * total, and save or discard then use or clear the buffer.
 */
package com.raldefen.mail.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

final class AttachmentTransfer {
    static final int MAX_BYTES = 25 * 1024 * 1024;
    final String id;
    final String name;
    final int size;

    /**
     * Sequence number the next chunk must carry, starting at 1.
     */
    private int next = 1;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    AttachmentTransfer(String id, String name, int size) {
        if (id == null || !id.matches("[a-fA-F0-9-]{36}") || size < 0
            || size > MAX_BYTES) throw new IllegalArgumentException();
        this.id = id;
        this.name = NavigationPolicy.filename(name);
        this.size = size;
    }

    void chunk(int sequence, String encoded) {
        if (sequence != next || encoded == null || encoded.length() > 65_536) {
            throw new IllegalArgumentException();
        }
        byte[] chunk = Base64.getDecoder().decode(encoded);
        // At most 65,536 Base64 characters decode to at most 49,152 bytes, and every check runs
        // before the write, so a rejected chunk leaves the buffer and sequence unchanged; for
        // example, a 100,000-byte file arrives as chunks of 49,152, 49,152 and 1,696 bytes, then
        // finish(3).
        if (chunk.length > 49_152 || bytes.size() + chunk.length > size) {
            throw new IllegalArgumentException();
        }
        bytes.write(chunk, 0, chunk.length);
        next += 1;
    }

    void finish(int total) {
        if (total != next - 1 || bytes.size() != size) throw new IllegalArgumentException();
    }

    void save(OutputStream destination) throws IOException {
        bytes.writeTo(destination);
    }

    void discard() {
        bytes.reset();
    }
}
