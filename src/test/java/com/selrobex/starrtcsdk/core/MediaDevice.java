package com.selrobex.starrtcsdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Size;
import android.view.Surface;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.api.XHLiveManager;
import com.selrobex.starrtcsdk.apiInterface.IXHLiveManagerListener;
import com.selrobex.starrtcsdk.core.camera.StarCamera;
import com.selrobex.starrtcsdk.core.camera.StarCameraManager;
import com.selrobex.starrtcsdk.core.pusher.IXHRecorder;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device the media tests run on (Robolectric's camera and MediaCodec shadows) and a live to publish in. */
public final class MediaDevice {
    public static final byte[] START = {0, 0, 0, 1};

    /** Camera 0 faces back (orientation 90), camera 1 front (270); Camera2 offers 320x240, 640x480, 1280x720. */
    public static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("" + id, c);
        }
    }

    /** The legacy camera that StarCamera has open, to hand it preview frames as the device does. */
    public static Camera legacyCamera() {
        return ReflectionHelpers.getField(StarCamera.getInstance(), "camera");
    }

    /**
     * An H.264 encoder: after each configure its first output is the SPS {0x67, width/16,
     * height/16} and PPS {0x68, 1}; then each frame comes out as one IDR NAL unit carrying it.
     */
    public static class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        public final List<MediaFormat> configured = Collections.synchronizedList(new ArrayList<>());
        private volatile boolean configPending;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            configured.add(format);
            configPending = true;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (configPending) {
                configPending = false;
                MediaFormat f = configured.get(configured.size() - 1);
                out.put(START).put(new byte[]{0x67, (byte) (f.getInteger("width") / 16), (byte) (f.getInteger("height") / 16)});
                out.put(START).put(new byte[]{0x68, 1});
                return;
            }
            out.put(START).put((byte) 0x65).put(in);
        }

        public MediaFormat last() {
            return configured.get(configured.size() - 1);
        }
    }

    /** Installs the encoder (listed with NV12 input, COLOR_FormatYUV420SemiPlanar) for video/avc. */
    public static Encoder addEncoder() {
        Encoder encoder = new Encoder();
        int frame = 640 * 480 * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frame, frame + 64, encoder));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        return encoder;
    }

    /** What the live manager's listener was told, as "method lastArgument" ("onActorJoined owner"). */
    public static final List<String> TOLD = Collections.synchronizedList(new ArrayList<>());

    /** The live manager, with a listener that notes what it is told in TOLD. */
    public static XHLiveManager liveManager() {
        TOLD.clear();
        XHLiveManager live = XHLiveManager.getInstance();
        live.setContext(RuntimeEnvironment.getApplication());
        live.addListener((IXHLiveManagerListener) Proxy.newProxyInstance(MediaDevice.class.getClassLoader(),
                new Class[]{IXHLiveManagerListener.class}, (proxy, method, args) -> {
                    TOLD.add(method.getName() + " " + args[args.length - 1]);
                    return null;
                }));
        return live;
    }

    /** Broadcasts with the recorder in a channel that "owner" created; returns the channel ID. */
    public static String broadcast(XHLiveManager live, IXHRecorder recorder) throws InterruptedException {
        live.setRecorder(recorder);
        String channel = ShadowStarSocket.createChannelAsMember("owner", "show");
        TestClient.Result started = new TestClient.Result();
        live.startLive(channel, started);
        assertTrue(started.error, started.await().ok);
        return channel;
    }

    /** Leaves the live, if one was joined (its recorder stops), and puts back the settings tests change. */
    public static void reset(XHLiveManager live) throws InterruptedException {
        if (ShadowStarSocket.selfChannelId() != null) {
            TestClient.Result left = new TestClient.Result();
            live.leaveLive(left);
            left.await();
        }
        ShadowStarSocket.awaitIdle(5000);
        live.clear();
        SelroBexCore.setHardEncode(false);
        SelroBexCore.isCamera2Enable = true;
        SelroBexCore.spsLandscape = SelroBexCore.ppsLandscape = SelroBexCore.spsPortrait = SelroBexCore.ppsPortrait = null;
        // the facade picks Camera2 or the legacy camera once per process
        ReflectionHelpers.setStaticField(StarCameraManager.class, "delegate", null);
    }
}
