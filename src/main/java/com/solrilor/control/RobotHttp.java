/*
 * Sends one HTTP/1.1 request over an already-open socket and returns the status code with a body
 * whose size is given by Content-Length. exchange writes a GET, or a form-encoded POST when form
 * is present, then reads the status line and headers through line and reads the body itself. Every
 * read calls timeout first, so all of them share one 600 ms deadline. line charges the status line
 * and all headers to a single 4096-byte budget. A reply is rejected with an IOException if it has
 * no Content-Length, more than one, a length above 8192, or any Transfer-Encoding.
 */
package com.solrilor.control;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

final class RobotHttp {
    static final class Reply {
        final int code;
        final String body;
        Reply(int c, String b) { code = c; body = b; }
    }

    static Reply exchange(Socket socket, String path, String form) throws IOException {
        socket.setTcpNoDelay(true);
        String body = form == null ? "" : form;
        byte[] data = body.getBytes(US_ASCII);
        String head = (form == null ? "GET " : "POST ") + path + " HTTP/1.1\r\n" +
                "Host: 192.168.4.1\r\nAccept: application/json\r\nConnection: close\r\n";
        if (form != null) head += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " +
                data.length + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write((head + "\r\n" + body).getBytes(US_ASCII));
        // The deadline starts after the request is written and covers the status line, the headers
        // and the body together.
        long deadline = System.nanoTime() + 600_000_000L;
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        // This is a one-element array so that each line call lowers the same counter.
        int[] budget = {4096};
        // The limit of 3 keeps the reason phrase whole: "HTTP/1.1 200 OK" gives ["HTTP/1.1",
        // "200", "OK"].
        String[] parts = line(socket, in, deadline, budget).split(" ", 3);
        int code; int length = -1;
        try {
            // A bad status line is thrown as NumberFormatException so that one catch wraps it and
            // a bad code alike.
            if (parts.length < 2 || !parts[0].startsWith("HTTP/1.")) throw new NumberFormatException();
            code = Integer.parseInt(parts[1]);
        } catch (NumberFormatException error) { throw new IOException("Invalid Scout response", error); }
        for (String header; !(header = line(socket, in, deadline, budget)).isEmpty();) {
            int colon = header.indexOf(':');
            // A colon at index 0 means the header name is empty, so it is rejected along with
            // headers that have no colon at all.
            if (colon < 1) throw new IOException("Invalid Scout header");
            String key = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            if (key.equals("content-length")) {
                if (length != -1) throw new IOException("Duplicate Scout response length");
                try { length = Integer.parseInt(value); } catch (NumberFormatException e) {
                    throw new IOException("Invalid Scout response length", e);
                }
                // A length of 0 is allowed and gives an empty body.
                if (length < 0 || length > 8192) throw new IOException("Scout response too large");
            } else if (key.equals("transfer-encoding")) {
                // The body is read only by Content-Length, so a chunked or other encoded body
                // cannot be framed.
                throw new IOException("Unsupported Scout response");
            }
        }
        if (length < 0) throw new IOException("Missing Scout response length");
        byte[] response = new byte[length];
        for (int have = 0; have < length;) {
            // This narrows the socket timeout to the remaining time before each blocking read.
            timeout(socket, deadline);
            int count = in.read(response, have, length - have);
            if (count < 0) throw new EOFException("Truncated Scout response");
            have += count;
        }
        return new Reply(code, new String(response, UTF_8));
    }

    // Reads one CRLF-terminated line; every byte is charged to the shared header budget.
    private static String line(Socket socket, InputStream in, long deadline, int[] budget)
            throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // The budget is checked and then decremented once per byte, so the loop ends with the
        // error below when it runs out.
        for (int previous = -1, next; budget[0]-- > 0; previous = next) {
            timeout(socket, deadline);
            next = in.read();
            if (next < 0) throw new EOFException("Truncated Scout headers");
            // Only CR followed by LF ends the line, so a lone LF is kept as part of it.
            if (previous == '\r' && next == '\n') {
                byte[] value = line.toByteArray();
                // The CR is already in the buffer and the LF was never written, so dropping the
                // last byte removes the whole terminator.
                return new String(value, 0, value.length - 1, US_ASCII);
            }
            line.write(next);
        }
        throw new IOException("Scout headers too large");
    }

    private static void timeout(Socket socket, long deadline) throws IOException {
        long left = (deadline - System.nanoTime()) / 1_000_000L;
        if (left <= 0) throw new SocketTimeoutException("Scout reply timed out");
        // left is at least 1 here, so setSoTimeout never gets 0, which would mean wait forever.
        // With 250 ms left it sets 250, and with 5000 ms left it sets 600.
        socket.setSoTimeout((int) Math.min(600L, left));
    }
}
