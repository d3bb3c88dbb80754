/*
 * Stand-in for the native engine behind com.selrobex.starrtcsdk.socket.StarSocket (the libraries
 * "starCore" and "selroBex") and for the message, chatroom and live media servers behind it.
 * A Robolectric shadow of StarSocket's native methods, listed under shadows= in
 * src/test/resources/robolectric.properties. It keeps the servers' state itself (chatrooms with
 * members, channels with uploaders and their upIds, viewers, list entries; one client per process)
 * and answers each request with the @KeepMe callbacks StarSocket expects, from a single engine
 * thread, after the native has returned (like a real engine calling back from its own thread).
 * Static calls let a test, the example or a tried run act as OTHER members. Media natives record
 * what they got; image natives do the pixel work in Java (StandInImages).
 * Only natives that Java code calls are shadowed; the rest (VoIP, direct link, groups, IM, logs,
 * settings, online counts) keep Robolectric's default: they do nothing and return 0/null.
 */
package com.selrobex.starrtcsdk.socket;

import com.selrobex.starrtcsdk.core.SelroBexCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = StarSocket.class, isInAndroidSdk = false)
public class ShadowStarSocket {

    // ---- names for failNext(...) ----
    public static final String FAIL_CREATE_CHATROOM = "createChatRoom";
    public static final String FAIL_JOIN_CHATROOM = "joinChatRoom";
    public static final String FAIL_SEND_CHAT = "sendChat";
    public static final String FAIL_KICK = "kickOutUser";
    public static final String FAIL_BAN = "banToSendMsg";
    public static final String FAIL_SAVE_LIST = "saveToChatRoomList";
    public static final String FAIL_DEL_LIST = "delFromChatRoomList";
    public static final String FAIL_QUERY_LIST = "queryAllChatRoomList";
    public static final String FAIL_CREATE_CHANNEL = "createChannel";
    public static final String FAIL_UPLOAD = "upload";
    public static final String FAIL_DOWNLOAD = "download";
    public static final String FAIL_PUSH_RTMP = "pushRtmp";

    /** Return codes of interface_starLiveStartUploadSrcServer / interface_starLiveApplyDownload. */
    public static final int ERR_REFUSED = -1;
    public static final int ERR_NO_SUCH_CHANNEL = -2;

    private static final int KEEP_FRAMES = 16;
    /** guards all static state; the same monitor as the static synchronized methods */
    private static final Object LOCK = ShadowStarSocket.class;
    private static final Random RANDOM = new Random();

    @RealObject
    StarSocket realSocket;

    // ---- server state ----
    private static final class Room {
        final String id, name, creator, agentId;
        final int type, memberLimit;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final Map<String, Long> bannedUntil = new HashMap<>();

        Room(String id, String name, String creator, String agentId, int type, int memberLimit) {
            this.id = id;
            this.name = name;
            this.creator = creator;
            this.agentId = agentId;
            this.type = type;
            this.memberLimit = memberLimit;
        }
    }

    private static final class Channel {
        final String id, name, creator;
        final int type;
        final LinkedHashMap<String, Integer> uploaders = new LinkedHashMap<>();
        final LinkedHashSet<String> viewers = new LinkedHashSet<>();

        Channel(String id, String name, String creator, int type) {
            this.id = id;
            this.name = name;
            this.creator = creator;
            this.type = type;
        }
    }

    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final Map<String, Channel> channels = new LinkedHashMap<>();
    /** key roomType|roomId|userid -> entry as it is listed */
    private static final Map<String, JSONObject> listEntries = new LinkedHashMap<>();
    private static final Map<String, String> listEntryAgent = new HashMap<>();
    private static final Map<String, Integer> failures = new HashMap<>();

    // ---- this client ----
    private static StarSocket client;
    private static boolean online;
    private static String selfRoomId, selfChannelId;
    private static boolean selfUploader;
    /** the role of the last upload (true) / download (false) attempt; null before any */
    private static Boolean lastRoleUploader;
    private static int selfUpId = -1;
    private static int selfOid;
    private static long selfBannedUntil;
    private static boolean echoUploadOk;

    // ---- what the engine got ----
    private static String rtmpUrl, lastRtmpConfig;
    private static boolean rtmpPushing;
    private static int rtmpPushCount;
    private static Integer audioEnable, videoEnable;
    private static byte[] peerStreamConfig, vdnStreamConfig;
    private static EncoderStart encoderStart;
    private static boolean encoderRunning;
    private static int codecStops;
    private static final ArrayDeque<Frame> nalus = new ArrayDeque<>();
    private static final ArrayDeque<Frame> rawFrames = new ArrayDeque<>();
    private static final ArrayDeque<Frame> previews = new ArrayDeque<>();
    private static final int[] counts = new int[5]; // nalu, raw big, raw small, preview big, preview small
    private static final Map<String, int[]> previewSizes = new HashMap<>();
    private static final List<RealtimeData> realtimeSent = new ArrayList<>();
    private static final List<SentMessage> sentMessages = new ArrayList<>();
    private static final Map<String, SurfaceInfo> surfaces = new LinkedHashMap<>();
    private static final Set<String> permittedUploaders = new LinkedHashSet<>();
    private static final List<Throwable> callbackErrors = new ArrayList<>();

    // ---- engine thread ----
    private static ExecutorService engine;
    private static volatile Thread engineThread;
    private static final AtomicInteger pending = new AtomicInteger();
    private static int epoch;

    // =====================================================================================
    // Records handed to tests
    // =====================================================================================

    /** A frame the engine got: kind "nalu", "raw" or "preview". width/height only for previews. */
    public static final class Frame {
        public final String kind;
        public final boolean big;
        public final int width, height, format, oid;
        public final byte[] data;

        Frame(String kind, boolean big, int width, int height, int format, int oid, byte[] data) {
            this.kind = kind;
            this.big = big;
            this.width = width;
            this.height = height;
            this.format = format;
            this.oid = oid;
            this.data = data;
        }
    }

    public static final class RealtimeData {
        public final int upId;
        public final byte[] data;

        RealtimeData(int upId, byte[] data) {
            this.upId = upId;
            this.data = data;
        }
    }

    /** A message this client sent: kind "chat" (toUserId null) or "private"; text as XHIMMessage.toJson made it. */
    public static final class SentMessage {
        public final String kind, roomId, toUserId, text;

        SentMessage(String kind, String roomId, String toUserId, String text) {
            this.kind = kind;
            this.roomId = roomId;
            this.toUserId = toUserId;
            this.text = text;
        }
    }

    /** What the engine was told about one render target (a player's upId, or a preview). */
    public static final class SurfaceInfo {
        public boolean glSurface;
        public int width = -1, height = -1, scaleType = -1, refreshCount;
    }

    /** The parameters of the last interface_startLiveSrcEncoder (sps/pps cut to their lengths). */
    public static final class EncoderStart {
        public final int audioSampleRate, audioChannels, audioBitRate, rotation, oid;
        public final byte[] spsBig, ppsBig, spsSmall, ppsSmall;

        EncoderStart(int audioSampleRate, int audioChannels, int audioBitRate, byte[] spsBig, byte[] ppsBig,
                     byte[] spsSmall, byte[] ppsSmall, int rotation, int oid) {
            this.audioSampleRate = audioSampleRate;
            this.audioChannels = audioChannels;
            this.audioBitRate = audioBitRate;
            this.spsBig = spsBig;
            this.ppsBig = ppsBig;
            this.spsSmall = spsSmall;
            this.ppsSmall = ppsSmall;
            this.rotation = rotation;
            this.oid = oid;
        }
    }

