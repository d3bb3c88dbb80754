package com.selrobex.starrtcsdk.core;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.apiInterface.IXHResultCallback;
import com.selrobex.starrtcsdk.core.camera.StarCameraManager;
import com.selrobex.starrtcsdk.core.hard_codec.StarHardEncoder;
import com.selrobex.starrtcsdk.core.im.callback.IStarCallback;
import com.selrobex.starrtcsdk.core.im.callback.IStarSocketCallback;
import com.selrobex.starrtcsdk.core.im.listener.IStarChatroomListener;
import com.selrobex.starrtcsdk.core.im.listener.IStarLiveListener;
import com.selrobex.starrtcsdk.core.im.message.StarIMMessageBuilder;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.live.StarLiveType;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.pusher.StarVideoPusher;
import com.selrobex.starrtcsdk.core.utils.StarLog;
import com.selrobex.starrtcsdk.socket.StarSocket;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The one core of the SDK: the global media settings that the recorders, camera and codecs read,
 * and the one StarSocket. The managers, recorders and views call it, and it forwards to the socket.
 */
public class SelroBexCore implements IStarSocketCallback {
    private static final String TAG = "SelroBexCore";
    private static SelroBexCore instance;

    // ---- global media settings (read by the recorders, camera, codecs and socket) ----
    public static int bigVideoW = 480;
    /**
     * Only the larger and smaller of the big W and H matter; rotation picks the orientation. 480 x
     * 640 gives 640 x 480 landscape and 480 x 640 portrait.
     */
    public static int bigVideoH = 640;
    /**
     * resizeToSmall scales to this size; at the default 0 x 0 the small frame has no size.
     */
    public static int smallVideoW = 0;
    public static int smallVideoH = 0;
    public static int fpsBig = 15;
    /**
     * In kbps; the encoder probe multiplies it by 1000.
     */
    public static int bitRateBig = 800;
    public static int gopBig = 1;
    public static int audioBitRate = 32;
    public static XHConstants.XHCropTypeEnum cropTypeEnum = XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_640BH_SMALL_NONE;
    public static boolean videoEnable = true;
    public static boolean hardDecode = false;
    public static boolean isCamera2Enable = true;
    public static int cameraPreviewW = 640;
    public static int cameraPreviewH = 480;
    public static int cameraPreviewFramrate = 15;
    public static boolean ctrlFps = false;
    public static int defaultCameraIndex = -1;
    public static int defaultCameraMirror = -1;
    public static String mediaCodecEncoderType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * probeHardEncoder replaces this with a colour format the device's encoder supports.
     */
    public static int mediaCodecColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * Null until probeHardEncoder fills them: landscape from a long x short encoder, portrait from
     * a short x long one.
     */
    public static byte[] spsLandscape;
    public static byte[] ppsLandscape;
    public static byte[] spsPortrait;
    public static byte[] ppsPortrait;
    /**
     * probeHardEncoder can turn this off, so read it after start.
     */
    private static boolean hardEncode = false;
    /**
     * getIntConfig returns the given default for a key that was never put.
     */
    private static Map<String, Integer> intConfigs = new HashMap<>();

    // ---- statistics that the socket reports ----
    public static int videoDropBytes, videoTotalBytes, audioDropBytes, audioTotalBytes, realTimeDropBytes, realTimeTotalBytes;
    public static int currentNetIQInterval, currentDownloadSpeed, currentUploadSpeed, currentUploadSpeed2, currentBitRate, currentFPS;
    public static int statsUpId = -1;
    public static int statsRefreshCount = 0;

    /**
     * channelRole decides which socket stop and stream-config calls apply; ROLE_NONE means no
     * channel is joined.
     */
    private static final int ROLE_NONE = 0, ROLE_UPLOADER = 1, ROLE_VIEWER = 2;

    public Context appContext;
    StarSocket socket;
    private String agentId;
    private String userId;
    /**
     * -1 until joinChannelAsUploader picks a free one.
     */
    private int upId = -1;
    private IXHResultCallback startCallback;
    private IStarLiveListener liveListener;
    private IStarChatroomListener chatroomListener;
    private String createName;
    private int createType;
    private int channelRole = ROLE_NONE;
    private String joinedChannelId;
    /**
     * Set once the join has been reported to the live listener, so the second success event is
     * ignored.
     */
    private boolean joinReported;
    /** upId -> userId of the channel's other uploaders. */
    private Map<Integer, String> uploaders = new HashMap<>();
    /**
     * Keyed by operation name, so only the latest pending call of each kind is answered.
     */
    private Map listCallbacks = new HashMap();
    /** "oid/upId" -> the player showing that stream. */
    private Map<String, StarPlayer> players = new HashMap<>();

