/*
 * Robolectric tests of the compass screen. Each test prepares the phone with Phone, registers an
 * orientation sensor before the activity is built, and starts the activity. It then feeds fake
 * readings to the registered listeners and checks the rotation of the compass rose and the heading
 * text. A synthetic drag checks the angle ring. Every test ends by taking the activity through
 * pause, stop and destroy.
 */
package com.torreza.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Sensor orientation;

    @Before
    public void setUp() {
        Phone.setUp(true, true);
        // For this sensor type, values[0] is the azimuth in degrees, which is what turnTo fills
        // in.
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(orientation);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads the end angle of a rotation animation from its private mToDegrees field, because
     * Animation exposes no getter for it.
     */
    private static float toDegrees(Animation rotation) {
        return ReflectionHelpers.<Float>getField(rotation, "mToDegrees");
    }

    /**
     * Builds one event for the registered orientation sensor, with azimuth {degrees, 0, 0}, and
     * delivers it to every listener on the shadow sensor manager.
     */
    private void turnTo(float degrees) {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{degrees, 0, 0}).build());
    }

    private String text() {
        // Runs whatever the event posted to the main thread, so the text view shows the new
        // heading before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.tv_ENWS)).getText().toString();
    }

    private String heading(float degrees) {
        turnTo(degrees);
        return text();
    }

    @Test
    public void headingTurnsTheRoseAndNamesTheSector() {
        turnTo(90.4f);
        // The rose turns opposite to the heading, so 90.4° becomes -90.4°.
        assertEquals(-90.4f, toDegrees(activity.findViewById(R.id.iv_compass).getAnimation()), 0.001f);
        // The text drops the fraction instead of rounding it: 90.4 shows 90 and 45.6 shows 45,
        // each followed by its sector name.
        assertEquals("90° E", text());
        assertEquals("45° EN", heading(45.6f));
        assertEquals("350° N", heading(350f));
    }

    @Test
    public void sectorBoundariesBelongToTheSectorBelow() {
        // An exact boundary stays in the lower sector. 22.5 is still N and only 22.6 becomes EN;
        // likewise 337.5 is WN and 337.6 is N.
        assertEquals("22° N", heading(22.5f));
        assertEquals("22° EN", heading(22.6f));
        assertEquals("337° WN", heading(337.5f));
        assertEquals("337° N", heading(337.6f));
    }

    @Test
    public void draggingAFingerTurnsTheAngleRing() {
        View ring = activity.findViewById(R.id.iv_angle);
        int[] at = new int[2];
        ring.getLocationInWindow(at);
        // The centre of the ring in window coordinates, which is where the drag starts.
        float x = at[0] + ring.getWidth() / 2f, y = at[1] + ring.getHeight() / 2f;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        long now = SystemClock.uptimeMillis();

        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A drag to the right by one tenth of the display width is expected to leave the ring at
        // -40°.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + width / 10f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + width / 10f, y, 0));

        Animation turn = ring.getAnimation();
        assertEquals(-40f, toDegrees(turn), 0.01f);
        // fillAfter keeps the ring at its end angle once the animation finishes.
        assertTrue(turn.getFillAfter());
    }
}
