/*
 * Tests RobotHttp.exchange against a local thread that writes a fixed reply and then keeps the
 * socket open. A reader that waited for end of stream would therefore hang. The tests cover the
 * status code and a Content-Length body, refusal of chunked, missing or oversized lengths, and the
 * read timeout.
 */
package com.solrilor.control;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.Test;

public class RobotHttpTest {
    /** A local peer that writes the reply and then holds the connection open for a second. */
    private static RobotHttp.Reply exchange(String reply) throws Exception {
        // Port 0 picks a free port; backlog 1 on loopback is enough for one client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    peer.getOutputStream().write(reply.getBytes(US_ASCII));
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            }).start();
            try (Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
                return RobotHttp.exchange(socket, "/face", "token=x&face=1");
            }
        }
    }

    @Test public void readsReply() throws Exception {
        // A 403 still yields its code and body; deciding what a non-200 means is left to the
        // caller.
        RobotHttp.Reply reply = exchange("HTTP/1.1 403 Not Yours\r\nContent-Length: 2\r\n\r\n{}");
        assertEquals(403, reply.code);
        assertEquals("{}", reply.body);
    }

    @Test public void refusesChunkedMissingOrOversizedLength() {
        assertThrows(IOException.class, () -> exchange("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n{}\r\n0\r\n\r\n"));
        // Without Content-Length the body would end only at close, so the reply is refused.
        assertThrows(IOException.class, () -> exchange("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n{}"));
        // 8193 is refused here; the body actually sent is only 2 bytes.
        assertThrows(IOException.class, () -> exchange("HTTP/1.1 200 OK\r\nContent-Length: 8193\r\n\r\n{}"));
    }

    @Test public void silentPeerTimesOut() {
        long start = System.nanoTime();
        assertThrows(SocketTimeoutException.class, () -> exchange(""));
        // The tolerance allows 0.3 to 0.9 s, below the peer's 1 s hold, so the failure must come
        // from the timeout and not from the peer closing.
        assertEquals(0.6, (System.nanoTime() - start) / 1e9, 0.3);
    }
}
