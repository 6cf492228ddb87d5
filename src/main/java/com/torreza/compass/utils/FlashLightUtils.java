/*
 * Drives the torch through a single legacy Camera held in a static field and shared by all
 * callers, including each instance made by the constructor. getCamera opens it lazily, only when
 * the device reports the camera-flash feature. openFlash and closeFlash switch the torch mode on
 * that camera, isOpen reads the mode back, and release frees the camera so the next getCamera
 * reopens it.
 */
package com.torreza.compass.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

public class FlashLightUtils {
    private static Camera sCamera;

    public FlashLightUtils() {
        try {
            sCamera = Camera.open();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the device lacks the flash feature; otherwise reuses the shared camera,
     * opening it only if it is not already held.
     */
    public static Camera getCamera(Context context) {
        if (hasFlash(context)) {
            if (sCamera == null) {
                sCamera = Camera.open();
            }
            return sCamera;
        }
        return null;
    }

    private static void ensureCamera(Context context) {
        getCamera(context);
    }

    @SuppressLint("NewApi")
    public static boolean openFlash(Context context) throws Exception {
        boolean result = false;
        ensureCamera(context);
        if (sCamera != null) {
            try {
                Parameters params = sCamera.getParameters();
                params.setFlashMode(Parameters.FLASH_MODE_TORCH);

                sCamera.setParameters(params);
                sCamera.startPreview();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reports the torch mode of the shared camera; it is false when no camera is held or reading
     * the parameters throws.
     */
    public static boolean isOpen() {
        boolean b = false;
        if (sCamera == null) {
            b = false;
        } else {
            try {
                Parameters params = sCamera.getParameters();
                if (params.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
                    b = true;
                } else {
                    b = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                b = false;
            }
        }
        return b;
    }

    /**
     * Turns the torch off but keeps the camera open; call release to free it.
     */
    public static void closeFlash() {
        if (sCamera != null) {
            try {

                Parameters parameters = sCamera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);

                sCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void release() {
        if (sCamera != null) {
            sCamera.release();
            sCamera = null;
        }
    }

    public static boolean hasFlash(Context context) {
        PackageManager pm = context.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();

        for (FeatureInfo f : features) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                return true;
            }
        }

        return false;
    }

}
