/*
 * Robolectric tests of what Back does when the user leaves. Depending on the saved launch count,
 * the first and comment flags, and the default time zone, the activity either finishes normally,
 * posts a shutdown without asking, or shows a rating dialog. The dialog's buttons and checkbox
 * store flags, may open the store page, and then shut down. Each test seeds preferences through
 * SPUtil before building the activity and pins the default time zone. The original zone is
 * restored afterwards.
 */
package com.torreza.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.torreza.compass.utils.FlashLightUtils;
import com.torreza.compass.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** Back on leaving: the rating prompt, its buttons, and what they keep for the next launch. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
    /**
     * Captured when the test object is built, before setUp changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setUp(true, true);
        // Unless a test switches zones, all expectations below hold under this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        controller.pause().stop().destroy();
    }

    /** Launches the app for the given time, with the saved flags; launches are counted from there. */
    private void launch(int launch, boolean first, boolean comment) {
        // Stored one lower because starting the activity counts one more launch. StartTest sees 1
        // after a start with nothing saved, so launch(2, …) runs as the second launch.
        SPUtil.put(App.context, "loginCount", launch - 1);
        SPUtil.put(App.context, "first", first);
        SPUtil.put(App.context, "comment", comment);
        // Clears earlier dialogs so back() only finds one shown by this launch.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private AlertDialog back() {
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null means Back showed no dialog at all.
        return dialog == null ? null : (AlertDialog) dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the work the button handler posted to the main thread before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShutDown() {
        assertFalse(FlashLightUtils.isOpen());
        // A shutdown means the torch is closed and a callback is still pending on the activity's
        // handler.
        assertTrue("System.exit is posted", activity.handler.hasMessagesOrCallbacks());
    }

    @Test
    public void backClosesAsUsualWhenNoPromptIsDue() {
        // On the first launch in this zone no prompt is shown, the activity finishes, and nothing
        // is posted.
        launch(1, true, true);

        assertNull(back());
        assertTrue(activity.isFinishing());
        assertFalse(activity.handler.hasMessagesOrCallbacks());
    }

    @Test
    public void rateNowOpensTheStorePageAndTurnsAdsOff() {
        // On the second launch Back shows the prompt. Showing it resets the saved count to 0 and
        // clears first.
        launch(2, true, true);
        AlertDialog dialog = back();

        assertTrue(dialog.isShowing());
        assertEquals(0, SPUtil.get(App.context, "loginCount", -1));
        assertEquals(false, SPUtil.get(App.context, "first", true));
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The same package-based market URI that MarketUtil builds.
        assertEquals("market://details?id=com.torreza.compass", store.getDataString());
        assertEquals(false, SPUtil.get(App.context, "comment", true));
        // Rating turns the ad flag off.
        assertEquals(false, SPUtil.get(App.context, "ad", true));
        assertShutDown();

        controller.pause().stop().destroy();
        // A fresh launch reads ad=false and hides the ad view.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.listener_av_main).getVisibility());
    }

    @Test
    public void neverBoxThenLaterKeepsAdsOn() {
        launch(2, true, true);
        AlertDialog dialog = back();

        ((CheckBox) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setChecked(true);
        // Ticking the box, which is the first child of the dialog's custom frame, stores
        // comment=false at once and leaves ad at true.
        assertEquals(true, SPUtil.get(App.context, "ad", false));
        assertEquals(false, SPUtil.get(App.context, "comment", true));
        // The negative button starts no activity but still shuts down.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(true, SPUtil.get(App.context, "ad", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertShutDown();
    }

    @Test
    public void promptIsDueByLaunchCountCommentFlagAndTimeZone() {
        // The third launch prompts even with first already false.
        launch(3, false, true);
        assertTrue(back().isShowing());
        controller.pause().stop().destroy();

        // With comment=false, Back shows no prompt.
        launch(3, false, false);
        assertNull(back());
        controller.pause().stop().destroy();

        // The fourth launch shows no prompt.
        launch(4, false, true);
        assertNull(back());
        controller.pause().stop().destroy();

        // In this zone the very first launch prompts, and showing the prompt clears first.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        launch(1, true, true);
        assertTrue(back().isShowing());
        assertEquals(false, SPUtil.get(App.context, "first", true));
    }

    @Test
    public void usTimeZoneShutsDownWithoutPrompt() {
        // In this zone the second launch shows no dialog, yet Back still shuts down.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        launch(2, true, true);

        assertNull(back());
        assertShutDown();
    }
}
