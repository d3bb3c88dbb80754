package com.selrobex.starrtcsdk.core.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.api.XHLiveManager;
import com.selrobex.starrtcsdk.core.MediaDevice;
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

import java.util.List;

/** The camera facade on API 23+ with Camera2 enabled (the legacy camera: RecorderTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.ShadowCameraDevice.class)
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
}
