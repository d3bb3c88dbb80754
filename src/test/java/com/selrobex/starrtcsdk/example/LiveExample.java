package com.selrobex.starrtcsdk.example;

import android.content.Context;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.api.XHLiveItem;
import com.selrobex.starrtcsdk.api.XHLiveManager;
import com.selrobex.starrtcsdk.apiInterface.IXHLiveManagerListener;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.pusher.XHCustomRecorder;
import com.selrobex.starrtcsdk.socket.LoopbackScheduleServer;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * An app's part of a live, on the stand-ins (stubs/): start the SDK, create a live, broadcast
 * frames of its own into it, send a chat message and leave. Run: mvn -B test -Dtest=LiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {

    private static String result(TestClient.Result r) {
        return r.ok ? "ok " + r.data : "failed " + r.error;
    }

    @Test
    public void live() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // the stand-in servers (login, schedule, live, chatroom) and a fresh engine stand-in
        ShadowStarSocket.reset();
        LoopbackScheduleServer servers = TestClient.servers();

        // the start
        TestClient.Result started = new TestClient.Result();
        SelroBexCore.getInstance().start(app, "agent", "alice", "key", servers.loginHost(), servers.scheduleHost(),
                servers.liveSrcHost(), servers.liveVdnHost(), servers.chatroomHost(), started);
        System.out.println("start: " + result(started.await()));

        // the live manager, with a listener and a recorder fed by the app
        SelroBexCore.setHardEncode(false);
        XHLiveManager live = XHLiveManager.getInstance();
        live.setContext(app);
        live.addListener(new IXHLiveManagerListener() {
            @Override public void onActorJoined(String liveID, String actorID) { System.out.println("actor joined: " + actorID); }
            @Override public void onActorLeft(String liveID, String actorID) { System.out.println("actor left: " + actorID); }
            @Override public void onApplyBroadcast(String liveID, String applyUserID) { }
            @Override public void onApplyResponsed(String liveID, boolean agreed) { }
            @Override public void onInviteBroadcast(String liveID, String inviterID) { }
            @Override public void onInviteResponsed(String liveID, boolean agreed) { }
            @Override public void onCommandToAudience(String liveID, String command) { }
            @Override public void onMembersUpdated(int count) { }
            @Override public void onSelfKicked(String liveID) { }
            @Override public void onSelfMuted(String liveID, int seconds) { }
            @Override public void onLiveError(String liveID, String error) { System.out.println("live error: " + error); }
            @Override public void onReceivedMessage(XHIMMessage message) { }
            @Override public void onReceivePrivateMessage(XHIMMessage message) { }
            @Override public void onReceiveRealtimeData(byte[] data, String fromID) { }
            @Override public void onPushStreamError(String error) { }
        });
        XHCustomRecorder recorder = new XHCustomRecorder(640, 480, 0, false);
        live.setRecorder(recorder);

        // create a live
        TestClient.Result created = new TestClient.Result();
        live.createLive(new XHLiveItem("demo", XHConstants.XHLiveType.XHLiveTypeGlobalPublic), created);
        System.out.println("createLive: " + result(created.await()));

        // broadcast in it
        TestClient.Result broadcasting = new TestClient.Result();
        live.startLive((String) created.data, broadcasting);
        System.out.println("startLive: " + result(broadcasting.await()));

        // a few frames of the app's own (NV21, mid grey)
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 5; i++) {
            recorder.fillData_NV21(frame.clone());
        }
        TestClient.waitFor("frames pushed", () -> ShadowStarSocket.rawFrameCount(true) >= 5);
        System.out.println("frames pushed: " + ShadowStarSocket.rawFrameCount(true));

        // a chat message
        TestClient.Result sent = new TestClient.Result();
        XHIMMessage message = live.sendMessage("hello", sent);
        System.out.println("sendMessage \"" + message.contentData + "\": " + result(sent.await()));

        // leave
        TestClient.Result left = new TestClient.Result();
        live.leaveLive(left);
        System.out.println("leaveLive: " + result(left.await()));
        live.clear();
    }
}
