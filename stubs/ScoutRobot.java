/*
 * Stand-in for the Scout robot, a device that can't be had here. It speaks Scout's protocol for
 * real: HTTP on port 80 (status, session, face) and SCT2 drive datagrams on UDP port 4210, each
 * answered with an ACK2. It prints a line for each session, stop, face and change of wheels.
 * Run alone: java stubs/ScoutRobot.java [address]   (default 127.0.0.1)
 */
package scout;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ScoutRobot implements AutoCloseable {
    private static final String ZERO_TOKEN = "0".repeat(32);
    public volatile int left, right, face = -1, stops;
    private final SecureRandom random = new SecureRandom();
    private final int boot = random.nextInt();
    private final ServerSocket http = new ServerSocket();
    private final DatagramSocket udp;
    private String token;
    private long sequence;

    public ScoutRobot(String address) throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(bind, 80));
        udp = new DatagramSocket(new InetSocketAddress(bind, 4210));
        new Thread(this::serveHttp).start();
        new Thread(this::serveUdp).start();
    }

    public static void main(String[] args) throws IOException {
        new ScoutRobot(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("Scout stand-in on ports 80 and 4210");
    }

    @Override public void close() throws IOException { http.close(); udp.close(); }

    private void serveHttp() {
        while (!http.isClosed()) {
            try (Socket client = http.accept()) {
                client.setSoTimeout(2000);
                InputStream in = new BufferedInputStream(client.getInputStream());
                String[] request = line(in).split(" ");
                int length = 0;
                for (String header; !(header = line(in)).isEmpty(); )
                    if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                        length = Integer.parseInt(header.substring(15).trim());
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(in.readNBytes(length), US_ASCII).split("&")) {
                    String[] field = pair.split("=", 2);
                    form.put(field[0], field.length > 1 ? field[1] : "");
                }
                int code = 200;
                String body;
                synchronized (this) {
                    switch (request[0] + " " + request[1]) {
                        case "GET /status": body = "{\"protocol\":2,\"faces\":true,\"oled\":true,\"face\":" + face + "}"; break;
                        case "POST /session":
                            token = String.format("%032x", new BigInteger(128, random)); sequence = 0;
                            System.out.println("session " + token);
                            body = "{\"token\":\"" + token + "\"}"; break;
                        case "POST /face":
                            int id = form.getOrDefault("face", "").matches("-?\\d") ? Integer.parseInt(form.get("face")) : 99;
                            if (token == null || !token.equals(form.get("token"))) { code = 403; body = "{}"; }
                            else if (id < -1 || id > 9) { code = 400; body = "{}"; }
                            else { face = id; System.out.println("face " + id); body = "{\"face\":" + id + "}"; }
                            break;
                        default: code = 404; body = "{}";
                    }
                }
                client.getOutputStream().write(("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Refused") +
                        "\r\nContent-Type: application/json\r\nContent-Length: " + body.length() +
                        "\r\nConnection: close\r\n\r\n" + body).getBytes(US_ASCII));
            } catch (IOException | RuntimeException error) {
                if (!http.isClosed()) System.out.println("bad request: " + error);
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = in.read()) != '\n'; ) {
            if (next < 0) throw new IOException("closed");
            if (next != '\r') line.write(next);
        }
        return line.toString(US_ASCII);
    }

    private void serveUdp() {
        byte[] data = new byte[64];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try { udp.receive(packet); } catch (IOException closed) { return; }
            ByteBuffer in = ByteBuffer.wrap(data, 0, packet.getLength());
            if (packet.getLength() != 45 || in.getInt() != 0x53435432) continue; // "SCT2"
            byte type = in.get();
            byte[] sent = new byte[32];
            in.get(sent);
            String sender = new String(sent, US_ASCII);
            int sequenceBits = in.getInt();
            short nextLeft = in.getShort(), nextRight = in.getShort();
            byte[] ack;
            synchronized (this) {
                int code;
                if (type == 'S' && (sender.equals(token) || sender.equals(ZERO_TOKEN))) {
                    code = 1; stops++; System.out.println("stop");
                    wheels(0, 0);
                } else if (type != 'D' || !sender.equals(token)) code = 2;
                else if ((sequenceBits & 0xffffffffL) <= sequence) code = 3;
                else { code = 0; sequence = sequenceBits & 0xffffffffL; wheels(nextLeft, nextRight); }
                // Flags: bit 0 wheels turning, bit 1 OLED present, bit 2 faces supported.
                ack = ByteBuffer.allocate(50).put("ACK2".getBytes(US_ASCII)).put(sent).putInt(sequenceBits)
                        .put((byte) code).putInt(boot).put((byte) (left != 0 || right != 0 ? 7 : 6))
                        .putShort((short) left).putShort((short) right).array();
            }
            try { udp.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress())); } catch (IOException closed) { return; }
        }
    }

    private void wheels(int nextLeft, int nextRight) {
        if (nextLeft != left || nextRight != right) System.out.println("wheels " + nextLeft + " " + nextRight);
        left = nextLeft; right = nextRight;
    }
}
