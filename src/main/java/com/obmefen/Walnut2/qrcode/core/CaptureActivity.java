/*
 * Ties the camera's lifecycle to the activity's and feeds preview frames to a ZXing QR reader.
 * onResume opens the camera with this activity as its preview callback, then starts the preview at
 * once or after surfaceCreated; onPause cancels any decode and releases the camera. The decodeTask
 * field, used only on the main thread, gates decoding: onPreviewFrame starts a task only when it
 * is null, and onPostExecute clears it.
 */
package com.obmefen.Walnut2.qrcode.core;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.qrcode.camera.CameraManager;
import com.obmefen.Walnut2.qrcode.constants.GlobalConstants;
import com.obmefen.Walnut2.qrcode.executor.AsyncTaskExecInterface;
import com.obmefen.Walnut2.qrcode.executor.AsyncTaskExecManager;
import com.obmefen.Walnut2.qrcode.executor.ResultHandler;
import com.obmefen.Walnut2.utils.LogUtil;

import java.io.IOException;

/**
 * Scans a QR code with the camera. Started for result (request code
 * {@link GlobalConstants#BARCODE_CAPTURE}); returns RESULT_OK with the code's text in the extra
 * "SCAN_RESULT". Preview frames are decoded one at a time in the background; frames that come in
 * while one is being decoded are skipped.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceView surfaceView = null;
    private CameraManager cameraManager = null;
    private AsyncTaskExecInterface taskExec = null;
    private DecodeTask decodeTask = null;
    /**
     * True from surfaceCreated to surfaceDestroyed; it survives onPause, so onResume knows whether
     * to start the preview itself or wait for the callback.
     */
    private boolean hasSurface = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.capturetest);
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        cameraManager = new CameraManager();
        taskExec = new AsyncTaskExecManager().build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Camera camera = null;
        try {
            camera = cameraManager.openDriver(this);
        } catch (RuntimeException e) {
            LogUtil.e("camera: " + e.getMessage());
        }
        if (camera == null) {
            Toast.makeText(this, getResources().getString(R.string.capturetest_2), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        // A surface kept across a pause does not fire surfaceCreated again, so the preview is
        // started here instead.
        if (hasSurface) {
            startPreview(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // A cancelled task never reaches onPostExecute, so the field is cleared here; left set,
        // every frame after the next resume would be skipped.
        if (decodeTask != null) {
            decodeTask.cancel(true);
            decodeTask = null;
        }
        cameraManager.closeDriver();
        // The callback is removed only while still waiting for a surface; once a surface exists it
        // stays registered so surfaceDestroyed can clear the flag.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            cameraManager.startPreview(holder);
        } catch (IOException e) {
            LogUtil.e("preview: " + e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decodeTask != null) {
            return;
        }
        // The task needs the preview size to read the raw buffer, which is passed on unchanged as
        // its single argument.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeTask = new DecodeTask(size.width, size.height);
        taskExec.execute(decodeTask, data);
    }

    /**
     * Beeps and hands the text of the code back to the caller.
     */
    private void handleDecode(Result rawResult) {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.beep);
        // MediaPlayer.create returns null when the sound cannot be prepared; the result is then
        // still returned, only without a beep, and a created player releases itself when the beep
        // ends.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
        ResultHandler resultHandler = new ResultHandler(ResultParser.parseResult(rawResult));
        Intent intent = new Intent();
        // SCAN_RESULT holds whatever ResultHandler's getDisplayContents gives for the parsed
        // result, as a string.
        intent.putExtra("SCAN_RESULT", resultHandler.getDisplayContents().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Looks for a QR code in one NV21 preview frame (its luminance plane).
     */
    private final class DecodeTask extends AsyncTask<byte[], Void, Result> {

        private final int width;
        private final int height;

        DecodeTask(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected Result doInBackground(byte[]... frames) {
            // NV21 puts the Y plane first, so the first width*height bytes are luminance: a
            // 640x480 frame gives 307200 of them, read from (0,0) without mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frames[0], width, height, 0, 0, width, height, false);
            try {
                // A frame with no readable code makes ZXing throw a ReaderException, which becomes
                // a null result.
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // Cleared before anything else, so a failed decode lets the very next frame start a
            // new one.
            decodeTask = null;
            // A result that arrives after finish has been called is dropped, so the caller gets
            // one result.
            if (result != null && !isFinishing()) {
                handleDecode(result);
            }
        }
    }
}
