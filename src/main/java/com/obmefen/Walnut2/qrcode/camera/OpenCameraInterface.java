/*
 * Declares one method that hands back an opened Camera to its callers.
 */
package com.obmefen.Walnut2.qrcode.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public interface OpenCameraInterface {
    public Camera open();
}
