/*
 * Switches the camera torch on and off and reports whether it is lit. When the device reports a
 * camera flash, the constructor gets the CameraManager and picks the first camera whose
 * characteristics report a flash. It then registers a torch callback on the given Handler. That
 * callback keeps isTourchOn in step with torch changes on that camera, alongside calls to
 * setFlashlight. setFlashlight relies on this setup having succeeded, and destroy unregisters the
 * callback once the object is no longer used.
 */
package com.quavotro.launcher.grandlauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraManager.TorchCallback;
import android.os.Handler;

import com.quavotro.lib.utils.core.UtilString;

public class FlashLight {

    private Context context;
    private Camera cam;
    private boolean isTourchOn;
    private CameraManager cameraManager;
    private TorchCallback torchCallBack;
    private String cameraIdWithFlash;
    private Handler handler;

    public FlashLight(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        if (hasApi23() && isSupported()) {
            createCameraManager();
        }
    }

    /**
     * These static accessors take the instance explicitly; the anonymous TorchCallback reaches the
     * fields through them with FlashLight.this.
     */
    public static String getCameraIdWithFlash(FlashLight self) {
        return self.cameraIdWithFlash;
    }

    public static void setIsTourchOn(FlashLight self, boolean tourchOn) {
        self.isTourchOn = tourchOn;
    }

    private CameraManager createCameraManager() {
        // The null check keeps a second call from registering a second callback. Any failure
        // during setup is printed and swallowed, so the manager can be set while the camera id or
        // the callback registration is missing.
        if (isSupported() && hasApi23() && cameraManager == null) {
            try {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                cameraIdWithFlash = findCameraWithFlashLight(cameraManager);
                torchCallBack = new TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String cameraId, boolean enabled) {
                        super.onTorchModeChanged(cameraId, enabled);
                        // Torch events for other cameras are ignored, so only the camera chosen in
                        // createCameraManager drives isTourchOn.
                        if (cameraId.equals(getCameraIdWithFlash(FlashLight.this))) {
                            setIsTourchOn(FlashLight.this, enabled);
                        }
                    }

                    @Override
                    public void onTorchModeUnavailable(String cameraId) {
                        super.onTorchModeUnavailable(cameraId);
                    }
                };
                cameraManager.registerTorchCallback(torchCallBack, handler);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            return null;
        }
        return cameraManager;
    }

    private String findCameraBack(CameraManager cameraManager) throws Throwable {
        String[] camerasList = cameraManager.getCameraIdList();
        for (String item : camerasList) {
            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(item);
            int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the id of the first camera, in getCameraIdList order, that reports
     * FLASH_INFO_AVAILABLE, or null when none does.
     */
    private String findCameraWithFlashLight(CameraManager cameraManager) throws Throwable {
        String[] camerasList = cameraManager.getCameraIdList();
        for (String item : camerasList) {
            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(item);
            boolean flashAvailable =
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable) {
                return item;
            }
        }
        return null;
    }

    private static boolean hasApi23() {
        return true;
    }

    /**
     * After this, torch changes made outside setFlashlight no longer update what isOn reports.
     */
    public void destroy() {
        if (hasApi23() && cameraManager != null) {
            cameraManager.unregisterTorchCallback(torchCallBack);
        }
    }

    public boolean isOn() {
        if (hasApi23()) {
            return isTourchOn;
        } else {
            return cam != null;
        }
    }

    /**
     * The package manager is queried on every call rather than the result being cached.
     */
    public boolean isSupported() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void setFlashlight(boolean enabled) {
        if (isSupported()) {
            try {
                if (hasApi23()) {
                    // isTourchOn is set only after setTorchMode returns, so a thrown exception
                    // keeps the previous state; the registered callback also reports the change.
                    cameraManager.setTorchMode(cameraIdWithFlash, enabled);
                    isTourchOn = enabled;
                } else {
                    if (!enabled) {
                        cam.stopPreview();
                        cam.release();
                        cam = null;
                    } else {
                        if (cam == null) {
                            cam = Camera.open();
                            Camera.Parameters p = cam.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cam.setParameters(p);
                            cam.startPreview();
                        }
                    }
                }
            } catch (Throwable throwable) {
                System.err.print(UtilString.stackToString("setFlashLight", throwable));
            }
        }
    }
}
