/*
 * Checks SessionState's ordering rules. A release yields exactly one zero pair even if a touch
 * follows before it is taken. Calls carrying an older attempt number change nothing. leave acts
 * only once, and its Wi-Fi cleanup can be taken once for its epoch.
 */
package com.solrilor.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionStateTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @Test public void releaseHandsOutOneZeroPairEvenIfTouchedAgain() {
        SessionState state = new SessionState();
        assertTrue(state.acceptSession(state.connect(0), TOKEN));
        state.input(1, 0, true, 10);
        state.input(0, 0, false, 20);
        state.input(1, 0, true, 30);
        // Inputs at 10, 20 and 30 are press, release, press again. The first take yields the zero
        // pair and the next yields full forward at cap 35.
        assertArrayEquals(new int[] {0, 0}, state.takeTargetPair());
        assertArrayEquals(new int[] {35, 35}, state.takeTargetPair());
    }

    @Test public void olderAttemptIsIgnored() {
        SessionState state = new SessionState();
        long old = state.awaitWifi(0);
        state.connect(10);
        assertFalse(state.wifiReady(old, 20));
        assertFalse(state.acceptSession(old, TOKEN));
        state.fail(old, "late");
        // The late fail from the old attempt leaves the newer attempt in CONNECTING.
        assertEquals(SessionState.CONNECTING, state.mode);
    }

    @Test public void leaveActsOnceAndWifiCleanupIsTakenOnce() {
        SessionState state = new SessionState();
        state.connect(0);
        state.leave("left");
        long epoch = state.epoch;
        state.leave("again");
        assertEquals("left", state.message);
        assertEquals(epoch, state.epoch);
        // An older epoch is refused without using up the newer one's cleanup.
        assertFalse(state.takeWifiCleanup(epoch - 1));
        assertTrue(state.takeWifiCleanup(epoch));
        assertFalse(state.takeWifiCleanup(epoch));
    }
}
