package com.selrobex.starrtcsdk.core.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.api.XHLiveManager;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.MediaDevice;
import com.selrobex.starrtcsdk.core.pusher.XHCustomRecorder;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/** Players in a live: a member's stream and the local preview, laid out by scale type and video size. */
@RunWith(RobolectricTestRunner.class)
public class StarPlayerTest {
    private XHLiveManager live;
    private StarPlayer player;

    @Before
    public void setUp() throws Exception {
        assertTrue(TestClient.start("me").ok);
        live = MediaDevice.liveManager();
        // a 400x300 player on screen
        Activity activity = Robolectric.setupActivity(Activity.class);
        player = new StarPlayer(activity);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(player, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(screen);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        MediaDevice.reset(live);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video view's surface is created, as the window system does once it is shown. */
    private void createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player.getVideoView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the UI thread until the video view is laid out at the size. */
    private void awaitVideoViewSize(String size) throws InterruptedException {
        TestClient.waitFor("video view at " + size, () -> {
            idle();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getVideoView().getLayoutParams();
            return size.equals(lp.width + "x" + lp.height);
        });
    }

    @Test
    public void playerShowsAMembersStream() throws Exception {
        String liveId = ShadowStarSocket.createLiveAsMember("owner", "show");
        String channel = liveId.substring(0, 16);
        ShadowStarSocket.memberJoinChatroom(liveId.substring(16), "owner");
        int upId = ShadowStarSocket.memberJoinChannelAsUploader(channel, "owner");
        TestClient.Result watching = new TestClient.Result();
        live.watchLive(liveId, watching);
        assertTrue(watching.error, watching.await().ok);
        TestClient.waitFor("the owner's stream", () -> MediaDevice.TOLD.contains("onActorJoined owner"));
        int oid = BusinessIndexUtils.getBusinessIndex(liveId);

        live.attachPlayerView("owner", player, true);
        assertEquals(null, ShadowStarSocket.surface(oid, upId));
        createSurface();
        // bound to the owner's stream, at the player's size and scale type, the big stream asked for
        ShadowStarSocket.SurfaceInfo surface = ShadowStarSocket.surface(oid, upId);
        assertTrue(surface.glSurface);
        assertEquals(400 + "x" + 300 + "/0", surface.width + "x" + surface.height + "/" + surface.scaleType);
        assertArrayEquals(new byte[]{(byte) upId, 1}, ShadowStarSocket.vdnStreamConfig());

        // the owner's video turns up at 640x360: shown whole (scale type 0) across the player's width
        ShadowStarSocket.memberVideoResize(channel, "owner", 640, 360);
        awaitVideoViewSize("400x225");
    }

    @Test
    public void playerShowsTheLocalPreviewFillingTheView() throws Exception {
        XHCustomRecorder recorder = new XHCustomRecorder(640, 480, 0, false);
        String channel = MediaDevice.broadcast(live, recorder);
        int oid = BusinessIndexUtils.getBusinessIndex(channel);
        List<String> told = new ArrayList<>();
        player.setScalType(1);
        live.attachPlayerView("me", player, true);
        createSurface();
        // a listener added once the view is ready is told at once
        player.addCallback(new IStarPlayerListener() {
            @Override public void playFailed() { told.add("failed"); }
            @Override public void playSucceed() { told.add("succeed"); }
            @Override public void playStopSucceed() { }
            @Override public void playStopFailed() { }
        });
        assertEquals(List.of("succeed"), told);
        ShadowStarSocket.SurfaceInfo preview = ShadowStarSocket.previewSurface(oid, true);
        assertTrue(preview.glSurface);
        assertEquals(1, preview.scaleType);

        // the preview is 480x640 (turned 270 degrees): it fills the 400x300 player, cropped
        recorder.fillData_NV21(new byte[640 * 480 * 3 / 2]);
        awaitVideoViewSize("400x533");
    }
}
