/*
 * Captures camera frames through the camera2 API into an ImageReader and passes the Y, U and V
 * planes to each registered EncodeShareObject. The first consumer added by initCamera or
 * resumeCamera picks a camera id and calls startPreview. startPreview tears down the previous
 * session with resetCamera2, picks an output size, builds a new background thread and ImageReader,
 * and opens the device; stateCallback then starts a repeating preview request into the reader.
 * Frames are sent from each image callback, or in timed mode by a Timer every config.frameInterval
 * ms. cameraLock is a one-permit semaphore held from before openCamera until a state callback
 * returns it, so resetCamera2 waits for an open still in flight.
 */
package com.selrobex.starrtcsdk.core.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.pusher.EncodeShareObject;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("all")
public class StarCamera2 implements IStarCamera {

    /**
     * Rebuilt on each listPreviewSizes call: one entry per legacy camera index, holding that
     * camera's sizes sorted by ascending area, or null when its characteristics could not be read.
     */
    private static List cameraPreviewSizes;
    /**
     * Used both to look up output sizes and to create the ImageReader; setImageFormat affects only
     * later calls.
     */
    private static int imageFormat = ImageFormat.YUV_420_888;

    public String tag = "StarCamera2";
    public int cameraRotation = 0;
    public int cameraIndex = 0;
    private Context context;
    /**
     * Gates startPreview and dispatchFrame. initCamera and resumeCamera set it; removing the last
     * consumer, a failed open or an unsupported size clears it.
     */
    Boolean running = false;
    private StarCameraConfig config;//当前正在推流配置
    /**
     * Holds the size first requested. selectPreviewSize overwrites config with the size it picks,
     * so each later startPreview searches again from this original request rather than from the
     * last chosen size.
     */
    private StarCameraConfig previewConfig;//当次预览配置
    /**
     * A copy-on-write list, so dispatchFrame can iterate on the camera or timer thread while
     * pause, stop and resume add or remove consumers.
     */
    private List<EncodeShareObject> encodeShareObjects = new CopyOnWriteArrayList<>();

    /**
     * When true, the image callback only refreshes the plane arrays and frameTimer sends them at
     * config.frameInterval; when false, each image is sent as it arrives.
     */
    boolean timedCapture = false;
    /**
     * Cleared by resetFps when asked for fewer than 1 fps; dispatchFrame then keeps running but
     * pushes nothing.
     */
    private AtomicBoolean sendEnabled = new AtomicBoolean(true);

    @SuppressLint({"NewApi", "LocalSuppress"})
    final Semaphore cameraLock = new Semaphore(1);

    /**
     * Set by both switchCamera methods and cleared when onOpened finishes, on error or disconnect,
     * or when startPreview rejects the switch; a switch requested in between is dropped.
     */
    boolean switching = false;
    @SuppressLint({"NewApi", "LocalSuppress"})
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        @SuppressLint({"NewApi", "LocalSuppress"})
        public void onOpened(CameraDevice cameraDevice) {
            StarLog.d(tag, "onOpened ");
            // Returns the permit startPreview took before openCamera. The device is stored next,
            // and onDisconnected and onError compare against that field to tell whether the permit
            // is already back.
            cameraLock.release();
            StarCamera2.this.cameraDevice = cameraDevice;
            try {
                // Recomputed for the opened camera because the display may have turned since
                // startPreview computed it.
                updateCameraRotation(currentCameraId);
                final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // The reader's surface is the only output, so every preview frame goes to
                // onImageAvailable.
                Surface surface = StarCamera2.this.imageReader.getSurface();
                builder.addTarget(surface);
                StarCamera2.this.cameraDevice.createCaptureSession(Arrays.asList(surface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                                try {
                                    // The control modes are set on the builder before it is built,
                                    // so each repeated request carries continuous autofocus and
                                    // auto exposure with auto flash.
                                    builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                                    // Stored so resetCamera2 and the next startPreview can close
                                    // it.
                                    captureSession = cameraCaptureSession;
                                    captureSession.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
                                    }, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            }
                        }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } finally {
                // Runs even if creating the session throws, so a failed switch does not block
                // later switches.
                switching = false;
            }
        }

