/*
 * Supplies a camera via Camera.open(), which returns null without a back-facing camera.
 */
package com.obmefen.Walnut2.qrcode.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
final class DefaultOpenCameraInterface implements OpenCameraInterface {
    @Override
    public Camera open() {
        return Camera.open();
    }
}
