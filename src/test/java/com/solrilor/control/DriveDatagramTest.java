/*
 * Pins DriveDatagram's wire format, read big-endian as ByteBuffer does. A drive packet is 45
 * bytes: a magic int, a type byte, 32 ASCII token bytes, a 32-bit sequence and two signed 16-bit
 * wheel values. The tests also cover what encode refuses and how 50-byte acks decode or are
 * rejected.
 */
package com.solrilor.control;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import org.junit.Test;

public class DriveDatagramTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @Test public void encodesDrivePacket() {
        // 0xfffffffeL is the largest sequence used here; it still fits in 32 unsigned bits.
        ByteBuffer packet = ByteBuffer.wrap(DriveDatagram.encode(false, TOKEN, 0xfffffffeL, -100, 35));
        // 4 + 1 + 32 + 4 + 2 + 2 = 45 bytes.
        assertEquals(45, packet.capacity());
        assertEquals(0x53435432, packet.getInt());
        assertEquals('D', packet.get());
        byte[] token = new byte[32];
        packet.get(token);
        assertEquals(TOKEN, new String(token, US_ASCII));
        // Read back as a signed int, the same 32 bits equal 0xfffffffe, which is -2.
        assertEquals(0xfffffffe, packet.getInt());
        assertEquals(-100, packet.getShort());
        assertEquals(35, packet.getShort());
    }

    @Test public void refusesInvalidPackets() {
        // The four refusals are an uppercase token, a drive with sequence 0, a stop with sequence
        // 2^32 and a right wheel of -101.
        assertThrows(IllegalArgumentException.class, () -> DriveDatagram.encode(false, TOKEN.toUpperCase(), 1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> DriveDatagram.encode(false, TOKEN, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> DriveDatagram.encode(true, TOKEN, 0x100000000L, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> DriveDatagram.encode(false, TOKEN, 1, 0, -101));
    }

    private static byte[] ack(int code, int flags, int left) {
        // Ack layout: "ACK2", token, sequence, code byte, boot int, flags byte, left and right
        // shorts; 4 + 32 + 4 + 1 + 4 + 1 + 2 + 2 = 50 bytes.
        return ByteBuffer.allocate(50).put("ACK2".getBytes(US_ASCII)).put(TOKEN.getBytes(US_ASCII)).putInt(-1)
                .put((byte) code).putInt(-2).put((byte) flags).putShort((short) left).putShort((short) -7).array();
    }

    @Test public void decodesAcknowledgement() {
        DriveDatagram.Ack ack = DriveDatagram.decode(ack(3, 7, 100), 50);
        assertEquals(TOKEN, ack.token);
        // putInt(-1) decodes as the unsigned 0xffffffffL, and boot -2 as 0xfffffffeL.
        assertEquals(0xffffffffL, ack.sequence);
        assertEquals(3, ack.code);
        assertEquals(0xfffffffeL, ack.boot);
        assertEquals(7, ack.flags);
        assertEquals(100, ack.left);
        assertEquals(-7, ack.right);
    }

    @Test public void rejectsMalformedAcknowledgements() {
        // The rejections are one byte short, a changed magic byte, code 4, flags 8 and left -101.
        assertNull(DriveDatagram.decode(ack(0, 0, 0), 49));
        byte[] magic = ack(0, 0, 0);
        magic[3] = '1';
        assertNull(DriveDatagram.decode(magic, 50));
        assertNull(DriveDatagram.decode(ack(4, 0, 0), 50));
        assertNull(DriveDatagram.decode(ack(0, 8, 0), 50));
        assertNull(DriveDatagram.decode(ack(0, 0, -101), 50));
    }
}
