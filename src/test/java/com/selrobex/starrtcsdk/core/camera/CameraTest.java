package com.selrobex.starrtcsdk.core.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.api.XHLiveManager;
import com.selrobex.starrtcsdk.core.MediaDevice;
import com.selrobex.starrtcsdk.core.pusher.EncodeShareObject;
import com.selrobex.starrtcsdk.core.pusher.XHCameraRecorder;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Executor;

/** The camera facade on API 23+ with Camera2 enabled (the legacy camera: RecorderTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.ShadowCameraDevice.class, CameraTest.ShadowFailingCameraManager.class})
public class CameraTest {
    /** Robolectric's camera device, taking a null handler as a device does: the calling thread's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * Robolectric's camera manager, failing the next open as a device can: a camera in use reports
     * onError instead of onOpened, an unplugged one makes openCamera throw.
     */
    @Implements(CameraManager.class)
    public static class ShadowFailingCameraManager extends ShadowCameraManager {
        static volatile String failNextOpen;
        static volatile boolean refusedClosed;

        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor,
                                                         int uid, int oomScoreOffset, int rotationOverride) {
            String failure = failNextOpen;
            failNextOpen = null;
            if ("unplugged".equals(failure)) {
                throw new IllegalArgumentException("no camera " + id);
            }
            if (!"in use".equals(failure)) {
                return super.openCameraDeviceUserAsync(id, callback, executor, uid, oomScoreOffset, rotationOverride);
            }
            return super.openCameraDeviceUserAsync(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    callback.onError(device, ERROR_CAMERA_IN_USE);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    callback.onDisconnected(device);
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    callback.onError(device, error);
                }

                @Override
                public void onClosed(CameraDevice device) {
                    refusedClosed = true;
                }
            }, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    private XHLiveManager live;

    @Before
    public void setUp() throws Exception {
        assertTrue(TestClient.start("me").ok);
        MediaDevice.addCameras();
        live = MediaDevice.liveManager();
    }

    @After
    public void tearDown() throws Exception {
        MediaDevice.reset(live);
    }

    /** Waits until the device is open and its capture session has run its first callback through. */
    private static void awaitSession(StarCamera2 camera) throws InterruptedException {
        TestClient.waitFor("capture session", () -> camera.captureSession != null);
        shadowOf(camera.backgroundHandler.getLooper()).idle();
    }

    /** Hands the encoders one 640x480 frame, its chroma planes as long as a device gives them. */
    private static void dispatchFrame(StarCamera2 camera) {
        camera.planeY = new byte[640 * 480];
        camera.planeU = new byte[640 * 480 / 2 - 1];
        camera.planeV = new byte[640 * 480 / 2 - 1];
        camera.dispatchFrame();
    }

    @Test
    public void camera2OpensTheDefaultCameraSwitchesAndCloses() throws Exception {
        MediaDevice.broadcast(live, new XHCameraRecorder());
        StarCamera2 camera = StarCamera2.getInstance();
        awaitSession(camera);
        // the front camera, at the smallest size covering the wished 640x480
        assertEquals(1, camera.getCameraIndex());
        assertEquals(640 + "x" + 480, camera.imageReader.getWidth() + "x" + camera.imageReader.getHeight());
        // the engine is told the rotation the frames will have
        assertEquals(270, ShadowStarSocket.encoderStart().rotation);

        live.switchCamera();
        awaitSession(camera);
        assertEquals(0, camera.getCameraIndex());
        assertEquals(90, camera.getCameraRotation(RuntimeEnvironment.getApplication()));

        TestClient.Result left = new TestClient.Result();
        live.leaveLive(left);
        assertTrue(left.await().ok);
        assertFalse(camera.isRunning());
        assertNull(camera.cameraDevice);
    }

    @Test
    public void aSwitchThatCannotBeMadeLeavesTheCameraOpen() throws Exception {
        MediaDevice.broadcast(live, new XHCameraRecorder());
        StarCamera2 camera = StarCamera2.getInstance();
        awaitSession(camera);
        CameraDevice open = camera.cameraDevice;
        live.switchCamera(2); // there are cameras 0 and 1 only
        assertSame(open, camera.cameraDevice);
        live.switchCamera();
        awaitSession(camera);
        assertEquals(0, camera.getCameraIndex());
    }

    @Test
    public void aDisconnectAfterOpenKeepsOnePermitAndFramesGoingOut() throws Exception {
        MediaDevice.broadcast(live, new XHCameraRecorder());
        StarCamera2 camera = StarCamera2.getInstance();
        awaitSession(camera);
        live.switchCamera();
        awaitSession(camera);
        assertEquals(0, camera.getCameraIndex());

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).triggerDisconnect();
        TestClient.waitFor("the disconnect", () -> camera.cameraDevice == null);
        assertEquals(1, camera.cameraLock.availablePermits());
        TestClient.waitFor("the frame rate reset", () -> ShadowLog.getLogsForTag(camera.tag).stream()
                .anyMatch(item -> item.msg.startsWith("resetFPS:")));
        dispatchFrame(camera);
        TestClient.waitFor("a frame at the engine", () -> !ShadowStarSocket.rawFrames().isEmpty());
    }

    @Test
    public void anEncoderLeavingWhileAFrameGoesOut() throws Exception {
        MediaDevice.broadcast(live, new XHCameraRecorder());
        StarCamera2 camera = StarCamera2.getInstance();
        awaitSession(camera);
        // a second encoder that pauses while the frame is handed to it, as another thread can
        camera.resumeCamera(new EncodeShareObject() {
            @Override
            public void putFrameIndex(int index) {
                super.putFrameIndex(index);
                camera.pauseCamera(this);
            }
        });
        dispatchFrame(camera);
        TestClient.waitFor("a frame at the engine", () -> !ShadowStarSocket.rawFrames().isEmpty());
    }

    @Test
    public void aCameraInUseIsClosedAfterItsError() throws Exception {
        ShadowFailingCameraManager.refusedClosed = false;
        ShadowFailingCameraManager.failNextOpen = "in use";
        MediaDevice.broadcast(live, new XHCameraRecorder());
        TestClient.waitFor("the refused device closed", () -> ShadowFailingCameraManager.refusedClosed);
        assertEquals(1, StarCamera2.getInstance().cameraLock.availablePermits());
    }

    /** The timeout interrupts a reset that waits for the permit forever. */
    @Test(timeout = 30000)
    public void anOpenThatThrowsLetsTheNextResetGoOn() throws Exception {
        XHCameraRecorder recorder = new XHCameraRecorder();
        MediaDevice.broadcast(live, recorder);
        StarCamera2 camera = StarCamera2.getInstance();
        awaitSession(camera);
        ShadowFailingCameraManager.failNextOpen = "unplugged";
        live.switchCamera();
        assertFalse(camera.isRunning());

        long start = System.currentTimeMillis();
        recorder.pause();
        assertTrue("the reset waited for the permit", System.currentTimeMillis() - start < 10000);
        recorder.resume();
        awaitSession(camera);
        assertNotNull(camera.cameraDevice);
    }
}
