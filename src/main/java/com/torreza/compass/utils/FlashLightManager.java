/*
 * Switches the device torch on and off through one of two camera stacks, chosen by API level: the
 * camera2 CameraManager path on Lollipop and later, and the legacy Camera parameters path before
 * it. init must run first, because it either opens the legacy camera or picks the camera2 camera
 * id and flash flag that isSupportFlash, turnOn and turnOff all read. On camera2, turning on opens
 * the device asynchronously, builds a capture session on an off-screen surface and repeats a torch
 * request. Turning off closes the device and frees that surface. The isTurnOn flag is shared
 * between turnOff and the open callback, so a torch switched off while the device is still opening
 * is closed as soon as it opens.
 */
package com.torreza.compass.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.Surface;
import android.widget.Toast;

import com.torreza.compass.R;

import java.util.ArrayList;
import java.util.List;

public class FlashLightManager {

    private static final String TAG = FlashLightManager.class.getName();

    private Context context;
    private Camera camera = null;
    private CameraManager manager = null;
    private CameraCaptureSession captureSession = null;
    /**
     * Set only in the camera2 open callback; turnLightOffCamera2 uses a non-null value as the sign
     * that there is a device to close.
     */
    private CameraDevice cameraDevice;
    private CaptureRequest request = null;
    /**
     * Off-screen output owned by this class: created in createCaptureSession and released, with
     * its texture, in turnLightOffCamera2.
     */
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    /**
     * Camera2 id picked by initCamera2; stays null if no suitable camera was found or the lookup
     * threw.
     */
    private String cameraId = null;
    /**
     * Result of the camera2 flash lookup; on API 21+ this is the sole answer isSupportFlash gives,
     * so it stays false until init has run.
     */
    private boolean isSupportFlashCamera2 = false;
    /**
     * Written by turnLightOnCamera2 and turnLightOffCamera2 and read in onOpened, so a switch-off
     * made while the camera is opening wins.
     */
    private boolean isTurnOn = false;

    private FlashLightManager() {
    }

    public FlashLightManager(Context context) {
        this.context = context;
    }


    /**
     * Call before any other public method: on API 21+ it fills cameraId and the flash flag, and
     * below that it opens the legacy camera that turnOn and turnOff use.
     */
    public void init() {
         if (isLOLLIPOP()) {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            initCamera2();
        } else {
            camera = Camera.open();
        }
    }

    /**
     * 打开闪光灯
     */
    public void turnOn(boolean isLight) {
        if (!isSupportFlash()) {
            showToast(R.string.toast_noflash);
            return;
        }
        // isLight is taken as the current state, so passing true does nothing beyond the support
        // check and its toast.
        if (!isLight) {
            //打开闪光灯
            if (isLOLLIPOP()) {
                turnLightOnCamera2();
            } else {
                turnLightOnCamera(camera);
            }
        }
    }

    /**
     * 关闭闪光灯
     */
    public void turnOff() {
        // Without flash support this returns quietly, with no toast, unlike turnOn.
        if (isSupportFlash()) {
             if (isLOLLIPOP()) {
                turnLightOffCamera2();
            } else {
                turnLightOffCamera(camera);
            }
        }
    }

    /**
     * 5.0后使用的camera2的打开闪光灯的动作，设置里面的mode证明
     * 具体有：
     * SINGLE：闪光灯一次点亮后变暗，
     * TORCH：闪光灯常亮。
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void turnLightOnCamera2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.toast_noperm);
            } else {
                // Raised before openCamera because the open finishes later in a callback, which
                // checks this flag to see whether turnOff has run in the meantime.
                isTurnOn = true;
                try {
                    // A null handler makes camera2 deliver these callbacks on the calling thread's
                    // looper.
                    manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            // Turned off while the camera was opening
                            if (!isTurnOn) {
                                camera.close();
                                return;
                            }
                            cameraDevice = camera;
                            createCaptureSession();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {

                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {

                        }
                    }, null);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * 关闭camera2启动的闪光灯
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void turnLightOffCamera2() {
        isTurnOn = false;
        // Skipped when no device has opened yet; the cleared flag then makes a pending onOpened
        // close the device itself.
        if (cameraDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraDevice.close();
            // Surface and texture are freed after the device closes, so the next turn-on builds
            // fresh ones in createCaptureSession.
            surface.release();
            surfaceTexture.release();
        }
    }

    /**
     * 判断设备是否支持闪光灯
     *
     * @return boolean ok:true 或者 ok:false
     */
    public boolean isSupportFlash() {
        // Pre-Lollipop support comes from the system feature list; on newer versions it comes from
        // the camera2 lookup done in init.
        if (!isLOLLIPOP()) {
            PackageManager pm = context.getPackageManager();
            FeatureInfo[] fs = pm.getSystemAvailableFeatures();
            for (FeatureInfo f : fs) {
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                    return true;
                }
            }
            return false;
        } else {
            return isSupportFlashCamera2;
        }
    }

    private boolean isLOLLIPOP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 打开闪光灯
     *
     * @param mCamera
     */
    public void turnLightOnCamera(Camera mCamera) {
        // Legacy path: read the camera's parameters, switch them to torch only when not already in
        // torch and torch is listed as supported, then write them back.
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }

    }

    /**
     * 关闭闪光灯
     *
     * @param mCamera
     */
    public void turnLightOffCamera(Camera mCamera) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        // Mirror of turnLightOnCamera: writes FLASH_MODE_OFF only when the mode differs and OFF is
        // supported.
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * 初始化camera2的一些属性信息
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initCamera2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Chooses the first camera that is not front-facing, has a stream configuration
                // map and reports flash; any exception is logged and the defaults stay as they
                // were.
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // A camera with no reported facing is treated as usable.
                    if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) {
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        // Once a flashing camera is found, later ones are skipped. For example,
                        // with back cameras "0" (no flash) and "1" (flash), "0" sets cameraId to
                        // "0" with the flag false, then "1" overwrites cameraId and sets the flag
                        // true.
                        if (map != null && !isSupportFlashCamera2) {
                            this.cameraId = cameraId;
                            isSupportFlashCamera2 = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }

    }

    /**
     * 创建CameraCaptureSession
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createCaptureSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When the session is ready, a preview-template request with FLASH_MODE_TORCH aimed at
            // the off-screen surface is repeated, which keeps the torch lit until the device is
            // closed.
            CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        captureSession = session;
                        try {
                            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            builder.addTarget(surface);
                            request = builder.build();
                            captureSession.setRepeatingRequest(request, null, null);
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getMessage());
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            };
            // Camera2 needs an output target for a session, so a SurfaceTexture that nothing
            // displays serves as one, sized 1280x720.
            surfaceTexture = new SurfaceTexture(0, false);
            surfaceTexture.setDefaultBufferSize(1280, 720);
            surface = new Surface(surfaceTexture);
            ArrayList<Surface> list = new ArrayList<>(1);
            list.add(surface);

            try {
                cameraDevice.createCaptureSession(list, stateCallback, null);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }

    }

   /**
    * Overloads show a short toast from either literal text or a string resource id.
    */
   private void showToast(String content) {
       Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
   }

    private void showToast(int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }
}