    private SelroBexCore() {
    }

    /**
     * Created on first use; every later call returns the same core.
     */
    public static SelroBexCore getInstance() {
        if (instance == null) {
            instance = new SelroBexCore();
        }
        return instance;
    }

    public static boolean isHardEncode() {
        return hardEncode;
    }

    public static void setHardEncode(boolean enable) {
        hardEncode = enable;
    }

    public static int getIntConfig(String key, int defaultValue) {
        Integer value = intConfigs.get(key);
        return value == null ? defaultValue : value;
    }

    public static void putIntConfig(String key, int value) {
        intConfigs.put(key, value);
    }

    // ---- the start ----

    /**
     * Connects this client: keeps the context, agent and user, hands the server addresses
     * ("host:port") to the socket and logs in. The callback succeeds once the message server is
     * online and fails when the login is refused.
     */
    public void start(Context context, String agentId, String userId, String authKey, String loginServer, String scheduleServer,
                      String liveSrcServer, String liveVdnServer, String chatroomServer, IXHResultCallback callback) {
        // Only the application context is kept, because the core lives as long as the process.
        appContext = context.getApplicationContext();
        this.agentId = agentId;
        this.userId = userId;
        // Answered once: the online or login-failed event nulls it.
        startCallback = callback;
        // The probe uses only the static settings, so it runs before the socket exists and before
        // any recorder reads hardEncode or the sps/pps.
        if (isHardEncode()) {
            probeHardEncoder();
        }
        socket = new StarSocket(this);
        StarSocket.initHosts(loginServer, scheduleServer, liveSrcServer, liveVdnServer, chatroomServer, "");
        socket.startConnect(appContext, agentId, userId, authKey);
    }

    public String getUserId() {
        return userId;
    }

    public int getUpId() {
        return upId;
    }

    // ---- live and chatroom, for the managers ----

    /** Forgets the channel state of an earlier live. */
    public void initLiveModule() {
        uploaders.clear();
        channelRole = ROLE_NONE;
        joinedChannelId = null;
    }

    public void setLiveListener(IStarLiveListener listener) {
        liveListener = listener;
    }

    public void setChatroomListener(IStarChatroomListener listener) {
        chatroomListener = listener;
    }

    /** Creates a chatroom, then a channel for it (see onEvent). */
    public void createLiveRoom(String name, int chatroomType) {
        StarLog.d(TAG, "createLiveRoom " + name + " type " + chatroomType);
        createName = name;
        createType = chatroomType;
        socket.createRoom(name, chatroomType);
    }

    public void joinChatroom(String chatroomId) {
        socket.joinChatRoomSchedule(chatroomId);
    }

    public void leaveChatroom() {
        socket.stopChatRoomSession();
    }

    /** Uploads to the channel, with the first upId that no known uploader holds. */
    public void joinChannelAsUploader(int oid, String channelId) {
        // A repeat uploader join of the same channel is ignored. A viewer of that channel still
        // goes on to upload.
        if (channelRole == ROLE_UPLOADER && channelId.equals(joinedChannelId)) {
            return;
        }
        // Takes the lowest upId that no known uploader holds. With uploaders at 0 and 1 this
        // client takes 2; with 0 and 2 it takes 1.
        upId = 0;
        while (uploaders.containsKey(upId)) {
            upId++;
        }
        channelRole = ROLE_UPLOADER;
        joinedChannelId = channelId;
        // Cleared so that the first success event of this join reaches onJoinOK.
        joinReported = false;
        socket.startLiveSrcScheduleWithType(channelId, oid, StarLiveType.StarLiveType_Public, upId, "");
    }

    /** Downloads the channel; a call while already in that channel (the managers' keepalive) does nothing. */
    public void joinChannelAsViewer(int oid, String channelId) {
        // Any role in the same channel counts, so the keepalive never turns an uploader into a
        // viewer.
        if (channelRole != ROLE_NONE && channelId.equals(joinedChannelId)) {
            return;
        }
        channelRole = ROLE_VIEWER;
        joinedChannelId = channelId;
        joinReported = false;
        socket.startLiveVdnSchedule(oid, channelId);
    }

