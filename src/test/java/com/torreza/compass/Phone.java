/*
 * Prepares the Robolectric phone before an activity is built: system features, a back camera in
 * the camera2 service and, optionally, the camera permission. It also reads the camera that the
 * activity's torch holds, through private fields. A polling wait lets tests follow work that other
 * threads post to the main looper.
 */
package com.torreza.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The phone that the tests run the app on: its features, its back camera, the camera permission. */
final class Phone {

    static void setUp(boolean flash, boolean cameraAllowed) {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature is always added; the flash feature is added only when flash is true.
        for (String name : flash ? new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH}
                : new String[]{PackageManager.FEATURE_CAMERA}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
        // The first back camera gets id "0", and its flash availability matches the flash feature.
        addBackCamera("0", flash);
        if (cameraAllowed) {
            // If the permission is not granted here, it stays denied for the activity.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
    }

    static void addBackCamera(String id, boolean flash) {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // The camera also gets a built, empty stream configuration map.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().build());
        // The camera is registered under the given id, so a second call with another id adds a
        // second camera.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, back);
    }

    /** The back camera that the torch holds open, or null. */
    static CameraDevice openCamera(MainActivity activity) {
        // Before the activity has created its torch manager the field is null, and so is the
        // result.
        Object manager = ReflectionHelpers.getField(activity, "flashLightManager");
        CameraDevice device = manager == null ? null : ReflectionHelpers.getField(manager, "cameraDevice");
        // The shadow's closed flag tells an open device from a closed one. A missing or closed
        // device yields null, so callers can poll until a live one appears.
        boolean closed = device == null || (Boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed");
        return closed ? null : device;
    }

    /** Runs what the worker posts to the main thread until the condition holds, for 5 s at most. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is taken once from the wall clock. Sleeping 10 ms between rounds lets
        // background threads progress, and each round idles the main looper so their posted
        // results run. The method returns false after 5 s.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
