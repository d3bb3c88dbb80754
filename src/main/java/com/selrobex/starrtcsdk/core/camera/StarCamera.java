/*
 * Runs the legacy Camera preview into an offscreen SurfaceTexture and hands each NV21 buffer to
 * the encoders in encodeShareObjects. That list works as a count: the first initCamera or
 * resumeCamera opens the camera through startPreview, and the stopCamera that empties the list
 * closes it through releaseCamera. Frames reach dispatchFrame straight from onPreviewFrame or, in
 * timed capture, from a Timer thread that resends the latest buffer every config.frameInterval ms.
 * The caller's config is rewritten with the chosen preview size. previewConfig keeps the size
 * first asked for, so each reopen asks for that size again.
 */
package com.selrobex.starrtcsdk.core.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.pusher.EncodeShareObject;
import com.selrobex.starrtcsdk.core.utils.Size;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Legacy android.hardware.Camera capture source, used when Camera2 is off, kept as one
 * process-wide instance. It feeds NV21 preview frames to every registered EncodeShareObject, and
 * the camera stays open while at least one of them is registered.
 */
@SuppressWarnings("all")
public class StarCamera implements IStarCamera, Camera.PreviewCallback {
    private String tag = "StarCamera";
    private static StarCamera instance;

    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private Context context;
    private StarCameraConfig config;//当前正在推流配置
    private StarCameraConfig previewConfig;//当次预览配置
    /**
     * Each entry gets every dispatched frame. An encoder added twice gets each frame twice, and
     * one stopCamera removes only one copy.
     */
    private List<EncodeShareObject> encodeShareObjects = new ArrayList<>();
    /**
     * Set by the first init or resume and cleared on the last stop or a failed open. While it is
     * false, dispatchFrame sends nothing and both switchCamera methods do nothing.
     */
    private boolean running = false;
    private boolean timedCapture = false;
    /**
     * resetFps clears this for a rate below 1. It is read on the camera callback or Timer thread.
     */
    private AtomicBoolean sendEnabled = new AtomicBoolean(true);
    private Timer frameTimer;
    /**
     * Latest preview buffer. Timed capture resends it until a new one arrives, and releaseCamera
     * clears it so nothing stale is sent after close.
     */
    private byte[] lastFrame;
    private int cameraIndex = 0;
    private int cameraRotation = 0;
    private int sequenceNumber = 0;

    private StarCamera() {
    }

    public static StarCamera getInstance() {
        if (instance == null)
            instance = new StarCamera();
        return instance;
    }