    // =====================================================================================
    // Test controls
    // =====================================================================================

    /**
     * Forget every room, channel, list entry, member and recorded item; drop queued callbacks.
     * Robolectric does not call this itself (it keeps static state for shadows listed in
     * robolectric.properties across tests that share a sandbox): call it in @Before.
     */
    public static void reset() {
        ExecutorService old;
        synchronized (LOCK) {
            rooms.clear();
            channels.clear();
            listEntries.clear();
            listEntryAgent.clear();
            failures.clear();
            client = null;
            online = false;
            selfRoomId = selfChannelId = null;
            selfUploader = false;
            lastRoleUploader = null;
            selfUpId = -1;
            selfOid = 0;
            selfBannedUntil = 0;
            echoUploadOk = false;
            rtmpUrl = lastRtmpConfig = null;
            rtmpPushing = false;
            rtmpPushCount = 0;
            audioEnable = videoEnable = null;
            peerStreamConfig = vdnStreamConfig = null;
            encoderStart = null;
            encoderRunning = false;
            codecStops = 0;
            nalus.clear();
            rawFrames.clear();
            previews.clear();
            Arrays.fill(counts, 0);
            previewSizes.clear();
            realtimeSent.clear();
            sentMessages.clear();
            surfaces.clear();
            permittedUploaders.clear();
            callbackErrors.clear();
            epoch++;
            pending.set(0);
            old = engine;
            engine = null;
            engineThread = null;
        }
        if (old != null) {
            old.shutdownNow();
        }
    }

