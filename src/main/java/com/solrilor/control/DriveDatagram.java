/*
 * Builds 45-byte drive command datagrams and parses 50-byte acknowledgements, both big-endian
 * because ByteBuffer uses that order by default. encode checks every field and throws on bad
 * input, while decode returns null for anything malformed or out of range, so callers must handle
 * both outcomes.
 */
package com.solrilor.control;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Fixed-size drive command and acknowledgement datagrams. */
final class DriveDatagram {
    static final int PORT = 4210;
    static final String ZERO_TOKEN = "00000000000000000000000000000000";

    static final class Ack {
        String token;
        long sequence;
        int code;
        long boot;
        int flags;
        int left;
        int right;
    }

    /**
     * The layout is a 4-byte header, a 1-byte kind, 32 lowercase hex token bytes, a 4-byte
     * sequence and two 2-byte speeds, so 4+1+32+4+2+2 = 45. Sequence 0 is accepted only for a
     * stop, and speeds in -100..100 fit a short unchanged.
     */
    static byte[] encode(boolean stop, String token, long sequence, int left, int right) {
        if (token == null || !token.matches("[0-9a-f]{32}") || sequence < 0 || sequence > 0xffffffffL ||
                (!stop && sequence == 0) || Math.abs(left) > 100 || Math.abs(right) > 100)
            throw new IllegalArgumentException("Invalid drive packet");
        return ByteBuffer.allocate(45)
                .put(new byte[]{'S', 'C', 'T', '2'}).put((byte) (stop ? 'S' : 'D'))
                .put(token.getBytes(StandardCharsets.US_ASCII))
                .putInt((int) sequence).putShort((short) left).putShort((short) right)
                .array();
    }

    static Ack decode(byte[] data, int length) {
        // The acknowledgement is a 4-byte header, a 32-byte token, a 4-byte sequence, a 1-byte
        // code, a 4-byte boot value, a 1-byte flags field and two 2-byte speeds, 50 bytes in all.
        if (length != 50 || data[0] != 'A' || data[1] != 'C' || data[2] != 'K' || data[3] != '2')
            return null;
        // Position 4 skips the header that was already checked.
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length); ((Buffer) buffer).position(4);
        byte[] token = new byte[32]; buffer.get(token);
        Ack acknowledgement = new Ack();
        acknowledgement.token = new String(token, StandardCharsets.US_ASCII);
        // Masking reads the sequence, and below it the boot value, as unsigned 32-bit numbers.
        acknowledgement.sequence = buffer.getInt() & 0xffffffffL;
        acknowledgement.code = buffer.get() & 0xff; acknowledgement.boot = buffer.getInt() & 0xffffffffL;
        acknowledgement.flags = buffer.get() & 0xff;
        acknowledgement.left = buffer.getShort(); acknowledgement.right = buffer.getShort();
        if (acknowledgement.code > 3 || acknowledgement.flags > 7 ||
                Math.abs(acknowledgement.left) > 100 || Math.abs(acknowledgement.right) > 100) return null;
        return acknowledgement;
    }
}
