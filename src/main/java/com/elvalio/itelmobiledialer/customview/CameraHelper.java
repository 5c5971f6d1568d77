/*
 * Drives one android.hardware.Camera at a time for a video call. The calls run in order:
 * openCamera, setPreviewParameters, setPreviewDisplay, setEncoder and startPreview. After that,
 * each preview frame passes through onPreviewFrame to the encoder and its buffer goes back to the
 * camera. Width, height, format and holder are kept so switchCamera can rebuild the same preview
 * on the other camera. Rotation is shared through static fields of ColorFormatAndRotationHandler,
 * which applyRotation and updateRotation write.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;

/**
 * The video call's camera: opens the front (1) or back (0) camera, shows its YV12 preview and
 * hands each preview frame to the encoder. It turns the preview to suit the display and sets how
 * far the frames sent must be turned to stand upright.
 */
public class CameraHelper implements Camera.PreviewCallback {

    private Camera camera;
    private int cameraId;
    private int width;
    private int height;
    private int format;
    private Encoder encoder;
    private SurfaceHolder holder;

    public CameraHelper(Context context) {
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Camera ids run from 0 up to the count minus one.
     */
    public static boolean hasCamera(int id) {
        return id < Camera.getNumberOfCameras();
    }

    /**
     * Opens camera id for a screen in the given Configuration orientation; a landscape screen is
     * taken as turned a quarter until updateRotation tells the display's rotation.
     */
    public boolean openCamera(int id, int orientation) {
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e("CameraHelper", "Camera " + id + " cannot be opened", e);
            return false;
        }
        // cameraId is set before applyRotation, which reads it to look up the camera's facing and
        // mounting angle.
        cameraId = id;
        applyRotation(orientation == Configuration.ORIENTATION_LANDSCAPE ? Surface.ROTATION_90 : Surface.ROTATION_0);
        return true;
    }

    public boolean setPreviewParameters(int width, int height, int imageFormat) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(imageFormat);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("CameraHelper", "Preview " + width + "x" + height + " not taken", e);
            return false;
        }
        // The stored size feeds startPreview's buffer size, and switchCamera reuses the stored
        // format; on failure all three keep their earlier values.
        this.width = width;
        this.height = height;
        format = imageFormat;
        return true;
    }

    public void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        this.holder = holder;
        camera.setPreviewDisplay(holder);
    }

    /**
     * Starts the preview. Frames come back in two buffers of one YV12 frame each, whose rows are
     * 16-byte aligned.
     */
    public void startPreview() {
        // Sizes the buffer for YV12: the Y plane is yStride x height, and the two chroma planes,
        // each cStride x height/2, add cStride x height. For 176x144, yStride is 176 and cStride
        // is (88 + 15) & ~15 = 96, so size is 176*144 + 96*144 = 39168 bytes.
        int yStride = (width + 15) & ~15;
        int cStride = (yStride / 2 + 15) & ~15;
        int size = yStride * height + cStride * height;
        // Two buffers let the camera fill one while the encoder reads the other.
        camera.addCallbackBuffer(new byte[size]);
        camera.addCallbackBuffer(new byte[size]);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (encoder != null) {
            encoder.encodeFrame(data);
        }
        // With setPreviewCallbackWithBuffer the camera only fills buffers it has been given back,
        // so without this, frames would stop once both buffers were used.
        camera.addCallbackBuffer(data);
    }

    public void stopCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame is handed over during release.
            // Nulling the field makes isOpen false and a second stopCamera do nothing.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Follows a new display rotation (a Surface.ROTATION_ value); frames stay width x height
     * turned upright.
     */
    public void updateRotation(int rotation, int width, int height) {
        if (camera != null) {
            applyRotation(rotation);
            // The handler receives height first, then width.
            ColorFormatAndRotationHandler.setFrameSize(height, width);
        }
    }

    /**
     * Reopens the preview on the other camera, with the same encoder.
     */
    public void switchCamera(int width, int height, int orientation) {
        stopCamera();
        // Any id other than 1 switches to 1. When opening or setting parameters fails, the preview
        // stays stopped and VideoCallFrameActivity.cameraId keeps the old id.
        int id = cameraId == 1 ? 0 : 1;
        if (openCamera(id, orientation) && setPreviewParameters(width, height, format)) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e("CameraHelper", "No preview display", e);
            }
            startPreview();
            VideoCallFrameActivity.cameraId = id;
        }
    }

    /**
     * The front camera's preview is shown mirrored, so it turns the other way. The far end lays
     * the picture out in portrait, so the frames sent only take quarter turns.
     */
    private void applyRotation(int rotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_ values count quarter turns from 0 to 3, so multiplying by 90 gives
        // degrees.
        int degrees = rotation * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Take a back camera mounted at 90 with the display at ROTATION_0: turn = (90 - 0 + 360) %
        // 360 = 90, and the preview is shown at 90. Take a front camera at 270 with ROTATION_90:
        // turn = (270 + 90) % 360 = 0, and the preview is shown at (360 - 0) % 360 = 0.
        int turn = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(front ? (360 - turn) % 360 : turn);
        // A turn of 0 or 180 leaves the stored rotation at its previous value.
        if (turn % 180 != 0) {
            ColorFormatAndRotationHandler.rotation = turn;
        }
    }
}
