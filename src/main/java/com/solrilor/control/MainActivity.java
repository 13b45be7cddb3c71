/*
 * Builds the one vertical screen in code and connects its widgets to a ScoutClient. The Connect or
 * Stop button, the speed bar, the face spinner and the joystick each write into the client's
 * shared SessionState or FaceSelection. The UI thread reads those two objects back, each under its
 * own monitor, in a 50 ms loop that reposts itself. That loop starts in onResume and is removed in
 * onPause, and onStop asks the client to leave Scout.
 */
package com.solrilor.control;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The one screen: status, Connect or Stop, speed cap, face and the drive pad. The launching
 * intent's "host" extra sets Scout's address.
 */
public final class MainActivity extends Activity
        implements Runnable, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * The handler is bound to the main looper, so run touches views on the UI thread.
     * removeCallbacks in onPause cancels the next run posted through this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Package-private, so MainActivityTest can read client.state directly.
     */
    ScoutClient client;
    private TextView status, speed, face;
    private Button button;
    private Spinner spinner;
    private JoystickView joystick;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String host = getIntent().getStringExtra("host");
        client = new ScoutClient(this, host == null ? "192.168.4.1" : host);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status = new TextView(this));
        layout.addView(button = new Button(this));
        // The button toggles on the same idle test that run uses for its label. For example, a
        // click while ERROR starts a new attempt.
        button.setOnClickListener(view -> { if (idle()) client.connect(); else client.stop(); });
        layout.addView(speed = new TextView(this));
        SeekBar seek = new SeekBar(this);
        // The listener is attached after setProgress, so the initial cap is not echoed back into
        // state.speed.
        seek.setMax(100); seek.setProgress(client.state.cap); seek.setOnSeekBarChangeListener(this);
        layout.addView(seek);
        // The array is one longer than NAMES: slot 0 holds the label for -1 and the names are
        // shifted up by one. This matches the position - 1 in onItemSelected, so position 8
        // becomes face 7.
        String[] labels = new String[FaceSelection.NAMES.length + 1];
        labels[0] = FaceSelection.label(-1);
        System.arraycopy(FaceSelection.NAMES, 0, labels, 1, FaceSelection.NAMES.length);
        spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setOnItemSelectedListener(this);
        layout.addView(spinner);
        layout.addView(face = new TextView(this));
        // The timestamp uses SystemClock.uptimeMillis, the same clock that ScoutClient.heartbeat
        // passes to the state.
        joystick = new JoystickView(this, (forward, turn, interacting) ->
                client.state.input(forward, turn, interacting, SystemClock.uptimeMillis()));
        // Height 0 with weight 1 lets the joystick take all the vertical space the other views
        // leave.
        layout.addView(joystick, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    /**
     * Calling run directly starts the loop at once; each run then posts the next one.
     */
    @Override protected void onResume() { super.onResume(); run(); }

    // Without the heartbeat an active session ends within 250 ms.
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(this); }

    @Override protected void onStop() { super.onStop(); client.leave("Scout released · connect to drive again"); }

    /** The 50 ms refresh. */
    @Override public void run() {
        client.heartbeat();
        // message and cap are read under one lock, so both come from the same moment against the
        // worker thread.
        synchronized (client.state) {
            status.setText(client.state.message);
            speed.setText("Speed " + client.state.cap + "%");
        }
        button.setText(idle() ? "Connect" : "Stop");
        synchronized (client.faces) {
            face.setText(client.faces.message);
            // The spinner is usable only while faces are both supported and available.
            spinner.setEnabled(client.faces.supported && client.faces.available);
        }
        joystick.ready(client.state.active());
        handler.postDelayed(this, 50);
    }

    private boolean idle() {
        // Any mode other than OFF or ERROR counts as busy, so the button offers Stop.
        synchronized (client.state) { return client.state.mode == SessionState.OFF || client.state.mode == SessionState.ERROR; }
    }

    @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) { client.state.speed(progress); }
    @Override public void onStartTrackingTouch(SeekBar bar) {}
    @Override public void onStopTrackingTouch(SeekBar bar) {}

    // Item 0 is auto, so item p is face p - 1.
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The worker takes tickets under this same monitor.
        synchronized (client.faces) { client.faces.queue(position - 1); }
    }
    @Override public void onNothingSelected(AdapterView<?> parent) {}
}