    /** Stops the pusher and leaves the channel in the role that was joined; onStopOK follows. */
    public void stopLive(int oid, StarVideoPusher pusher) {
        StarLog.d(TAG, "stopLive " + oid + " role " + channelRole);
        // pusher may be null; the channel is left anyway.
        if (pusher != null) {
            pusher.stop();
        }
        if (channelRole == ROLE_UPLOADER) {
            socket.stopLivePush();
        } else if (channelRole == ROLE_VIEWER) {
            socket.stopLiveDownload();
        } else {
            // In no channel (e.g. after a lay-down): both directions are stopped, the engine answers once.
            socket.stopLivePush();
            socket.stopLiveDownload();
        }
    }

    /** Stops uploading only (laying down the mic); onStopOK follows. */
    public void stopUpload(int oid) {
        // Uses the pusher kept by initPusher, so the recorder that initPusher started is the one
        // stopped.
        stopLive(oid, currentPusher);
    }

    public void removeUploader(int oid, String userId, int upId) {
        socket.removeGLSurfaceView(oid, upId);
    }

    public void changeToBigStream(int oid, int upId) {
        setStreamConfig(upId, 1);
    }

    public void changeToSmallStream(int oid, int upId) {
        setStreamConfig(upId, 0);
    }

    /** Asks for one uploader's big (1) or small (0) stream: the engine gets {upId, isBig}. */
    private void setStreamConfig(int upId, int isBig) {
        // Both values are cast to byte, so an upId must lie in 0..127 to stay non-negative; 130
        // becomes -126.
        byte[] config = new byte[]{(byte) upId, (byte) isBig};
        // The config goes through the uploader's peer call while uploading and through the
        // viewer's call otherwise, so channelRole must be current.
        if (channelRole == ROLE_UPLOADER) {
            socket.interface_setPeerStreamDownloadConfig(config, config.length);
        } else {
            socket.interface_setVdnDownloadStreamConfig(config, config.length);
        }
    }

    /** A control message to the chatroom: targetId carries the data, contentData the code. */
    public void sendControlMessage(String data, String chatroomId, int code) {
        // Receivers parse contentData as the code and compare targetId with their own user ID.
        socket.sendChatMessage(StarIMMessageBuilder.build(0, userId, data, "" + code));
    }

    public XHIMMessage sendChatroomMessage(String chatroomId, String text) {
        // Built with type 1, like private messages; control messages use 0.
        XHIMMessage msg = StarIMMessageBuilder.build(1, userId, chatroomId, text);
        socket.sendChatMessage(msg);
        return msg;
    }

    public XHIMMessage sendChatroomPrivateMessage(String toUserId, String chatroomId, String text) {
        XHIMMessage msg = StarIMMessageBuilder.build(1, userId, toUserId, text);
        socket.sendPrivateMessage(toUserId, msg);
        return msg;
    }

    public void permitUploader(String userId) {
        socket.interface_setUploader(userId);
    }

    public void kickMember(String userId) {
        socket.kickOutUser(userId);
    }

    public void muteMember(String userId, int seconds) {
        socket.banToSendMsg(userId, seconds);
    }

    /** A mute of 0 seconds lifts it. */
    public void unMuteMember(String userId) {
        socket.banToSendMsg(userId, 0);
    }

    public void pushRtmp(String rtmpUrl) {
        socket.interface_pushRtmp(rtmpUrl);
    }

    public void stopPushRtmp() {
        socket.interface_stopPushRtmp();
    }

    /** Audio only turns video off for the recorders. */
    public void setRtcMediaType(XHConstants.XHRtcMediaTypeEnum mediaType) {
        // Any other type keeps video on. Only the flag the recorders read is set; nothing is sent
        // to the socket.
        videoEnable = mediaType != XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_AUDIO_ONLY;
    }

    public void setDynamicAudioEnable(int enable) {
        socket.interface_setRuntimeAudioEnable(enable);
    }

    public void setDynamicVideoEnable(int enable) {
        socket.interface_setRuntimeVideoEnable(enable);
    }

    /** Null video is video turned off at run time. */
    public void setNullVideo(int oid, Boolean isNull) {
        // true turns video off (0) and false turns it back on (1). A null Boolean throws
        // NullPointerException on unboxing.
        socket.interface_setRuntimeVideoEnable(isNull ? 0 : 1);
    }

    public void switchCamera() {
        StarCameraManager.getInstance().switchCamera();
    }