    /**
     * One entry per camera index: its preview sizes, or null when that camera could not be opened.
     */
    public static List listPreviewSizes() {
        List cameraPreviewSizes = new ArrayList();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera c = null;
            try {
                c = Camera.open(i);
                List sizes = new ArrayList();
                for (Camera.Size s : c.getParameters().getSupportedPreviewSizes()) {
                    sizes.add(new Size(s.width, s.height));
                    StarLog.d("StarCamera", "Camera index " + i + " Preview Size:" + s.width + "x" + s.height);
                }
                cameraPreviewSizes.add(sizes);
            } catch (Exception e) {
                StarLog.e("StarCamera", e.getMessage());
                // The null placeholder keeps entry i describing camera i even when an open fails.
                cameraPreviewSizes.add(null);
            } finally {
                // Released in finally so each camera is freed before the next one opens.
                if (c != null)
                    c.release();
            }
        }
        return cameraPreviewSizes;
    }

    /**
     * Without a configured default, the second camera is used when there are two or more.
     */
    private static int defaultIndex() {
        int cameraCount = Camera.getNumberOfCameras();
        // -1 means no configured default. Two cameras give index 1, and one or none give 0.
        if (SelroBexCore.defaultCameraIndex == -1)
            return cameraCount > 1 ? 1 : 0;
        return SelroBexCore.defaultCameraIndex;
    }

    /**
     * Opens the camera at cameraIndex with the size asked for in previewConfig and starts delivering
     * preview frames to onPreviewFrame.
     */
    private synchronized void startPreview() {
        try {
            // Closes any open camera first, so reopening and switching use this one path without
            // holding two cameras.
            releaseCamera();
            camera = Camera.open(cameraIndex);
            // Asks with previewConfig, the original wish, not with a size an earlier camera picked
            // into config.
            if (selectPreviewSize(previewConfig.width, previewConfig.height)) {
                // Cached for getCameraRotation, which returns it without using its Context.
                cameraRotation = StarCameraManager.rotationOf(cameraIndex, context);
                StarLog.d(tag, "video size: " + config.width + "x" + config.height + " cameraIndex=" + cameraIndex + " cameraRotation=" + cameraRotation);
                // The camera needs a preview target before it sends frames. An offscreen texture
                // lets frames arrive with no view on screen.
                surfaceTexture = new SurfaceTexture(0);
                camera.setPreviewTexture(surfaceTexture);
                camera.setPreviewCallback(this);
                camera.startPreview();
                // The timer's first run is immediate. lastFrame was just cleared, so that run
                // sends nothing.
                if (timedCapture) {
                    startFrameTimer();
                }
            } else {
                String notice = "camera " + cameraIndex + " can not suport the preview size " + previewConfig.width + "x" + previewConfig.height;
                StarLog.e(tag, notice);
                // If this camera cannot cover the size, the error goes to the global callback,
                // running is cleared and the camera is closed.
                SelroBexCore.gloableErrorCallback.error(notice, null);
                running = false;
                releaseCamera();
            }
        } catch (Exception e) {
            StarLog.e(tag, e.getMessage());
            running = false;
        }
    }

    private synchronized void releaseCamera() {
        // The timer stops first so it cannot dispatch while the camera is torn down.
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        if (camera != null) {
            // Clearing the callback before stopPreview keeps further frames from reaching
            // onPreviewFrame.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        lastFrame = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        lastFrame = data;
        // In timed mode the frame timer pushes the last frame. Otherwise each frame is pushed as it
        // arrives.
        if (!timedCapture) {
            dispatchFrame();
        }
    }

    private void startFrameTimer() {
        // Cancels the old timer so a rate change never leaves two timers sending.
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        frameTimer = new Timer();
        frameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                dispatchFrame();
            }
        }, 0, config.frameInterval);
    }

    private void dispatchFrame() {
        // Read once into a local so a concurrent releaseCamera clearing lastFrame cannot change
        // the buffer mid-loop.
        byte[] frame = lastFrame;
        if (!running || frame == null || !sendEnabled.get())
            return;
        for (EncodeShareObject eo : encodeShareObjects) {
            if (eo == null) {
                continue;
            }
            eo.putWaitRotationData(eo.new WaitRotationData(frame, null, null));
            // The counter advances once per encoder and is never reset. With two encoders, one
            // frame is numbered 0 and 1 and the next 2 and 3.
            eo.putFrameIndex(sequenceNumber++);
        }
    }

    @Override
    public int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public int computeCameraRotation(Context context) {
        // While stopped, this reports the camera initCamera would open, taken from defaultIndex.
        return StarCameraManager.rotationOf(running ? cameraIndex : defaultIndex(), context);
    }

    @Override
    public int getCameraRotation(Context context) {
        // Returns the value cached by the last startPreview, or 0 before any open.
        return cameraRotation;
    }

    @Override
    public void resetFps(int fps) {
        StarLog.d(tag, "resetFPS:" + fps);
        // A rate below 1 becomes 1 (a 1000 ms interval) with sendEnabled false, so the timer ticks
        // but sends nothing.
        if (fps < 1) {
            fps = 1;
            sendEnabled.set(false);
        } else {
            sendEnabled.set(true);
        }
        // Only timed capture uses the interval, and the camera's preview rate is unchanged. For
        // example, fps 15 gives 1000/15 = 66 ms.
        if (timedCapture && running) {
            config.frameInterval = 1000 / fps;
            startFrameTimer();
        }
    }

    @Override
    public void initCamera(Context context, EncodeShareObject newEo, StarCameraConfig config, boolean timedCap) {
        // Only the first registration sets up the camera. Later callers just join the list, and
        // their context, config and timedCap are ignored.
        if (encodeShareObjects.size() == 0) {
            StarLog.d(tag, "initSDK camera:" + config.width + "|" + config.height + "|" + config.previewFrameRate);
            running = true;
            timedCapture = timedCap;
            this.context = context;
            encodeShareObjects.add(newEo);
            this.config = config;

            // Copies the requested size before selectPreviewSize overwrites config with the chosen
            // one.
            previewConfig = new StarCameraConfig();
            previewConfig.width = this.config.width;
            previewConfig.height = this.config.height;

            // With no camera, the encoder stays registered and running stays true, but no frames
            // arrive.
            if (Camera.getNumberOfCameras() <= 0) {
                StarLog.d(tag, " @@@@@@  this device has no camera  @@@@@@");
                return;
            }
            cameraIndex = defaultIndex();
            startPreview();
        } else {
            encodeShareObjects.add(newEo);
        }
    }

    /**
     * Picks the smallest supported preview size that covers the wish, sets it on the open camera
     * (with the configured frame rate when the camera supports it) and writes it into config.
     */
    @Override
    public boolean selectPreviewSize(int willWidth, int willHeight) {
        // Returns false unless a camera is open.
        if (camera == null)
            return false;
        Camera.Parameters params = camera.getParameters();
        Camera.Size selected = null;
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            // Keeps the smallest-area size that covers both sides, and a tie keeps the first
            // listed. From 1920x1080, 1280x720 and 640x480, a wish of 800x600 picks 1280x720.
            if (s.width >= willWidth && s.height >= willHeight
                    && (selected == null || s.width * s.height < selected.width * selected.height)) {
                selected = s;
            }
        }
        if (selected == null)
            return false;
        // Written into config, the caller's own object, so the caller sees the actual frame size.
        config.width = selected.width;
        config.height = selected.height;
        params.setPreviewSize(selected.width, selected.height);
        params.setPreviewFormat(ImageFormat.NV21);
        List<Integer> rates = params.getSupportedPreviewFrameRates();
        // An unsupported rate is skipped, and the camera keeps its default rate.
        if (rates != null && rates.contains(config.previewFrameRate)) {
            params.setPreviewFrameRate(config.previewFrameRate);
        }
        camera.setParameters(params);
        StarLog.d(tag, "Selected Preview Size:" + selected.width + "x" + selected.height);
        return true;
    }

    @Override
    public void pauseCamera(EncodeShareObject eo) {
        StarLog.d(tag, "pauseCamera()");
        stopCamera(eo);
    }

    @Override
    public int getMirror() {
        // Front-facing cameras are mirrored.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads cameraIndex even when no camera is open, so it describes the camera last selected.
        Camera.getCameraInfo(cameraIndex, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public StarCameraConfig getConfig() {
        return config;
    }

    /**
     * The camera reopens only when this is the first encoder to return, with the camera and size
     * asked for at the last open.
     */
    @Override
    public void resumeCamera(EncodeShareObject newEo) {
        StarLog.d(tag, "resumeCamera()");
        encodeShareObjects.add(newEo);
        if (encodeShareObjects.size() == 1) {
            running = true;
            startPreview();
        }
    }

    /**
     * Removes the encoder; the camera is closed when the last one has left.
     */
    @Override
    public void stopCamera(EncodeShareObject eo) {
        // List.remove drops only the first match, and removing an unregistered encoder changes
        // nothing.
        encodeShareObjects.remove(eo);
        // On an already empty list this releases again. Each step in releaseCamera checks for
        // null, so nothing more happens.
        if (encodeShareObjects.size() == 0) {
            StarLog.d(tag, "stopCamera()");
            running = false;
            releaseCamera();
        }
    }

    /**
     * Toggles between the first two cameras.
     */
    @Override
    public void switchCamera() {
        StarLog.d(tag, "switchCamera()");
        if (!running || Camera.getNumberOfCameras() <= 1)
            return;
        // Toggles only between indices 0 and 1. From index 2 it goes to 0.
        cameraIndex = cameraIndex == 0 ? 1 : 0;
        // Reopens with previewConfig's size. If the new camera cannot cover that size, running
        // goes false and capture stops.
        startPreview();
    }

    @Override
    public void switchCamera(int index) {
        StarLog.d(tag, "switchCamera(" + index + ")");
        // A valid index, including the current one, reopens the camera.
        if (!running || index < 0 || index >= Camera.getNumberOfCameras())
            return;
        cameraIndex = index;
        startPreview();
    }
}
