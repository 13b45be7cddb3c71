package com.solrilor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import scout.ScoutRobot;

/** The app's jobs, run from MainActivity against the stand-in robot on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the 50 ms refresh is already posted.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("host", "127.0.0.1")).setup();
    private final MainActivity activity = controller.get();
    private final ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    private ScoutRobot robot;

    @After public void leave() throws Exception {
        // The Wi-Fi release runs last on the worker, after its stop datagram.
        activity.client.leave("Test over");
        // An empty callback list shows that the release job has run.
        await(() -> shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // Null in the test that runs without a robot.
        if (robot != null) robot.close();
    }

    /** Layout order: status, button, speed, seek bar, spinner, face line, joystick. */
    private View view(int index) {
        // Child 0 of the content frame is the LinearLayout built in onCreate.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private String text(int index) { return ((TextView) view(index)).getText().toString(); }

    /** Waits in real time for the worker while the main looper, and so the app's clock, moves. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is 5 seconds of real time, polled every 10 ms.
        for (long end = System.nanoTime() + 5_000_000_000L; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private void clickConnectAndJoinWifi() {
        view(1).performClick();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(1));
    }

    private void connect() throws Exception {
        // The robot binds ports 80 and 4210 before the click, so the worker finds them.
        robot = new ScoutRobot("127.0.0.1");
        clickConnectAndJoinWifi();
        await(() -> text(0).equals("Connected · touch to drive"));
    }

    private void touch(int action, float dx, float dy) {
        View pad = view(6);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pad.getWidth() / 2f + dx, pad.getHeight() / 2f + dy, 0));
    }

    @Test public void connectThenDragUpDrivesForwardAtTheCapAndReleaseStops() throws Exception {
        connect();
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // Dragging up means full forward. Mixer.mix(1, 0, 35) gives (35, 35), which shows the cap
        // starts at 35.
        touch(MotionEvent.ACTION_MOVE, 0, -1000);
        await(() -> robot.left == 35 && robot.right == 35);
        touch(MotionEvent.ACTION_UP, 0, -1000);
        await(() -> robot.left == 0 && robot.right == 0);
    }

    @Test public void fullSpeedTurnsOnTheSpot() throws Exception {
        connect();
        ((SeekBar) view(3)).setProgress(100);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 1000, 0);
        await(() -> robot.left == 100 && robot.right == -100 && text(2).equals("Speed 100%"));
    }

    @Test public void choosingAFaceShowsItOnScout() throws Exception {
        connect();
        ((Spinner) view(4)).setSelection(8);
        await(() -> robot.face == 7 && text(5).equals("Winking"));
    }

    @Test public void stopPauseAndLeave() throws Exception {
        connect();
        // The first click is Stop: Scout counts one stop datagram and the button returns to
        // Connect.
        view(1).performClick();
        await(() -> robot.stops == 1 && text(1).equals("Connect"));
        view(1).performClick();
        await(() -> text(0).equals("Connected · touch to drive"));
        // Pausing removes the refresh, so heartbeats cease and the session ends with the paused
        // message.
        controller.pause();
        await(() -> activity.client.state.message.equals("Input paused · reconnect to drive"));
        controller.stop();
        await(() -> shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test public void connectWithNoRobotEndsInError() throws Exception {
        // With nothing listening on port 80 the HTTP connect fails, leaving mode ERROR and the
        // button on Connect.
        clickConnectAndJoinWifi();
        await(() -> text(0).equals("Scout not reachable · check its Wi-Fi"));
        assertEquals(SessionState.ERROR, activity.client.state.mode);
        assertEquals("Connect", text(1));
    }
}
