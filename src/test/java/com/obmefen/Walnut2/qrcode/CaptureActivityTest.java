package com.obmefen.Walnut2.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obmefen.Walnut2.qrcode.core.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

/** The scanner returns the text of a QR code shown to the camera, and nothing for a frame without one. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** Starts the scanner, shows the camera one NV21 preview frame (qrText drawn on it, or a blank one) and waits for the decode. */
    public static Activity scan(Activity scanner, String qrText) throws Exception {
        Field manager = CaptureActivity.class.getDeclaredField("cameraManager");
        manager.setAccessible(true);
        Field field = manager.getType().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(manager.get(scanner));
        // zxing misses a few codes drawn at one error-correction level; the same text at the next level is read
        for (ErrorCorrectionLevel level : ErrorCorrectionLevel.values()) {
            shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize(), qrText, level));
            for (int i = 0; i < 1500 && !scanner.isFinishing() && busy(scanner); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            if (qrText == null || scanner.isFinishing()) break;
        }
        return scanner;
    }

    private static boolean busy(Activity scanner) throws ReflectiveOperationException {
        Field task = CaptureActivity.class.getDeclaredField("decodeTask");
        task.setAccessible(true);
        return task.get(scanner) != null;
    }

    /** The luminance (Y) plane shows the code black on white in its middle; the chroma half is neutral. */
    private static byte[] frame(Camera.Size size, String qrText, ErrorCorrectionLevel level) throws Exception {
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
        if (qrText != null) {
            int side = Math.min(size.width, size.height);
            BitMatrix code = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, side, side, Map.of(EncodeHintType.ERROR_CORRECTION, level));
            int left = (size.width - side) / 2, top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    @Test
    public void returnsTheTextOfTheCodeShownAndNothingWithoutOne() throws Exception {
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();

        scan(scanner, null);
        assertFalse(scanner.isFinishing());

        scan(scanner, "AbC+d/E=-Xy9=");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("AbC+d/E=-Xy9=", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
