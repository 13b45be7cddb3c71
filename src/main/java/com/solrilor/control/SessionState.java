/*
 * Holds one drive session's mode, joystick input, motor targets and pending one-shot flags, and
 * guards them with the object's monitor. It is shared by input calls and a worker thread. epoch
 * rises on every new attempt and on every end, so a call that carries an older attempt number is
 * ignored once that attempt is superseded. Most changes call notifyAll so that threads waiting on
 * the monitor check the state again.
 */
package com.solrilor.control;

final class SessionState {
    static final int OFF = 0;
    static final int CONNECTING = 1;
    static final int ACTIVE = 2;
    static final int ERROR = 3;
    static final int WAITING_WIFI = 4;

    /**
     * mode holds one of the constants above and starts at OFF.
     */
    int mode;
    /**
     * cap is the speed limit passed to Mixer.mix; speed keeps it within 0 to 100.
     */
    int cap = 35;
    int left, right;
    float turn, forward;
    long epoch, lastUi, sequence;
    String token;
    String message = "Ready when you are";
    boolean touching;
    boolean urgent;
    boolean releasePending;
    boolean stopPending;
    boolean connectPending;
    boolean leaving;
    boolean releaseWifiPending;

    synchronized long awaitWifi(long now) {
        clear(); epoch++; lastUi = now; mode = WAITING_WIFI; connectPending = false;
        releaseWifiPending = false; leaving = false;
        message = "Choose Scout in the Android Wi-Fi prompt"; notifyAll(); return epoch;
    }
    synchronized boolean wifiReady(long attempt, long now) {
        // Only the number returned by the latest awaitWifi can move the session from WAITING_WIFI
        // to CONNECTING.
        if (epoch != attempt || mode != WAITING_WIFI) return false;
        lastUi = now; mode = CONNECTING; connectPending = true;
        message = "Checking Scout firmware…"; notifyAll(); return true;
    }
    synchronized long connect(long now) {
        clear(); epoch++; lastUi = now; mode = CONNECTING; leaving = false; connectPending = true;
        message = "Checking Scout firmware…"; notifyAll(); return epoch;
    }
    synchronized boolean acceptSession(long attempt, String newToken) {
        if (epoch != attempt || mode != CONNECTING || newToken == null ||
                !newToken.matches("[0-9a-fA-F]{32}")) return false;
        token = newToken; sequence = 0; mode = ACTIVE; urgent = true;
        message = "Connected · touch to drive"; return true;
    }
    synchronized boolean acceptDrive(long attempt) { return epoch == attempt && mode == ACTIVE; }

    synchronized void input(float nextForward, float nextTurn, boolean down, long now) {
        tick(now);
        if (!active()) return;
        forward = down ? nextForward : 0f;
        turn = down ? nextTurn : 0f;
        touching = down;
        lastUi = now; mix();
        // On release, the next takeTargetPair returns {0, 0} once, whatever the mixed values are.
        if (!down) { urgent = true; releasePending = true; }
        notifyAll();
    }

    /**
     * The value is clamped, so 150 becomes 100 and -5 becomes 0.
     */
    synchronized void speed(int next) { cap = Math.max(0, Math.min(100, next)); mix(); }

    /**
     * tick runs before lastUi is refreshed, so a heartbeat that comes too late still ends the
     * session.
     */
    synchronized void heartbeat(long now) { tick(now); lastUi = now; }

    synchronized void tick(long now) {
        // The session ends when more than 250 units of now pass after the last input or heartbeat.
        if ((mode == ACTIVE || mode == CONNECTING) && now - lastUi > 250) end("Input paused · reconnect to drive");
    }

    synchronized void end(String reason) {
        epoch++; clear(); connectPending = false; mode = OFF; message = reason;
        stopPending = true; notifyAll();
    }

    synchronized void leave(String reason) {
        if (leaving) return;
        // leaving blocks repeated calls until awaitWifi or connect clears it. The cleanup flag is
        // set after end so that it is kept.
        leaving = true; end(reason); releaseWifiPending = true;
    }
    /**
     * end sets mode to OFF, so ERROR is written after it.
     */
    synchronized void fail(long attempt, String reason) { if (epoch != attempt) return; end(reason); mode = ERROR; }

    private void clear() { turn = 0; forward = 0; left = 0; right = 0; touching = false; token = null; urgent = true; releasePending = false; }

    private void mix() { int[] pair = Mixer.mix(forward, turn, cap); left = pair[0]; right = pair[1]; }

    synchronized boolean active() { return mode == ACTIVE; }

    synchronized int[] takeTargetPair() {
        if (releasePending) { releasePending = false; return new int[] {0, 0}; }
        return new int[] {left, right};
    }
    synchronized boolean takeWifiCleanup(long attempt) {
        // This returns true at most once for each leave, and only for the current attempt.
        if (epoch != attempt || !releaseWifiPending) return false;
        releaseWifiPending = false;
        return true;
    }
}
