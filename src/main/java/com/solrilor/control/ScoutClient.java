/*
 * Runs the app's side of a session with Scout. When a Scout Wi-Fi network is already held, connect
 * hands an attempt straight to the single-thread worker. Otherwise it first requests a Wi-Fi
 * network whose name begins with "Scout" and starts the attempt from onAvailable. Each worker job
 * calls work, which opens a UDP socket bound to that network, runs the drive loop for session
 * jobs, sends any pending stop, clears faces, and for release jobs unregisters the network
 * request. The drive loop reads /status and /session over HTTP, then trades drive datagrams and
 * acks and forwards queued face changes to /face. Attempt numbers passed into state calls let
 * those calls ignore results from superseded attempts.
 */
package com.solrilor.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.PatternMatcher;
import android.os.SystemClock;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to Scout. One worker thread runs each attempt and each Wi-Fi release in turn;
 * every socket it opens is bound to Scout's Wi-Fi network.
 */
public final class ScoutClient {
    /**
     * Shared with MainActivity, which reads it on the UI thread; fields touched directly are read
     * under its monitor.
     */
    final SessionState state = new SessionState();
    final FaceSelection faces = new FaceSelection();
    /**
     * Because there is only one thread, jobs run in order. A release queued by leave starts only
     * after the drive loop ahead of it has returned and sent its stop.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ConnectivityManager connectivity;
    private final String host;
    /**
     * Volatile because the ConnectivityManager callbacks write it while the worker reads it in
     * network().
     */
    private volatile Network network;
    /**
     * Guarded by this: connect is synchronized and work clears it inside synchronized (this).
     */
    private ConnectivityManager.NetworkCallback callback;

