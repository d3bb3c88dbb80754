/*
 * Tests the super-room manager under Robolectric against a shadowed socket that stands in for the
 * server. The manager joins a 32-character live id made of a channel id and a chatroom id, picks
 * up and lays down the mic, sends and receives chat, commands and realtime data, controls members,
 * and leaves. Each test starts a client as ME and creates a live owned by "owner". The test drives
 * the manager through TestClient.Result callbacks, awaiting each one, then checks server-side
 * state through ShadowStarSocket queries. The Recorder turns every listener callback into a string
 * for assertions. The manager comes from getInstance and is reused, so tearDown lays down the mic,
 * leaves, waits for the socket to go idle and clears the manager before the next test.
 */
package com.selrobex.starrtcsdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.apiInterface.IXHSuperRoomManagerListener;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.im.message.StarIMMessageBuilder;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.pusher.XHCustomRecorder;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XHSuperRoomManagerTest {
    /**
     * User id the test client logs in as; listener events about the own stream carry it, e.g.
     * "joined:me".
     */
    private static final String ME = "me";

    /** Records what the app is told, as "event:detail". */
    static class Recorder implements IXHSuperRoomManagerListener {
        /**
         * Read and written only through the synchronized helpers below, so polling from the test
         * thread (e.g. via TestClient.waitFor) sees consistent contents while callbacks add to it.
         */
        final List<String> events = new ArrayList<>();

        synchronized void add(String e) {
            events.add(e);
        }

        synchronized boolean has(String e) {
            return events.contains(e);
        }

        /**
         * Counts exact matches, for tests where duplicates matter: after one pick-up "joined:me"
         * must count 1, after a second pick-up 2.
         */
        synchronized int count(String e) {
            int n = 0;
            for (String x : events) {
                n += x.equals(e) ? 1 : 0;
            }
            return n;
        }

        /**
         * Each callback appends its event name and detail; message callbacks add sender and
         * content, so bob sending "hello" becomes "message:bob:hello".
         */
        @Override public void onActorJoined(String liveID, String actorID) { add("joined:" + actorID); }
        @Override public void onActorLeft(String liveID, String actorID) { add("left:" + actorID); }
        @Override public void onCommandToAudience(String liveID, String command) { add("command:" + command); }
        @Override public void onMembersUpdated(int count) { add("members:" + count); }
        @Override public void onSelfKicked(String liveID) { add("kicked"); }
        @Override public void onSelfMuted(String liveID, int seconds) { add("muted:" + seconds); }
        @Override public void onSuperRoomError(String liveID, String error) { add("error:" + error); }
        @Override public void onReceivedMessage(XHIMMessage m) { add("message:" + m.fromId + ":" + m.contentData); }
        @Override public void onReceivePrivateMessage(XHIMMessage m) { add("private:" + m.fromId + ":" + m.contentData); }
        /**
         * Realtime bytes are turned back into text with the platform default charset, so "rt" sent
         * as bytes reads "data:bob:rt".
         */
        @Override public void onReceiveRealtimeData(byte[] data, String fromID) { add("data:" + fromID + ":" + new String(data)); }
        @Override public void onPushStreamError(String error) { add("pushError:" + error); }
    }

    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty event
     * list.
     */
    private final Recorder app = new Recorder();
    private XHSuperRoomManager sr;
    private String liveId;
    private String channelId;
    private String roomId;

    @Before
    public void setUp() throws Exception {
        // The context, listener and recorder are all set before any room call, and hardware
        // encoding is turned off before any encoder starts.
        assertTrue(TestClient.start(ME).ok);
        SelroBexCore.setHardEncode(false);
        sr = XHSuperRoomManager.getInstance();
        sr.setContext(RuntimeEnvironment.getApplication());
        sr.addListener(app);
        sr.setRecorder(new XHCustomRecorder(480, 640, 0, false));
        // The returned live id is 32 characters: the first 16 are the channel id and the remaining
        // 16 the chatroom id, as the create test checks.
        liveId = ShadowStarSocket.createLiveAsMember("owner", "room");
        channelId = liveId.substring(0, 16);
        roomId = liveId.substring(16);
    }

    @After
    public void tearDown() throws Exception {
        // The mic is laid down first because leaveSuperRoom fails while this client is still an
        // uploader; waitFor then blocks until the shadow no longer lists it as one.
        if (ShadowStarSocket.selfIsUploader()) {
            sr.layDownMic(new TestClient.Result());
            TestClient.waitFor("off the mic", () -> !ShadowStarSocket.selfIsUploader());
        }
        sr.leaveSuperRoom(new TestClient.Result()); // succeeds at once when not in a room
        // Lets pending socket work finish, within 5000 ms, before clear, so nothing from this test
        // runs into the next.
        ShadowStarSocket.awaitIdle(5000);
        sr.clear();
    }

    /**
     * Blocks until the join callback fires; the returned Result carries ok, data (the joined id)
     * or error.
     */
    private TestClient.Result join(String id) throws InterruptedException {
        TestClient.Result r = new TestClient.Result();
        sr.joinSuperRoom(id, r);
        return r.await();
    }

    private TestClient.Result pickUp() throws InterruptedException {
        TestClient.Result r = new TestClient.Result();
        sr.pickUpMic(r);
        return r.await();
    }

    /**
     * Builds a message from "bob"; type 1 is used for chat and private chat, type 0 for audience
     * commands.
     */
    private static XHIMMessage message(int type, String target, String content) {
        return StarIMMessageBuilder.build(type, "bob", target, content);
    }

    // ---- create ----

    @Test
    public void createGivesTheLiveIdAndSendsTheLoginType() throws Exception {
        // The LoginSpecify super-room type must give a chatroom of Login type, which the assertion
        // below reads back from the chatroom part of the id.
        TestClient.Result r = new TestClient.Result();
        sr.createSuperRoom(new XHSuperRoomItem("mine", XHConstants.XHSuperRoomType.XHSuperRoomTypeLoginSpecify), r);
        String id = (String) r.await().data;
        assertEquals(32, id.length());
        assertTrue(ShadowStarSocket.channelIds().contains(id.substring(0, 16)));
        assertEquals(XHConstants.XHChatroomType.XHChatroomTypeLogin.ordinal(), ShadowStarSocket.chatroomType(id.substring(16)));
        // the creator then joins its room as any member does
        assertEquals(id, join(id).data);
    }

    // ---- join ----

    @Test
    public void joinEntersChatroomAndChannelAndShowsActors() throws Exception {
        // A full 32-character id joins both parts: the chatroom becomes the own room and ME shows
        // up among the channel's viewers.
        TestClient.Result r = join(liveId);
        assertTrue(r.ok);
        assertEquals(liveId, r.data);
        assertEquals(roomId, ShadowStarSocket.selfRoomId());
        assertTrue(ShadowStarSocket.viewers(channelId).contains(ME));

        // upId is the upload id the shadow gives bob in the channel; it is compared against the
        // stream config bytes below.
        int upId = ShadowStarSocket.memberJoinChannelAsUploader(channelId, "bob");
        assertTrue(app.has("joined:bob"));
        StarPlayer player = new StarPlayer(RuntimeEnvironment.getApplication());
        sr.attachPlayerView("bob", player, true);
        int oid = BusinessIndexUtils.getBusinessIndex(liveId);
        // No surface is bound until the player's SurfaceView reports its surface as created, so
        // the callbacks are fired by hand; they are iterated over a copy so a callback that
        // changes the holder's list cannot break the loop.
        assertNull(ShadowStarSocket.surface(oid, upId));
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(player.getVideoView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        assertNotNull(ShadowStarSocket.surface(oid, upId));
        // The stream config pairs bob's upId with 1, the same value changeToBig produces and that
        // changeToSmall turns to 0.
        assertArrayEquals(new byte[]{(byte) upId, 1}, ShadowStarSocket.vdnStreamConfig());

        ShadowStarSocket.memberLeaveChannel(channelId, "bob");
        assertTrue(app.has("left:bob"));
    }

    @Test
    public void sixteenCharIdJoinsAndLeavesTheChannelOnlyOtherLengthsFail() throws Exception {
        // Ids that are neither 16 nor 32 characters are rejected at once with this exact error.
        TestClient.Result bad = join("short");
        assertFalse(bad.ok);
        assertEquals("liveID invalid", bad.error);

        // A failed download on a 16-character join must leave no channel behind, even after the
        // keepalive's first run.
        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_DOWNLOAD);
        assertFalse(join(channelId).ok);
        Thread.sleep(1200); // the keepalive stopped with the failure
        assertNull(ShadowStarSocket.selfChannelId());

        TestClient.Result r = join(channelId);
        assertTrue(r.ok);
        // A 16-character id is a channel alone: no chatroom is joined, and leave clears only the
        // channel.
        assertNull(ShadowStarSocket.selfRoomId());
        assertEquals(channelId, ShadowStarSocket.selfChannelId());
        TestClient.Result left = new TestClient.Result();
        sr.leaveSuperRoom(left);
        assertTrue(left.await().ok);
        assertNull(ShadowStarSocket.selfChannelId());
    }

    @Test
    public void joinFailuresAreReportedAfterTheChatroomIsLeft() throws Exception {
        // Runs once for a failed download and once for a failed chatroom join; each time the
        // failure callback records the own room id at the moment of the report.
        for (String failure : new String[]{ShadowStarSocket.FAIL_DOWNLOAD, ShadowStarSocket.FAIL_JOIN_CHATROOM}) {
            ShadowStarSocket.failNext(failure);
            List<String> roomAtReport = new ArrayList<>();
            TestClient.Result r = new TestClient.Result() {
                @Override
                public void failed(String errMsg) {
                    roomAtReport.add(String.valueOf(ShadowStarSocket.selfRoomId()));
                    super.failed(errMsg);
                }
            };
            sr.joinSuperRoom(liveId, r);
            assertFalse(failure, r.await().ok);
            assertNotNull(failure, r.error);
            // The recorded value is "null" (String.valueOf of a null id), so the chatroom had
            // already been left when the failure was reported.
            assertEquals(failure, List.of("null"), roomAtReport);
            assertFalse(ShadowStarSocket.chatroomMembers(roomId).contains(ME));
        }
        // the failed join does not come back by itself (its keepalive would fire after 1 s)
        Thread.sleep(1200);
        assertNull(ShadowStarSocket.selfChannelId());
        assertTrue(join(liveId).ok);
    }

    // ---- mic ----

    @Test
    public void pickUpAndLayDownMic() throws Exception {
        join(liveId);
        // The recorder is replaced while the client is in the room but not yet on the mic.
        sr.resetRecorder(new XHCustomRecorder(480, 640, 0, false)); // before any pick-up
        assertTrue(pickUp().ok);
        assertTrue(ShadowStarSocket.selfIsUploader());
        assertTrue(ShadowStarSocket.encoderRunning());
        // The own stream is announced through the listener after the pick-up callback, so this
        // waits for it instead of asserting at once.
        TestClient.waitFor("own stream announced", () -> app.has("joined:" + ME));

        TestClient.Result leave = new TestClient.Result();
        sr.leaveSuperRoom(leave);
        // Leaving while on the mic is refused with this message, and the client stays an uploader
        // for the lay-down that follows.
        assertEquals("You must call 'layDownMic' before 'leaveSuperRoom'!", leave.await().error);

        TestClient.Result down = new TestClient.Result();
        sr.layDownMic(down);
        assertTrue(down.await().ok);
        assertFalse(ShadowStarSocket.selfIsUploader());
        assertFalse(ShadowStarSocket.encoderRunning());
    }

    @Test
    public void micRequestDuringASwitchIsReplayedAfterIt() throws Exception {
        join(liveId);
        TestClient.Result up = new TestClient.Result();
        TestClient.Result down = new TestClient.Result();
        // Both requests go out back to back, so the lay-down arrives while the pick-up is still in
        // progress.
        sr.pickUpMic(up);
        sr.layDownMic(down); // while the pick-up waits for the channel
        assertTrue(up.await().ok);
        assertTrue(down.await().ok);
        // The lay-down was replayed after the pick-up, so the final state follows the last
        // request: off the mic.
        assertFalse(ShadowStarSocket.selfIsUploader());

        assertTrue(pickUp().ok);
        // the pick-up has ended once the own stream is announced
        TestClient.waitFor("pick-up ended", () -> app.count("joined:" + ME) == 2);
        TestClient.Result down2 = new TestClient.Result();
        TestClient.Result up2 = new TestClient.Result();
        sr.layDownMic(down2);
        sr.pickUpMic(up2); // while the lay-down waits for the engine
        assertTrue(down2.await().ok);
        assertTrue(up2.await().ok);
        // Here the pick-up came last, so the client ends on the mic.
        assertTrue(ShadowStarSocket.selfIsUploader());
    }

    @Test
    public void failedPickUpLeavesTheMicFree() throws Exception {
        join(liveId);
        // The shadow fails only the next upload; a pick-up that fails must not leave the mic
        // marked busy, or the second pick-up would be refused.
        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_UPLOAD);
        assertFalse(pickUp().ok);
        assertTrue(pickUp().ok);
    }

    @Test
    public void uploaderAfterAMicSwitchIsAnnouncedOnce() throws Exception {
        join(liveId);
        assertTrue(pickUp().ok);
        ShadowStarSocket.memberJoinChannelAsUploader(channelId, "bob");
        Thread.sleep(800); // past the match timer
        // After a mic switch, each uploader must be reported exactly once, both bob and the own
        // stream.
        assertEquals(1, app.count("joined:bob"));
        assertEquals(1, app.count("joined:" + ME));
    }

    // ---- chat and data ----

    @Test
    public void sendingReachesTheRoomAndChannel() throws Exception {
        join(liveId);
        ShadowStarSocket.memberJoinChatroom(roomId, "bob");
        TestClient.Result sent = new TestClient.Result();
        // sendMessage returns the built message at once; its msgIndex is the data later handed to
        // the callback.
        XHIMMessage msg = sr.sendMessage("hi", sent);
        assertEquals(msg.msgIndex, sent.await().data);
        TestClient.Result sentPrivate = new TestClient.Result();
        sr.sendPrivateMessage("psst", "bob", sentPrivate);
        assertTrue(sentPrivate.await().ok);
        sr.commandToAudience("go");
        sr.sendRealtimeData("rt".getBytes());

        List<ShadowStarSocket.SentMessage> out = ShadowStarSocket.sentMessages();
        // Chat, private chat and the command are the three chatroom sends; realtime data is sent
        // apart from these and checked through realtimeDataSent.
        assertEquals(3, out.size());
        assertEquals("hi", new org.json.JSONObject(out.get(0).text).getString("contentData"));
        assertEquals("bob", out.get(1).toUserId);
        org.json.JSONObject command = new org.json.JSONObject(out.get(2).text);
        // An audience command goes out as a type 0 message whose target field holds the command
        // and whose content is the fixed "2200".
        assertEquals(0, command.getInt("type"));
        assertEquals("go", command.getString("targetId"));
        assertEquals("2200", command.getString("contentData"));
        assertEquals("rt", new String(ShadowStarSocket.realtimeDataSent().get(0).data));
    }

    @Test
    public void othersMessagesCommandsAndDataReachTheApp() throws Exception {
        join(liveId);
        ShadowStarSocket.memberJoinChatroom(roomId, "bob");
        ShadowStarSocket.memberJoinChannelAsUploader(channelId, "bob");
        // Each memberSend call returns true only when the shadow delivered the message; the
        // listener is then expected to have recorded it.
        assertTrue(ShadowStarSocket.memberSendChat(roomId, "bob", message(1, roomId, "hello").toJson()));
        assertTrue(ShadowStarSocket.memberSendPrivateChat(roomId, "bob", message(1, ME, "secret").toJson()));
        assertTrue(ShadowStarSocket.memberSendControl(roomId, "bob", message(0, "go", "2200").toJson()));
        assertTrue(ShadowStarSocket.memberSendRealtimeData(channelId, "bob", "rt".getBytes()));
        assertTrue(app.has("message:bob:hello"));
        assertTrue(app.has("private:bob:secret"));
        assertTrue(app.has("command:go"));
        assertTrue(app.has("data:bob:rt"));
    }

    // ---- members, RTMP, lists and controls ----

    @Test
    public void membersRtmpListsAndControls() throws Exception {
        join(liveId);
        ShadowStarSocket.memberJoinChatroom(roomId, "bob");
        ShadowStarSocket.memberJoinChatroom(roomId, "carl");
        int upId = ShadowStarSocket.memberJoinChannelAsUploader(channelId, "bob");

        TestClient.Result mute = new TestClient.Result();
        // Muting for 60 seconds makes the shadow refuse bob's next chat (false); unmuting lets the
        // following one through.
        sr.muteMember("bob", 60, mute);
        assertEquals("bob", mute.await().data);
        assertFalse(ShadowStarSocket.memberSendChat(roomId, "bob", message(1, roomId, "x").toJson()));
        TestClient.Result unMute = new TestClient.Result();
        sr.unMuteMember("bob", unMute);
        assertEquals("bob", unMute.await().data);
        assertTrue(ShadowStarSocket.memberSendChat(roomId, "bob", message(1, roomId, "y").toJson()));
        TestClient.Result kick = new TestClient.Result();
        // Kicking removes carl from the chatroom; the callback data is the kicked member's id.
        sr.kickMember("carl", kick);
        assertEquals("carl", kick.await().data);
        assertFalse(ShadowStarSocket.chatroomMembers(roomId).contains("carl"));

        TestClient.Result push = new TestClient.Result();
        sr.pushRtmp("rtmp://x/y", push);
        assertTrue(push.await().ok);
        assertEquals("rtmp://x/y", ShadowStarSocket.rtmpUrl());
        TestClient.Result stop = new TestClient.Result();
        sr.stopPushRtmp(stop);
        assertTrue(stop.await().ok);

        TestClient.Result save = new TestClient.Result();
        // The value stored under "key" must come back inside the JSON text returned by queryList.
        sr.saveToList("key", 0, liveId, "value", save);
        assertTrue(save.await().ok);
        TestClient.Result query = new TestClient.Result();
        sr.queryList("key", "type", query);
        assertTrue(((String) query.await().data).contains("\"value\":\"value\""));

        // The second byte of the stream config selects the stream size: 0 after changeToSmall, 1
        // after changeToBig, with bob's upId first.
        sr.changeToSmall("bob");
        assertArrayEquals(new byte[]{(byte) upId, 0}, ShadowStarSocket.vdnStreamConfig());
        sr.changeToBig("bob");
        assertArrayEquals(new byte[]{(byte) upId, 1}, ShadowStarSocket.vdnStreamConfig());
        sr.setVideoEnable(false);
        sr.setAudioEnable(true);
        // Disabling video and enabling audio reach the shadow as 0 and 1.
        assertEquals(Integer.valueOf(0), ShadowStarSocket.videoEnable());
        assertEquals(Integer.valueOf(1), ShadowStarSocket.audioEnable());
    }

    // ---- leave ----

    @Test
    public void leaveEndsChatroomAndChannel() throws Exception {
        // After a plain leave, the own room and channel are both null and ME is no longer a
        // chatroom member.
        join(liveId);
        TestClient.Result r = new TestClient.Result();
        sr.leaveSuperRoom(r);
        assertTrue(r.await().ok);
        assertNull(ShadowStarSocket.selfRoomId());
        assertNull(ShadowStarSocket.selfChannelId());
        assertFalse(ShadowStarSocket.chatroomMembers(roomId).contains(ME));
    }

    @Test
    public void leaveAfterLayingDownTheMicSucceeds() throws Exception {
        join(liveId);
        // The lay-down is awaited before leaving, since leaving while still on the mic is refused.
        pickUp();
        TestClient.Result down = new TestClient.Result();
        sr.layDownMic(down);
        down.await();
        TestClient.Result r = new TestClient.Result();
        sr.leaveSuperRoom(r);
        assertTrue(r.await().ok);
        assertNull(ShadowStarSocket.selfChannelId());
    }

    @Test
    public void clearStopsTheKeepalive() throws Exception {
        // An exception thrown by the keepalive on another thread would reach the default handler,
        // so the handler collects them into a list that can be written from any thread.
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            join(liveId);
            sr.clear();
            Thread.sleep(1200); // past the keepalive's first run
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // The manager is fetched again after clear, so tearDown works on whatever getInstance
            // now returns.
            sr = XHSuperRoomManager.getInstance();
        }
    }

    @Test
    public void unaskedStopIsAnError() throws Exception {
        join(liveId);
        // Dropping the client from the channel on the server side, with no leave asked for, must
        // reach the app as ERROR_VDN_DISCONNECTED.
        assertTrue(ShadowStarSocket.dropSelfFromChannel());
        assertTrue(app.has("error:ERROR_VDN_DISCONNECTED"));
    }
}
