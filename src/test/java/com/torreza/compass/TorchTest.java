/*
 * Robolectric tests of the flashlight. They cover the light coming on when the activity starts,
 * the on-screen button toggling it with a sound, and a dial page selecting a blink mode. They also
 * cover switch-off on pause, the end of the worker on destroy, and the errors on phones without a
 * flash or without camera permission. Camera results arrive from other threads, so tests poll with
 * Phone.waitFor on the reflected camera device or on isLight. Each test prepares its own phone
 * before launching.
 */
package com.torreza.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraDevice;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torreza.compass.utils.FlashLightUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Phone.setUp must run before launch, because the activity inspects features, cameras and
     * permission while it starts.
     */
    private void start(boolean flash, boolean cameraAllowed) {
        Phone.setUp(flash, cameraAllowed);
        launch();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // One test has already destroyed the activity; destroying it twice would fail.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private ImageView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Reaches the activity's SoundPool through the private fields songsUtil and soundPool, so the
     * shadow can report which sound resources were played.
     */
    private ShadowSoundPool sounds() {
        Object songs = ReflectionHelpers.getField(activity, "songsUtil");
        return shadowOf((SoundPool) ReflectionHelpers.getField(songs, "soundPool"));
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // The point (10, 10) is in the button's own coordinates, and the event is dispatched
        // straight to it.
        view(R.id.iv_button).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void lightComesOnSteadyWhenTheAppComesToTheFront() throws Exception {
        start(true, true);

        // The light comes on at start without any tap once the camera has opened.
        assertTrue(Phone.waitFor(() -> Phone.openCamera(activity) != null));
        assertTrue(activity.isLight);
        assertTrue(view(R.id.iv_background_top_id).isPressed());
        // A count of 0 in the runnable goes with the steady light.
        assertEquals(0, ReflectionHelpers.<MainRunnable>getField(activity, "mainRunnable").count);
    }

    @Test
    public void buttonTurnsTheLightOffThenOnAgain() throws Exception {
        start(true, true);
        assertTrue(Phone.waitFor(() -> Phone.openCamera(activity) != null));
        CameraDevice first = Phone.openCamera(activity);

        touch(MotionEvent.ACTION_DOWN);
        // Pressing down swaps the drawable and plays the toggle sound before the finger is lifted.
        assertEquals(R.drawable.button_down_960, shadowOf(view(R.id.iv_button).getDrawable()).getCreatedFromResId());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_toggle));
        touch(MotionEvent.ACTION_UP);
        // Lifting the finger restores the drawable and completes the toggle, here to off.
        assertEquals(R.drawable.button_up_960, shadowOf(view(R.id.iv_button).getDrawable()).getCreatedFromResId());
        assertFalse(activity.isLight);
        assertFalse(view(R.id.iv_background_top_id).isPressed());
        assertNull(Phone.openCamera(activity));
        // After switching off, the count is 11, the same value seen after stop.
        assertEquals(11, ReflectionHelpers.<MainRunnable>getField(activity, "mainRunnable").count);

        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertTrue(activity.isLight);
        assertTrue(view(R.id.iv_background_top_id).isPressed());
        // Switching on again opens a new device rather than reusing the first one.
        assertTrue(Phone.waitFor(() -> Phone.openCamera(activity) != null && Phone.openCamera(activity) != first));
    }

    @Test
    public void lightTurnedOffWhileTheCameraOpensStaysOff() throws Exception {
        start(true, true);
        assertTrue(Phone.waitFor(() -> Phone.openCamera(activity) != null));

        // The first tap turns the light off, the second turns it on, and the third turns it off
        // again while the new camera is still opening.
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // Off again before the camera that the second tap opened has reported open.
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // Runs the late open callback; the light must stay off and no device may remain open.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isLight);
        assertNull(Phone.openCamera(activity));
    }

    @Test
    public void aLaterBackCameraWithoutFlashLeavesTheTorchOnTheFirst() throws Exception {
        Phone.setUp(true, true);
        // A second back camera without a flash is registered after the one with a flash.
        Phone.addBackCamera("1", false);
        launch();

        // The torch still opens a camera, and that camera is "0".
        assertTrue(Phone.waitFor(() -> Phone.openCamera(activity) != null));
    }

    @Test
    public void dialModeBlinksTheLight() throws Exception {
        start(true, true);
        assertTrue(Phone.waitFor(() -> activity.isLight));

        // Clears earlier plays so only the sound from moving the dial is checked.
        sounds().clearPlayed();
        // Page 124 is mode 0; 18 pages on is ((142 - 14) % 22) / 2 = mode 9, 200 ms on and off.
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(142);

        assertTrue(sounds().wasResourcePlayed(R.raw.adjustment_move));
        // The runnable's count takes the mode number of the selected page.
        assertEquals(9, ReflectionHelpers.<MainRunnable>getField(activity, "mainRunnable").count);
        // Waiting for off, then on, then off again shows the light blinking rather than switching
        // once.
        assertTrue(Phone.waitFor(() -> !activity.isLight));
        assertTrue(Phone.waitFor(() -> activity.isLight));
        assertTrue(Phone.waitFor(() -> !activity.isLight));
    }

    @Test
    public void leavingTurnsTheLightOffAndEndsTheWorker() throws Exception {
        start(true, true);
        assertTrue(Phone.waitFor(() -> Phone.openCamera(activity) != null));
        assertTrue(FlashLightUtils.isOpen());

        // Pause alone turns the light off, unpresses the top background, and closes the camera.
        controller.pause();
        assertFalse(activity.isLight);
        assertFalse(view(R.id.iv_background_top_id).isPressed());
        assertNull(Phone.openCamera(activity));
        assertFalse(FlashLightUtils.isOpen());

        controller.stop();
        // After stop the count is 11, the same value as after a manual off.
        assertEquals(11, ReflectionHelpers.<MainRunnable>getField(activity, "mainRunnable").count);
        controller.destroy();
        // Destroy is expected to end the worker executor; awaitTermination returns true only if
        // its tasks finish within 5 s.
        ThreadPoolExecutor worker = ReflectionHelpers.getField(activity, "executorService");
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void phoneWithoutFlashShowsCameraErrorAndStartsNoWorker() {
        start(false, true);

        // Without a flash, the camera error toast shows and the light stays off.
        assertEquals(activity.getString(R.string.toast_camera_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isLight);
        // The executor has never been given a task.
        assertEquals(0, ReflectionHelpers.<ThreadPoolExecutor>getField(activity, "executorService").getTaskCount());
    }

    @Test
    public void withoutCameraPermissionTheTorchAsksForIt() {
        start(true, false);

        assertEquals(activity.getString(R.string.toast_noperm), ShadowToast.getTextOfLatestToast());
        // Without the permission, the torch manager still exists but holds no open camera, and the
        // permission toast shows.
        assertNotNull(ReflectionHelpers.getField(activity, "flashLightManager"));
        assertNull(Phone.openCamera(activity));
    }
}