    public void switchCamera(int cameraIndex) {
        StarCameraManager.getInstance().switchCamera(cameraIndex);
    }

    public void matchCodec(String userId1, String userId2) {
        StarLog.d(TAG, "matchCodec " + userId1 + "," + userId2);
    }

    public void sendRealtimeData(int oid, byte[] data, int length) {
        // Sent under this client's current upId, which stays -1 until it joins as uploader.
        socket.interface_insertRealtimeData(upId, data, length);
    }

    public void queryList(String listId, String listType, IXHResultCallback callback) {
        listCallbacks.put("queryList", callback);
        socket.queryAllChatRoomList(listId, 0, agentId, listType);
    }

    public void saveToList(String key, int timeoutBySecond, String roomId, String value, IXHResultCallback callback) {
        listCallbacks.put("saveToList", callback);
        socket.saveToChatRoomList(agentId, timeoutBySecond, roomId, 0, key, value);
    }

    public void deleteFromList(String key, int timeoutBySecond, String roomId, IXHResultCallback callback) {
        listCallbacks.put("deleteFromList", callback);
        socket.delFromChatRoomList(agentId, timeoutBySecond, roomId, 0, key);
    }

    private void resolveList(String key, boolean ok, Object data) {
        // Removed first, so a repeated result event finds nothing and is ignored.
        IXHResultCallback callback = (IXHResultCallback) listCallbacks.remove(key);
        if (callback == null) {
            return;
        }
        if (ok) {
            callback.success(data);
        } else {
            // A failure passes the event data as text; null data becomes "null".
            callback.failed("" + data);
        }
    }

    /**
     * Shows a member's stream in the player, or this client's preview when the member is this
     * client, and asks for its small or big stream.
     */
    public void attachPlayer(int oid, StarPlayer player, String userId, boolean isSmall) {
        // This client is found by its own upId, another member through the uploaders map, with -1
        // for a member that is not a known uploader.
        int memberUpId = userId.equals(this.userId) ? upId : findUpId(userId);
        StarLog.d(TAG, "attachPlayer " + userId + " upId " + memberUpId + " small " + isSmall);
        // oid 3 and upId 2 give the key "3/2", the form onVideoResize looks up.
        players.put(oid + "/" + memberUpId, player);
        if (userId.equals(this.userId)) {
            // This client's own preview needs no stream request.
            socket.setPreviewGLSurfaceView(oid, 1, player.getVideoView());
        } else if (memberUpId != -1) {
            socket.setGLSurfaceView(oid, memberUpId, player.getVideoView());
            // isSmall true asks for the small stream (0); false asks for the big one (1).
            setStreamConfig(memberUpId, isSmall ? 0 : 1);
        }
    }

    public void detachPlayer(int oid, String userId) {
        // The key must match the one attachPlayer stored, oid/upId.
        int memberUpId = findUpId(userId);
        players.remove(oid + "/" + memberUpId);
        socket.removeGLSurfaceView(oid, memberUpId);
    }