    public ScoutClient(Context context, String host) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.host = host;
    }

    /**
     * With Scout's Wi-Fi held the attempt starts at once. Otherwise Android asks the user to
     * choose a network whose name starts with "Scout", and the attempt starts once it is joined.
     */
    public synchronized void connect() {
        long now = SystemClock.uptimeMillis();
        // state.connect supplies the attempt number that every later state call of this job is
        // checked against.
        if (network != null) { worker.execute(new ScoutClientRunnable(this, state.connect(now), true, false)); return; }
        // The callback below captures this number, so a callback from an older request cannot
        // start or fail a newer attempt.
        long attempt = state.awaitWifi(now);
        // Only the newest request stays registered.
        if (callback != null) connectivity.unregisterNetworkCallback(callback);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network available) {
                // The network is stored before wifiReady, so the job's bindSocket finds it.
                network = available;
                if (state.wifiReady(attempt, SystemClock.uptimeMillis()))
                    worker.execute(new ScoutClientRunnable(ScoutClient.this, attempt, true, false));
            }
            // The user cancelled the Wi-Fi prompt.
            @Override public void onUnavailable() { state.fail(attempt, "Scout Wi-Fi not joined"); }
            // Once cleared, network() throws, and a running session fails with "Scout Wi-Fi lost"
            // the next time a socket is bound.
            @Override public void onLost(Network lost) { network = null; }
        };
        // Scout's network has no internet, so the request must not ask for it.
        connectivity.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder()
                        .setSsidPattern(new PatternMatcher("Scout", PatternMatcher.PATTERN_PREFIX)).build())
                .build(), callback);
    }

    /** The running attempt sees the end and sends the stop. */
    public void stop() { state.end("Stopped · connect to drive again"); }

    /** Stops Scout, then releases its Wi-Fi once the running attempt is over. */
    public void leave(String reason) {
        state.leave(reason);
        // epoch is read under the lock and becomes the attempt that takeWifiCleanup checks, so
        // only the newest leave releases Wi-Fi.
        synchronized (state) { worker.execute(new ScoutClientRunnable(this, state.epoch, false, true)); }
    }

    public void heartbeat() { state.heartbeat(SystemClock.uptimeMillis()); }

    void work(long attempt, boolean session, boolean release) {
        try (DatagramSocket udp = new DatagramSocket()) {
            network().bindSocket(udp);
            if (session) drive(attempt, udp);
            boolean stop;
            // The flag is read and cleared under one lock, so the stop goes out from one job only.
            synchronized (state) { stop = state.stopPending; state.stopPending = false; }
            // A stop carries the zero token, sequence 0 and zero wheels, so it needs no session
            // token.
            if (stop) send(udp, DriveDatagram.encode(true, DriveDatagram.ZERO_TOKEN, 0, 0, 0));
        } catch (IOException error) {
            // Without Scout's Wi-Fi nothing reaches it, the stop included.
            if (session) state.fail(attempt, "Scout Wi-Fi lost");
        }
        // Faces are cleared after every job, including failed ones, so the next session starts
        // from initialize.
        synchronized (faces) { faces.clear(); }
        synchronized (this) {
            // Unregistering lets Android drop the Scout network. Nulling both fields makes the
            // next connect ask for Wi-Fi again.
            if (release && state.takeWifiCleanup(attempt) && callback != null) {
                connectivity.unregisterNetworkCallback(callback); callback = null; network = null;
            }
        }
    }

    private void drive(long attempt, DatagramSocket udp) {
        try {
            JSONObject status = json(http("/status", null));
            // Any protocol other than 2, or a missing field, ends the attempt before a session is
            // opened.
            if (status.optInt("protocol") != 2) { state.fail(attempt, "Scout firmware update needed"); return; }
            synchronized (faces) {
                // getBoolean and getInt throw JSONException on missing keys, which the outer catch
                // reports as not reachable.
                faces.initialize(status.getBoolean("faces"), status.getBoolean("oled"), status.getInt("face"));
            }
            String token = json(http("/session", "")).getString("token");
            if (!state.acceptSession(attempt, token)) { state.fail(attempt, "Scout refused the session"); return; }
            // The 20 ms receive timeout bounds one pass of the loop. Ticks, sends and face tickets
            // are therefore checked about every 20 ms even when no ack arrives.
            udp.setSoTimeout(20);
            for (long sent = 0; ; ) {
                long now = SystemClock.uptimeMillis(), sequence = 0;
                int[] pair = null;
                synchronized (state) {
                    state.tick(now);
                    // The loop ends once the attempt is no longer accepted, for example after
                    // stop, leave, fail or a newer attempt; work then sends any pending stop.
                    if (!state.acceptDrive(attempt)) return;
                    // The pair goes out every 100 ms, and at once after a release or a new session.
                    if (state.urgent || now - sent >= 100) {
                        state.urgent = false; sent = now;
                        // The sequence is raised under the lock, so each datagram carries a larger
                        // number; ScoutRobot answers a number not above its last with code 3.
                        pair = state.takeTargetPair(); sequence = ++state.sequence;
                    }
                }
                // Sending happens outside the lock, so the UI thread never waits on network I/O.
                if (pair != null) send(udp, DriveDatagram.encode(false, token, sequence, pair[0], pair[1]));
                FaceSelection.Ticket ticket;
                synchronized (faces) { ticket = faces.take(attempt, token); }
                // The face request runs on this thread and blocks the loop for the whole HTTP
                // exchange.
                if (ticket != null) face(ticket);
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                try { udp.receive(packet); } catch (SocketTimeoutException quiet) { continue; }
                DriveDatagram.Ack ack = DriveDatagram.decode(packet.getData(), packet.getLength());
                // Code 2: Scout no longer knows this token, since another session took it over.
                if (ack != null && ack.token.equals(token) && ack.code == 2)
                    state.fail(attempt, "Scout started another session");
            }
        } catch (IOException | JSONException error) {
            // Non-200 replies arrive here too, because json turns them into IOException.
            state.fail(attempt, "Scout not reachable · check its Wi-Fi");
        }
    }

    private void face(FaceSelection.Ticket ticket) {
        boolean done;
        try {
            // Success means Scout echoes the requested id; any error or a different id counts as
            // failure.
            done = json(http("/face", "token=" + ticket.token + "&face=" + ticket.id)).getInt("face") == ticket.id;
        } catch (IOException | JSONException error) { done = false; }
        long epoch;
        // The state lock is released before the faces lock is taken; this class never nests those
        // two.
        synchronized (state) { epoch = state.epoch; }
        synchronized (faces) {
            // The result is dropped when the ticket was superseded by a newer queue, a clear or a
            // new epoch.
            if (!faces.current(ticket, epoch, faces.available)) return;
            if (done) faces.initialize(true, true, ticket.id);
            else faces.message = "Could not show " + FaceSelection.label(ticket.id);
        }
    }

    private RobotHttp.Reply http(String path, String form) throws IOException {
        try (Socket socket = new Socket()) {
            network().bindSocket(socket);
            // A fresh socket per request, bound to Scout's network, with a 600 ms connect timeout
            // to port 80.
            socket.connect(new InetSocketAddress(host, 80), 600);
            return RobotHttp.exchange(socket, path, form);
        }
    }

    private static JSONObject json(RobotHttp.Reply reply) throws IOException, JSONException {
        if (reply.code != 200) throw new IOException("Scout answered " + reply.code);
        return new JSONObject(reply.body);
    }

    private void send(DatagramSocket udp, byte[] data) throws IOException {
        udp.send(new DatagramPacket(data, data.length, new InetSocketAddress(host, DriveDatagram.PORT)));
    }

    private Network network() throws IOException {
        // The volatile is read once, so the null check and the returned value agree even if onLost
        // clears it meanwhile.
        Network held = network;
        if (held == null) throw new IOException("No Scout Wi-Fi");
        return held;
    }
}