    /** Wait until every queued engine callback has run (also those queued meanwhile). */
    public static boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (pending.get() > 0) {
            if (Thread.currentThread() == engineThread || System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Make the next request of this kind (one of the FAIL_ names) fail; calls add up. */
    public static synchronized void failNext(String op) {
        failures.merge(op, 1, Integer::sum);
    }

    /**
     * Also call starLiveApplyUploadChannelOK(data, channelId) after a successful upload start. Off by
     * default: StarSocket already reports STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK itself when
     * interface_starLiveStartUploadSrcServer returns 0, so the engine's call would report it twice.
     */
    public static synchronized void setEchoUploadOk(boolean echo) {
        echoUploadOk = echo;
    }

    /** Exceptions thrown by callbacks the engine thread made. */
    public static synchronized List<Throwable> callbackErrors() {
        return new ArrayList<>(callbackErrors);
    }

    // =====================================================================================
    // Acting as OTHER members (each waits until the callbacks it caused have run, unless
    // called from the engine thread itself)
    // =====================================================================================

    /** Another member creates a chatroom; returns its 16-char ID. The creator is not joined. */
    public static synchronized String createChatroomAsMember(String userId, String roomName) {
        return newRoom(roomName, userId, null, 0, 100).id;
    }

    /** Another member creates a live channel; returns its 16-char ID. */
    public static synchronized String createChannelAsMember(String userId, String channelName) {
        return newChannel(channelName, userId, 0).id;
    }

    /** Another member creates a live: a channel and a chatroom; returns channelId + roomId (32 chars). */
    public static synchronized String createLiveAsMember(String userId, String name) {
        return newChannel(name, userId, 0).id + newRoom(name, userId, null, 0, 100).id;
    }

    public static synchronized void memberJoinChatroom(String roomId, String userId) {
        room(roomId).members.add(userId);
    }

    public static synchronized void memberLeaveChatroom(String roomId, String userId) {
        room(roomId).members.remove(userId);
    }

    /**
     * A member sends a room message (the text as XHIMMessage.toJson makes it; its type decides chat
     * or control). Reaches this client as chatroomGetNewMsg if it is in the room. false if not
     * delivered (client not in the room, sender not a member, or sender muted).
     */
    public static boolean memberSendChat(String roomId, String fromUserId, String messageText) {
        final StarSocket s;
        synchronized (LOCK) {
            if (!canSpeak(roomId, fromUserId)) {
                return false;
            }
            s = client;
        }
        deliver(() -> s.chatroomGetNewMsg(fromUserId, messageText));
        return true;
    }

    /** A member sends a private message to this client: chatroomGetNewPrivateMsg. */
    public static boolean memberSendPrivateChat(String roomId, String fromUserId, String messageText) {
        final StarSocket s;
        synchronized (LOCK) {
            if (!canSpeak(roomId, fromUserId)) {
                return false;
            }
            s = client;
        }
        deliver(() -> s.chatroomGetNewPrivateMsg(fromUserId, messageText));
        return true;
    }

    /** A member sends a control message (type 0) to the room, as the SDK sends them: chatroomGetNewMsg. */
    public static boolean memberSendControl(String roomId, String fromUserId, String messageText) {
        return memberSendChat(roomId, fromUserId, messageText);
    }

    /**
     * A member starts uploading in a channel; returns its upId (the smallest free one; it moves if
     * this client later claims that upId before it was told of it, see uploaders()). This client,
     * if in the channel, gets liveSrcUploaderAdd (uploader) or liveVdnUploaderAdd (viewer).
     */
    public static int memberJoinChannelAsUploader(String channelId, String userId) {
        final StarSocket s;
        final boolean src;
        final int upId;
        synchronized (LOCK) {
            Channel c = channel(channelId);
            Integer had = c.uploaders.get(userId);
            if (had != null) {
                return had;
            }
            c.viewers.remove(userId);
            upId = freeUpId(c);
            c.uploaders.put(userId, upId);
            if (!channelId.equals(selfChannelId) || client == null) {
                return upId;
            }
            s = client;
            src = selfUploader;
        }
        deliver(() -> {
            if (src) {
                s.liveSrcUploaderAdd(userId, upId);
            } else {
                s.liveVdnUploaderAdd(userId, upId);
            }
        });
        return upId;
    }

    public static synchronized void memberJoinChannelAsViewer(String channelId, String userId) {
        Channel c = channel(channelId);
        if (!c.uploaders.containsKey(userId)) {
            c.viewers.add(userId);
        }
    }

    /** A member leaves a channel; if it was uploading, this client gets the remove callback. */
    public static void memberLeaveChannel(String channelId, String userId) {
        final StarSocket s;
        final boolean src;
        final Integer upId;
        synchronized (LOCK) {
            Channel c = channel(channelId);
            c.viewers.remove(userId);
            upId = c.uploaders.remove(userId);
            if (upId == null || !channelId.equals(selfChannelId) || client == null) {
                return;
            }
            s = client;
            src = selfUploader;
        }
        deliver(() -> {
            if (src) {
                s.liveSrcUploaderRemove(userId, upId);
            } else {
                s.liveVdnUploaderRemove(userId, upId);
            }
        });
    }

    /**
     * A member of the channel sends realtime data: this client gets starLiveSrcGetRealtimeData
     * (uploader) or starLiveVdnGetRealtimeData (viewer) with the sender's upId (-1 for a viewer).
     */
    public static boolean memberSendRealtimeData(String channelId, String fromUserId, byte[] data) {
        final StarSocket s;
        final boolean src;
        final int upId;
        synchronized (LOCK) {
            Channel c = channel(channelId);
            if (!channelId.equals(selfChannelId) || client == null
                    || !(c.uploaders.containsKey(fromUserId) || c.viewers.contains(fromUserId))) {
                return false;
            }
            Integer u = c.uploaders.get(fromUserId);
            upId = u == null ? -1 : u;
            s = client;
            src = selfUploader;
        }
        final byte[] copy = data.clone();
        deliver(() -> {
            if (src) {
                s.starLiveSrcGetRealtimeData(upId, copy, copy.length);
            } else {
                s.starLiveVdnGetRealtimeData(upId, copy, copy.length);
            }
        });
        return true;
    }

    /** An uploader's video turned up at this size: starRenderResize(oid, upId, w, h) at this client. */
    public static boolean memberVideoResize(String channelId, String userId, int width, int height) {
        final StarSocket s;
        final int upId;
        final int oid;
        synchronized (LOCK) {
            Integer u = channel(channelId).uploaders.get(userId);
            if (u == null || !channelId.equals(selfChannelId) || client == null) {
                return false;
            }
            upId = u;
            oid = selfOid;
            s = client;
        }
        deliver(() -> s.starRenderResize(oid, upId, width, height));
        return true;
    }

    /** The room owner kicks this client out of its chatroom: chatroomKickedOut. */
    public static boolean kickSelf() {
        final StarSocket s;
        synchronized (LOCK) {
            if (selfRoomId == null || client == null) {
                return false;
            }
            Room r = rooms.get(selfRoomId);
            if (r != null) {
                r.members.remove(client.userId);
            }
            selfRoomId = null;
            s = client;
        }
        deliver(s::chatroomKickedOut);
        return true;
    }

    /** The room owner mutes this client for seconds: chatroomSendMsgBanned(seconds); sendChat then fails. */
    public static boolean muteSelf(int seconds) {
        final StarSocket s;
        synchronized (LOCK) {
            if (selfRoomId == null || client == null) {
                return false;
            }
            selfBannedUntil = System.currentTimeMillis() + seconds * 1000L;
            s = client;
        }
        deliver(() -> s.chatroomSendMsgBanned(seconds));
        return true;
    }

    /** The channel is closed by its owner: this client, if in it, gets starLiveChannelClosed. */
    public static void closeChannel(String channelId) {
        final StarSocket s;
        synchronized (LOCK) {
            channel(channelId);
            channels.remove(channelId);
            if (!channelId.equals(selfChannelId) || client == null) {
                return;
            }
            selfChannelId = null;
            selfUpId = -1;
            s = client;
        }
        deliver(s::starLiveChannelClosed);
    }

    /**
     * The media server drops this client from its channel (a lost connection): starLiveSrcStopOK
     * (uploader) or starLiveVdnStopOK (viewer), which nobody asked for. false if in no channel.
     */
    public static boolean dropSelfFromChannel() {
        final StarSocket s;
        final boolean src;
        synchronized (LOCK) {
            if (selfChannelId == null || client == null) {
                return false;
            }
            src = selfUploader;
            leaveChannelLocked(client.userId);
            s = client;
        }
        deliver(src ? s::starLiveSrcStopOK : s::starLiveVdnStopOK);
        return true;
    }

    // =====================================================================================
    // Getters
    // =====================================================================================

    public static synchronized StarSocket client() {
        return client;
    }

    public static synchronized boolean isOnline() {
        return online;
    }

    public static synchronized String selfRoomId() {
        return selfRoomId;
    }

    public static synchronized String selfChannelId() {
        return selfChannelId;
    }

    /** true while this client uploads in selfChannelId(), false while it views (or is in none). */
    public static synchronized boolean selfIsUploader() {
        return selfChannelId != null && selfUploader;
    }

    /** The upId the stand-in gave this client on its last upload start (-1 when not uploading). */
    public static synchronized int selfUpId() {
        return selfUpId;
    }

    /** The type a chatroom was created with (the XHChatroomType ordinal the client sent). */
    public static synchronized int chatroomType(String roomId) {
        return room(roomId).type;
    }

    public static synchronized List<String> chatroomIds() {
        return new ArrayList<>(rooms.keySet());
    }

    public static synchronized List<String> channelIds() {
        return new ArrayList<>(channels.keySet());
    }

    /** Members of a chatroom in join order (empty for an unknown room). */
    public static synchronized List<String> chatroomMembers(String roomId) {
        Room r = rooms.get(roomId);
        return r == null ? new ArrayList<>() : new ArrayList<>(r.members);
    }

    /** userId -> upId of a channel's uploaders, this client included (empty for an unknown channel). */
    public static synchronized Map<String, Integer> uploaders(String channelId) {
        Channel c = channels.get(channelId);
        return c == null ? new LinkedHashMap<>() : new LinkedHashMap<>(c.uploaders);
    }

    public static synchronized List<String> viewers(String channelId) {
        Channel c = channels.get(channelId);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.viewers);
    }

    /** The list as queryAllChatRoomList answers it for agentId (null: every agent). */
    public static synchronized String listJson(String agentId) {
        return listJsonLocked(agentId);
    }

    public static synchronized List<SentMessage> sentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public static synchronized List<RealtimeData> realtimeDataSent() {
        return new ArrayList<>(realtimeSent);
    }

    /** The last KEEP_FRAMES (16) NAL units, oldest first. */
    public static synchronized List<Frame> nalus() {
        return new ArrayList<>(nalus);
    }

    /** The last 16 raw NV12 frames (big and small), oldest first. */
    public static synchronized List<Frame> rawFrames() {
        return new ArrayList<>(rawFrames);
    }

    /** The last 16 preview frames (big and small, with width/height), oldest first. */
    public static synchronized List<Frame> previews() {
        return new ArrayList<>(previews);
    }

    public static synchronized int naluCount() {
        return counts[0];
    }

    public static synchronized int rawFrameCount(boolean big) {
        return counts[big ? 1 : 2];
    }

    public static synchronized int previewCount(boolean big) {
        return counts[big ? 3 : 4];
    }

    /** The rtmp config/url of the last accepted push (keepalives aside), null once stopped. */
    public static synchronized String rtmpUrl() {
        return rtmpPushing ? rtmpUrl : null;
    }

    /** The config string of the last interface_pushRtmp call (keepalives aside), accepted or not. */
    public static synchronized String lastRtmpConfig() {
        return lastRtmpConfig;
    }

    /** Accepted pushes, keepalives aside. */
    public static synchronized int rtmpPushCount() {
        return rtmpPushCount;
    }

    /** Last interface_setRuntimeAudioEnable value, null if never called. */
    public static synchronized Integer audioEnable() {
        return audioEnable;
    }

    public static synchronized Integer videoEnable() {
        return videoEnable;
    }

    /** Bytes of the last interface_setPeerStreamDownloadConfig (uploader side big/small choice). */
    public static synchronized byte[] peerStreamConfig() {
        return peerStreamConfig == null ? null : peerStreamConfig.clone();
    }

    /** Bytes of the last interface_setVdnDownloadStreamConfig (viewer side big/small choice). */
    public static synchronized byte[] vdnStreamConfig() {
        return vdnStreamConfig == null ? null : vdnStreamConfig.clone();
    }

    /** Render target of a player: oid and upId as setGLSurfaceView passed them (null if never set). */
    public static synchronized SurfaceInfo surface(int oid, int upId) {
        return surfaces.get(oid + ":" + upId);
    }

    /** The local preview's render target as setPreviewGLSurfaceView set it (null if never set). */
    public static synchronized SurfaceInfo previewSurface(int oid, boolean big) {
        return surfaces.get(oid + ":preview" + (big ? "Big" : "Small"));
    }

    public static synchronized EncoderStart encoderStart() {
        return encoderStart;
    }

    public static synchronized boolean encoderRunning() {
        return encoderRunning;
    }

    public static synchronized int codecStops() {
        return codecStops;
    }

    public static synchronized Set<String> permittedUploaders() {
        return new LinkedHashSet<>(permittedUploaders);
    }

    // =====================================================================================
    // Message server
    // =====================================================================================

    @Implementation
    protected int msgServerStart(String serverIP, int serverPort, String agentId, String userid, String authKey) {
        StarSocket s = bind();
        synchronized (LOCK) {
            online = true;
        }
        later(() -> s.starSocketOnline(1));
        return 0;
    }

    @Implementation
    protected void msgServerStop() {
        StarSocket s = bind();
        synchronized (LOCK) {
            online = false;
        }
        later(s::starSocketStop);
    }

    // =====================================================================================
    // Chatroom server
    // =====================================================================================

    @Implementation
    protected int createChatRoom(String ip, int port, String appId, String uid, String token, int type, int memberLimit,
                                 String creatorRoomName) {
        StarSocket s = bind();
        String id;
        synchronized (LOCK) {
            if (takeFailure(FAIL_CREATE_CHATROOM)) {
                id = null;
            } else {
                id = newRoom(creatorRoomName, uid, appId, type, memberLimit).id;
            }
        }
        if (id == null) {
            later(() -> s.chatroomCreateFailed(creatorRoomName));
        } else {
            later(() -> s.chatroomCreateOK(id, 0));
        }
        return 0;
    }

    @Implementation
    protected int joinChatRoom(String ip, int port, String appId, String uid, String token, String roomId) {
        StarSocket s = bind();
        String err = null;
        synchronized (LOCK) {
            Room r = rooms.get(roomId);
            if (takeFailure(FAIL_JOIN_CHATROOM)) {
                err = "JOIN_REFUSED";
            } else if (r == null) {
                err = "ROOM_NOT_EXIST";
            } else if (!r.members.contains(uid) && r.memberLimit > 0 && r.members.size() >= r.memberLimit) {
                err = "ROOM_FULL";
            } else {
                leaveRoomLocked(uid);
                r.members.add(uid);
                selfRoomId = roomId;
                selfBannedUntil = 0;
            }
        }
        if (err != null) {
            String e = err;
            later(() -> s.chatroomJoinFailed(roomId, e));
        } else {
            later(() -> s.chatroomJoinOK(roomId, 0));
        }
        return 0;
    }

    @Implementation
    protected int sendChat(String msg) {
        bind();
        synchronized (LOCK) {
            if (selfRoomId == null || takeFailure(FAIL_SEND_CHAT) || System.currentTimeMillis() < selfBannedUntil) {
                return -1;
            }
            sentMessages.add(new SentMessage("chat", selfRoomId, null, msg));
        }
        return 0;
    }

    @Implementation
    protected int sendPrivateChat(String toUid, String msg) {
        bind();
        synchronized (LOCK) {
            if (selfRoomId == null || takeFailure(FAIL_SEND_CHAT) || System.currentTimeMillis() < selfBannedUntil) {
                return -1;
            }
            String member = memberOf(rooms.get(selfRoomId), toUid);
            if (member == null) {
                return -1;
            }
            sentMessages.add(new SentMessage("private", selfRoomId, member, msg));
        }
        return 0;
    }

    @Implementation
    protected int kickOutUser(String toUid) {
        StarSocket s = bind();
        String err = null;
        synchronized (LOCK) {
            Room r = selfRoomId == null ? null : rooms.get(selfRoomId);
            String member = memberOf(r, toUid);
            if (takeFailure(FAIL_KICK)) {
                err = "KICK_REFUSED";
            } else if (r == null) {
                err = "NOT_IN_ROOM";
            } else if (member == null || member.equals(s.userId)) {
                err = "NO_SUCH_MEMBER";
            } else {
                r.members.remove(member);
            }
        }
        if (err != null) {
            String e = err;
            later(() -> s.chatroomKickOutFailed(toUid, e));
        } else {
            later(() -> s.chatroomKickOutOK(toUid));
        }
        return 0;
    }

    /**
     * The first argument is the member to mute (the callback StarSocket expects is
     * chatroomBanToSendMsgOK(userId, duration)); the second is the duration, taken as seconds.
     */
    @Implementation
    protected int banToSendMsg(String roomId, int reqIndex) {
        StarSocket s = bind();
        String target = roomId;
        int duration = reqIndex;
        String err = null;
        synchronized (LOCK) {
            Room r = selfRoomId == null ? null : rooms.get(selfRoomId);
            String member = memberOf(r, target);
            if (takeFailure(FAIL_BAN)) {
                err = "BAN_REFUSED";
            } else if (r == null) {
                err = "NOT_IN_ROOM";
            } else if (member == null) {
                err = "NO_SUCH_MEMBER";
            } else {
                r.bannedUntil.put(member, System.currentTimeMillis() + duration * 1000L);
            }
        }
        if (err != null) {
            String e = err;
            later(() -> s.chatroomBanToSendMsgFailed(target, duration, e));
        } else {
            later(() -> s.chatroomBanToSendMsgOK(target, duration));
        }
        return 0;
    }

    @Implementation
    protected void stopChatRoomConnection() {
        StarSocket s = bind();
        synchronized (LOCK) {
            leaveRoomLocked(s.userId);
        }
        later(s::chatroomStopOK);
    }

    /**
     * Saves (or replaces) the entry (roomType, roomId, userid) and answers saveToChatRoomListOK with
     * the entry as listed: {"key":userid,"roomId":roomId,"value":roomName,"roomType":roomType}
     * (SelroBexCore.saveToList passes the list key as userid and the value as roomName).
     */
    @Implementation
    protected int saveToChatRoomList(String agentId, int reqIndex, String roomId, int roomType, String userid, String roomName) {
        StarSocket s = bind();
        String answer;
        synchronized (LOCK) {
            if (takeFailure(FAIL_SAVE_LIST)) {
                answer = null;
            } else {
                JSONObject e = new JSONObject();
                try {
                    e.put("key", userid);
                    e.put("roomId", roomId);
                    e.put("value", roomName);
                    e.put("roomType", roomType);
                } catch (JSONException ex) {
                    throw new IllegalStateException(ex);
                }
                String key = roomType + "|" + roomId + "|" + userid;
                listEntries.remove(key);
                listEntries.put(key, e);
                listEntryAgent.put(key, agentId);
                answer = e.toString();
            }
        }
        if (answer != null) {
            later(() -> s.saveToChatRoomListOK(answer));
        } else {
            later(() -> s.saveToChatRoomListFailed("SAVE_REFUSED"));
        }
        return 0;
    }

    /** Removes the entry (roomType, roomId, userid): delFromChatRoomListOK(the removed entry), else Failed. */
    @Implementation
    protected int delFromChatRoomList(String agentId, int reqIndex, String roomId, int roomType, String userid) {
        StarSocket s = bind();
        String answer;
        String err = null;
        synchronized (LOCK) {
            String key = roomType + "|" + roomId + "|" + userid;
            JSONObject e = null;
            if (takeFailure(FAIL_DEL_LIST)) {
                err = "DEL_REFUSED";
            } else {
                e = listEntries.remove(key);
                listEntryAgent.remove(key);
                if (e == null) {
                    err = "NO_SUCH_ENTRY";
                }
            }
            answer = e == null ? null : e.toString();
        }
        if (answer != null) {
            later(() -> s.delFromChatRoomListOK(answer));
        } else {
            String f = err;
            later(() -> s.delFromChatRoomListFailed(f));
        }
        return 0;
    }

    /**
     * Answers chatroomQueryAllListOK with the JSON array of all entries saved under agentId (in
     * save order; host and starToken, where SelroBexCore.queryList puts listId and listType, do
     * not filter), "[]" when there are none, "null" when made to fail.
     */
    @Implementation
    protected int queryAllChatRoomList(String host, int port, String agentId, String starToken) {
        StarSocket s = bind();
        String list;
        synchronized (LOCK) {
            list = takeFailure(FAIL_QUERY_LIST) ? "null" : listJsonLocked(agentId);
        }
        later(() -> s.chatroomQueryAllListOK(list));
        return 0;
    }

    // =====================================================================================
    // Live servers (src: uploaders, vdn: viewers)
    // =====================================================================================

    /** The 7th argument carries the channel type (StarSocket.createLiveChannel passes it there). */
    @Implementation
    protected int interface_starLiveCreatePublicChannel(String ip, int port, String appKey, String authKey, String channelName,
                                                       String description, int upId, String license, int videoMode) {
        return createChannel(bind(), channelName, upId);
    }

    @Implementation
    protected int interface_starLiveCreateLoginChannel(String ip, int port, String appKey, String authKey, String token,
                                                      String channelName, int upId, String description, String license,
                                                      int videoMode) {
        return createChannel(bind(), channelName, upId);
    }

    /**
     * This client starts uploading in channelId with the upId it asks for (SelroBexCore picks the
     * first one it knows to be free; -1: the smallest free one). A member holding that upId, which
     * this client cannot have been told of, is moved to the smallest free upId; read uploaders().
     * Returns ERR_REFUSED / ERR_NO_SUCH_CHANNEL
     * (StarSocket then reports STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED with it) or 0; after 0 the
     * calling thread's own APPLY_UPLOAD_OK goes first, then liveSrcUploaderAdd per other uploader.
     */
    @Implementation
    protected int interface_starLiveStartUploadSrcServer(String ip, int port, String appKey, String authKey, String logoParams,
                                                        String channelId, int isPublic, int upId) {
        StarSocket s = bind();
        final Thread caller = Thread.currentThread();
        final Map<String, Integer> others = new LinkedHashMap<>();
        final int mine;
        final boolean echo;
        synchronized (LOCK) {
            Channel c = channels.get(channelId);
            lastRoleUploader = true;
            if (takeFailure(FAIL_UPLOAD)) {
                return ERR_REFUSED;
            }
            if (c == null) {
                return ERR_NO_SUCH_CHANNEL;
            }
            leaveChannelLocked(s.userId);
            c.viewers.remove(s.userId);
            mine = upId >= 0 ? upId : freeUpId(c);
            String holder = null;
            for (Map.Entry<String, Integer> e : c.uploaders.entrySet()) {
                if (e.getValue() == mine) {
                    holder = e.getKey();
                }
            }
            c.uploaders.put(s.userId, mine);
            if (holder != null) {
                c.uploaders.put(holder, freeUpId(c));
            }
            selfChannelId = channelId;
            selfUploader = true;
            selfUpId = mine;
            others.putAll(c.uploaders);
            others.remove(s.userId);
            echo = echoUploadOk;
        }
        later(() -> {
            // let StarSocket's own APPLY_UPLOAD_OK (fired by the calling thread) come first
            joinQuietly(caller, 2000);
            if (echo) {
                s.starLiveApplyUploadChannelOK("{\"upId\":" + mine + "}", channelId);
            }
            for (Map.Entry<String, Integer> e : others.entrySet()) {
                s.liveSrcUploaderAdd(e.getKey(), e.getValue());
            }
        });
        return 0;
    }

    /** This client starts viewing: starLiveApplyDownloadOk(channelId), then liveVdnUploaderAdd per uploader. */
    @Implementation
    protected int interface_starLiveApplyDownload(String ip, int port, String appKey, String authKey, String channelId,
                                                 String downloadParams, int needAudio) {
        StarSocket s = bind();
        final Map<String, Integer> ups = new LinkedHashMap<>();
        synchronized (LOCK) {
            Channel c = channels.get(channelId);
            lastRoleUploader = false;
            if (takeFailure(FAIL_DOWNLOAD)) {
                return ERR_REFUSED;
            }
            if (c == null) {
                return ERR_NO_SUCH_CHANNEL;
            }
            leaveChannelLocked(s.userId);
            c.viewers.add(s.userId);
            selfChannelId = channelId;
            selfUploader = false;
            selfUpId = -1;
            selfOid = needAudio; // StarSocket.startLiveVdnSchedule passes its oid here
            ups.putAll(c.uploaders);
        }
        later(() -> {
            s.starLiveApplyDownloadOk(channelId);
            for (Map.Entry<String, Integer> e : ups.entrySet()) {
                s.liveVdnUploaderAdd(e.getKey(), e.getValue());
            }
        });
        return 0;
    }

    /**
     * Answered (starLiveSrcStopOK) when this client uploads, or is in no channel and its last
     * attempt was an upload (or there was none); not while it views or after it viewed, so that
     * stopping both directions answers once.
     */
    @Implementation
    protected void interface_stopUploadSrcServer() {
        StarSocket s = bind();
        synchronized (LOCK) {
            if (selfChannelId != null ? !selfUploader : Boolean.FALSE.equals(lastRoleUploader)) {
                return;
            }
            leaveChannelLocked(s.userId);
        }
        later(s::starLiveSrcStopOK);
    }

    /** Answered (starLiveVdnStopOK) like interface_stopUploadSrcServer, for viewing. */
    @Implementation
    protected void interface_stopLiveDownload() {
        StarSocket s = bind();
        synchronized (LOCK) {
            if (selfChannelId != null ? selfUploader : Boolean.TRUE.equals(lastRoleUploader)) {
                return;
            }
            leaveChannelLocked(s.userId);
        }
        later(s::starLiveVdnStopOK);
    }

    /** Recorded (realtimeDataSent()); the other members are the test's. */
    @Implementation
    protected void interface_insertRealtimeData(int upId, byte[] data, int dataLen) {
        bind();
        synchronized (LOCK) {
            realtimeSent.add(new RealtimeData(upId, copy(data, dataLen)));
        }
    }

    /**
     * pushRtmpOk(config) while this client is in a channel; else (or when made to fail)
     * pushRtmpFailed. A config equal to the current channel ID is the managers' keepalive
     * (XHLiveManager pushes theChannelID every 5 s): it is answered but neither recorded nor made
     * to fail, so failNext(FAIL_PUSH_RTMP) and rtmpUrl() concern the application's own pushes.
     */
    @Implementation
    protected void interface_pushRtmp(String config) {
        StarSocket s = bind();
        String err = null;
        synchronized (LOCK) {
            boolean keepalive = config != null && config.equals(selfChannelId);
            if (!keepalive) {
                lastRtmpConfig = config;
                if (takeFailure(FAIL_PUSH_RTMP)) {
                    err = "PUSH_REFUSED";
                } else if (selfChannelId == null) {
                    err = "NOT_IN_CHANNEL";
                } else {
                    rtmpUrl = config;
                    rtmpPushing = true;
                    rtmpPushCount++;
                }
            }
        }
        if (err != null) {
            String e = err;
            later(() -> s.pushRtmpFailed(config, e));
        } else {
            later(() -> s.pushRtmpOk(config));
        }
    }

    @Implementation
    protected void interface_stopPushRtmp() {
        StarSocket s = bind();
        String url;
        synchronized (LOCK) {
            url = rtmpPushing ? rtmpUrl : null;
            rtmpPushing = false;
        }
        if (url == null) {
            later(() -> s.stopPushRtmpFailed("", "NOT_PUSHING"));
        } else {
            later(() -> s.stopPushRtmpOk(url));
        }
    }

    @Implementation
    protected void interface_setRuntimeAudioEnable(int runtimeAudioEnable) {
        synchronized (LOCK) {
            audioEnable = runtimeAudioEnable;
        }
    }

    @Implementation
    protected void interface_setRuntimeVideoEnable(int runtimeVideoEnable) {
        synchronized (LOCK) {
            videoEnable = runtimeVideoEnable;
        }
    }

    /** Allows userId to upload; answers setUploaderOk(userId, channelId) (StarSocket only logs it). */
    @Implementation
    protected void interface_setUploader(String userId) {
        StarSocket s = bind();
        String ch;
        synchronized (LOCK) {
            permittedUploaders.add(userId);
            ch = selfChannelId == null ? "" : selfChannelId;
        }
        later(() -> s.setUploaderOk(userId, ch));
    }

    @Implementation
    protected void interface_setPeerStreamDownloadConfig(byte[] data, int dataLen) {
        StarSocket s = bind();
        String ch;
        synchronized (LOCK) {
            peerStreamConfig = copy(data, dataLen);
            ch = selfChannelId;
        }
        if (ch == null) {
            later(() -> s.setPeerStreamDownloadConfigFailed(""));
        } else {
            later(() -> s.setPeerStreamDownloadConfigOk(ch));
        }
    }

    @Implementation
    protected void interface_setVdnDownloadStreamConfig(byte[] data, int dataLen) {
        StarSocket s = bind();
        String ch;
        synchronized (LOCK) {
            vdnStreamConfig = copy(data, dataLen);
            ch = selfChannelId;
        }
        if (ch == null) {
            later(() -> s.setVdnDownloadStreamConfigFailed(""));
        } else {
            later(() -> s.setVdnDownloadStreamConfigOk(ch));
        }
    }

    // =====================================================================================
    // Codec and media input
    // =====================================================================================

    @Implementation
    protected int interface_startLiveSrcEncoder(int audioSampleRateInHz, int audioChannels, int audioBitRate, byte[] spsBig,
                                                int spsLenBig, byte[] ppsBig, int ppsLenBig, byte[] spsSmall, int spsLenSmall,
                                                byte[] ppsSmall, int ppsLenSmall, int rotation, int oId) {
        synchronized (LOCK) {
            encoderStart = new EncoderStart(audioSampleRateInHz, audioChannels, audioBitRate, copy(spsBig, spsLenBig),
                    copy(ppsBig, ppsLenBig), copy(spsSmall, spsLenSmall), copy(ppsSmall, ppsLenSmall), rotation, oId);
            encoderRunning = true;
            selfOid = oId;
        }
        return 0;
    }

    @Implementation
    protected void interface_stopCodec(int stopDec, int oid) {
        synchronized (LOCK) {
            encoderRunning = false;
            codecStops++;
        }
    }

    @Implementation
    protected void interface_insertVideoNalu(byte[] data, int dataLen, int oId) {
        synchronized (LOCK) {
            keep(nalus, new Frame("nalu", true, 0, 0, 0, oId, copy(data, dataLen)));
            counts[0]++;
        }
    }

    @Implementation
    protected void interface_insertVideoRaw(byte[] data, int dataLen, int isBig, int oId) {
        synchronized (LOCK) {
            keep(rawFrames, new Frame("raw", isBig == 1, 0, 0, 0, oId, copy(data, dataLen)));
            counts[isBig == 1 ? 1 : 2]++;
        }
    }

    /** Recorded; the first frame of a size also answers starRenderPreviewBigResize/SmallResize. */
    @Implementation
    protected void interface_insertPreviewRawNv12(int isBig, byte[] data, int len, int width, int height, int format, int oid) {
        StarSocket s = bind();
        boolean resized;
        synchronized (LOCK) {
            keep(previews, new Frame("preview", isBig == 1, width, height, format, oid, copy(data, len)));
            counts[isBig == 1 ? 3 : 4]++;
            int[] was = previewSizes.put(oid + ":" + isBig, new int[]{width, height});
            resized = was == null || was[0] != width || was[1] != height;
        }
        if (resized) {
            if (isBig == 1) {
                later(() -> s.starRenderPreviewBigResize(oid, width, height));
            } else {
                later(() -> s.starRenderPreviewSmallResize(oid, width, height));
            }
        }
    }

    // =====================================================================================
    // Render targets
    // =====================================================================================

    @Implementation
    protected int interface_setOpenGLSurface(int oid, int upId) {
        synchronized (LOCK) {
            target(oid + ":" + upId).glSurface = true;
        }
        return 0;
    }

    @Implementation
    protected void interface_setOpenGLViewPort(int upId, int width, int height, int oid) {
        synchronized (LOCK) {
            SurfaceInfo t = target(oid + ":" + upId);
            t.width = width;
            t.height = height;
        }
    }

    @Implementation
    protected void interface_setOpenGLScaleType(int upId, int scaleType, int oid) {
        synchronized (LOCK) {
            target(oid + ":" + upId).scaleType = scaleType;
        }
    }

    @Implementation
    protected void interface_refreshOpenGLSurface(int upId, int oid) {
        synchronized (LOCK) {
            target(oid + ":" + upId).refreshCount++;
        }
    }

    @Implementation
    protected int interface_setPreviewOpenGLSurfaceBig(int oid) {
        synchronized (LOCK) {
            target(oid + ":previewBig").glSurface = true;
        }
        return 0;
    }

    @Implementation
    protected int interface_setPreviewOpenGLSurfaceSmall(int oid) {
        synchronized (LOCK) {
            target(oid + ":previewSmall").glSurface = true;
        }
        return 0;
    }

    @Implementation
    protected void interface_setPreviewOpenGLViewPortBig(int width, int height, int oid) {
        synchronized (LOCK) {
            SurfaceInfo t = target(oid + ":previewBig");
            t.width = width;
            t.height = height;
        }
    }

    @Implementation
    protected void interface_setPreviewOpenGLViewPortSmall(int width, int height, int oid) {
        synchronized (LOCK) {
            SurfaceInfo t = target(oid + ":previewSmall");
            t.width = width;
            t.height = height;
        }
    }

    @Implementation
    protected void interface_setPreviewOpenGLScaleTypeBig(int scaleType, int oid) {
        synchronized (LOCK) {
            target(oid + ":previewBig").scaleType = scaleType;
        }
    }

    @Implementation
    protected void interface_setPreviewOpenGLScaleTypeSmall(int scaleType, int oid) {
        synchronized (LOCK) {
            target(oid + ":previewSmall").scaleType = scaleType;
        }
    }

    @Implementation
    protected void interface_refreshPreviewOpenGLSurfaceBig(int oid) {
        synchronized (LOCK) {
            target(oid + ":previewBig").refreshCount++;
        }
    }

    @Implementation
    protected void interface_refreshPreviewOpenGLSurfaceSmall(int oid) {
        synchronized (LOCK) {
            target(oid + ":previewSmall").refreshCount++;
        }
    }

    // =====================================================================================
    // Image natives (pixel work in StandInImages); 0 on success, -1 on bad arguments. Two forms:
    //  - the form the parameter names describe, which SelroBexCore uses: an NV21 frame (or Y/U/V
    //    planes) in; the picture starts at (cropLeft, cropTop) and is the largest area of the
    //    output's aspect (before rotation) that fits from there; it is turned clockwise and
    //    scaled to the output (not scaled when exactly the output's size fits); NV12 out (plus
    //    I420 planes when dstY/dstU/dstV are given);
    //  - the recorders' own argument list handed on in order: (srcW, srcH, dstBig, [dstSmall,]
    //    formatType 0..2, y, yLen, u, uLen, v, vLen, cropTypeOrdinal, rotation, mirror), output
    //    sizes from SelroBexCore's big/small video sizes, cut from the centre, mirrored if asked.
    //  The recorders' form is told apart by formatType in 0..2 followed by an array and its length.
    // =====================================================================================

    @Implementation
    protected int interface_rotateAndCropVideoRawToNV12(int srcWidth, int srcHeight, byte[] src, byte[] dstY, int dstYStride,
                                                        byte[] dstU, int dstUStride, byte[] dstV, int dstVStride,
                                                        byte[] dstNV12, int dstStride, int cropLeft, int cropTop, int rotation) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return -1;
        }
        if (dstYStride >= 0 && dstYStride <= 2 && dstU != null && dstUStride == dstU.length) {
            // recorders' form: src=dstBig, dstY=dstSmall, dstYStride=formatType, dstU=y, dstV=u,
            // dstNV12=v, cropLeft=cropType, cropTop=rotation, rotation=mirror
            return recorderConvert(srcWidth, srcHeight, src, dstY, dstYStride, dstU, dstV, dstNV12, cropTop, rotation != 0);
        }
        // named form: src is an NV21 frame; the outputs' size comes from dstStride / dstYStride
        if (src == null) {
            return -1;
        }
        int outW = dstNV12 != null ? dstStride : dstYStride;
        int outH = dstNV12 != null ? (outW > 0 ? dstNV12.length * 2 / 3 / outW : 0)
                : (dstY != null && outW > 0 ? dstY.length / outW : 0);
        if (outW <= 0 || outH <= 0 || src.length < srcWidth * srcHeight * 3 / 2) {
            return -1;
        }
        return namedConvert(StandInImages.nv21(srcWidth, srcHeight, src), cropLeft, cropTop, rotation, outW, outH,
                dstNV12, dstStride, dstY, dstYStride, dstU, dstUStride, dstV, dstVStride);
    }

    @Implementation
    protected int interface_rotateAndCropToNV12(int srcWidth, int srcHeight, byte[] srcY, int srcYStride, byte[] srcU,
                                                int srcUStride, byte[] srcV, int srcVStride, byte[] dstNV12, int dstStride,
                                                int cropLeft, int cropTop, int rotation) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return -1;
        }
        if (srcYStride >= 0 && srcYStride <= 2 && srcU != null && srcUStride == srcU.length) {
            // recorders' form: srcY=dstBig, srcYStride=formatType, srcU=y, srcV=u, dstNV12=v,
            // cropLeft=cropType, cropTop=rotation, rotation=mirror
            return recorderConvert(srcWidth, srcHeight, srcY, null, srcYStride, srcU, srcV, dstNV12, cropTop, rotation != 0);
        }
        // named form: Y, U, V planes in (a chroma stride of at least the width means interleaved
        // chroma, pixel stride 2, as Camera2 delivers it), NV12 of width dstStride out
        if (srcY == null || dstNV12 == null || dstStride <= 0) {
            return -1;
        }
        StandInImages.Src in = srcU == null || srcV == null ? StandInImages.nv21(srcWidth, srcHeight, srcY)
                : StandInImages.planes(srcWidth, srcHeight, srcY, srcYStride, srcU, srcV, srcUStride,
                srcUStride >= srcWidth ? 2 : 1);
        return namedConvert(in, cropLeft, cropTop, rotation, dstStride, dstNV12.length * 2 / 3 / dstStride,
                dstNV12, dstStride, null, 0, null, 0, null, 0);
    }

    /**
     * NV12 srcWidth x srcHeight -> NV12 dstWidth x dstHeight: centred crop to the target's aspect,
     * then scaling. A size <= 0 is taken from SelroBexCore's small video size, laid out like the
     * source; clipType is not needed for that.
     */
    @Implementation
    protected int interface_cropSmall(int srcWidth, int srcHeight, byte[] src, byte[] dst, int dstWidth, int dstHeight,
                                      int clipType) {
        if (src == null || dst == null || srcWidth <= 0 || srcHeight <= 0) {
            return -1;
        }
        if (dstWidth <= 0 || dstHeight <= 0) {
            int[] wh = StandInImages.frameSize(dst.length, SelroBexCore.smallVideoW, SelroBexCore.smallVideoH,
                    srcWidth >= srcHeight ? 0 : 90, srcWidth, srcHeight);
            if (wh == null) {
                return -1;
            }
            dstWidth = wh[0];
            dstHeight = wh[1];
        }
        if ((long) dstWidth * dstHeight * 3 / 2 > dst.length || (long) srcWidth * srcHeight * 3 / 2 > src.length) {
            return -1;
        }
        StandInImages.fit(StandInImages.nv12(srcWidth, srcHeight, src), 0, false, dst, dstWidth, dstHeight);
        return 0;
    }

    /** BT.601 NV21 -> ARGB; bgFlag is not needed (alpha is 0xff). */
    @Implementation
    protected int interface_NV21ToARGB(int width, int height, int[] rgb, byte[] nv21, int bgFlag) {
        if (rgb == null || nv21 == null || rgb.length < width * height || nv21.length < width * height * 3 / 2) {
            return -1;
        }
        StandInImages.nv21ToArgb(width, height, rgb, nv21);
        return 0;
    }

    /** BT.601 ARGB -> NV21; with bgFlag != 0, fully transparent pixels keep what nv21 held (a background). */
    @Implementation
    protected int interface_ARGBToNV21(int width, int height, byte[] nv21, int[] rgb, int bgFlag) {
        if (rgb == null || nv21 == null || rgb.length < width * height || nv21.length < width * height * 3 / 2) {
            return -1;
        }
        StandInImages.argbToNv21(width, height, nv21, rgb, bgFlag != 0);
        return 0;
    }

    // =====================================================================================
    // Internals
    // =====================================================================================

    private StarSocket bind() {
        synchronized (LOCK) {
            client = realSocket;
        }
        return realSocket;
    }

    /**
     * The named form: the picture starts at (cropLeft, cropTop) and is the largest area of the
     * output's aspect (before rotation) that fits from there; it is turned and scaled to outW x
     * outH. When the source holds exactly the output's size beyond the offsets, nothing is scaled.
     */
    private static int namedConvert(StandInImages.Src in, int cropLeft, int cropTop, int rotation, int outW, int outH,
                                    byte[] nv12, int nvStride, byte[] py, int pyStride, byte[] pu, int puStride,
                                    byte[] pv, int pvStride) {
        if (outW <= 0 || outH <= 0) {
            return -1;
        }
        boolean swap = rotation % 180 != 0;
        long tw = swap ? outH : outW;
        long th = swap ? outW : outH;
        int availW = Math.max(2, in.w - Math.max(0, cropLeft));
        int availH = Math.max(2, in.h - Math.max(0, cropTop));
        int cw = availW;
        int ch = availH;
        if ((long) availW * th > (long) availH * tw) {
            cw = (int) (availH * tw / th);
        } else {
            ch = (int) (availW * th / tw);
        }
        try {
            StandInImages.transform(in, cropLeft, cropTop, Math.max(2, cw & ~1), Math.max(2, ch & ~1), rotation, false,
                    outW, outH, nv12, nvStride, py, pyStride, pu, puStride, pv, pvStride);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1; // planes or strides that do not match the sizes
        }
        return 0;
    }

    private static int recorderConvert(int srcW, int srcH, byte[] dstBig, byte[] dstSmall, int formatType, byte[] y,
                                       byte[] u, byte[] v, int rotation, boolean mirror) {
        if (y == null) {
            return -1;
        }
        try {
            StandInImages.Src in = StandInImages.recorderLayout(srcW, srcH, formatType, y, u, v);
            int[] big = dstBig == null ? null : StandInImages.frameSize(dstBig.length, SelroBexCore.bigVideoW,
                    SelroBexCore.bigVideoH, rotation, srcW, srcH);
            if (big != null) {
                StandInImages.fit(in, rotation, mirror, dstBig, big[0], big[1]);
            }
            int[] small = dstSmall == null ? null : StandInImages.frameSize(dstSmall.length, SelroBexCore.smallVideoW,
                    SelroBexCore.smallVideoH, rotation, srcW, srcH);
            if (small != null) {
                StandInImages.fit(in, rotation, mirror, dstSmall, small[0], small[1]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
        return 0;
    }

    private int createChannel(StarSocket s, String channelName, int type) {
        String id;
        synchronized (LOCK) {
            if (takeFailure(FAIL_CREATE_CHANNEL)) {
                id = null;
            } else {
                id = newChannel(channelName, s.userId, type).id;
            }
        }
        if (id == null) {
            later(() -> s.starLiveCreateChannelFailed("CREATE_REFUSED"));
        } else {
            later(() -> s.starLiveCreateChannelOk(id));
        }
        return 0;
    }

    private static Room newRoom(String name, String creator, String agentId, int type, int memberLimit) {
        String id;
        do {
            id = newId();
        } while (rooms.containsKey(id) || channels.containsKey(id));
        Room r = new Room(id, name, creator, agentId, type, memberLimit);
        rooms.put(id, r);
        return r;
    }

    private static Channel newChannel(String name, String creator, int type) {
        String id;
        do {
            id = newId();
        } while (rooms.containsKey(id) || channels.containsKey(id));
        Channel c = new Channel(id, name, creator, type);
        channels.put(id, c);
        return c;
    }

    /** 16 characters of upper-case hex. */
    private static String newId() {
        return String.format("%016X", RANDOM.nextLong());
    }

    private static Room room(String roomId) {
        Room r = rooms.get(roomId);
        if (r == null) {
            throw new IllegalArgumentException("no chatroom " + roomId);
        }
        return r;
    }

    private static Channel channel(String channelId) {
        Channel c = channels.get(channelId);
        if (c == null) {
            throw new IllegalArgumentException("no channel " + channelId);
        }
        return c;
    }

    /** The member of r that id names: the user ID itself, or "agent_user" for it. */
    private static String memberOf(Room r, String id) {
        if (r == null || id == null) {
            return null;
        }
        if (r.members.contains(id)) {
            return id;
        }
        int cut = id.indexOf('_');
        if (cut >= 0 && r.members.contains(id.substring(cut + 1))) {
            return id.substring(cut + 1);
        }
        return null;
    }

    private static boolean canSpeak(String roomId, String fromUserId) {
        Room r = room(roomId);
        Long until = r.bannedUntil.get(fromUserId);
        return client != null && roomId.equals(selfRoomId) && r.members.contains(fromUserId)
                && (until == null || System.currentTimeMillis() >= until);
    }

    private static void leaveRoomLocked(String userId) {
        if (selfRoomId != null) {
            Room old = rooms.get(selfRoomId);
            if (old != null) {
                old.members.remove(userId);
            }
        }
        selfRoomId = null;
    }

    private static void leaveChannelLocked(String userId) {
        if (selfChannelId != null) {
            Channel c = channels.get(selfChannelId);
            if (c != null) {
                c.uploaders.remove(userId);
                c.viewers.remove(userId);
            }
        }
        selfChannelId = null;
        selfUpId = -1;
    }

    /** The smallest upId no uploader of c holds. */
    private static int freeUpId(Channel c) {
        Set<Integer> used = new HashSet<>(c.uploaders.values());
        int id = 0;
        while (used.contains(id)) {
            id++;
        }
        return id;
    }

    private static int onlineNumber(String channelId) {
        Channel c = channels.get(channelId);
        return c == null ? 0 : c.uploaders.size() + c.viewers.size();
    }

    private static String listJsonLocked(String agentId) {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, JSONObject> e : listEntries.entrySet()) {
            String owner = listEntryAgent.get(e.getKey());
            if (agentId == null || owner == null || agentId.equals(owner)) {
                a.put(e.getValue());
            }
        }
        return a.toString();
    }

    private static boolean takeFailure(String op) {
        Integer n = failures.get(op);
        if (n == null) {
            return false;
        }
        if (n <= 1) {
            failures.remove(op);
        } else {
            failures.put(op, n - 1);
        }
        return true;
    }

    private static SurfaceInfo target(String key) {
        return surfaces.computeIfAbsent(key, k -> new SurfaceInfo());
    }

    private static void keep(ArrayDeque<Frame> q, Frame f) {
        q.addLast(f);
        while (q.size() > KEEP_FRAMES) {
            q.removeFirst();
        }
    }

    private static byte[] copy(byte[] a, int len) {
        if (a == null) {
            return null;
        }
        return Arrays.copyOf(a, Math.max(0, Math.min(len, a.length)));
    }

    private static void joinQuietly(Thread t, long ms) {
        if (t == Thread.currentThread()) {
            return;
        }
        try {
            t.join(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Queue a callback on the engine thread. */
    private static void later(Runnable r) {
        final ExecutorService e;
        final int myEpoch;
        synchronized (LOCK) {
            if (engine == null) {
                engine = Executors.newSingleThreadExecutor(task -> {
                    Thread t = new Thread(task, "star-engine-standin");
                    t.setDaemon(true);
                    engineThread = t;
                    return t;
                });
            }
            e = engine;
            myEpoch = epoch;
            pending.incrementAndGet();
        }
        e.execute(() -> {
            try {
                synchronized (LOCK) {
                    if (myEpoch != epoch) {
                        return;
                    }
                }
                r.run();
            } catch (Throwable t) {
                synchronized (LOCK) {
                    callbackErrors.add(t);
                }
                t.printStackTrace();
            } finally {
                synchronized (LOCK) {
                    if (myEpoch == epoch) {
                        pending.decrementAndGet();
                    }
                }
            }
        });
    }

    /** Queue a callback a member's action caused and wait for it (and what it causes) to run. */
    private static void deliver(Runnable r) {
        later(r);
        if (Thread.currentThread() != engineThread) {
            awaitIdle(10000);
        }
    }
}