    private int findUpId(String userId) {
        for (Map.Entry<Integer, String> entry : uploaders.entrySet()) {
            if (entry.getValue().equals(userId)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /** The engine's video size for a view reaches the player attached to it. */
    private void onVideoResize(JSONObject size) {
        // optInt reads a missing field as 0, so an event without oId or upId looks up "0/0".
        StarPlayer player = players.get(size.optInt("oId") + "/" + size.optInt("upId"));
        if (player != null) {
            player.setVideoSize(size.optInt("videoWidth"), size.optInt("videoHeight"));
        }
    }

    /** Reports a pusher's encoder start to the live listener (onInitComplete). */
    void onPusherInitComplete(boolean ok, String msg) {
        if (liveListener != null) {
            liveListener.onInitComplete(ok, msg);
        }
    }

    // ---- the socket's events, turned into listener calls ----

    @Override
    public void onEvent(String event, Object data) {
        StarLog.d(TAG, "onEvent " + event + " " + data);
        // Splits the data at the first colon: "u1:60" gives head "u1" and tail "60". Without a
        // colon, head is the whole text and tail is empty. Null data gives an empty head and tail.
        String text = data == null ? "" : data.toString();
        String head = text.split(":")[0];
        String tail = text.contains(":") ? text.substring(text.indexOf(':') + 1) : "";
        switch (event) {
            case StarSocket.SOCK_CONN_IS_ONLINE:
                // Only the first online or login-failed event answers start.
                if (startCallback != null) {
                    startCallback.success(userId);
                    startCallback = null;
                }
                break;
            case StarSocket.SOCK_AGENT_LOGIN_FAILED:
                if (startCallback != null) {
                    startCallback.failed(text);
                    startCallback = null;
                }
                break;
            case StarSocket.STAR_CHATROOM_EVENT_CREATE_OK:
                // The chatroom ID arrives first, and the channel is then created for it: a login
                // channel for the Login type, a live channel otherwise.
                chatroomListener.onCreateOK(head);
                if (createType == XHConstants.XHChatroomType.XHChatroomTypeLogin.ordinal()) {
                    socket.createLoginChannel(createName, createType, head, "");
                } else {
                    socket.createLiveChannel(createName, createType, head);
                }
                break;
            case StarSocket.STAR_CHATROOM_EVENT_CREATE_FAILED:
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_FAILE:
                liveListener.onCreateChannelComplete(false, text);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_OK:
                liveListener.onCreateChannelComplete(true, text);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_JION_OK:
                chatroomListener.onJoinOK(head);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_JOIN_FAILED:
            case StarSocket.STAR_CHATROOM_EVENT_ERROR:
                chatroomListener.onJoinFailed(text);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_STOP_OK:
                chatroomListener.onStopOK();
                break;
            case StarSocket.STAR_CHATROOM_EVENT_SEND_MSG_OK:
                // data must be the Integer msgIndex here.
                chatroomListener.onSendMessageOK((Integer) data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_SEND_MSG_FAILED:
                chatroomListener.onSendMessageFailed((Integer) data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_KICK_OUT_OK:
                chatroomListener.onKickMemberOK(text);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_KICK_OUT_FAILED:
                chatroomListener.onKickMemberFailed(head);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_BAN_USER_OK:
                // tail must be a number, or parseInt throws. "u1:0" reports an unmute.
                chatroomListener.onMuteMemberOK(head, Integer.parseInt(tail));
                break;
            case StarSocket.STAR_CHATROOM_EVENT_BAN_USER_FAILED:
                // Only the field after the first colon is parsed: "u1:60:x" gives 60.
                chatroomListener.onMuteMemberFailed(head, Integer.parseInt(tail.split(":")[0]));
                break;
            case StarSocket.STAR_CHATROOM_EVENT_SELF_KICKED:
                chatroomListener.onSelfKicked();
                break;
            case StarSocket.STAR_CHATROOM_EVENT_SELF_BANNED:
                chatroomListener.onSelfMuted((Integer) data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_REV_MSG:
                chatroomListener.onReceivedMessage((XHIMMessage) data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_REV_PRIVATE_MSG:
                chatroomListener.onReceivedPrivateMessage((XHIMMessage) data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_GET_ONLINE_NUMBER:
                // Chatroom counts arrive as text after a colon; the live events below carry an
                // Integer.
                liveListener.onMembersUpdated(Integer.parseInt(tail));
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_GET_ONLINE_NUMBER:
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_GET_ONLINE_NUMBER:
                liveListener.onMembersUpdated((Integer) data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_QUERY_ALL_LIST_OK:
            case StarSocket.STAR_CHATROOM_EVENT_QUERY_ALL_LIST_FAILED:
                // OK and FAILED share one case, so the OK event's name must end in "OK" and the
                // failed one's must not.
                resolveList("queryList", event.endsWith("OK"), data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_SAVE_TO_LIST_OK:
            case StarSocket.STAR_CHATROOM_EVENT_SAVE_TO_LIST_FAILED:
                resolveList("saveToList", event.endsWith("OK"), data);
                break;
            case StarSocket.STAR_CHATROOM_EVENT_DELETE_FROM_LIST_OK:
            case StarSocket.STAR_CHATROOM_EVENT_DELETE_FROM_LIST_FAILED:
                resolveList("deleteFromList", event.endsWith("OK"), data);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK:
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_OK:
                // The engine's answer and the socket's own report both arrive; the join is told once.
                if (!joinReported) {
                    joinReported = true;
                    liveListener.onJoinOK(joinedChannelId);
                }
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED:
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_FAILED:
                // Not in the channel: a later join of it is not taken for the keepalive.
                channelRole = ROLE_NONE;
                liveListener.onJoinFailed(text);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_ADD_UPLOADER:
                JSONObject added = (JSONObject) data;
                // The lowest-free-upId choice in joinChannelAsUploader relies on this map. A
                // missing upId reads as 0.
                uploaders.put(added.optInt("upId"), added.optString("userId"));
                liveListener.onAddUploader(added);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_REMOVE_UPLOADER:
                JSONObject removed = (JSONObject) data;
                uploaders.remove(removed.optInt("upId"));
                liveListener.onRemoveUploader(removed);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_STOP_OK:
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_STOP_OK:
                // Channel state is cleared before the listener hears of the stop, so a join
                // started from onStopOK begins afresh.
                initLiveModule();
                // 0 means the viewer side stopped, 1 the uploader side.
                liveListener.onStopOK(event.equals(StarSocket.STARLIVE_EVENT_LIVE_VDN_STOP_OK) ? 0 : 1);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_ERROR:
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_ERROR:
                liveListener.onError(text);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_NETWORK_BAD:
                liveListener.onNetworkBad();
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_CHANNEL_CLOSED:
                liveListener.onChannelClosed();
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_VDN_CHANNEL_LEAVE:
                liveListener.onActorLeave();
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_OK:
                liveListener.onPushRtmpOK(text);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_FAILED:
                liveListener.onPushRtmpFailed(text);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_OK:
                liveListener.onStopPushRtmpOK(text);
                break;
            case StarSocket.STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_FAILED:
                liveListener.onStopPushRtmpFailed(text);
                break;
            case StarSocket.STARVIDEO_EVENT_SRC_GET_REALTIME_DATA:
            case StarSocket.STARVIDEO_EVENT_VDN_GET_REALTIME_DATA:
                JSONObject realtime = (JSONObject) data;
                int realtimeUpId = realtime.optInt("upId");
                // a sender that is not an uploader (a viewer, upId -1) is named by its upId
                liveListener.onRealtimeDataReceived((byte[]) realtime.opt("data"),
                        uploaders.containsKey(realtimeUpId) ? uploaders.get(realtimeUpId) : String.valueOf(realtimeUpId));
                break;
            case StarSocket.STARVIDEO_EVENT_VIDEO_RESIZE:
                onVideoResize((JSONObject) data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNewMessage(XHIMMessage msg) {
        StarLog.d(TAG, "onNewMessage " + msg.fromId);
    }

    @Override
    public void onGroupMessage(XHIMMessage msg) {
        StarLog.d(TAG, "onGroupMessage " + msg.fromId);
    }

    @Override
    public void onSystemMessage(XHIMMessage msg) {
        StarLog.d(TAG, "onSystemMessage " + msg.fromId);
    }

    @Override
    public void onControlMessage(XHIMMessage msg) {
        // Only control messages are passed on, to the chatroom listener that reads their code; the
        // other kinds are only logged.
        chatroomListener.onReceivedControlMessage(msg);
    }

    @Override
    public void onDirectLinkMessage(XHIMMessage msg) {
        StarLog.d(TAG, "onDirectLinkMessage " + msg.fromId);
    }

    // ---- media: recorders, camera, codecs and views ----

    /** The device side of the recorders' frame-rate boost request. */
    public static class Device {
        /**
         * Only logs the request; no frame rate changes here.
         */
        public void sendMsgToHelperAddFPS(int fps) {
            StarLog.d(TAG, "sendMsgToHelperAddFPS:" + fps);
        }
    }

    /** Gets the errors that no request waits for, such as a camera size the device lacks. */
    public static class GlobalErrorCallback {
        public void error(String errMsg, Object data) {
            StarLog.e(TAG, "gloableError:" + errMsg + " " + data);
        }
    }

    public static Device device = new Device();
    public static GlobalErrorCallback gloableErrorCallback = new GlobalErrorCallback();

    /** The pusher that initPusher started last; updateBitRateAndFps reaches its recorder. */
    StarVideoPusher currentPusher;

    /**
     * With hard encoding on, finds the encoder's colour format and probes the encoder at the big
     * size, landscape and portrait, for the sps/pps the recorders publish. Hard encoding is turned
     * off when the device has no such encoder or the probe yields no sps/pps.
     */
    public static void probeHardEncoder() {
        // 0 means the device has no encoder for the type.
        int colorFormat = StarHardEncoder.findSupportedColorFormat(mediaCodecEncoderType);
        if (colorFormat == 0) {
            StarLog.e(TAG, "probeHardEncoder: no encoder for " + mediaCodecEncoderType);
            setHardEncode(false);
            return;
        }
        mediaCodecColorFormat = colorFormat;
        // For example, 480 x 640 gives a 640 x 480 landscape probe and a 480 x 640 portrait probe.
        int longSide = Math.max(bigVideoW, bigVideoH);
        int shortSide = Math.min(bigVideoW, bigVideoH);
        IStarCallback probeCallback = (success, action, data) -> StarLog.d(TAG, "probeHardEncoder " + success + " " + action);
        try {
            // bitRateBig is in kbps and the encoder takes bits per second: 800 becomes 800000.
            StarHardEncoder encoder = new StarHardEncoder(longSide, shortSide, fpsBig, bitRateBig * 1000, probeCallback);
            spsLandscape = encoder.getSps();
            ppsLandscape = encoder.getPps();
            // Each probe encoder is stopped once its sps/pps have been read.
            encoder.stop();
            encoder = new StarHardEncoder(shortSide, longSide, fpsBig, bitRateBig * 1000, probeCallback);
            spsPortrait = encoder.getSps();
            ppsPortrait = encoder.getPps();
            encoder.stop();
        } catch (Exception e) {
            // A failing probe is only logged; the null check below then turns hard encoding off if
            // parameters are missing.
            StarLog.e(TAG, "probeHardEncoder failed: " + e.getMessage());
        }
        if (spsLandscape == null || ppsLandscape == null || spsPortrait == null || ppsPortrait == null) {
            StarLog.e(TAG, "probeHardEncoder: no sps/pps, hard encoding off");
            setHardEncode(false);
        }
    }

    /** Keeps the pusher as the current one and starts its recorder. */
    public void initPusher(StarVideoPusher pusher) {
        StarLog.d(TAG, "initPusher " + pusher);
        // Set before start, so a rate update during the start already reaches this pusher.
        currentPusher = pusher;
        pusher.start();
    }

    /** Starts the engine's encoder for the pusher type and reports the result (onInitComplete). */
    public void initPublisher(StarAudioConfig config, byte[] spsBig, int spsLenBig, byte[] ppsBig, int ppsLenBig,
                              byte[] spsSmall, int spsLenSmall, byte[] ppsSmall, int ppsLenSmall, String pusherType, int rotation, int oid) {
        StarLog.d(TAG, "initPublisher " + pusherType + " rotation=" + rotation + " oid=" + oid);
        int ret = socket.startEncoder(config, spsBig, spsLenBig, ppsBig, ppsLenBig, spsSmall, spsLenSmall, ppsSmall, ppsLenSmall, pusherType, rotation, oid);
        // 0 from startEncoder is success; any other value is reported along with its code.
        onPusherInitComplete(ret == 0, ret == 0 ? "" : "startEncoder " + pusherType + " failed: " + ret);
    }

    public void stopPublisher(int stopDec, int oid) {
        StarLog.d(TAG, "stopPublisher " + stopDec + " oid=" + oid);
        socket.stopCodec(stopDec, oid);
    }

    /** The engine's new bitrate (kbps) and frame rate reach the current recorder's encoder. */
    public void updateBitRateAndFps(int bitrate, int fps) {
        StarLog.d(TAG, "updateBitRateAndFps " + bitrate + "/" + fps);
        if (currentPusher != null && currentPusher.getRecorder() != null) {
            // encodeLevelDown takes the frame rate before the bitrate.
            currentPusher.getRecorder().encodeLevelDown(fps, bitrate);
        }
    }

    public void uploadPreview(int isBig, int width, int height, byte[] data, int oid) {
        socket.pushVideoPreview(isBig, width, height, data, oid);
    }

    public void pushVideoRaw(boolean isBig, byte[] data, int dataLength, int oid) {
        socket.pushVideoRaw(isBig, data, dataLength, oid);
    }

    public void pushNaluData(byte[] data, int oid) {
        socket.pushVideoNalu(data, oid);
    }

    /**
     * rotateAndCropToNV12 into the big buffer, then, when a small buffer is given, the big frame
     * scaled into it (resizeToSmall).
     */
    public void rotateAndCropVideoRawToNV12(int srcWidth, int srcHeight, byte[] big, byte[] small, int format, byte[] y, int yLen,
                                            byte[] u, int uLen, byte[] v, int vLen, int cropType, int rotation, int mirror) {
        rotateAndCropToNV12(srcWidth, srcHeight, big, format, y, yLen, u, uLen, v, vLen, cropType, rotation, mirror);
        if (small != null) {
            // The small frame keeps the big frame's orientation and is scaled from the big frame's
            // size.
            boolean landscape = rotation % 180 == 0;
            resizeToSmall(small, landscape ? Math.max(bigVideoW, bigVideoH) : Math.min(bigVideoW, bigVideoH),
                    landscape ? Math.min(bigVideoW, bigVideoH) : Math.max(bigVideoW, bigVideoH), big, big.length, cropType, rotation);
        }
    }

    /**
     * Rotates one camera frame by rotation and crops it into dst, the big NV12 frame (landscape,
     * the larger big side as width, at rotation 0/180; portrait otherwise). The source is a packed
     * NV21 frame in y (format 0, converted through I420 planes) or Y/U/V planes (format 1: U and V
     * a quarter of Y, stride width/2; format 2: interleaved chroma, stride width). The crop keeps
     * the centre of the source at the picture's aspect; BIG_NOCROP keeps all of it. The engine's
     * converters take no mirror flag, so mirror is not applied.
     */
    public void rotateAndCropToNV12(int srcWidth, int srcHeight, byte[] dst, int format, byte[] y, int yLen,
                                    byte[] u, int uLen, byte[] v, int vLen, int cropType, int rotation, int mirror) {
        boolean landscape = rotation % 180 == 0;
        // Big 480 x 640 gives a dst of 480 x 640 at rotation 90 and 640 x 480 at rotation 0.
        int dstW = landscape ? Math.max(bigVideoW, bigVideoH) : Math.min(bigVideoW, bigVideoH);
        int dstH = landscape ? Math.min(bigVideoW, bigVideoH) : Math.max(bigVideoW, bigVideoH);
        // The picture before rotation is landscape: outW x outH.
        int outW = Math.max(bigVideoW, bigVideoH);
        int outH = Math.min(bigVideoW, bigVideoH);
        int cropLeft = 0;
        int cropTop = 0;
        if (cropType != XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_BIG_NOCROP_SMALL_NONE.ordinal()) {
            // Compared as long so the products cannot overflow int.
            if ((long) srcWidth * outH > (long) srcHeight * outW) {
                // The source is wider than the picture, so equal margins are cut left and right.
                // 1280 x 720 into 640 x 480 keeps 960 columns, and cropLeft is (1280 - 960) / 2 =
                // 160. &~1 keeps the offset even for the 2x2 chroma subsampling.
                cropLeft = ((srcWidth - srcHeight * outW / outH) / 2) & ~1;
            } else {
                // The source is taller than the picture, so equal margins are cut top and bottom.
                // 640 x 640 into 640 x 480 keeps 480 rows, and cropTop is 80.
                cropTop = ((srcHeight - srcWidth * outH / outW) / 2) & ~1;
            }
        }
        if (format == 0) {
            // Scratch I420 planes, allocated for every frame: Y is dstW x dstH, U and V a quarter
            // of that each at stride dstW/2. For 640 x 480 that is 307200 and 76800 bytes.
            socket.interface_rotateAndCropVideoRawToNV12(srcWidth, srcHeight, y, new byte[dstW * dstH], dstW,
                    new byte[dstW * dstH / 4], dstW / 2, new byte[dstW * dstH / 4], dstW / 2, dst, dstW, cropLeft, cropTop, rotation);
        } else {
            // A 1280-wide source has a chroma stride of 640 for format 1 and 1280 for format 2.
            int uvStride = format == 1 ? srcWidth / 2 : srcWidth;
            socket.interface_rotateAndCropToNV12(srcWidth, srcHeight, y, srcWidth, u, uvStride, v, uvStride, dst, dstW, cropLeft, cropTop, rotation);
        }
    }

    /**
     * Scales the big NV12 frame (srcWidth x srcHeight) into dst, the small frame in the same
     * orientation (the larger small side as width at rotation 0/180).
     */
    public void resizeToSmall(byte[] dst, int srcWidth, int srcHeight, byte[] src, int srcLength, int cropType, int rotation) {
        boolean landscape = rotation % 180 == 0;
        // Small 180 x 320 gives 180 x 320 at rotation 90 and 320 x 180 at rotation 0.
        int dstW = landscape ? Math.max(smallVideoW, smallVideoH) : Math.min(smallVideoW, smallVideoH);
        int dstH = landscape ? Math.min(smallVideoW, smallVideoH) : Math.max(smallVideoW, smallVideoH);
        socket.interface_cropSmall(srcWidth, srcHeight, src, dst, dstW, dstH, cropType);
    }

    // ---- end of media ----
}
