/*
 * Drives XHLiveManager end to end under Robolectric against ShadowStarSocket. Each test starts the
 * core as "me", then creates, broadcasts in, watches or leaves lives. It then checks both the
 * engine state that ShadowStarSocket records and the events the manager passes to its listener.
 * Other members are played through ShadowStarSocket's member calls. Waiting goes through
 * TestClient's latches and polling, so calls that finish on engine threads are done before
 * anything is asserted. The manager is a singleton: setUp wires it for each test, and tearDown
 * leaves any channel and clears it so the next test starts empty.
 */
package com.selrobex.starrtcsdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.apiInterface.IXHLiveManagerListener;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.im.message.StarIMMessageReader;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.player.StarWhitePanel;
import com.selrobex.starrtcsdk.core.pusher.XHCustomRecorder;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.json.JSONArray;
import org.json.JSONObject;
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

/**
 * Robolectric supplies the application context, the fake surface holders and the ShadowLog that
 * these tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class XHLiveManagerTest {
    /**
     * The user ID the core is started as. Events about this client carry it, as in "joined me".
     */
    private static final String ME = "me";

    /** Records what the app is told, one line per event. */
    static class Events implements IXHLiveManagerListener {
        /**
         * Listener callbacks arrive on other threads than the test's, so add and has lock the
         * recorder while they touch the list.
         */
        final List<String> seen = new ArrayList<>();

        synchronized void add(String event) {
            seen.add(event);
        }

        synchronized boolean has(String event) {
            return seen.contains(event);
        }

        /**
         * Polls through TestClient.waitFor, so a missing event fails the test after 10 s instead
         * of blocking it.
         */
        void await(String event) throws InterruptedException {
            TestClient.waitFor(event, () -> has(event));
        }

        @Override public void onActorJoined(String liveID, String actorID) { add("joined " + actorID); }
        @Override public void onActorLeft(String liveID, String actorID) { add("left " + actorID); }
        @Override public void onApplyBroadcast(String liveID, String applyUserID) { add("apply " + applyUserID); }
        @Override public void onApplyResponsed(String liveID, boolean agreed) { add("applyAnswer " + agreed); }
        @Override public void onInviteBroadcast(String liveID, String inviterID) { add("invite " + inviterID); }
        @Override public void onInviteResponsed(String liveID, boolean agreed) { add("inviteAnswer " + agreed); }
        @Override public void onCommandToAudience(String liveID, String command) { add("command " + command); }
        /**
         * Member counts change with every join, so they are not recorded and no test waits on
         * them.
         */
        @Override public void onMembersUpdated(int count) { }
        @Override public void onSelfKicked(String liveID) { add("kicked " + liveID); }
        @Override public void onSelfMuted(String liveID, int seconds) { add("muted " + seconds); }
        @Override public void onLiveError(String liveID, String error) { add("error " + error); }
        /**
         * Messages are recorded only by sender and content, which is the form the chat test
         * awaits, e.g. "message host hi all".
         */
        @Override public void onReceivedMessage(XHIMMessage message) { add("message " + message.fromId + " " + message.contentData); }
        @Override public void onReceivePrivateMessage(XHIMMessage message) { add("private " + message.fromId + " " + message.contentData); }
        /**
         * Decodes the bytes with the platform charset; every payload sent in these tests is ASCII.
         */
        @Override public void onReceiveRealtimeData(byte[] data, String fromID) { add("data " + fromID + " " + new String(data)); }
        @Override public void onPushStreamError(String error) { add("pushError " + error); }
    }

    /**
     * JUnit makes a new test instance for each test, so recorded events never carry over from one
     * test to the next.
     */
    private final Events events = new Events();
    private XHLiveManager manager;

    @Before
    public void setUp() throws Exception {
        // TestClient.start resets ShadowStarSocket and waits for the core's start result, so each
        // test begins logged in with an empty engine state.
        assertTrue(TestClient.start(ME).ok);
        SelroBexCore.setHardEncode(false);
        manager = XHLiveManager.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        manager.addListener(events);
        // Gives startLive and changeToBroadcaster a recorder to start. Tests then check that it
        // runs through ShadowStarSocket.encoderRunning.
        manager.setRecorder(new XHCustomRecorder(640, 480, 0, false));
    }

    @After
    public void tearDown() throws Exception {
        // Read before leaveLive changes it: the leave result is awaited only when a channel was
        // joined, so tests that never joined one, or were dropped from it, do not hit the await's
        // assertion.
        boolean inChannel = ShadowStarSocket.selfChannelId() != null;
        TestClient.Result left = new TestClient.Result();
        manager.leaveLive(left);
        if (inChannel) {
            left.await();
        }
        // Lets engine threads finish their callbacks before clear resets the manager under them.
        ShadowStarSocket.awaitIdle(5000);
        // Resets the singleton. clearStopsThePushAndMatchTimers shows that the instance is fetched
        // again and the listener re-added after a clear.
        manager.clear();
    }

    // ---- helpers ----

    private TestClient.Result createLive(XHConstants.XHLiveType type) throws InterruptedException {
        // Awaits the result before returning it. Its data is the new live ID, 32 characters long
        // as createLiveMakesChatroomThenChannel asserts.
        TestClient.Result created = new TestClient.Result();
        manager.createLive(new XHLiveItem("show", type), created);
        return created.await();
    }

    /** Creates a live and broadcasts in it; returns the live ID. */
    private String broadcast() throws InterruptedException {
        String liveID = (String) createLive(XHConstants.XHLiveType.XHLiveTypeGlobalPublic).data;
        TestClient.Result started = new TestClient.Result();
        manager.startLive(liveID, started);
        assertTrue(started.await().ok);
        // The self-join reaches the listener as its own event. It is awaited so callers can count
        // on this client being an actor.
        events.await("joined " + ME);
        return liveID;
    }

    /** "host" runs a live (in its chatroom, uploading); this client watches it. Returns the live ID. */
    private String watchHostLive() throws InterruptedException {
        // The host joins the chatroom and uploads in the channel before this client watches, so
        // watchLive finds an actor and reports "joined host".
        String liveID = ShadowStarSocket.createLiveAsMember("host", "show");
        ShadowStarSocket.memberJoinChatroom(room(liveID), "host");
        ShadowStarSocket.memberJoinChannelAsUploader(channel(liveID), "host");
        TestClient.Result watching = new TestClient.Result();
        manager.watchLive(liveID, watching);
        assertTrue(watching.await().ok);
        events.await("joined host");
        return liveID;
    }

    private static String channel(String liveID) {
        // A live ID is the channel ID followed by the chatroom ID. A 32-character ID splits into
        // characters 0 to 15 for the channel and 16 to 31 for the room.
        return liveID.substring(0, 16);
    }

    private static String room(String liveID) {
        return liveID.substring(16);
    }

    /** A room message as another member's SDK writes it (type 0: control, 1: chat). */
    private static String message(int type, String from, String target, String content) {
        // Type 0 carries a control code in contentData, as the audience and broadcaster tests use;
        // type 1 carries chat text.
        XHIMMessage m = new XHIMMessage();
        m.type = type;
        m.fromId = from;
        m.targetId = target;
        m.contentData = content;
        return m.toJson();
    }

    /** The control messages this client sent, as "code target". */
    private static List<String> sentControls() {
        List<String> controls = new ArrayList<>();
        // Parses each sent text and keeps only type 0, each as its code then its target, e.g.
        // "2002 bob". Chat is skipped, so the list holds the controls in the order they were sent.
        for (ShadowStarSocket.SentMessage sent : ShadowStarSocket.sentMessages()) {
            XHIMMessage m = StarIMMessageReader.parse(sent.text, 0);
            if (m.type == 0) {
                controls.add(m.contentData + " " + m.targetId);
            }
        }
        return controls;
    }

    /**
     * Robolectric creates no surfaces. Calling every SurfaceHolder callback registered on the
     * player's video view runs MediaGLSurfaceView.surfaceCreated, which reaches the player's video
     * callback.
     */
    private static void surfaceCreated(StarPlayer player) {
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(player.getVideoView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    // ---- the manager's calls ----

    @Test
    public void createLiveMakesChatroomThenChannel() throws Exception {
        TestClient.Result created = createLive(XHConstants.XHLiveType.XHLiveTypeGlobalPublic);
        String liveID = (String) created.data;
        assertEquals(32, liveID.length());
        assertTrue(ShadowStarSocket.channelIds().contains(channel(liveID)));
        assertTrue(ShadowStarSocket.chatroomIds().contains(room(liveID)));
        // The chatroom type is compared by ordinal. A global public live gets the public type, and
        // a login-specified live gets the login type.
        assertEquals(XHConstants.XHChatroomType.XHChatroomTypePublic.ordinal(), ShadowStarSocket.chatroomType(room(liveID)));

        String loginID = (String) createLive(XHConstants.XHLiveType.XHLiveTypeLoginSpecify).data;
        assertEquals(XHConstants.XHChatroomType.XHChatroomTypeLogin.ordinal(), ShadowStarSocket.chatroomType(room(loginID)));
        assertTrue(ShadowStarSocket.channelIds().contains(channel(loginID)));
    }

    @Test
    public void startLiveRecordsAndUploadsInChatroomAndChannel() throws Exception {
        // The recorder is swapped before any live exists; the live started afterwards must still
        // leave the encoder running.
        manager.resetRecorder(new XHCustomRecorder(640, 480, 0, false)); // before the live
        String liveID = broadcast();
        assertTrue(ShadowStarSocket.encoderRunning());
        assertEquals(channel(liveID), ShadowStarSocket.selfChannelId());
        assertTrue(ShadowStarSocket.selfIsUploader());
        assertEquals(room(liveID), ShadowStarSocket.selfRoomId());
    }

    @Test
    public void liveIdLengthDecidesTheChatroom() throws Exception {
        // A too-short ID, or a created live ID with one extra character, fails with "liveID
        // invalid".
        TestClient.Result invalid = new TestClient.Result();
        manager.startLive("short", invalid);
        assertEquals("liveID invalid", invalid.await().error);
        TestClient.Result invalidWatch = new TestClient.Result();
        manager.watchLive(ShadowStarSocket.createLiveAsMember("host", "show") + "x", invalidWatch);
        assertEquals("liveID invalid", invalidWatch.await().error);

        // A bare channel ID is taken as a live with no chatroom: startLive succeeds, the channel
        // is joined and no room is joined.
        String channelID = ShadowStarSocket.createChannelAsMember("host", "bare");
        TestClient.Result started = new TestClient.Result();
        manager.startLive(channelID, started);
        assertTrue(started.await().ok);
        events.await("joined " + ME);
        assertEquals(channelID, ShadowStarSocket.selfChannelId());
        assertNull(ShadowStarSocket.selfRoomId());
    }

    @Test
    public void watchLiveFollowsActorsAndAttachesPlayers() throws Exception {
        String liveID = watchHostLive();
        assertFalse(ShadowStarSocket.selfIsUploader());
        // A second uploader joins after this client watches. It is reported like any actor, and
        // its upload ID keys its surface.
        int guestUpId = ShadowStarSocket.memberJoinChannelAsUploader(channel(liveID), "guest");
        events.await("joined guest");

        StarPlayer player = new StarPlayer(RuntimeEnvironment.getApplication());
        manager.attachPlayerView("guest", player, false);
        // The engine keys surfaces by the live's business index (oid) and the uploader's upId.
        int oid = BusinessIndexUtils.getBusinessIndex(liveID);
        // Attaching alone binds nothing; the GL surface is bound only after the player's view
        // surface is created.
        assertNull(ShadowStarSocket.surface(oid, guestUpId));
        surfaceCreated(player);
        assertTrue(ShadowStarSocket.surface(oid, guestUpId).glSurface);
        // Attaching with false leaves the VDN config at the upId followed by 0, the same pair
        // changeToSmall sets in streamControlsReachTheEngine.
        assertArrayEquals(new byte[]{(byte) guestUpId, 0}, ShadowStarSocket.vdnStreamConfig());

        ShadowStarSocket.memberLeaveChannel(channel(liveID), "guest");
        events.await("left guest");
    }

    @Test
    public void chatAndPrivateChatGoBothWays() throws Exception {
        String liveID = watchHostLive();
        TestClient.Result sent = new TestClient.Result();
        // sendMessage returns the message it built at once. The result answers once the engine has
        // sent it.
        XHIMMessage message = manager.sendMessage("hello", sent);
        assertTrue(sent.await().ok);
        assertEquals("hello", message.contentData);
        TestClient.Result sentPrivate = new TestClient.Result();
        XHIMMessage privateMessage = manager.sendPrivateMessage("psst", "host", sentPrivate);
        assertTrue(sentPrivate.await().ok);
        assertEquals("host", privateMessage.targetId);
        // The sent list keeps the send order: the chat comes first, then the private message with
        // its target user.
        List<ShadowStarSocket.SentMessage> out = ShadowStarSocket.sentMessages();
        assertEquals("chat", out.get(0).kind);
        assertEquals("hello", StarIMMessageReader.parse(out.get(0).text, 0).contentData);
        assertEquals("private", out.get(1).kind);
        assertEquals("host", out.get(1).toUserId);

        // memberSendChat returns whether the room accepted the text.
        // membersAreMutedUnmutedAndKicked relies on it returning false for a muted member.
        assertTrue(ShadowStarSocket.memberSendChat(room(liveID), "host", message(1, "host", room(liveID), "hi all")));
        events.await("message host hi all");
        assertTrue(ShadowStarSocket.memberSendPrivateChat(room(liveID), "host", message(1, "host", ME, "hi you")));
        events.await("private host hi you");
    }

    @Test
    public void realtimeDataGoesBothWays() throws Exception {
        String liveID = watchHostLive();
        // sendRealtimeData takes no callback. The bytes are read back from the engine's record of
        // sent realtime data.
        manager.sendRealtimeData("strokes".getBytes());
        assertEquals("strokes", new String(ShadowStarSocket.realtimeDataSent().get(0).data));
        assertTrue(ShadowStarSocket.memberSendRealtimeData(channel(liveID), "host", "points".getBytes()));
        events.await("data host points");
    }

    @Test
    public void viewerRealtimeDataIsFromItsUpIdAndDrawsOnAWhiteboard() throws Exception {
        String liveID = broadcast();
        // A viewer has no upload ID, so its data reaches the listener from "-1".
        ShadowStarSocket.memberJoinChannelAsViewer(channel(liveID), "viewer");
        assertTrue(ShadowStarSocket.memberSendRealtimeData(channel(liveID), "viewer", "5,6/7,8".getBytes()));
        events.await("data -1 5,6/7,8");
        StarWhitePanel panel = new StarWhitePanel(RuntimeEnvironment.getApplication());
        // The panel reads "5,6/7,8" as one stroke and draws it as a single line from (5,6) to
        // (7,8). The overridden drawLine collects the lines it draws.
        panel.setPaintData("5,6/7,8".getBytes(), "-1");
        List<String> lines = new ArrayList<>();
        panel.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add((int) startX + "," + (int) startY + "-" + (int) stopX + "," + (int) stopY);
            }
        });
        assertEquals(List.of("5,6-7,8"), lines);
    }

    @Test
    public void audienceAppliesAndAnswersInvites() throws Exception {
        String liveID = watchHostLive();
        manager.applyToBroadcaster(liveID);
        manager.agreeInviteToBroadcaster("host");
        manager.refuseInviteToBroadcaster("host");
        // Each call sends one control, in call order: applying sends 2000 to the live ID, agreeing
        // to an invite sends 2102 to the host, and refusing one sends 2106.
        assertEquals(List.of("2000 " + liveID, "2102 host", "2106 host"), sentControls());

        // Controls from the host are reported by code. 2002 is reported as an agreed apply and
        // 2100 as an invite from host. 2200 is reported as a command whose text travels in
        // targetId.
        ShadowStarSocket.memberSendControl(room(liveID), "host", message(0, "host", ME, "2002"));
        events.await("applyAnswer true");
        ShadowStarSocket.memberSendControl(room(liveID), "host", message(0, "host", ME, "2100"));
        events.await("invite host");
        ShadowStarSocket.memberSendControl(room(liveID), "host", message(0, "host", "be quiet", "2200"));
        events.await("command be quiet");
    }

    @Test
    public void broadcasterAnswersAppliesAndInvites() throws Exception {
        String liveID = broadcast();
        ShadowStarSocket.memberJoinChatroom(room(liveID), "bob");
        // An apply from an audience member is code 2000 aimed at the live ID and reaches the
        // listener as "apply bob".
        ShadowStarSocket.memberSendControl(room(liveID), "bob", message(0, "bob", liveID, "2000"));
        events.await("apply bob");
        manager.agreeApplyToBroadcaster("bob");
        manager.refuseApplyToBroadcaster("bob");
        manager.inviteToBroadcaster("bob");
        manager.commandToAudience("be quiet");
        assertEquals(List.of("2002 bob", "2004 bob", "2100 bob", "2200 be quiet"), sentControls());
        // Agreeing to bob's apply also allows bob to upload in the channel.
        assertTrue(ShadowStarSocket.permittedUploaders().contains("bob"));

        // A 2106 from the invited member is reported as a refused invite.
        ShadowStarSocket.memberSendControl(room(liveID), "bob", message(0, "bob", ME, "2106"));
        events.await("inviteAnswer false");
    }

    @Test
    public void roleSwitchRejoinsInTheNewRole() throws Exception {
        String liveID = watchHostLive();
        TestClient.Result up = new TestClient.Result();
        manager.changeToBroadcaster(up);
        assertTrue(up.await().ok);
        // After the switch the client uploads and its encoder runs in the same live.
        assertTrue(ShadowStarSocket.selfIsUploader());
        assertTrue(ShadowStarSocket.encoderRunning());
        events.await("joined " + ME);
        // needMatch clears once the manager has matched codecs among the uploaders. The logged
        // match names this client and the host.
        TestClient.waitFor("codec match", () -> !manager.needMatch);
        assertEquals(List.of("matchCodec me,host"), codecMatches());

        TestClient.Result down = new TestClient.Result();
        manager.changeToAudience(down);
        assertTrue(down.await().ok);
        assertEquals(channel(liveID), ShadowStarSocket.selfChannelId());
        assertFalse(ShadowStarSocket.selfIsUploader());
        assertFalse(ShadowStarSocket.encoderRunning());
        // The wait is longer than the 0.5 s codec-match delay noted in
        // clearStopsThePushAndMatchTimers, so a match started by the switch back would already be
        // logged.
        Thread.sleep(800); // as a viewer only the host uploads: nothing more to match
        assertEquals(1, codecMatches().size());

        // after a switch, a leave is a leave again
        TestClient.Result left = new TestClient.Result();
        manager.leaveLive(left);
        assertTrue(left.await().ok);
        assertNull(ShadowStarSocket.selfChannelId());
    }

    private static List<String> codecMatches() {
        List<String> matches = new ArrayList<>();
        // Reads Robolectric's captured log for the SelroBexCore tag and keeps the lines that start
        // with "matchCodec".
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("SelroBexCore")) {
            if (item.msg.startsWith("matchCodec")) {
                matches.add(item.msg);
            }
        }
        return matches;
    }

    @Test
    public void membersAreMutedUnmutedAndKicked() throws Exception {
        String liveID = watchHostLive();
        ShadowStarSocket.memberJoinChatroom(room(liveID), "bob");
        TestClient.Result muted = new TestClient.Result();
        // Each member call answers with the member's ID as its data.
        manager.muteMember("bob", 60, muted);
        assertEquals("bob", muted.await().data);
        // While bob is muted, the room refuses his chat; after the unmute it accepts it again.
        assertFalse(ShadowStarSocket.memberSendChat(room(liveID), "bob", message(1, "bob", room(liveID), "hey")));
        TestClient.Result unmuted = new TestClient.Result();
        manager.unMuteMember("bob", unmuted);
        assertEquals("bob", unmuted.await().data);
        assertTrue(ShadowStarSocket.memberSendChat(room(liveID), "bob", message(1, "bob", room(liveID), "hey")));

        TestClient.Result kicked = new TestClient.Result();
        manager.kickMember("bob", kicked);
        assertEquals("bob", kicked.await().data);
        assertFalse(ShadowStarSocket.chatroomMembers(room(liveID)).contains("bob"));
        TestClient.Result kickedAgain = new TestClient.Result();
        // bob is no longer in the room, so kicking him again fails.
        manager.kickMember("bob", kickedAgain);
        assertFalse(kickedAgain.await().ok);
    }

    @Test
    public void selfMutedOrKickedIsTold() throws Exception {
        String liveID = watchHostLive();
        // The mute length in seconds reaches onSelfMuted, and this client's own send then fails.
        assertTrue(ShadowStarSocket.muteSelf(30));
        events.await("muted 30");
        TestClient.Result sent = new TestClient.Result();
        manager.sendMessage("can I talk", sent);
        assertFalse(sent.await().ok);
        assertTrue(ShadowStarSocket.kickSelf());
        events.await("kicked " + liveID);
    }

    @Test
    public void rtmpPushStartsAndStops() throws Exception {
        watchHostLive();
        TestClient.Result pushed = new TestClient.Result();
        // The URL given to pushRtmp is the one the engine pushes to, and it is cleared after
        // stopPushRtmp.
        manager.pushRtmp("rtmp://cdn/live", pushed);
        assertTrue(pushed.await().ok);
        assertEquals("rtmp://cdn/live", ShadowStarSocket.rtmpUrl());
        TestClient.Result stopped = new TestClient.Result();
        manager.stopPushRtmp(stopped);
        assertTrue(stopped.await().ok);
        assertNull(ShadowStarSocket.rtmpUrl());

        // a failure goes to the call that waits for it, else to onPushStreamError
        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_PUSH_RTMP);
        TestClient.Result refused = new TestClient.Result();
        manager.pushRtmp("rtmp://cdn/a", refused);
        assertEquals("rtmp://cdn/a", refused.await().error);
        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_PUSH_RTMP);
        // Without a callback the failure goes to onPushStreamError with the URL. The earlier
        // failure, which had a callback, must not appear there as well.
        manager.pushRtmp("rtmp://cdn/b", null);
        events.await("pushError rtmp://cdn/b");
        assertFalse(events.has("pushError rtmp://cdn/a"));
    }

    @Test
    public void listEntriesAreSavedQueriedAndDeleted() throws Exception {
        String liveID = ShadowStarSocket.createLiveAsMember("host", "show");
        TestClient.Result saved = new TestClient.Result();
        // The saved entry is returned as JSON: the key, the chatroom part of the live ID as
        // roomId, and the value.
        manager.saveToList("k1", 60, liveID, "v1", saved);
        JSONObject entry = new JSONObject((String) saved.await().data);
        assertEquals("k1", entry.getString("key"));
        assertEquals(room(liveID), entry.getString("roomId"));
        assertEquals("v1", entry.getString("value"));

        TestClient.Result queried = new TestClient.Result();
        manager.queryList("lists", "0", queried);
        JSONArray list = new JSONArray((String) queried.await().data);
        assertEquals(1, list.length());
        assertEquals("v1", list.getJSONObject(0).getString("value"));

        TestClient.Result deleted = new TestClient.Result();
        manager.deleteFromList("k1", 60, liveID, deleted);
        assertTrue(deleted.await().ok);
        TestClient.Result empty = new TestClient.Result();
        manager.queryList("lists", "0", empty);
        // After the delete, the query answers with an empty JSON array string.
        assertEquals("[]", empty.await().data);
    }

    @Test
    public void streamControlsReachTheEngine() throws Exception {
        String liveID = watchHostLive();
        // The engine's uploader map gives the upId that the stream config is expected to carry.
        int hostUpId = ShadowStarSocket.uploaders(channel(liveID)).get("host");
        manager.changeToBig("host");
        // changeToBig sets the pair upId then 1, and changeToSmall sets upId then 0.
        assertArrayEquals(new byte[]{(byte) hostUpId, 1}, ShadowStarSocket.vdnStreamConfig());
        manager.changeToSmall("host");
        assertArrayEquals(new byte[]{(byte) hostUpId, 0}, ShadowStarSocket.vdnStreamConfig());
        manager.setVideoEnable(false);
        assertEquals(Integer.valueOf(0), ShadowStarSocket.videoEnable());
        // setNullVideo(false) sets the same video flag back to 1 that setVideoEnable(false) set to
        // 0.
        manager.setNullVideo(false);
        assertEquals(Integer.valueOf(1), ShadowStarSocket.videoEnable());
        manager.setAudioEnable(false);
        assertEquals(Integer.valueOf(0), ShadowStarSocket.audioEnable());
    }

    @Test
    public void leaveLiveLeavesChannelAndChatroom() throws Exception {
        String liveID = broadcast();
        TestClient.Result left = new TestClient.Result();
        manager.leaveLive(left);
        assertTrue(left.await().ok);
        assertNull(ShadowStarSocket.selfChannelId());
        assertNull(ShadowStarSocket.selfRoomId());
        assertFalse(ShadowStarSocket.chatroomMembers(room(liveID)).contains(ME));
        assertFalse(ShadowStarSocket.encoderRunning());
        // A requested leave ends the channel, the chatroom and the encoder without the error event
        // that unrequestedStopIsALiveError expects for a drop.
        assertTrue(events.seen.stream().noneMatch(e -> e.startsWith("error")));
    }

    // ---- error paths ----

    @Test
    public void joinFailuresFailTheCall() throws Exception {
        String liveID = (String) createLive(XHConstants.XHLiveType.XHLiveTypeGlobalPublic).data;
        // The armed failure refuses the next upload join, so startLive must fail after it has
        // joined the chatroom.
        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_UPLOAD);
        TestClient.Result started = new TestClient.Result();
        manager.startLive(liveID, started);
        assertNotNull(started.await().error);
        // the manager has left the chatroom it joined first
        TestClient.waitFor("chatroom left", () -> ShadowStarSocket.selfRoomId() == null);
        // awaitIdle returns true only when no engine call is still running, so the next armed
        // failure cannot meet a leftover call.
        assertTrue(ShadowStarSocket.awaitIdle(5000));

        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_DOWNLOAD);
        TestClient.Result refused = new TestClient.Result();
        manager.watchLive(liveID, refused);
        assertNotNull(refused.await().error);
        TestClient.waitFor("chatroom left", () -> ShadowStarSocket.selfRoomId() == null);
        assertTrue(ShadowStarSocket.awaitIdle(5000));

        // A refused chatroom join fails with JOIN_REFUSED in the error, before any channel is
        // joined.
        ShadowStarSocket.failNext(ShadowStarSocket.FAIL_JOIN_CHATROOM);
        TestClient.Result watched = new TestClient.Result();
        manager.watchLive(liveID, watched);
        assertTrue(watched.await().error.contains("JOIN_REFUSED"));
        assertNull(ShadowStarSocket.selfChannelId());
    }

    @Test
    public void unrequestedStopIsALiveError() throws Exception {
        broadcast();
        assertTrue(ShadowStarSocket.dropSelfFromChannel());
        // A drop while uploading is reported as ERROR_SRC_DISCONNECTED, and a drop while watching
        // as ERROR_VDN_DISCONNECTED.
        events.await("error ERROR_SRC_DISCONNECTED");

        watchHostLive();
        assertTrue(ShadowStarSocket.dropSelfFromChannel());
        events.await("error ERROR_VDN_DISCONNECTED");
    }

    @Test
    public void clearStopsThePushAndMatchTimers() throws Exception {
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects any exception a timer thread throws after clear, so the
        // test can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            watchHostLive();
            TestClient.Result up = new TestClient.Result();
            manager.changeToBroadcaster(up);
            assertTrue(up.await().ok);
            manager.clear(); // the codec match is due in 0.5 s, the periodic push every 5 s
            // The sleep of 1.2 s outlasts the 0.5 s codec-match delay.
            Thread.sleep(1200);
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // After clear the singleton is fetched again and given the listener.
            manager = XHLiveManager.getInstance();
            manager.addListener(events); // so tearDown can leave
        }
    }

    @Test
    public void closedChannelIsLeftWithoutError() throws Exception {
        String liveID = watchHostLive();
        // Closing the channel from the engine side makes the manager leave the chatroom too,
        // without an error event.
        ShadowStarSocket.closeChannel(channel(liveID));
        TestClient.waitFor("chatroom left", () -> ShadowStarSocket.selfRoomId() == null);
        assertNull(ShadowStarSocket.selfChannelId());
        assertTrue(events.seen.stream().noneMatch(e -> e.startsWith("error")));
    }
}
