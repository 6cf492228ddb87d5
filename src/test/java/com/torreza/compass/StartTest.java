/*
 * Starts the app the way a launcher would and checks the first screen. The launcher activity is
 * resolved from the manifest through the package manager and started with a MAIN/LAUNCHER intent.
 * The test checks that it is MainActivity with its heading text and pager, that the ad view is
 * visible, and that one launch has been counted.
 */
package com.torreza.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.torreza.compass.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does on a phone with a flash: the launcher activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityStartsWithCompassDialAndAd() throws Exception {
        Phone.setUp(true, true);
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity matches the intent against the manifest's intent filters; if nothing
        // matches, info is null and the next line fails.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The class is loaded by its manifest name, and asSubclass fails for a class that is not
        // an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        assertEquals(MainActivity.class, activity.getClass());
        assertNotNull((TextView) activity.findViewById(R.id.tv_ENWS));
        assertNotNull(activity.findViewById(R.id.viewPager));
        // With no count saved, the default is 0, so the first start stores 1.
        assertEquals(1, SPUtil.get(App.context, "loginCount", 0));
        // No ad flag has been saved yet, so the ad view stays visible; LeaveTest shows that
        // ad=false hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listener_av_main).getVisibility());
        controller.pause().stop().destroy();
    }
}
