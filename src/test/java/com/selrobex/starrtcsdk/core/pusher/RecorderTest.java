package com.selrobex.starrtcsdk.core.pusher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaFormat;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.api.XHLiveManager;
import com.selrobex.starrtcsdk.core.MediaDevice;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Recorders in a live: frames in, rotated NV12 previews and raw frames (soft encoding) or NAL units (hard) out at the engine. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private static final int W = 640, H = 480;
    private XHLiveManager live;

    @Before
    public void setUp() throws Exception {
        assertTrue(TestClient.start("me").ok);
        MediaDevice.addCameras();
        SelroBexCore.isCamera2Enable = false;
        live = MediaDevice.liveManager();
    }

    @After
    public void tearDown() throws Exception {
        MediaDevice.reset(live);
    }

    /** A W x H frame: luma 200 in the left half, 50 in the right; every chroma pair U=100, V=150. */
    private static byte[][] planes(int uvPixelStride) {
        byte[] y = new byte[W * H];
        for (int i = 0; i < y.length; i++) {
            y[i] = (byte) (i % W < W / 2 ? 200 : 50);
        }
        byte[] u = new byte[W * H / 4 * uvPixelStride];
        byte[] v = new byte[u.length];
        for (int i = 0; i < u.length; i++) {
            // interleaved planes (pixel stride 2) start at their own component: U V U V... and V U V U...
            u[i] = (byte) (uvPixelStride == 1 || i % 2 == 0 ? 100 : 150);
            v[i] = (byte) (uvPixelStride == 1 || i % 2 == 0 ? 150 : 100);
        }
        return new byte[][]{y, u, v};
    }

    private static byte[] nv21() {
        byte[][] p = planes(2);
        byte[] frame = Arrays.copyOf(p[0], W * H * 3 / 2);
        System.arraycopy(p[2], 0, frame, W * H, W * H / 2);
        return frame;
    }

    /** Waits for the next raw big frame and checks the preview beside it. Returns the frame. */
    private static byte[] nextRawFrame(int had) throws InterruptedException {
        TestClient.waitFor("raw frame", () -> ShadowStarSocket.rawFrameCount(true) > had);
        List<ShadowStarSocket.Frame> raw = ShadowStarSocket.rawFrames();
        ShadowStarSocket.Frame preview = ShadowStarSocket.previews().get(ShadowStarSocket.previews().size() - 1);
        byte[] frame = raw.get(raw.size() - 1).data;
        assertEquals(480 + "x" + 640, preview.width + "x" + preview.height);
        assertArrayEquals(frame, preview.data);
        return frame;
    }

    /** A portrait 480x640 NV12 frame whose top half has luma top, bottom half bottom, chroma U=100 V=150. */
    private static void assertPortrait(byte[] nv12, int top, int bottom) {
        assertEquals(480 * 640 * 3 / 2, nv12.length);
        assertEquals(top, nv12[10 * 480 + 240] & 0xff);
        assertEquals(bottom, nv12[630 * 480 + 240] & 0xff);
        assertEquals(100, nv12[480 * 640 + 1000] & 0xff);
        assertEquals(150, nv12[480 * 640 + 1001] & 0xff);
    }

    @Test
    public void cameraRecorderPublishesRotatedCameraFrames() throws Exception {
        XHCameraRecorder recorder = new XHCameraRecorder();
        MediaDevice.broadcast(live, recorder);
        // the front camera (1, orientation 270) by default, at the wished 640x480
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(270, ShadowStarSocket.encoderStart().rotation);
        shadowOf(MediaDevice.legacyCamera()).invokePreviewCallback(nv21());
        // turned 270 degrees clockwise: the bright left half ends at the bottom
        assertPortrait(nextRawFrame(0), 50, 200);
        assertEquals(0, ShadowStarSocket.naluCount());
    }

    @Test
    public void pauseResumeSwitchAndLeaveDriveTheCamera() throws Exception {
        XHCameraRecorder recorder = new XHCameraRecorder();
        MediaDevice.broadcast(live, recorder);
        Camera first = MediaDevice.legacyCamera();
        recorder.pause();
        assertTrue(shadowOf(first).isReleased());
        recorder.resume();
        assertNotSame(first, MediaDevice.legacyCamera());
        assertTrue(shadowOf(MediaDevice.legacyCamera()).isPreviewing());

        live.switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        shadowOf(MediaDevice.legacyCamera()).invokePreviewCallback(nv21());
        // the back camera turns frames 90 degrees clockwise: the bright half ends on top
        assertPortrait(nextRawFrame(0), 200, 50);

        Camera last = MediaDevice.legacyCamera();
        TestClient.Result left = new TestClient.Result();
        live.leaveLive(left);
        assertTrue(left.await().ok);
        assertTrue(shadowOf(last).isReleased());
        assertEquals(1, ShadowStarSocket.codecStops());
    }

    @Test
    public void customRecorderPublishesTheAppsFrames() throws Exception {
        XHCustomRecorder recorder = new XHCustomRecorder(W, H, 0, false);
        MediaDevice.broadcast(live, recorder);
        // the custom recorder turns frames 270 degrees
        assertEquals(270, ShadowStarSocket.encoderStart().rotation);
        recorder.fillData_NV21(nv21());
        assertPortrait(nextRawFrame(0), 50, 200);
        byte[][] planar = planes(1);
        recorder.fillData_YUV_420_888(planar[0], planar[1], planar[2]);
        assertPortrait(nextRawFrame(1), 50, 200);
        byte[][] interleaved = planes(2);
        recorder.fillData_YUV_420_888(interleaved[0], interleaved[1], interleaved[2]);
        assertPortrait(nextRawFrame(2), 50, 200);
    }

    @Test
    public void hardEncodedCustomRecorderEncodesEachFrameAndFollowsTheEngineRate() throws Exception {
        int size = W * H * 3 / 2;
        AtomicBoolean hold = new AtomicBoolean();
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // an encoder that is slow with the first frame it is given
        MediaDevice.Encoder codec = new MediaDevice.Encoder() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (hold.compareAndSet(true, false)) {
                    held.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                super.process(in, out);
            }
        };
        MediaDevice.addEncoder();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size + 64, codec));
        SelroBexCore.setHardEncode(true);
        SelroBexCore.probeHardEncoder();
        XHCustomRecorder recorder = new XHCustomRecorder(W, H, 0, false);
        MediaDevice.broadcast(live, recorder);
        int previews = ShadowStarSocket.previewCount(true);
        hold.set(true);
        for (int i = 1; i <= 3; i++) {
            byte[] frame = new byte[size];
            Arrays.fill(frame, (byte) i);
            recorder.fillData_NV21(frame);
        }
        // frames 2 and 3 are converted while the encoder still has frame 1
        assertTrue(held.await(10, TimeUnit.SECONDS));
        TestClient.waitFor("3 previews", () -> ShadowStarSocket.previewCount(true) >= previews + 3);
        release.countDown();
        TestClient.waitFor("2 NAL units", () -> ShadowStarSocket.naluCount() >= 2);
        // frame 1 came out as the parameter sets, frames 2 and 3 as themselves
        List<ShadowStarSocket.Frame> nalus = ShadowStarSocket.nalus();
        assertEquals(2, nalus.get(0).data[5]);
        assertEquals(3, nalus.get(1).data[5]);

        // the engine lowers the rate: the bitrate goes to the encoder in bits per second, as at its construction
        recorder.encodeLevelDown(10, 400);
        assertEquals(400000, codec.last().getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(10, codec.last().getInteger(MediaFormat.KEY_FRAME_RATE));
    }
}
