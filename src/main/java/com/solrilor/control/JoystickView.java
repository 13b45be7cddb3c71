/*
 * Draws a circular drive pad with a movable knob and turns one tracked finger into drive input.
 * Touches are scaled into a unit disc and reported to the listener as forward = -y and turn = x,
 * with interacting true. On release it reports zeros with interacting false. ready switches input
 * on or off, and switching it off recenters the knob.
 */
package com.solrilor.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

final class JoystickView extends View {
    interface Listener { void move(float forward, float turn, boolean interacting); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Listener listener;
    private final int mint = 0xffa3e9c0;
    private float x, y;
    /**
     * -1 means no finger is tracked. Otherwise it holds the id of the finger that started the
     * drag.
     */
    private int pointer = -1;
    private boolean driving;

    JoystickView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setContentDescription("Drive joystick. Drag up to go forward, down to reverse, left or right to turn. Release to stop.");
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void ready(boolean value) {
        driving = value;
        if (!value) reset();
        invalidate();
    }

    void reset() { pointer = -1; x = y = 0; invalidate(); }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The pad radius is half the shorter side minus a 25dp margin, which leaves room for the
        // labels, but never less than 20dp. For example, 400x400 px at density 2 gives max(40, 200
        // - 50) = 150 px.
        float radius = Math.max(dp(20), Math.min(getWidth(), getHeight()) / 2f - dp(25));
        paint.setShader(new RadialGradient(cx, cy, radius, new int[]{0xff223c30, 0xff13251d}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, radius, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0xff355044);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xff294236); canvas.drawCircle(cx, cy, radius * 0.68f, paint);
        canvas.drawCircle(cx, cy, radius * 0.34f, paint);
        paint.setColor(0xff365347);
        canvas.drawLine(cx - radius + dp(12), cy, cx + radius - dp(12), cy, paint);
        canvas.drawLine(cx, cy - radius + dp(12), cx, cy + radius - dp(12), paint);
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(10));
        paint.setColor(driving ? 0xffb4d1c1 : 0xff708d7d);
        canvas.drawText("FORWARD", cx, cy - radius - dp(10), paint);
        canvas.drawText("REVERSE", cx, cy + radius + dp(18), paint);
        // x and y lie in the unit disc, so the knob centre moves at most 0.68 of the radius from
        // the centre. sample divides by this same travel, so the knob stays under the finger.
        float travel = radius * 0.68f, kx = cx + x * travel, ky = cy + y * travel;
        paint.setColor(0x55000000); canvas.drawCircle(kx, ky + dp(5), radius * 0.23f, paint);
        paint.setColor(driving ? mint : 0xff4f6d5c); canvas.drawCircle(kx, ky, radius * 0.23f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
        paint.setColor(driving ? 0xffd7f7e5 : 0xff789583);
        canvas.drawCircle(kx, ky, radius * 0.23f - dp(4), paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff183a28);
        Path arrow = new Path(); float w = radius * 0.075f;
        arrow.moveTo(kx, ky - w); arrow.lineTo(kx + w, ky + w); arrow.lineTo(kx, ky + w * 0.45f);
        arrow.lineTo(kx - w, ky + w); arrow.close(); canvas.drawPath(arrow, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed while input is disabled, so they do not pass to views behind
        // the pad.
        if (!driving) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            // Keeps a scrolling parent from taking over the gesture while the finger drags.
            getParent().requestDisallowInterceptTouchEvent(true);
            sample(event, 0); return true;
        }
        if (action == MotionEvent.ACTION_MOVE && pointer != -1) {
            int index = event.findPointerIndex(pointer);
            // A negative index means the tracked finger is gone from the event, so the joystick
            // releases instead of reading a wrong pointer.
            if (index < 0) release(); else sample(event, index);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer)) {
            release();
            // Only a real lift counts as a click for accessibility, while a cancel does not.
            if (action == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        return true;
    }

    private void sample(MotionEvent event, int index) {
        // This repeats onDraw's radius calculation, and both must change together or the knob and
        // the finger drift apart.
        float base = Math.max(dp(20), Math.min(getWidth(), getHeight()) / 2f - dp(25));
        float radius = base * 0.68f;
        x = (event.getX(index) - getWidth() / 2f) / radius;
        y = (event.getY(index) - getHeight() / 2f) / radius;
        float magnitude = (float) Math.hypot(x, y);
        // Points outside the disc are pulled back to its edge. With a 102 px travel, a touch 200
        // px above the centre gives y = -1.96 and is clamped to y = -1, which reports forward = 1.
        if (magnitude > 1f) { x /= magnitude; y /= magnitude; }
        // Screen y grows downward, so negating it makes an upward drag positive forward.
        listener.move(-y, x, true); invalidate();
    }

    /**
     * Centers the knob, lets the parent intercept touches again, and sends the stop input of
     * zeros.
     */
    private void release() { reset(); getParent().requestDisallowInterceptTouchEvent(false); listener.move(0, 0, false); }
    @Override public boolean performClick() { super.performClick(); return true; }
}