        @Override
        @SuppressLint({"NewApi", "LocalSuppress"})
        public void onDisconnected(CameraDevice camera) {
            StarLog.d(tag, "onDisconnected ");
            // Like onOpened, this gives back the permit taken before openCamera, unless onOpened
            // already did (it stored this device, which is closed below). A device lost before
            // onOpened stored it is closed here.
            if (camera != cameraDevice) {
                cameraLock.release();
                camera.close();
            }
            // Closes the device that onOpened stored and clears it, so resetCamera2 will not close
            // it again.
            if (null != cameraDevice) {
                cameraDevice.close();
                switching = false;
                cameraDevice = null;
            }
            // resetFps runs on a new thread rather than the camera handler thread, with the frame
            // rate already in use (0 while sending is off).
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With frameInterval 66 this passes 1000/66 = 15. A frameInterval of 0
                        // would throw ArithmeticException, which the catch below only logs.
                        resetFps(sendEnabled.get() ? 1000 / config.frameInterval : 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StarLog.e(tag, " @@@@@@  switch camera failed2  @@@@@@");
                    }
                }
            }).start();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            StarLog.e(tag, "onError 发生错误 " + error);
            // As in onDisconnected, the permit goes back only if onOpened has not given it back. An
            // open that fails reports here instead of onOpened; its device is closed all the same.
            if (cameraDevice != StarCamera2.this.cameraDevice) {
                cameraLock.release();
                cameraDevice.close();
            }
            // Cleared whether or not onOpened ever stored a device.
            switching = false;
            if (null != StarCamera2.this.cameraDevice) {
                StarCamera2.this.cameraDevice.close();
                StarCamera2.this.cameraDevice = null;
            }
        }
    };
    /**
     * A new thread is started for each preview; the camera state callbacks and image callbacks run
     * on its looper, and stopBackgroundThread quits and joins it.
     */
    private HandlerThread handlerThread;
    CameraDevice cameraDevice;
    Handler backgroundHandler;
    ImageReader imageReader;
    CameraManager cameraManager;
    CameraCaptureSession captureSession;
    /**
     * Cancelled and rescheduled on each startPreview, and cancelled by resetCamera2.
     */
    Timer previewTimer;

    private Timer frameTimer;
    private StarCamera2() {

    }

    private static StarCamera2 instance;

    /**
     * Created lazily on the first call and reused for every later consumer.
     */
    public static StarCamera2 getInstance() {
        if (instance == null)
            instance = new StarCamera2();
        return instance;
    }

    /**
     * Filled from CameraManager.getCameraIdList; switchCamera(int) treats its argument as a
     * position in this array.
     */
    private String[] cameraIds;
    String currentCameraId;

    public static void setImageFormat(int imageFormat) {
        StarCamera2.imageFormat = imageFormat;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List listPreviewSizes(Context context) {
        cameraPreviewSizes = new ArrayList();
        try {
            int cameraNumbers = Camera.getNumberOfCameras();
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraNumbers > 0) {
                for (int i = 0; i < cameraNumbers; i++) {
                    try {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics("" + i);
                        StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        Size[] previewSize = configs.getOutputSizes(imageFormat);
                        // Sorted by ascending area, so 640x480 comes before 1280x720 (307200 <
                        // 921600).
                        Arrays.sort(previewSize, new SizeAreaComparator());
                        final List sizes = new ArrayList();
                        for (int j = 0; j < previewSize.length; j++) {
                            Size s = previewSize[j];
                            sizes.add(new com.selrobex.starrtcsdk.core.utils.Size(s.getWidth(),s.getHeight()));
                            StarLog.d("StarCamera2", "Camera index " + i + " Preview Size:" + s.getWidth() + "x" + s.getHeight());
                        }
                        cameraPreviewSizes.add(sizes);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        cameraPreviewSizes.add(null);
                    }

                }
            }
        } catch (Exception e) {
            StarLog.e("StarCamera", e.getMessage());
        }
        return cameraPreviewSizes;
    }

    @SuppressLint(value = {"MissingPermission", "NewApi", "LocalSuppress"})
    private void startPreview(Boolean isInit, int callCameraIndex) {
        try {
            if (!running)
                return;
            if(cameraIds == null)
                return;
            if (!isInit) {
                // A switch that cannot be made leaves the running camera as it is.
                if (callCameraIndex >= 0) {
                    if (callCameraIndex > cameraIds.length - 1) {
                        switching = false;
                        return;
                    }
                    cameraIndex = callCameraIndex;
                    currentCameraId = cameraIds[cameraIndex];
                } else {
                    if (cameraIds.length <= 1) {
                        switching = false;
                        return;
                    }
                    if (currentCameraId.equals(cameraIds[0])) {
                        currentCameraId = cameraIds[1];
                        cameraIndex = 1;
                    } else {
                        currentCameraId = cameraIds[0];
                        cameraIndex = 0;
                    }
                }
            }
            // Blocks until any open already in flight gives back cameraLock, then closes the
            // previous session, device, reader, timers and thread.
            resetCamera2();
            // Known before the device opens: the recorder reads it for its encoder meanwhile.
            updateCameraRotation(currentCameraId);
            // Writes the chosen size into config; the ImageReader below is created at that size.
            boolean haveGet = selectPreviewSize(previewConfig.width, previewConfig.height);
            if (haveGet) {
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
                // Cleared so the image callback allocates arrays sized for the new reader.
                planeY = null;
                planeU = null;
                planeV = null;
                // Needed because resetCamera2 stopped the previous thread.
                handlerThread = new HandlerThread("Camera2Background");
                handlerThread.start();
                backgroundHandler = new Handler(handlerThread.getLooper());

                StarLog.d(tag, "video size: " + config.width + "x" + config.height);
                // With a capacity of one image, the next frame can only be acquired after this one
                // is closed, which the callback does right after copying.
                imageReader = ImageReader.newInstance(config.width, config.height, imageFormat, 1);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // Runs on backgroundHandler's thread for each frame that reaches the
                        // reader's surface.
                        Image image = reader.acquireNextImage();
                        ByteBuffer bufferY, bufferU, bufferV;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            bufferY = image.getPlanes()[0].getBuffer();
                            bufferU = image.getPlanes()[1].getBuffer();
                            bufferV = image.getPlanes()[2].getBuffer();
                            // Y holds width*height bytes. For 640x480 that is 307200 bytes. U and V
                            // each take their own buffer's length: 307200/2 - 1 = 153599 bytes with
                            // a pixel stride of 2, 307200/4 = 76800 with a pixel stride of 1.
                            if (planeY == null)
                                planeY = new byte[bufferY.capacity()];

                            if (planeU == null)
                                planeU = new byte[bufferU.remaining()];

                            if (planeV == null)
                                planeV = new byte[bufferV.remaining()];

                            // The arrays are allocated once per reader and refilled in place on
                            // every frame.
                            bufferY.get(planeY, 0, planeY.length);
                            bufferU.get(planeU, 0, planeU.length);
                            bufferV.get(planeV, 0, planeV.length);
                        }
                        image.close();
                        // In timed mode frameTimer does the sending, so this path only refreshes
                        // the planes.
                        if (!timedCapture){
                            dispatchFrame();
                        }
                    }
                }, backgroundHandler);
                // Left null so that dispatchFrame sends nothing until the first image of the new
                // reader has filled them.
                planeY = null;
                planeU = null;
                planeV = null;
                try {
                    // Waits at most 2500 ms for the permit; on timeout the RuntimeException
                    // reaches the catch below, which stops capture.
                    if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }
                    try {
                        cameraManager.openCamera(currentCameraId, stateCallback, backgroundHandler);
                    } catch (Exception e) {
                        // No state callback follows a throwing openCamera to give the permit back.
                        cameraLock.release();
                        throw e;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Capture stops: dispatchFrame and later switches do nothing until
                    // resumeCamera or initCamera sets running again.
                    running = false;
                }
                if(timedCapture){
                    // Started right away; until the first image arrives, dispatchFrame returns
                    // early because the planes are still null.
                    startFrameTimer();
                }
                if (previewTimer != null) {
                    previewTimer.cancel();
                    previewTimer = null;
                }
                previewTimer = new Timer();
                previewTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0, 1000);
            } else {
                // No output size covers the request: the error is logged and reported through the
                // global callback, and capture stops.
                String notice = "camera " + cameraIndex + " can not suport the preview size " + config.width + "x" + config.height;
                StarLog.e(tag, notice);
                SelroBexCore.gloableErrorCallback.error(notice, null);
                running = false;
            }
        } catch (Exception e) {
            StarLog.e("StarCamera", e.getMessage());
        }
    }

    @SuppressLint({"NewApi", "LocalSuppress"})
    private void updateCameraRotation(String cameraID) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(cameraID), info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int deviceRotation = windowManager.getDefaultDisplay().getRotation();
        int displayDegrees = 0;
        switch (deviceRotation) {
            case Surface.ROTATION_90:
                displayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayDegrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            cameraRotation = (info.orientation + displayDegrees) % 360;// compensate the mirror
        else // back-facing
            cameraRotation = (info.orientation - displayDegrees + 360) % 360;

        StarLog.d(tag, " cameraID=" + cameraID + "| deviceRotation=" + deviceRotation + "|cameraRotation = " + cameraRotation);
    }

    @Override
    public void resetFps(int fps) {
        StarLog.d(tag, "resetFPS:" + fps);
        if(fps < 1){
            fps = 1;
            sendEnabled.set(false);
        }else{
            sendEnabled.set(true);
        }
        if(timedCapture){
            config.frameInterval = 1000/fps;
            startFrameTimer();
        }
    }

    /**
     * Replaces any running timer with one that sends a frame immediately and then every
     * config.frameInterval ms. Timer.schedule rejects a period of 0 or less with
     * IllegalArgumentException.
     */
    private void startFrameTimer() {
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

    @SuppressLint({"NewApi", "LocalSuppress"})
    final void dispatchFrame() {
        if(!(running && planeY!=null && planeU!=null && planeV!=null))
            return;
        if (encodeShareObjects.size() > 0) {
            for (EncodeShareObject eo : encodeShareObjects) {
                if (eo == null) {
                    continue;
                }
                if(sendEnabled.get()) {
                    eo.putWaitRotationData(eo.new WaitRotationData(planeY, planeU, planeV));
                    eo.putFrameIndex(sequenceNumber++);
                }
            }
        }
    }

    /**
     * Never reset by this class, so numbering continues across restarts and camera switches.
     */
    private int sequenceNumber = 0;

    /**
     * Takes the permit first, so it cannot close the camera while an open is still waiting for its
     * state callback. It gives the permit back in finally, leaving it free for the next
     * startPreview.
     */
    private void resetCamera2() {
        StarLog.d(tag, "resetCamera()");
        try {
            cameraLock.acquire();
            if (captureSession != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    captureSession.close();
                }
                captureSession = null;
            }
            if (cameraDevice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cameraDevice.close();
                }
                cameraDevice = null;
            }
            if (imageReader != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageReader.close();
                }
                imageReader = null;
            }
            if(frameTimer != null){
                frameTimer.cancel();
                frameTimer = null;
            }
            if(previewTimer != null){
                previewTimer.cancel();
                previewTimer = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Runs after the device, session and reader are closed, so no callback is still
                // queued for a torn-down object when the thread is joined.
                stopBackgroundThread();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class SizeAreaComparator implements Comparator {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public int compareByArea(Size lhs, Size rhs) {
            return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public int compare(Object lhs, Object rhs) {
            return compareByArea((Size) lhs, (Size) rhs);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopBackgroundThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int computeCameraRotation(Context context) {
        try {
            this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraIds = cameraManager.getCameraIdList();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            if (cameraIds != null && cameraIds.length > 0) {
                StarLog.d(tag, "camera ids count" + cameraIds.length);
                if (SelroBexCore.defaultCameraIndex == -1) {
                    currentCameraId = cameraIds.length > 1 ? cameraIds[1] : cameraIds[0];
                    cameraIndex = Integer.parseInt(currentCameraId);
                } else {
                    currentCameraId = "" + SelroBexCore.defaultCameraIndex;
                    cameraIndex = SelroBexCore.defaultCameraIndex;
                }
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Integer.parseInt(currentCameraId), info);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int deviceRotation = windowManager.getDefaultDisplay().getRotation();
            int displayDegrees = 0;
            switch (deviceRotation) {
                case Surface.ROTATION_90:
                    displayDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    displayDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    displayDegrees = 270;
                    break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                cameraRotation = (info.orientation + displayDegrees) % 360;// compensate the mirror
            else // back-facing
                cameraRotation = (info.orientation - displayDegrees + 360) % 360;

            StarLog.d(tag, " cameraID=" + currentCameraId + "| deviceRotation=" + deviceRotation + "|cameraRotation = " + cameraRotation);

            return cameraRotation;
        } catch (Exception e) {
            StarLog.e("StarCamera", e.getMessage());
            return 0;
        }
    }

    @Override
    public int getCameraRotation(Context context) {
        return cameraRotation;
    }

    @Override
    public int getMirror() {
        // Reports mirroring only for camera index 1.
        return getCameraIndex() != 1 ? 0 : 1;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public StarCameraConfig getConfig() {
        return config;
    }

    @SuppressLint("NewApi")
    @Override
    public void initCamera(Context context, EncodeShareObject newEo, StarCameraConfig config, boolean timedCap) {
        if(encodeShareObjects.size() == 0){
            try {
                StarLog.d("StarCamera2", "initSDK camera:" + config.width + "|" + config.height + "|" + imageFormat);
                running = true;
                timedCapture = timedCap;
                this.context = context;
                encodeShareObjects.add(newEo);
                this.config = config;

                // A separate object, so selectPreviewSize changing config does not alter the
                // original request.
                previewConfig = new StarCameraConfig();
                previewConfig.width = this.config.width;
                previewConfig.height = this.config.height;

                planeY = null;
                planeU = null;
                planeV = null;

                this.cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
                try {
                    cameraIds = cameraManager.getCameraIdList();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (cameraIds == null || cameraIds.length <= 0) {
                    StarLog.d(tag, " @@@@@@  this device has no camera  @@@@@@");
                    return;
                }
                StarLog.d(tag, "camera ids count" + cameraIds.length);
                if (SelroBexCore.defaultCameraIndex == -1) {
                    currentCameraId = cameraIds.length > 1 ? cameraIds[1] : cameraIds[0];
                    cameraIndex = Integer.parseInt(currentCameraId);
                } else {
                    currentCameraId = "" + SelroBexCore.defaultCameraIndex;
                    cameraIndex = SelroBexCore.defaultCameraIndex;
                }
                startPreview(true, cameraIndex);
            } catch (Exception e) {
                StarLog.e("StarCamera2", e.getMessage());
            }
        }else{
            encodeShareObjects.add(newEo);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean selectPreviewSize(int willWidth, int willHeight) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCameraId);
            StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] previewSize = configs.getOutputSizes(imageFormat);
            Arrays.sort(previewSize, new SizeAreaComparator());
            for (int i = 0; i < previewSize.length; i++) {
                Size s = previewSize[i];
                StarLog.d(tag, "Preview Size:" + s.getWidth() + "x" + s.getHeight());
            }
            if (previewSize[0].getWidth() > previewSize[previewSize.length - 1].getWidth()) {
                for (int i = previewSize.length - 1; i >= 0; i--) {
                    Size s = previewSize[i];
                    if (s.getWidth() >= willWidth && s.getHeight() >= willHeight) {
                        config.width = s.getWidth();
                        config.height = s.getHeight();
                        StarLog.d(tag, "Selected Preview Size:" + s.getWidth() + "x" + s.getHeight());
                        return true;
                    }
                }
            } else {
                for (int i = 0; i < previewSize.length; i++) {
                    Size s = previewSize[i];
                    if (s.getWidth() >= willWidth && s.getHeight() >= willHeight) {
                        config.width = s.getWidth();
                        config.height = s.getHeight();
                        StarLog.d(tag, "Selected Preview Size:" + s.getWidth() + "x" + s.getHeight());
                        return true;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            System.out.println("出现错误。");
        }
        return false;
    }

    @Override
    public void pauseCamera(EncodeShareObject eo) {
        StarLog.d(tag, "pauseCamera()");
        for (EncodeShareObject e : encodeShareObjects) {
            if (e == eo) {
                encodeShareObjects.remove(e);
                break;
            }
        }
        // The release happens only after the last consumer is gone, so one consumer pausing does
        // not cut off the others.
        if (encodeShareObjects.size() == 0) {
            running = false;
            resetCamera2();
        }
    }

    @Override
    public void stopCamera(EncodeShareObject eo) {
        for (EncodeShareObject e : encodeShareObjects) {
            if (e == eo) {
                encodeShareObjects.remove(e);
                break;
            }
        }
        if (encodeShareObjects.size() == 0) {
            running = false;
            StarLog.d(tag, "stopCamera()");
            resetCamera2();
        }
    }

    @Override
    public void resumeCamera(EncodeShareObject eo) {
        StarLog.d(tag, "resumeCamera()");
        encodeShareObjects.add(eo);
        if(encodeShareObjects.size() == 1) {
            try {
                running = true;

                previewConfig = new StarCameraConfig();
                previewConfig.width = this.config.width;
                previewConfig.height = this.config.height;

                planeY = null;
                planeU = null;
                planeV = null;

                this.cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
                try {
                    cameraIds = cameraManager.getCameraIdList();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (cameraIds == null || cameraIds.length <= 0) {
                    StarLog.d(tag, " @@@@@@  this device has no camera  @@@@@@");
                    return;
                }
                StarLog.d(tag, "camera ids count" + cameraIds.length);
                if (SelroBexCore.defaultCameraIndex == -1) {
                    currentCameraId = cameraIds.length > 1 ? cameraIds[1] : cameraIds[0];
                    cameraIndex = Integer.parseInt(currentCameraId);
                } else {
                    currentCameraId = "" + SelroBexCore.defaultCameraIndex;
                    cameraIndex = SelroBexCore.defaultCameraIndex;
                }
                startPreview(true, cameraIndex);
            } catch (Exception e) {
                StarLog.e("StarCamera2", e.getMessage());
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void switchCamera() {
        StarLog.d(tag, "switchCamera()");
        if (switching)
            return;
        switching = true;
        startPreview(false, -1);
    }

    @Override
    public void switchCamera(int index) {
        if (switching)
            return;
        switching = true;
        StarLog.d(tag, "switchCamera("+index+")");
        startPreview(false, index);
    }


    /**
     * Written by the image callback on the camera thread and read by dispatchFrame; null until the
     * current reader delivers its first frame.
     */
    byte[] planeY;
    byte[] planeU;
    byte[] planeV;

}
