package com.obmefen.Walnut2.qrcode.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the camera through OpenCameraInterface, shows its preview and hands each preview frame
 * to a callback.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private final OpenCameraInterface openCameraInterface = new DefaultOpenCameraInterface();
    private Camera camera;

    /**
     * @return the opened camera, or null when the device has no back camera
     */
    public synchronized Camera openDriver(Camera.PreviewCallback callback) {
        if (camera == null) {
            camera = openCameraInterface.open();
            if (camera != null) {
                camera.setPreviewCallback(callback);
            }
        }
        return camera;
    }

    public synchronized void startPreview(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
