package com.selrobex.starrtcsdk.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.view.Surface;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.apiInterface.IXHResultCallback;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.camera.StarCameraManager;
import com.selrobex.starrtcsdk.core.im.callback.IStarCallback;
import com.selrobex.starrtcsdk.core.im.callback.IStarSocketCallback;
import com.selrobex.starrtcsdk.core.im.message.StarIMMessageReader;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.live.StarLiveType;
import com.selrobex.starrtcsdk.core.player.gl_video.IMediaViewInfo;
import com.selrobex.starrtcsdk.core.player.gl_video.MediaGLSurfaceView;
import com.selrobex.starrtcsdk.core.utils.DeviceUtils;
import com.selrobex.starrtcsdk.core.utils.StarLog;
import com.selrobex.starrtcsdk.core.videosrc.StarAudioData;
import com.selrobex.starrtcsdk.core.videosrc.XHVideoSourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the login identity, token, request indexes and GL view maps. The static
 * fields below hold server addresses and VoIP state shared by every instance, so two instances
 * overwrite each other's host settings and VoIP server.
 */
public class StarSocket {
    /**
     * Live download server address. StarLiveVdnScheduleConn writes it from the schedule reply or
     * the test host, and the callback in startLiveVdnSchedule reads it. It is null and 0 until a
     * schedule has succeeded.
     */
    String liveVdnServerIp;
    int liveVdnServerPort;
    /**
     * Live upload server address, written by StarLiveSrcScheduleConn. The channel create methods
     * read it as well, so they use whatever the last upload schedule produced, or null and 0 if
     * none has run.
     */
    String liveSrcServerIp;
    int liveSrcServerPort;
    String logTag = "StarSocket";
    /**
     * Receiver of every event, set only in the constructor. Many handlers call it without a null
     * check, so an instance built with null makes those handlers throw NullPointerException. The
     * chat room, resize and echo handlers test for null first.
     */
    IStarSocketCallback socketCallback = null;
    public final int connectTimeoutMs = 8000;
    /**
     * Pause in milliseconds between login retries, between schedule retries, and before reLogin
     * reconnects. Each retry therefore adds about three seconds.
     */
    public final int retryIntervalMs = 3000;
    /**
     * Bound for login retries on code -2. retryCount is compared before it is incremented, so the
     * loop makes the first attempt plus four retries: five login requests in all, with four sleeps
     * between them.
     */
    public final int maxRetryCount = 4;

    /**
     * Event names handed to socketCallback.onEvent as the first argument. Each value equals its
     * constant name, so a receiver can compare against either. The chat room group is sent by the
     * chat room handlers and the send helpers further down.
     */
    public static final String STAR_CHATROOM_EVENT_REV_PRIVATE_MSG = "STAR_CHATROOM_EVENT_REV_PRIVATE_MSG";
    public static final String STAR_CHATROOM_EVENT_GET_ONLINE_NUMBER = "STAR_CHATROOM_EVENT_GET_ONLINE_NUMBER";
    public static final String STAR_CHATROOM_EVENT_SEND_MSG_NO_FEE = "STAR_CHATROOM_EVENT_SEND_MSG_NO_FEE";
    public static final String STAR_CHATROOM_EVENT_SEND_MSG_OK = "STAR_CHATROOM_EVENT_SEND_MSG_OK";
    public static final String STAR_CHATROOM_EVENT_SEND_MSG_FAILED = "STAR_CHATROOM_EVENT_SEND_MSG_FAILED";
    public static final String STAR_CHATROOM_EVENT_QUERY_ALL_LIST_OK = "STAR_CHATROOM_EVENT_QUERY_ALL_LIST_OK";
    public static final String STAR_CHATROOM_EVENT_QUERY_ALL_LIST_FAILED = "STAR_CHATROOM_EVENT_QUERY_ALL_LIST_FAILED";
    public static final String STAR_CHATROOM_EVENT_SAVE_TO_LIST_OK = "STAR_CHATROOM_EVENT_SAVE_TO_LIST_OK";
    public static final String STAR_CHATROOM_EVENT_SAVE_TO_LIST_FAILED = "STAR_CHATROOM_EVENT_SAVE_TO_LIST_FAILED";
    public static final String STAR_CHATROOM_EVENT_DELETE_FROM_LIST_OK = "STAR_CHATROOM_EVENT_DELETE_FROM_LIST_OK";
    public static final String STAR_CHATROOM_EVENT_DELETE_FROM_LIST_FAILED = "STAR_CHATROOM_EVENT_DELETE_FROM_LIST_FAILED";
    public static final String STAR_CHATROOM_EVENT_CREATE_OK = "STAR_CHATROOM_EVENT_CREATE_OK";
    public static final String STAR_CHATROOM_EVENT_JION_OK = "STAR_CHATROOM_EVENT_JION_OK";
    public static final String STAR_CHATROOM_EVENT_CREATE_FAILED = "STAR_CHATROOM_EVENT_CREATE_FAILED";
    public static final String STAR_CHATROOM_EVENT_JOIN_FAILED = "STAR_CHATROOM_EVENT_JOIN_FAILED";
    public static final String STAR_CHATROOM_EVENT_ERROR = "STAR_CHATROOM_EVENT_ERROR";
    public static final String STAR_CHATROOM_EVENT_STOP_OK = "STAR_CHATROOM_EVENT_STOP_OK";
    public static final String STAR_CHATROOM_EVENT_DELETE_OK = "STAR_CHATROOM_EVENT_DELETE_OK";
    public static final String STAR_CHATROOM_EVENT_DELETE_FAILED = "STAR_CHATROOM_EVENT_DELETE_FAILED";
    public static final String STAR_CHATROOM_EVENT_BAN_USER_OK = "STAR_CHATROOM_EVENT_BAN_USER_OK";
    public static final String STAR_CHATROOM_EVENT_BAN_USER_FAILED = "STAR_CHATROOM_EVENT_BAN_USER_FAILED";
    public static final String STAR_CHATROOM_EVENT_KICK_OUT_OK = "STAR_CHATROOM_EVENT_KICK_OUT_OK";
    public static final String STAR_CHATROOM_EVENT_KICK_OUT_FAILED = "STAR_CHATROOM_EVENT_KICK_OUT_FAILED";
    public static final String STAR_CHATROOM_EVENT_SELF_BANNED = "STAR_CHATROOM_EVENT_SELF_BANNED";
    public static final String STAR_CHATROOM_EVENT_SELF_KICKED = "STAR_CHATROOM_EVENT_SELF_KICKED";
    public static final String STAR_CHATROOM_EVENT_REV_MSG = "STAR_CHATROOM_EVENT_REV_MSG";
    /**
     * VoIP event names. SCHEDULE_OK carries a StarScheduleInfo, the calling and response events
     * carry the string given to the matching handler, and the P2P ones come from the direct link
     * handlers.
     */
    public static final String STAR_EVENT_VOIP_SCHEDULE_OK = "STAR_EVENT_VOIP_SCHEDULE_OK";
    public static final String STAR_EVENT_VOIP_SCHEDULE_FAILED = "STAR_EVENT_VOIP_SCHEDULE_FAILED";
    public static final String STAR_EVENT_VOIP_CALLING_ACK = "STAR_EVENT_VOIP_CALLING_ACK";
    public static final String STAR_EVENT_VOIP_CALLING_OK = "STAR_EVENT_VOIP_CALLING_OK";
    public static final String STAR_EVENT_VOIP_CALLING_FAIL = "STAR_EVENT_VOIP_CALLING_FAIL";
    public static final String STAR_EVENT_VOIP_RESPONSE_OK = "STAR_EVENT_VOIP_RESPONSE_OK";
    public static final String STAR_EVENT_VOIP_RESPONSE_FAIL = "STAR_EVENT_VOIP_RESPONSE_FAIL";
    public static final String STAR_EVENT_VOIP_STOP_OK = "STAR_EVENT_VOIP_STOP_OK";
    public static final String STAR_EVENT_VOIP_ERROR = "STAR_EVENT_VOIP_ERROR";
    public static final String STAR_EVENT_VOIP_CONNECT_OK = "STAR_EVENT_VOIP_CONNECT_OK";
    public static final String STAR_EVENT_VOIP_TRANS_STATE = "STAR_EVENT_VOIP_TRANS_STATE";
    public static final String STAR_EVENT_VOIP_P2P_CONNECT_OK = "STAR_EVENT_VOIP_P2P_CONNECT_OK";
    public static final String STAR_EVENT_VOIP_P2P_CONNECT_FAIL = "STAR_EVENT_VOIP_P2P_CONNECT_FAIL";
    public static final String STAR_EVENT_VOIP_P2P_CONNECT_ERROR = "STAR_EVENT_VOIP_P2P_CONNECT_ERROR";
    /**
     * Live upload (source) events. ADD_UPLOADER and REMOVE_UPLOADER carry a JSONObject with userId
     * and upId, and both the source and the download uploader handlers send them.
     */
    public static final String STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK = "STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK";
    public static final String STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED = "STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED";
    public static final String STARLIVE_EVENT_LIVE_ADD_UPLOADER = "STARLIVE_EVENT_LIVE_ADD_UPLOADER";
    public static final String STARLIVE_EVENT_LIVE_REMOVE_UPLOADER = "STARLIVE_EVENT_LIVE_REMOVE_UPLOADER";
    public static final String STARLIVE_EVENT_LIVE_GET_ONLINE_NUMBER = "STARLIVE_EVENT_LIVE_GET_ONLINE_NUMBER";
    public static final String STARLIVE_EVENT_LIVE_SRC_ERROR = "STARLIVE_EVENT_LIVE_SRC_ERROR";
    public static final String STARLIVE_EVENT_LIVE_SRC_STOP_OK = "STARLIVE_EVENT_LIVE_SRC_STOP_OK";
    public static final String STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_OK = "STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_OK";
    public static final String STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_FAILE = "STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_FAILE";
    public static final String STARLIVE_EVENT_LIVE_SRC_CHANNEL_CLOSE_OK = "STARLIVE_EVENT_LIVE_SRC_CHANNEL_CLOSE_OK";
    public static final String STARLIVE_EVENT_LIVE_SRC_CHANNEL_CLOSE_FAILED = "STARLIVE_EVENT_LIVE_SRC_CHANNEL_CLOSE_FAILED";
    public static final String STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_OK = "STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_OK";
    public static final String STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_FAILED = "STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_FAILED";

    public static final String STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_OK = "STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_OK";
    public static final String STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_FAILED = "STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_FAILED";

    /**
     * Stream download config results, sent both by the peer config handlers and by the VDN config
     * handlers.
     */
    public static final String STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_OK = "STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_OK";
    public static final String STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_FAIL = "STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_FAIL";

    /**
     * Video events whose payload is a JSONObject. RESIZE carries oId, upId, videoWidth and
     * videoHeight, plus isBig for local previews. The realtime ones carry a copied byte array with
     * dataLength and upId.
     */
    public static final String STARVIDEO_EVENT_VIDEO_RESIZE = "STARVIDEO_EVENT_VIDEO_RESIZE";
    public static final String STARVIDEO_EVENT_VOIP_GET_REALTIME_DATA = "STARVIDEO_EVENT_VOIP_GET_REALTIME_DATA";
    public static final String STARVIDEO_EVENT_SRC_GET_REALTIME_DATA = "STARVIDEO_EVENT_SRC_GET_REALTIME_DATA";
    public static final String STARVIDEO_EVENT_VDN_GET_REALTIME_DATA = "STARVIDEO_EVENT_VDN_GET_REALTIME_DATA";

    /**
     * Live download (VDN) events. APPLY_DOWNLOAD_FAILED carries an int native return code, -1, or
     * an error string, depending on which path reported it.
     */
    public static final String STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_OK = "STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_OK";
    public static final String STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_FAILED = "STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_FAILED";
    public static final String STARLIVE_EVENT_LIVE_VDN_ERROR = "STARLIVE_EVENT_LIVE_VDN_ERROR";
    public static final String STARLIVE_EVENT_LIVE_VDN_STOP_OK = "STARLIVE_EVENT_LIVE_VDN_STOP_OK";
    public static final String STARLIVE_EVENT_LIVE_VDN_NETWORK_BAD = "STARLIVE_EVENT_LIVE_VDN_NETWORK_BAD";
    public static final String STARLIVE_EVENT_LIVE_VDN_CHANNEL_CLOSED = "STARLIVE_EVENT_LIVE_VDN_CHANNEL_CLOSED";
    public static final String STARLIVE_EVENT_LIVE_VDN_CHANNEL_LEAVE = "STARLIVE_EVENT_LIVE_VDN_CHANNEL_LEAVE";
    public static final String STARLIVE_EVENT_LIVE_VDN_GET_ONLINE_NUMBER = "STARLIVE_EVENT_LIVE_VDN_GET_ONLINE_NUMBER";

    /**
     * Payload of STAR_CHATROOM_EVENT_ERROR whenever chat room scheduling fails, whether from a bad
     * HTTP status, a bad reply or any I/O or JSON exception.
     */
    public static final String IO_ERR_CHATROOM_SCHEDULE = "IO_ERR_CHATROOM_SCHEDULE";

    /**
     * Scheduling service addresses, static and so shared by all instances. initHosts fills them.
     * The login host is contacted over https and the others over plain http.
     */
    private static String loginHost;
    private static int loginPort;
    private static String scheduleHost;
    private static int schedulePort;
    private static String liveSrcScheduleHost;
    private static int liveSrcSchedulePort;
    private static String liveVdnScheduleHost;
    private static int liveVdnSchedulePort;
    private static String directLinkMsgHost;
    private static int directLinkMsgPort;
    /**
     * Fixed server addresses used when testMode is true. Only initTestHosts writes the source,
     * download and direct link entries.
     */
    private static String liveSrcTestHost;
    private static int liveSrcTestPort;
    private static String liveVdnTestHost;
    private static int liveVdnTestPort;
    /**
     * The VoIP host and port are written by both initHosts and initTestHosts. startVoipSchedule
     * and voipEchoTest read them whatever the mode, so whichever of the two init calls ran last
     * decides the VoIP server.
     */
    private static String voipTestHost;
    private static int voipTestPort;

    /**
     * Package-private, unlike the neighbouring host fields; StarChatRoomScheduleConn reads it in
     * test mode.
     */
    static String chatRoomTestHost;
    static int chatRoomTestPort;

    private static String chatRoomScheduleHost;
    private static int chatRoomSchedulePort;
    /**
     * Member limit passed to every createChatRoom native call made by the chat room schedule
     * runnable.
     */
    private static final int chatRoomMemberLimit = 100;

    /**
     * Selects direct test hosts (true) or HTTP scheduling (false). initTestHosts sets it true and
     * initHosts sets it false, so the last call wins. The static block sets it to false, so
     * unboxing it in the runnables cannot meet null.
     */
    private static Boolean testMode;

    /**
     * VoIP state shared across instances. The target ids come from startVoipSchedule. The server
     * ip, port and protocol come from setScheduleConfig and are then read by doVoipCalling and
     * doVoipResponse; before setScheduleConfig runs they are the empty string and port 0.
     */
    public static String voipScheduleTargetId;
    public static String voipTargetId;
    public static String voipProtocolType;
    public static String voipServerIp;
    public static int voipServerPort;

    //通用错误
    public static final String MSGSERVER_ERRID_LOGIN_FAILED = "MSGSERVER_ERRID_LOGIN_FAILED";
    /**
     * Error ids compared with equals in starSocketMsgErr. LOGIN_FAILED, the three fatal ids and
     * DUPLICATE_LOGIN stop the message server before notifying, NO_AUTH triggers reLogin, and any
     * other id is only logged.
     */
    public static final String MSGSERVER_ERRID_NO_AUTH = "MSGSERVER_ERRID_NO_AUTH";
    public static final String MSGSERVER_ERRID_ACTION_PROTOCAL_ERR = "MSGSERVER_ERRID_ACTION_PROTOCAL_ERR";
    public static final String MSGSERVER_ERRID_INCORRECT_SERVICE_ADDR = "MSGSERVER_ERRID_INCORRECT_SERVICE_ADDR";
    public static final String MSGSERVER_ERRID_NEEDSENDLIST_MAX_RETRY = "MSGSERVER_ERRID_NEEDSENDLIST_MAX_RETRY";
    public static final String MSGSERVER_ERRID_DUPLICATE_LOGIN = "MSGSERVER_ERRID_DUPLICATE_LOGIN";

    public static final String SOCK_AGENT_LOGIN_SUCCESS = "SOCK_AGENT_LOGIN_SUCCESS";   //登录成功
    public static final String SOCK_AGENT_LOGIN_FAILED = "SOCK_AGENT_LOGIN_FAILED";     //登录失败
    public static final String SOCK_REV_MSG = "SOCK_REV_MSG";                           //收到消息
    public static final String SOCK_SEND_MSG_SUCESS = "SOCK_SEND_MSG_SUCESS";           //发送消息成功
    public static final String SOCK_SEND_MSG_FAILED = "SOCK_SEND_MSG_FAILED";           //发送消息失败
    public static final String SOCK_SEND_GROUP_MSG_SUCESS = "SOCK_SEND_GROUP_MSG_SUCESS";           //发送群消息成功
    public static final String SOCK_SEND_GROUP_MSG_FAILED = "SOCK_SEND_GROUP_MSG_FAILED";           //发送群消息失败
    public static final String SOCK_SEND_SYSTEM_GROUP_MSG_SUCCESS = "SOCK_SEND_SYSTEM_GROUP_MSG_SUCCESS";           //发送群系统消息成功
    public static final String SOCK_SEND_SYSTEM_GROUP_MSG_FAILED = "SOCK_SEND_SYSTEM_GROUP_MSG_FAILED";           //发送群系统消息失败
    public static final String SOCK_SEND_SYSTEM_MSG_SUCCESS = "SOCK_SEND_SYSTEM_MSG_SUCCESS";           //发送系统消息成功
    public static final String SOCK_SEND_SYSTEM_MSG_FAILED = "SOCK_SEND_SYSTEM_MSG_FAILED";           //发送系统消息失败


    /**
     * Group operation results. Success events carry the groupId, or a JSON list for queries.
     * Failure events carry the status flag the native layer reported.
     */
    public static final String SOCK_CREATE_GROUP_SUCCESS = "SOCK_CREATE_GROUP_SUCCESS";   //创建群成功
    public static final String SOCK_CREATE_GROUP_FAILED = "SOCK_CREATE_GROUP_FAILED";     //创建群失败
    public static final String SOCK_DELETE_GROUP_SUCCESS = "SOCK_DELETE_GROUP_SUCCESS";   //删除群成功
    public static final String SOCK_DELETE_GROUP_FAILED = "SOCK_DELETE_GROUP_FAILED";     //删除群失败
    public static final String SOCK_ADDUSER_TO_GROUP_SUCCESS = "SOCK_ADDUSER_TO_GROUP_SUCCESS";   //邀请用户到群成功
    public static final String SOCK_ADDUSER_TO_GROUP_FAILED = "SOCK_ADDUSER_TO_GROUP_FAILED";     //邀请用户到群失败
    public static final String SOCK_DELUSER_TO_GROUP_SUCCESS = "SOCK_DELUSER_TO_GROUP_SUCCESS";   //踢出群用户成功
    public static final String SOCK_DELUSER_TO_GROUP_FAILED = "SOCK_DELUSER_TO_GROUP_FAILED";     //踢出群用户失败
    public static final String SOCK_QUERY_GROUP_LIST_SUCCESS = "SOCK_QUERY_GROUP_LIST_SUCCESS";
    public static final String SOCK_QUERY_GROUP_LIST_FAILED = "SOCK_QUERY_GROUP_LIST_FAILED";
    public static final String SOCK_QUERY_GROUP_MEMBER_LIST_SUCCESS = "SOCK_QUERY_GROUP_MEMBER_LIST_SUCCESS";
    public static final String SOCK_QUERY_GROUP_MEMBER_LIST_FAILED = "SOCK_QUERY_GROUP_MEMBER_LIST_FAILED";
    /**
     * ONLINE carries the int state given to starSocketOnline. OFFLINE is also sent by the
     * connection thread once for every failed schedule attempt.
     */
    public static final String SOCK_CONN_IS_ONLINE = "SOCK_CONN_IS_ONLINE";
    public static final String SOCK_CONN_IS_OFFLINE = "SOCK_CONN_IS_OFFLINE";
    public static final String SOCK_DUPLICATE_LOGIN = "SOCK_DUPLICATE_LOGIN";
    public static final String SOCK_FATAL_ERROR = "SOCK_FATAL_ERROR";
    public static final String SOCK_SOCKET_DISCONNECT = "SOCK_SOCKET_DISCONNECT";


    /**
     * Push mode results. The set and unset push ignore handlers reuse these two names, with
     * groupId or the status as payload.
     */
    public static final String SOCK_SET_PUSH_MODE_SUCCESS = "SOCK_SET_PUSH_MODE_SUCCESS";
    public static final String SOCK_SET_PUSH_MODE_FAILED = "SOCK_SET_PUSH_MODE_FAILED";


    public static final String SOCK_GET_PUSH_MODE_SUCCESS = "SOCK_GET_PUSH_MODE_SUCCESS";
    /**
     * Alive user results carry a JSONObject built in the handlers below. The one exception: a
     * JSONException while building the user list sends the exception message string instead.
     */
    public static final String SOCK_GET_ALIVE_USER_NUM_SUCCESS = "SOCK_GET_ALIVE_USER_NUM_SUCCESS";
    public static final String SOCK_GET_ALIVE_USER_LIST_SUCCESS = "SOCK_GET_ALIVE_USER_LIST_SUCCESS";
    public static final String SOCK_GET_ALIVE_USER_LIST_FAILED = "SOCK_GET_ALIVE_USER_LIST_FAILED";

    /**
     * Payload is the three echo numbers that voipEchoFin joins with " | ".
     */
    public static final String STAR_VOIP_ECHO_FIN = "STAR_VOIP_ECHO_FIN";

    static {
        // Loads the native libraries, in this order, when the class initialises, so they are
        // present before any native method can run. If either is missing, System.loadLibrary
        // throws UnsatisfiedLinkError and class initialisation fails.
        System.loadLibrary("starCore");
        System.loadLibrary("selroBex");
        // These defaults keep the class in scheduled mode with no VoIP server until initTestHosts
        // or setScheduleConfig changes them.
        testMode = false;
        voipScheduleTargetId = null;
        voipTargetId = null;
        voipProtocolType = "";
        voipServerIp = "";
        voipServerPort = 0;
    }

    /**
     * Message server port. A successful requestSchedule sets it together with msgServerHost, and
     * both are passed to msgServerStart.
     */
    private int msgServerPort;

    /**
     * Latest StarConnection thread. startConnect replaces it on every call and neither joins nor
     * interrupts an earlier one, so stopping a connection relies on isRunning.
     */
    private Thread connectionThread = null;

    /**
     * 用于获取msgServer地址
     */
    private String msgServerHost = null;

    /**
     * Run flag shared with the StarConnection threads. startConnect sets it before starting the
     * thread, logoutAndStop clears it, and the thread checks it between the login, schedule and
     * connect steps. AtomicBoolean makes the change visible across threads.
     */
    AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Identity of the current connection. agentId and userId joined with an underscore form
     * userIdentity, so agentId a1 and userId u7 post as userId=a1_u7.
     */
    String agentId = null;
    String userId = null;
    private String userIdentity = null;
    private String authKey = null;
    /**
     * Session token. It is set from the login reply, set to AUTHKEY-FREE in free mode, and cleared
     * on a failed login, on reLogin and on logout. Live calls send it appended to userId, so
     * userId u7 with token tok becomes u7_tok.
     */
    String starToken = "";

    /**
     * Application context used for preferences. It stays null until startConnect receives a
     * non-null context, and a later call with null, as reLogin makes, keeps the earlier one.
     */
    private Context appContext = null;

    /**
     * Status string that the group, group message and push ignore handlers compare flags against
     * with equals; any other flag counts as failure.
     */
    private String successStatus = "GEN_SUCCESS";

    /**
     * Counter for group requests. Each wrapper stores the current value in its own *ReqIndex
     * field, passes it to the native call, then increments it. Replies whose reqIndex is not the
     * latest for their kind are ignored: calling createGroup twice sends 0 and then 1, and a late
     * reply for 0 is dropped.
     */
    private int requestIndex = 0;
    /**
     * Each of these starts at -1, a value requestIndex does not hand out because it starts at 0
     * and only grows, so no reply matches before the first request of its kind.
     */
    private int createGroupReqIndex = -1;
    private int delGroupReqIndex = -1;
    private int addUserReqIndex = -1;
    private int removeUserReqIndex = -1;
    private int groupListReqIndex = -1;
    private int groupMemberReqIndex = -1;

    /**
     * Action names chosen by createRoom and joinChatRoomSchedule. StarChatRoomScheduleConn
     * compares them with equals to choose between joinChatRoom and createChatRoom.
     */
    private final String createRoomAction = "createRoom";
    private final String joinRoomAction = "joinRoom";

    /**
     * Last values that resetFPS pushed to the camera and core. Keeping them means repeated reports
     * with unchanged numbers reconfigure nothing. Both start at 0.
     */
    private int lastBitRate = 0;
    private int lastFps = 0;

    /**
     * Sequence number for captured audio frames. It is post-incremented for each frame delivered
     * by selroBexGetEncRawAudioData, so the first frame gets 0, and nothing in this class resets
     * it.
     */
    @KeepMe
    private long audioDataIndex = 0L;

    /**
     * Raw map from oid (a boxed Integer) to a map from upId as a decimal string, such as "5", to
     * ViewInfo. setGLSurfaceView creates it lazily and starOpenglRefresh reads it.
     */
    private Map glViewInfos;
    /**
     * Maps from oid to the PreviewInfo of the big and small local previews. They are created
     * lazily and set back to null by clearGLSurfaceView.
     */
    private Map previewBigInfos;
    private Map previewSmallInfos;

    /**
     * When directLinkTestCallback is set, connectFarVoipOK and connectFarVoipFailed report to it
     * instead of socketCallback. When directLinkCallback is set, voipDirectLinkRecvMsg passes the
     * raw JSON to it. Both are assigned only in startDirectLinkTest.
     */
    private IXHResultCallback directLinkTestCallback;
    private IStarCallback directLinkCallback;

    /**
     * Audio effects created by startAudioEffect and kept so that stopAudioEffect can disable and
     * release them.
     */
    private AcousticEchoCanceler acousticEchoCanceler;
    private AutomaticGainControl automaticGainControl;
    private NoiseSuppressor noiseSuppressor;

    /**
     * Keeps the callback that socket events go to.
     *
     * @param socketCallback
     */
    public StarSocket(IStarSocketCallback socketCallback) {
        this.socketCallback = socketCallback;
    }

    private native void chatroomEmojiTest(String emoji);

    private native void interface_configLog(int logType, int logContent, int logVerbose);

    private native void interface_setLogFile(String saveDirPath);

    private native void interface_writeLogd(String info);

    private native void interface_writeLoge(String info);

    private native void interface_writeLogv(String info);

    private native void msgServerEmojiTest(String emoji);

    /**
     * Opens the message server session. StarConnection treats a return of -1 as a reason to
     * reLogin and any other value as started.
     */
    private native int msgServerStart(String serverIP, int serverPort, String agentId, String userid, String authKey);

    private native void msgServerStop();

    /**
     * Group requests take a reqIndex that comes back in the matching *Fin handler. Call them
     * through createGroup, addUserToGroup and the other wrappers so the *ReqIndex fields are set;
     * otherwise their replies are ignored.
     */
    public native int applyAddUserToGroup(int reqIndex, String groupId, String userId, String extra);

    public native int applyCreateGroup(int reqIndex, String reserved, String groupName);

    public native int applyDelGroup(int reqIndex, String groupId);

    public native int applyGetGroupList(int reqIndex);

    public native int applyGetUserList(int reqIndex, String groupId);

    public native int applyRemoveUserToGroup(int reqIndex, String groupId, String userId);

    public native int applySetGroupPushIgnore(String groupId);

    public native int applyUnsetGroupPushIgnore(String groupId);

    public native int banToSendMsg(String userId, int seconds);

    /**
     * Chat room natives take the server ip and port resolved by StarChatRoomScheduleConn, together
     * with the agent id, user id and starToken of this instance.
     */
    public native int createAndJoinChatRoom(String ip, int port, String appId, String uid, String token, int type, int memberLimit, String nickName);

    public native int createChatRoom(String ip, int port, String appId, String uid, String token, int type, int memberLimit, String creatorRoomName);

    public native void createChatRoom();

    public native int delFromChatRoomList(String agentId, int reqIndex, String roomId, int roomType, String userid);

    public native int deleteChatRoom();

    public native int getALiveUserNum();

    public native int getAllUserList(int page);

    public native int getPushMode();

    public native int interface_ARGBToNV21(int width, int height, byte[] nv21, int[] rgb, int bgFlag);

    public native int interface_NV21ToARGB(int width, int height, int[] rgb, byte[] nv21, int bgFlag);

    public native void interface_closeFarVoip();

    public native void interface_connectFarVoip(String ip);

    public native int interface_cropSmall(int srcWidth, int srcHeight, byte[] src, byte[] dst, int dstWidth, int dstHeight, int clipType);

    public native void interface_deleteChannel();

    public native void interface_doAndroidConfig(int androidSDKVersion, int realTimeModel, int audioPlayReceiver, int blueTooth, int bluetoothRecord, int echoCancellation);

    public native void interface_doGlobalSetting(
            int earModeOpen,
            int decSupportFrameDrop,
            int videoPushBytes,
            int beautyRange,
            int beautyBlur,
            int beautyColor,
            int bitRate,
            int encFrameRate,
            int downloadFrameRate,
            int forceSendIFrame,
            int keyFrameInterval,
            int netIQ,
            int videoNaluMaxSize,
            int netAutoAdjustBitRate,
            int videoCaptureFrameRate,
            int avThreadPrioity,
            int videoZoomQuality);

    public native int interface_getRelativeTime();

    /**
     * Four encoder start functions share this parameter list, and startEncoder picks one of them
     * by pusher type.
     */
    public native int interface_initLoopbackEncoder(int audioSampleRateInHz, int audioChannels, int audioBitRate, byte[] spsBig, int spsLenBig, byte[] ppsBig, int ppsLenBig, byte[] spsSmall, int spsLenSmall, byte[] ppsSmall, int ppsLenSmall, int rotation, int oId);

    public native void interface_initStarVoipDirectLink();

    public native void interface_init_log_dir(String baseDir);

    public native void interface_insertAudioRaw(byte[] data, int dataLen);

    public native void interface_insertPreviewRawNv12(int isBig, byte[] data, int len, int width, int height, int format, int oid);

    public native void interface_insertProcessedRawAudio(byte[] data, int dataLen);

    public native void interface_insertRealtimeData(int upId, byte[] data, int dataLen);

    public native void interface_insertVideoNalu(byte[] data, int dataLen, int oId);

    public native void interface_insertVideoRaw(byte[] data, int dataLen, int isBig, int oId);

    public native void interface_muteUploader(String userId);

    public native void interface_pushRtmp(String config);

    public native void interface_querySrcChannelOnlineNumber(String channelId);

    public native void interface_queryVdnChannelOnlineNumber();

    public native void interface_refreshOpenGLSurface(int upId, int oid);

    public native void interface_refreshPreviewOpenGLSurfaceBig(int oid);

    public native void interface_refreshPreviewOpenGLSurfaceSmall(int oid);

    public native int interface_rotateAndCropToNV12(int srcWidth, int srcHeight, byte[] srcY, int srcYStride, byte[] srcU, int srcUStride, byte[] srcV, int srcVStride, byte[] dstNV12, int dstStride, int cropLeft, int cropTop, int rotation);

    public native int interface_rotateAndCropVideoRawToNV12(int srcWidth, int srcHeight, byte[] src, byte[] dstY, int dstYStride, byte[] dstU, int dstUStride, byte[] dstV, int dstVStride, byte[] dstNV12, int dstStride, int cropLeft, int cropTop, int rotation);

    public native void interface_saveFile(int flag);

    public native void interface_sendMsgDataToFar(String data, int dataLen);

    public native void interface_setAudioType(int audioType, int value);

    public native void interface_setOpenGLScaleType(int upId, int scaleType, int oid);

    public native int interface_setOpenGLSurface(int oid, int upId);

    public native void interface_setOpenGLViewPort(int upId, int width, int height, int oid);

    public native void interface_setPeerStreamDownloadConfig(byte[] data, int dataLen);

    public native void interface_setPreviewOpenGLScaleTypeBig(int scaleType, int oid);

    public native void interface_setPreviewOpenGLScaleTypeSmall(int scaleType, int oid);

    public native int interface_setPreviewOpenGLSurfaceBig(int oid);

    public native int interface_setPreviewOpenGLSurfaceSmall(int oid);

    public native void interface_setPreviewOpenGLViewPortBig(int width, int height, int oid);

    public native void interface_setPreviewOpenGLViewPortSmall(int width, int height, int oid);

    public native int interface_setPreviewSurfaceBig(Surface surface, int oid);

    public native int interface_setPreviewSurfaceSmall(Surface surface, int oid);

    public native void interface_setRuntimeAudioEnable(int runtimeAudioEnable);

    public native void interface_setRuntimeVideoEnable(int runtimeVideoEnable);

    public native int interface_setSurface(Surface surface, int oId, int upId);

    public native void interface_setUploader(String userId);

    public native void interface_setVdnDownloadStreamConfig(byte[] data, int dataLen);

    /**
     * Live channel and transfer natives. The callers here treat a return of 0 as accepted and any
     * other value as a failure code; later results come back through the starLive handler methods.
     */
    public native int interface_starLiveApplyDownload(String ip, int port, String appKey, String authKey, String channelId, String downloadParams, int needAudio);

    public native int interface_starLiveCreateBroadcastChannel(String ip, int port, String appKey, String authKey, String channelName, String description, int upId, String license, int needAudio);

    public native int interface_starLiveCreateGroupChannel(String ip, int port, String appKey, String authKey, String token, String channelName, String groupId, String extra);

    public native int interface_starLiveCreateLoginChannel(String ip, int port, String appKey, String authKey, String token, String channelName, int upId, String description, String license, int videoMode);

    public native int interface_starLiveCreatePublicChannel(String ip, int port, String appKey, String authKey, String channelName, String description, int upId, String license, int videoMode);

    public native int interface_starLiveStartUploadSrcServer(String ip, int port, String appKey, String authKey, String logoParams, String channelId, int isPublic, int upId);

    public native int interface_starReportStats(String deviceId, String token, String channelId, String pushUrl, String version);

    public native int interface_startLiveSrcEncoder(int audioSampleRateInHz, int audioChannels, int audioBitRate, byte[] spsBig, int spsLenBig, byte[] ppsBig, int ppsLenBig, byte[] spsSmall, int spsLenSmall, byte[] ppsSmall, int ppsLenSmall, int rotation, int oId);

    public native void interface_startTransVoipData();

    public native int interface_startVoipDirectLinkEncoder(int audioSampleRateInHz, int audioChannels, int audioBitRate, byte[] spsBig, int spsLenBig, byte[] ppsBig, int ppsLenBig, byte[] spsSmall, int spsLenSmall, byte[] ppsSmall, int ppsLenSmall, int rotation, int oId);

    public native int interface_startVoipEncoder(int audioSampleRateInHz, int audioChannels, int audioBitRate, byte[] spsBig, int spsLenBig, byte[] ppsBig, int ppsLenBig, byte[] spsSmall, int spsLenSmall, byte[] ppsSmall, int ppsLenSmall, int rotation, int oId);

    public native void interface_stopCodec(int stopDec, int oid);

    public native void interface_stopLiveDownload();

    public native void interface_stopLoopback(int oid);

    public native void interface_stopPushRtmp();

    public native void interface_stopStarVoipDirectLink(int closeType);

    public native void interface_stopUploadSrcServer();

    public native void interface_stopVoip(int closeType);

    public native void interface_unmuteUploader(String userId);

    public native void interface_unsetUploader(String userId);

    /**
     * VoIP calling and response send the ip and port from setScheduleConfig plus a message index
     * that BusinessIndexUtils derives from msgData.
     */
    public native void interface_voipCalling(String serverIp, int serverPort, String agentId, String userId, String starToken, String msgData, int msgIndex);

    public native void interface_voipEchoTest(String serverIp, int serverPort);

    public native void interface_voipResponse(String serverIp, int serverPort, String agentId, String userId, String starToken, String msgData, int msgIndex);

    public native void interface_voipSpeedTest(String serverIp, int serverPort);

    public native int joinChatRoom(String ip, int port, String appId, String uid, String token, String roomId);

    public native int kickOutUser(String toUid);

    public native int queryAllChatRoomList(String host, int port, String agentId, String starToken);

    public native void queryRoomOnlineNumber(String chatroomId);

    public native int saveToChatRoomList(String agentId, int reqIndex, String roomId, int roomType, String userid, String roomName);

    /**
     * Chat room send functions. sendChatMessage and sendPrivateMessage treat 0 as sent and any
     * other value as failed.
     */
    public native int sendChat(String msg);

    public native int sendGroupMsg(String groupId, int msgIndex, String toID, int type, String msgData, String clientType, int clientFlag);

    /**
     * Point-to-point send. sendMessage passes type 1 and sendOnlineMessage passes type 0, and a
     * negative return is reported at once as a send failure.
     */
    public native int sendMsg(int msgIndex, String toID, int type, String msgData, String clientType, int clientFlag);

    public native int sendPrivateChat(String toUid, String msg);

    //区域群消息
    public native int sendSystemGroupMsg(int msgIndex, String groupId, int type, String msgData, String clientType);

    //发送系统消息
    public native int sendSystemMsgToUser(int msgIndex, String to, int type, String msgData, String clientType);

    public native int setPushMode(String configID);

    public native void stopChatRoomConnection();

    /**
     * 测试模式下直接设置各服务地址(host:port)
     */
    public static void initTestHosts(String directLinkMsgServer, String liveSrcTestServer, String liveVdnTestServer, String chatRoomTestServer, String voipTestHostPort) {
        // Switches to test mode, then parses each host:port argument by splitting on a colon. An
        // argument without a colon leaves that host unchanged. A non-numeric port throws
        // NumberFormatException from Integer.parseInt, and a null argument throws at split. For
        // example, srv:9904 gives host srv and port 9904. testMode is set before parsing, so it
        // stays true even if parsing throws.
        testMode = true;
        String[] hostPort;
        hostPort = directLinkMsgServer.split(":");
        if (hostPort.length > 1) {
            directLinkMsgHost = hostPort[0];
            directLinkMsgPort = Integer.parseInt(hostPort[1]);
        }
        hostPort = liveSrcTestServer.split(":");
        if (hostPort.length > 1) {
            liveSrcTestHost = hostPort[0];
            liveSrcTestPort = Integer.parseInt(hostPort[1]);
        }
        hostPort = liveVdnTestServer.split(":");
        if (hostPort.length > 1) {
            liveVdnTestHost = hostPort[0];
            liveVdnTestPort = Integer.parseInt(hostPort[1]);
        }
        hostPort = chatRoomTestServer.split(":");
        if (hostPort.length > 1) {
            chatRoomTestHost = hostPort[0];
            chatRoomTestPort = Integer.parseInt(hostPort[1]);
        }

        // The VoIP address shares voipTestHost and voipTestPort with initHosts, so this value
        // holds only until initHosts runs again.
        hostPort = voipTestHostPort.split(":");
        if (hostPort.length > 1) {
            voipTestHost = hostPort[0];
            voipTestPort = Integer.parseInt(hostPort[1]);
        }

        StarLog.d("after initSDK", "serverHOSTs " + directLinkMsgServer + "|" + liveSrcTestServer + "|" + liveVdnTestServer + "|" + chatRoomTestServer + "|" + voipTestHostPort);
    }

    /**
     * 设置各调度服务地址(host:port)
     *
     * @param loginServer            签到服务
     * @param startConnectServer     调度服务
     * @param liveSrcServer          主播调度服务
     * @param liveVdnServer          轻直播调度服务
     * @param chatroomServer         聊天室调度服务
     * @param voipServer             Voip服务
     */
    public static void initHosts(String loginServer, String startConnectServer, String liveSrcServer, String liveVdnServer, String chatroomServer, String voipServer) {
        // Switches back to scheduled mode and parses each host:port pair the same way
        // initTestHosts does: a missing colon leaves the old value, and a bad port throws
        // NumberFormatException.
        testMode = false;
        String[] hostPort;
        hostPort = loginServer.split(":");
        if (hostPort.length > 1) {
            loginHost = hostPort[0];
            loginPort = Integer.parseInt(hostPort[1]);
        }
        hostPort = startConnectServer.split(":");
        if (hostPort.length > 1) {
            scheduleHost = hostPort[0];
            schedulePort = Integer.parseInt(hostPort[1]);
        }
        hostPort = liveSrcServer.split(":");
        if (hostPort.length > 1) {
            liveSrcScheduleHost = hostPort[0];
            liveSrcSchedulePort = Integer.parseInt(hostPort[1]);
        }
        hostPort = liveVdnServer.split(":");
        if (hostPort.length > 1) {
            liveVdnScheduleHost = hostPort[0];
            liveVdnSchedulePort = Integer.parseInt(hostPort[1]);
        }
        hostPort = chatroomServer.split(":");
        if (hostPort.length > 1) {
            chatRoomScheduleHost = hostPort[0];
            chatRoomSchedulePort = Integer.parseInt(hostPort[1]);
        }

        // The VoIP server goes into voipTestHost and voipTestPort, the same fields test mode uses
        // and the ones startVoipSchedule and voipEchoTest read.
        hostPort = voipServer.split(":");
        if (hostPort.length > 1) {
            voipTestHost = hostPort[0];
            voipTestPort = Integer.parseInt(hostPort[1]);
        }

        StarLog.d("after initSDK", "scheduleHOSTs " + loginServer + "|" + startConnectServer + "|" + liveSrcServer + "|" + liveVdnServer + "|" + chatroomServer + "|" + voipServer);
    }

    /**
     * Stores a string in the app's private com.selrobex.sdk preferences, and commit writes it
     * synchronously. Without a context from startConnect it silently does nothing.
     */
    private void savePreference(String key, String value) {
        if (appContext == null) {
            return;
        }
        SharedPreferences pref = appContext.getSharedPreferences("com.selrobex.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Reads a string from the same preferences. Returns the empty string when the key is missing
     * or no context is set yet.
     */
    private String readPreference(String key) {
        if (appContext == null) {
            return "";
        }
        SharedPreferences pref = appContext.getSharedPreferences("com.selrobex.sdk", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * 按推流类型初始化编码器，类型以引用比较
     */
    public int startEncoder(StarAudioConfig config, byte[] spsBig, int spsLenBig, byte[] ppsBig, int ppsLenBig,
            byte[] spsSmall, int spsLenSmall, byte[] ppsSmall, int ppsLenSmall, String pusherType, int rotation, int oid) {
        // All four branches start the encoder at a fixed 16000 Hz and one channel, with the bit
        // rate taken from config. An unknown or null pusherType returns -1 without calling native
        // code; otherwise the native result is logged and returned unchanged.
        int ret;
        String tag;
        String prefix;
        if (pusherType == "PUSHER_TYPE_VOIP") {
            // Small-stream codec type, used only in the log line below.
            String codecTypeSmall = XHConstants.XHCodecTypeEnum.STAR_VIDEO_ENC_CONFIG_NOT_USE.toString();
            StarLog.d("@#@# Setting", "initVoipEncoder: |starCodecTypeSmall = " + codecTypeSmall
                    + "|audioSampleRateInHz = 16000|audioChannels = 1|audioBitRate = " + config.audioBitRate + "|spsBig = " + spsBig
                    + "|spsLenBig = " + spsLenBig + "|ppsBig = " + ppsBig + "|ppsLenBig = " + ppsLenBig + "|spsSmall = " + spsSmall
                    + "|spsLenSmall = " + spsLenSmall + "|ppsSmall = " + ppsSmall + "|ppsLenSmall = " + ppsLenSmall + "|scheduleServer = " + voipServerIp
                    + "|schedulePort = " + voipServerPort + "|agentId = " + agentId + "|userid = " + userId
                    + "|rotation = " + rotation + "|oid = " + oid);
            ret = interface_startVoipEncoder(16000, 1, config.audioBitRate, spsBig, spsLenBig, ppsBig, ppsLenBig, spsSmall, spsLenSmall, ppsSmall, ppsLenSmall, rotation, oid);
            tag = "Setting";
            prefix = "initVoipEncoder() = ";
        } else if (pusherType == "PUSHER_TYPE_LOOP") {
            StarLog.d("@#@# Setting", "interface_initLoopbackEncoder: |audioSampleRateInHz = 16000|audioChannels = 1|audioBitRate = "
                    + config.audioBitRate + "|spsBig = " + spsBig + "|spsLenBig = " + spsLenBig + "|ppsBig = " + ppsBig + "|ppsLenBig = " + ppsLenBig
                    + "|spsSmall = " + spsSmall + "|spsLenSmall = " + spsLenSmall + "|ppsSmall = " + ppsSmall + "|ppsLenSmall = " + ppsLenSmall
                    + "|rotation = " + rotation + "|oid = " + oid);
            ret = interface_initLoopbackEncoder(16000, 1, config.audioBitRate, spsBig, spsLenBig, ppsBig, ppsLenBig, spsSmall, spsLenSmall, ppsSmall, ppsLenSmall, rotation, oid);
            tag = "";
            prefix = "interface_initLoopbackEncoder = ";
        } else if (pusherType == "PUSHER_TYPE_LIVE") {
            StarLog.d("@#@# Setting", "interface_startLiveSrcEncoder: |audioSampleRateInHz = 16000|audioChannels = 1|audioBitRate = "
                    + config.audioBitRate + "|spsBig = " + spsBig + "|spsLenBig = " + spsLenBig + "|ppsBig = " + ppsBig + "|ppsLenBig = " + ppsLenBig
                    + "|spsSmall = " + spsSmall + "|spsLenSmall = " + spsLenSmall + "|ppsSmall = " + ppsSmall + "|ppsLenSmall = " + ppsLenSmall
                    + "|rotation = " + rotation + "|oid = " + oid);
            ret = interface_startLiveSrcEncoder(16000, 1, config.audioBitRate, spsBig, spsLenBig, ppsBig, ppsLenBig, spsSmall, spsLenSmall, ppsSmall, ppsLenSmall, rotation, oid);
            tag = "";
            prefix = "interface_startLiveSrcEncoder = ";
        } else if (pusherType == "PUSHER_TYPE_VOIP_P2P") {
            StarLog.d("@#@# Setting", "interface_startVoipDirectLinkEncoder: |audioSampleRateInHz = 16000|audioChannels = 1|audioBitRate = "
                    + config.audioBitRate + "|spsBig = " + spsBig + "|spsLenBig = " + spsLenBig + "|ppsBig = " + ppsBig + "|ppsLenBig = " + ppsLenBig
                    + "|spsSmall = " + spsSmall + "|spsLenSmall = " + spsLenSmall + "|ppsSmall = " + ppsSmall + "|ppsLenSmall = " + ppsLenSmall
                    + "|rotation = " + rotation + "|oid = " + oid);
            ret = interface_startVoipDirectLinkEncoder(16000, 1, config.audioBitRate, spsBig, spsLenBig, ppsBig, ppsLenBig, spsSmall, spsLenSmall, ppsSmall, ppsLenSmall, rotation, oid);
            tag = "";
            prefix = "interface_startLiveSrcEncoder = ";
        } else {
            return -1;
        }
        // Logs the native result under the tag and prefix the branch picked; only the VoIP branch
        // sets a non-empty tag.
        StarLog.d(tag, prefix + ret);
        return ret;
    }

    /**
     * 连接服务器
     */
    public void startConnect(Context context, String agentId, String userId, String authKey) {
        // Stores the credentials, clears starToken and starts a new StarConnection thread. Because
        // starToken is reset to the empty literal, the new thread goes through the HTTP login
        // rather than the "logined before" branch, unless authKey is AUTHKEY-FREE.
        StarLog.d(logTag, "===startConnect===");
        // A null context, as reLogin passes, keeps the application context stored earlier.
        if(context != null)
            appContext = context.getApplicationContext();
        this.agentId = agentId;
        this.userId = userId;
        this.userIdentity = this.agentId + "_" + this.userId;
        this.authKey = authKey;
        this.starToken = "";
        readPreference("starToken");
        // Set before the thread starts so its first isRunning check sees true. This also
        // re-enables a session after logoutAndStop.
        this.isRunning.set(true);
        this.connectionThread = new Thread(new StarConnection(this.authKey));
        this.connectionThread.start();
    }

    /**
     * Stores the two test callbacks, which redirect connect results and received messages away
     * from socketCallback, then initialises the native direct link.
     */
    public void startDirectLinkTest(IXHResultCallback callback, IStarCallback directLinkCallback) {
        StarLog.d("RNNoise_TEST", "testStartDirectLink");
        directLinkTestCallback = callback;
        this.directLinkCallback = directLinkCallback;
        interface_initStarVoipDirectLink();
    }

    public void stopDirectLinkTest() {
        StarLog.d("RNNoise_TEST", "testStopStarDirectLink ");
        stopDirectLink();
    }

    /**
     * Stops the native direct link with close type 0. stopDirectLinkTest also goes through here,
     * and neither method clears the stored test callbacks.
     */
    public void stopDirectLink() {
        interface_stopStarVoipDirectLink(0);
    }

    public void sendDataToFar(String data,int dataLen) {
        StarLog.d("RNNoise_TEST", "testSendDataToFar "+dataLen);
        interface_sendMsgDataToFar(data,dataLen);
    }
    public void connectFarVoip(String ip) {
        StarLog.d("RNNoise_TEST", "testConnectFar");
        interface_connectFarVoip(ip);

    }
    public void closeDirectLink() {
        StarLog.d("RNNoise_TEST", "testCloseConnect ");
        interface_closeFarVoip();
    }


    /**
     * 发点对点消息
     * @param msg
     */
    public void sendMessage(XHIMMessage msg) {
        // Sends with type 1, client type " " and flag 0. Only an immediate negative return is
        // reported here, as SOCK_SEND_MSG_FAILED. Success arrives later through
        // starSocketSendMsgFin with the same msgIndex.
        int code = sendMsg(msg.msgIndex, msg.targetId, 1, msg.toJson(), " ", 0);
        StarLog.d(logTag, "sendMessage:" + code);
        if (code < 0) {
            socketCallback.onEvent(SOCK_SEND_MSG_FAILED, msg.msgIndex);
        }
    }

    /**
     * 发在线消息
     * @param msg
     */
    public void sendOnlineMessage(XHIMMessage msg) {
        // Same as sendMessage but with type 0; a failure is reported only for a negative return.
        int code = sendMsg(msg.msgIndex, msg.targetId, 0, msg.toJson(), " ", 0);
        StarLog.d(logTag, "sendOnlineMessage:" + code);
        if (code < 0) {
            socketCallback.onEvent(SOCK_SEND_MSG_FAILED, msg.msgIndex);
        }
    }

    /**
     * 发群消息
     * @param groupId
     * @param msg
     */
    public void sendGroupMessage(String groupId, XHIMMessage msg) {
        // The return code is discarded. The outcome arrives through starSocketSendGroupMsgFin,
        // keyed by msg.msgIndex.
        sendGroupMsg(groupId, msg.msgIndex, msg.targetId, 0, msg.toJson(), " ", 0);
    }

    /**
     * 发群消息(type = 1)
     * @param groupId
     * @param msg
     */
    public void sendGroupMessageWithType(String groupId, XHIMMessage msg) {
        sendGroupMsg(groupId, msg.msgIndex, msg.targetId, 1, msg.toJson(), " ", 0);
    }

    public void configLog(int level) {
        // Passes the level through, with fixed second and third arguments of 31 and 1.
        interface_configLog(level, 31, 1);
    }

    public void stopCodec(int stopDec, int oid) {
        StarLog.d(logTag, "@#@# stopcodec(stopDec:" + stopDec + " ,oid:" + oid + ")");
        interface_stopCodec(stopDec, oid);
    }

    public void stopLoopback(int oid) {
        interface_stopLoopback(oid);
    }

    public void deleteChannel() {
        interface_deleteChannel();
    }

    public void stopLiveDownload() {
        StarLog.d(logTag, "@@@@@====interface_stopLiveDownload()before==== ");
        interface_stopLiveDownload();
        StarLog.d(logTag, "@@@@@====interface_stopLiveDownload()after==== ");
    }


    public void stopLivePush() {
        StarLog.d(logTag, "====stopStarLivePush==== ");
        interface_stopUploadSrcServer();
    }

    public void writeLogError(String msg) {
        interface_writeLoge(msg);
    }

    public void writeLogVerbose(String msg) {
        interface_writeLogv(msg);
    }

    public void writeLogDebug(String msg) {
        interface_writeLogd(msg);
    }

    public void setLogFile(String saveDirPath) {
        interface_setLogFile(saveDirPath);

    }
    /**
     * The native return value is discarded. The count arrives later in starSocketGetAliveNumFin as
     * a JSONObject.
     */
    public void getOnlineUserCount() {
        StarLog.d(logTag, "===getALiveUserNum===");
        this.getALiveUserNum();
    }

    /**
     * The native return value is discarded. The page arrives later in starSocketGetAllUserListOk
     * or starSocketGetAllUserListFailed.
     */
    public void getAllUserListPage(int page) {
        StarLog.d(logTag, "===getAllUserList===page:" + page);
        this.getAllUserList(page);
    }

    /**
     * Makes no network request. It builds a StarScheduleInfo from voipTestHost and voipTestPort,
     * with type TCP and the current time, and fires STAR_EVENT_VOIP_SCHEDULE_OK on the calling
     * thread before returning. Both static target ids are overwritten, so a second call replaces
     * the first target.
     */
    public void startVoipSchedule(String targetId) {
        StarLog.d(logTag, "startVoipSchedule();");
        voipScheduleTargetId = targetId;
        voipTargetId = targetId;
        StarScheduleInfo info = new StarScheduleInfo();
        info.scheduleTargetId = voipScheduleTargetId;
        info.scheduleType = "TCP";
        info.scheduleServer = voipTestHost;
        info.schedulePort = voipTestPort;
        info.ts = System.currentTimeMillis();
        socketCallback.onEvent(STAR_EVENT_VOIP_SCHEDULE_OK, info);
    }

    /**
     * Only logs. The upload success paths call it before reporting APPLY_UPLOAD_OK.
     */
    public void startAudioRecorder(){
        StarLog.d(logTag, "startAudioRecorder()");
    }

    /**
     * Reads VoIP_protocal_type, VoIP_server_IP and VoIP_server_Port from the JSON and resolves the
     * ip through DNS on the calling thread. Fields are assigned one at a time, so a missing later
     * key leaves the earlier ones updated: a config without VoIP_server_Port changes the protocol
     * and ip but keeps the old port. Exceptions are only printed.
     */
    public void setScheduleConfig(String config) {
        StarLog.d(logTag, "=====VOIP:setScheduleConfig=====" + config);
        try {
            JSONObject json = new JSONObject(config);
            voipProtocolType = json.getString("VoIP_protocal_type");
            // getHostAddress turns a host name into a numeric address string, so the native layer
            // receives an IP rather than a name.
            voipServerIp = InetAddress.getByName(json.getString("VoIP_server_IP")).getHostAddress();
            voipServerPort = json.getInt("VoIP_server_Port");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void setExternalVoip() {

    }

    /**
     * Uses voipServerIp and voipServerPort from setScheduleConfig; before that call they are the
     * empty string and 0.
     */
    public void doVoipCalling(String msgData) {
        StarLog.d(logTag, "=====doVoipCalling=====");
        interface_voipCalling(voipServerIp, voipServerPort, agentId, userId, starToken, msgData, BusinessIndexUtils.getMsgIndex(msgData));
    }

    public void doVoipResponse(String msgData) {
        StarLog.d(logTag, "=====VOIP:doVoipResponse=====");
        interface_voipResponse(voipServerIp, voipServerPort, agentId, userId, starToken, msgData, BusinessIndexUtils.getMsgIndex(msgData));
    }

    /**
     * The echo test targets the configured VoIP host from initHosts or initTestHosts, not the
     * server from setScheduleConfig.
     */
    public void voipEchoTest(){
        interface_voipEchoTest(voipTestHost,voipTestPort);
   }

    /**
     * Runs upload scheduling on a new thread. When the runnable reports success, this callback
     * calls the native upload on that same thread with an empty logo parameter and type 0. A
     * non-zero return becomes APPLY_UPLOAD_FAILED with that code, and zero becomes
     * APPLY_UPLOAD_OK. Scheduling failures are reported by the runnable itself through
     * starLiveSrcError rather than through this callback.
     */
    public void startLiveSrcSchedule(int oid, String channelId, int upId) {
        Thread t = new Thread(new StarLiveSrcScheduleConn(new IStarCallback() {
            @Override
            public void onResult(boolean flag, String action, Object data) {
                if (flag) {
                    // The authKey argument is userId and starToken joined by an underscore, so
                    // userId u7 with token tok sends u7_tok.
                    int ret = interface_starLiveStartUploadSrcServer(liveSrcServerIp, liveSrcServerPort, agentId, userId + "_" + starToken, "", channelId, 0, upId);
                    StarLog.d(logTag, "@@@@@====startPublishMyStream()==== ret:" + ret);
                    if (ret != 0) {
                        socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED, ret);
                        return;
                    }
                    startAudioRecorder();
                    socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK, "");
                } else {
                    StarLog.e(logTag, "@@@@@====StarLiveSrcScheduleConn=fail=="+liveSrcServerIp+":"+liveSrcServerPort);
                    socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED, -1);
                }
            }
        }));
        t.start();
    }

    /**
     * Same flow as startLiveSrcSchedule, except that the live type is mapped to a native channel
     * type and the license is passed on.
     */
    public void startLiveSrcScheduleWithType(String channelId, int oid, StarLiveType startLiveType, int upId, String license) {
        Thread t = new Thread(new StarLiveSrcScheduleConn(new IStarCallback() {
            @Override
            public void onResult(boolean flag, String action, Object data) {
                if (flag) {
                    int ret = -1;
                    int startSrcLiveType = -1;
                    // Broadcast maps to 1, Login to 2 and Public to 0. Any other type leaves -1,
                    // which is still sent to the native call.
                    switch (startLiveType) {
                        case StarLiveType_Broadcast:
                            startSrcLiveType = 1;
                            break;
                        case StarLiveType_Login:
                            startSrcLiveType = 2;
                            break;
                        case StarLiveType_Public:
                            startSrcLiveType = 0;
                            break;
                        default:
                            break;
                    }
                    ret = interface_starLiveStartUploadSrcServer(liveSrcServerIp, liveSrcServerPort, agentId, userId + "_" + starToken, license, channelId, startSrcLiveType, upId);
                    StarLog.d(logTag, "@@@@@====startPublishMyStream()==== upId"+upId+" ret:" + ret);
                    if (ret != 0) {
                        socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED, ret);
                        return;
                    }
                    startAudioRecorder();
                    socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK, "");
                } else {
                    StarLog.e(logTag, "@@@@@====StarLiveSrcScheduleConn=fail==");
                    socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED, -1);
                }
            }
        }));
        t.start();
    }
    /**
     * Schedules a live download on a new thread, then applies for the stream. Only a failure is
     * reported from here; success arrives later through starLiveApplyDownloadOk, and schedule
     * errors come from the runnable through starLiveVdnError.
     */
    public void startLiveVdnSchedule(int oid,String channelId) {
        Thread t = new Thread(new StarLiveVdnScheduleConn(channelId, new IStarCallback() {
            @Override
            public void onResult(boolean flag, String key, Object data) {
                if (flag) {
                    int ret = interface_starLiveApplyDownload(liveVdnServerIp, liveVdnServerPort, agentId, userId + "_" + starToken, channelId, "", oid);
                    StarLog.d(logTag, "@@@@@====interface_starLiveApplyDownload==== ret:" + ret + " oid " + oid);
                    // A non-zero native return is forwarded as the failure payload. Zero sends no
                    // event yet.
                    if (ret != 0) {
                        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_FAILED, ret);
                    }
                } else {
                    socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_FAILED, -1);
                }
            }
        }));
        t.start();
    }

    /**
     * Creates a public channel on a fire-and-forget thread. The return is only logged, and the
     * result arrives through starLiveCreateChannelOk or starLiveCreateChannelFailed. It reads
     * liveSrcServerIp, so an upload schedule must have set that first.
     */
    public void createLiveChannel(String channelName, int channelType, String description) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = interface_starLiveCreatePublicChannel(liveSrcServerIp, liveSrcServerPort, agentId, userId + "_" + starToken, channelName, description, channelType, "", 0);
                StarLog.d(logTag, "@@@@@====createLiveChannel==== ret:" + ret);
            }
        }).start();
    }

    /**
     * Like createLiveChannel, but sends userId and starToken as separate arguments instead of the
     * joined userId_token form.
     */
    public void createLoginChannel(String channelName, int channelType, String description, String license) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = interface_starLiveCreateLoginChannel(liveSrcServerIp, liveSrcServerPort, agentId, userId, starToken, channelName, channelType, description, license, 0);
                StarLog.d(logTag, "@@@@@====createLoginChannel==== ret:" + ret);
            }
        }).start();
    }

    /**
     * Creates a group channel on its own thread with an empty extra argument. The result is only
     * logged here.
     */
    public void createGroupChannel(String channelName, String groupId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = interface_starLiveCreateGroupChannel(liveSrcServerIp, liveSrcServerPort, agentId, userId, starToken, channelName, groupId, "");
                StarLog.d(logTag, "@@@@@====createGroupChannel==== ret:" + ret);
            }
        }).start();
    }


    /**
     * A null frame is dropped silently. Otherwise the whole array is passed, with its own length
     * as the data length.
     */
    public void pushVideoNalu(byte[] data,int oid) {
        if (data != null) {
            StarLog.v(logTag, ".=====pushVideoNalu=====  dataLen = " + data.length+" oid = "+oid);
            interface_insertVideoNalu(data, data.length,oid);
        }
    }

    /**
     * Forwards the native online state unchanged as the payload of SOCK_CONN_IS_ONLINE.
     */
    @KeepMe
    public void starSocketOnline(int state) {
        socketCallback.onEvent(SOCK_CONN_IS_ONLINE, state);
    }

    @KeepMe
    public void starSocketOffline() {
        socketCallback.onEvent(SOCK_CONN_IS_OFFLINE, null);
    }

    /**
     * Reports SOCK_SEND_MSG_SUCESS with msgIndex whatever flag holds. Neither flag nor timestamp
     * is inspected beyond the log line.
     */
    @KeepMe
    public void starSocketSendMsgFin(int msgIndex, String flag, String timestamp) {
        StarLog.d(logTag, "Send msg success:" + msgIndex + " timestamp:" + timestamp);
        socketCallback.onEvent(SOCK_SEND_MSG_SUCESS, msgIndex);
    }

    /**
     * Compares flag with GEN_SUCCESS using equals, so a null flag throws. The payload is msgIndex
     * in both outcomes, so the receiver can match it to the sendGroupMessage call.
     */
    @KeepMe
    public void starSocketSendGroupMsgFin(String flag, int msgIndex, String fromId, String timestamp) {
        StarLog.d(logTag, "starSocketSendGroupMsgFin:status = " + flag + " groupMsgIndex = " + msgIndex + " groupId=" + fromId);
        if (flag.equals(successStatus)) {
            socketCallback.onEvent(SOCK_SEND_GROUP_MSG_SUCESS, msgIndex);
        } else {
            socketCallback.onEvent(SOCK_SEND_GROUP_MSG_FAILED, msgIndex);
        }
    }

    @KeepMe
    public void starSocketSetPushModeFailed() {
        StarLog.e(logTag, "=========starSocketSetPushModeFailed=========");
        socketCallback.onEvent(SOCK_SET_PUSH_MODE_FAILED, null);
    }

    @KeepMe
    public void starSocketSetPushModeOK() {
        StarLog.d(logTag, "=========starSocketSetPushModeOK=========");
        socketCallback.onEvent(SOCK_SET_PUSH_MODE_SUCCESS, null);
    }

    @KeepMe
    public void starSocketGetPushMode(String modeId) {
        StarLog.d(logTag, "=========starSocketGetPushMode========="+modeId);
        socketCallback.onEvent(SOCK_GET_PUSH_MODE_SUCCESS, modeId);
    }

    /**
     * Packs both counts into a JSONObject {userCount, totalPageNum}. A JSONException is only
     * printed, and the event still fires with whatever was put.
     */
    @KeepMe
    public void starSocketGetAliveNumFin(int userCount, int totalPageNum) {
        StarLog.d(logTag, "=========starSocketGetAliveNumFin=========" + "userCount:" + userCount + "||totalPageNum:" + totalPageNum);
        JSONObject result = new JSONObject();
        try {
            result.put("userCount", userCount);
            result.put("totalPageNum", totalPageNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketCallback.onEvent(SOCK_GET_ALIVE_USER_NUM_SUCCESS, result);
    }

    /**
     * The failure payload is a JSONObject holding totalPageNum and reqPageNum, so the caller can
     * tell which page failed.
     */
    @KeepMe
    public void starSocketGetAllUserListFailed(int totalPageNum, int reqPageNum) {
        StarLog.d(logTag, "=========starSocketGetAllUserListOk=========");
        StarLog.d(logTag, "totalPageNum:" + totalPageNum + "||reqPageNum:" + reqPageNum);
        JSONObject result = new JSONObject();
        try {
            result.put("totalPageNum", totalPageNum);
            result.put("reqPageNum", reqPageNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketCallback.onEvent(SOCK_GET_ALIVE_USER_LIST_FAILED, result);
    }

    @KeepMe
    public void starSocketGetAllUserListOk(int totalPageNum, int reqPageNum, String userIdList) {
        StarLog.d(logTag, "=========starSocketGetAllUserListOk=========");
        StarLog.d(logTag, "totalPageNum:" + totalPageNum + "||reqPageNum:" + reqPageNum + "||userIdList:" + userIdList);
        try {
            // Entries are comma-separated agent_user ids, and only entries that split into exactly
            // two parts keep their second part. For a1_u7,x_y_z,a1_u8 the loop adds u7 and a comma
            // at index 0, skips x_y_z, and adds u8 at the last index, giving u7,u8. An empty list
            // splits into one empty entry and yields the empty string.
            String[] arr = userIdList.split(",");
            String userIdStr = "";
            if (arr.length > 0) {
                for (int i = 0; i < arr.length; i++) {
                    String [] splits = arr[i].split("_");
                    if(splits.length == 2) {
                        userIdStr += splits[1];
                        if (i < arr.length - 1) {
                            userIdStr += ",";
                        }
                    }
                }
            }
            JSONObject result = new JSONObject();
            result.put("totalPageNum", totalPageNum);
            result.put("reqPageNum", reqPageNum);
            result.put("userIdList", userIdStr);
            // The payload is a JSONObject with the page numbers and the trimmed comma list. A
            // JSONException sends its message as a failure instead.
            socketCallback.onEvent(SOCK_GET_ALIVE_USER_LIST_SUCCESS, result);
        } catch (JSONException e) {
            e.printStackTrace();
            socketCallback.onEvent(SOCK_GET_ALIVE_USER_LIST_FAILED, e.getMessage());
        }
    }


    /**
     * A reply for anything but the latest addUserToGroup request is dropped without an event.
     * Success carries groupId and failure carries the flag.
     */
    @KeepMe
    public void starSocketApplyAddUserToGroupFin(String flag, int reqIndex, String groupId) {
        StarLog.d(logTag, "starSocketApplyAddUserToGroupFin:status = " + flag + " reqIndex = " + reqIndex + " groupId=" + groupId);
        if (addUserReqIndex == reqIndex) {
            if (flag.equals(successStatus)) {
                socketCallback.onEvent(SOCK_ADDUSER_TO_GROUP_SUCCESS, groupId);
            } else {
                socketCallback.onEvent(SOCK_ADDUSER_TO_GROUP_FAILED, flag);
            }
        }
    }

    /**
     * Only the reply for the latest createGroup request is reported, and the success payload is
     * the new groupId from the native layer.
     */
    @KeepMe
    public void starSocketApplyCreateGroupFin(String flag, int reqIndex, String groupId) {
        StarLog.d(logTag, "starSocketApplyCreateGroupFin:status = " + flag + " reqIndex = " + reqIndex + " groupId=" + groupId);
        if (createGroupReqIndex == reqIndex) {
            if (flag.equals(successStatus)) {
                socketCallback.onEvent(SOCK_CREATE_GROUP_SUCCESS, groupId);
            } else {
                socketCallback.onEvent(SOCK_CREATE_GROUP_FAILED, flag);
            }
        }
    }

    /**
     * Matched against delGroupReqIndex; replies for older deletes are ignored.
     */
    @KeepMe
    public void starSocketApplyDelGroupFin(String flag, int reqIndex, String groupId) {
        StarLog.d(logTag, "starSocketApplyDelGroupFin:status = " + flag + " reqIndex = " + reqIndex + " groupId=" + groupId);
        if (delGroupReqIndex == reqIndex) {
            if (flag.equals(successStatus)) {
                socketCallback.onEvent(SOCK_DELETE_GROUP_SUCCESS, groupId);
            } else {
                socketCallback.onEvent(SOCK_DELETE_GROUP_FAILED, flag);
            }
        }
    }

    /**
     * Matched against groupListReqIndex. On success the three comma lists are zipped by position
     * into a JSONArray.
     */
    @KeepMe
    public void starSocketApplyGetGroupListFin(String flag, int reqIndex, String groupIdList, String groupNameList, String groupCreatorList) {
        StarLog.d(logTag, "starSocektApplyQueryGroupListFin:status = " + flag + " reqIndex = " + reqIndex + " groupIdList=" + groupIdList
                + " groupNameList=" + groupNameList + " creatorList=" + groupCreatorList);
        if (groupListReqIndex == reqIndex) {
            if (flag.equals(successStatus)) {
                // The three lists must line up by position, and the name and creator lists need at
                // least as many entries as the id list. For g1,g2 with n1,n2 and c1,c2 the result
                // is [{creator c1, groupId g1, groupName n1}, {creator c2, groupId g2, groupName
                // n2}]. An empty id list gives one object with empty fields.
                String[] gids = groupIdList.split(",");
                String[] gnames = groupNameList.split(",");
                String[] gcreators = groupCreatorList.split(",");
                JSONArray groupList = new JSONArray();
                for (int i = 0; i < gids.length; i++) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("creator", gcreators[i]);
                        obj.put("groupId", gids[i]);
                        obj.put("groupName", gnames[i]);
                        groupList.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                socketCallback.onEvent(SOCK_QUERY_GROUP_LIST_SUCCESS, groupList);
            } else {
                socketCallback.onEvent(SOCK_QUERY_GROUP_LIST_FAILED, flag);
            }
        }
    }

    /**
     * Matched against groupMemberReqIndex. ignore is passed through unchanged next to the member
     * list.
     */
    @KeepMe
    public void starSocketApplyGetUserListFin(String flag, int reqIndex, int ignore, String userIdList) {
        StarLog.d(logTag, "starSocektQueryGroupMemberListFin:status = " + flag + " reqIndex = " + reqIndex + " data=" + userIdList);
        if (groupMemberReqIndex == reqIndex) {
            if (flag.equals(successStatus)) {
                JSONObject result = new JSONObject();
                try {
                    // Each id becomes {userId}, and the payload is {data: [...], ignore}. An empty
                    // list yields one entry with an empty userId, because splitting an empty
                    // string gives one element.
                    String[] userIds = userIdList.split(",");
                    JSONArray groupMemberList = new JSONArray();
                    for (int i = 0; i < userIds.length; i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("userId", userIds[i]);
                        groupMemberList.put(obj);
                    }
                    result.put("data", groupMemberList);
                    result.put("ignore", ignore);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socketCallback.onEvent(SOCK_QUERY_GROUP_MEMBER_LIST_SUCCESS, result);
            } else {
                socketCallback.onEvent(SOCK_QUERY_GROUP_MEMBER_LIST_FAILED, flag);
            }
        }
    }

    /**
     * Matched against removeUserReqIndex. Success carries groupId and failure carries the flag.
     */
    @KeepMe
    public void starSocketApplyRemoveUserFromGroupFin(String flag, int reqIndex, String groupId) {
        StarLog.d(logTag, "starSocketApplyRemoveUserFromGroupFin:status = " + flag + " reqIndex = " + reqIndex + " groupId=" + groupId);
        if (removeUserReqIndex == reqIndex) {
            if (flag.equals(successStatus)) {
                socketCallback.onEvent(SOCK_DELUSER_TO_GROUP_SUCCESS, groupId);
            } else {
                socketCallback.onEvent(SOCK_DELUSER_TO_GROUP_FAILED, flag);
            }
        }
    }

    /**
     * A null body is dropped. Otherwise the message is parsed with the server timestamp and its
     * targetId is set to groupId; type 0 goes to onControlMessage and type 1 to onGroupMessage.
     * Other types are dropped, and unparsable bodies are only logged.
     */
    @KeepMe
    public void starSocketGetGroupSystemMsg(String groupId, String timestamp, String msgData) {
        StarLog.d(logTag, "starSocketGetGroupSystemMsg!");
        StarLog.d(logTag, "收到群系统消息：" + msgData);
        if (msgData == null) {
            StarLog.e(logTag, "消息解析错误：msgData = null");
            return;
        }
        XHIMMessage msg =  StarIMMessageReader.parseWithTimestamp(msgData, timestamp);
        if (msg == null) {
            StarLog.e(logTag, "消息解析错误：" + msgData);
        } else {
            msg.targetId = groupId;
            switch (msg.type){
                case 0:
                    socketCallback.onControlMessage(msg);
                    break;
                case 1:
                    socketCallback.onGroupMessage(msg);
                    break;
            }
        }

    }

    /**
     * Only logged; no event is sent for system group message results.
     */
    @KeepMe
    public void starSocketSendSystemGroupMsgFin(String flag, int reqIndex, String reqId) {
        StarLog.d(logTag, "starSocketSendSystemGroupMsgFin!");
    }

    /**
     * Only logged; no event is sent for system message results.
     */
    @KeepMe
    public void starSocketSendSystemMsgToUserFin(String flag, int reqIndex) {
        StarLog.d(logTag, "starSocketSendSystemMsgToUserFin!");
    }

    /**
     * Set and unset both report through the SOCK_SET_PUSH_MODE events, with groupId on success and
     * the status on failure, so the event name alone does not tell set from unset.
     */
    @KeepMe
    public void starSocketSetPushIgnoreFin(String status, String groupId) {
        StarLog.d(logTag, "=========starSocketSetPushIgnoreFin========="+status+"|"+groupId);
        if(status.equals(successStatus)) {
            socketCallback.onEvent(SOCK_SET_PUSH_MODE_SUCCESS, groupId);
        } else {
            socketCallback.onEvent(SOCK_SET_PUSH_MODE_FAILED, status);
        }
    }

    @KeepMe
    public void starSocketUnsetPushIgnoreFin(String status, String groupId) {
        StarLog.d(logTag, "=========starSocketUnsetPushIgnoreFin========="+status+"|"+groupId);
        if(status.equals(successStatus)) {
            socketCallback.onEvent(SOCK_SET_PUSH_MODE_SUCCESS, groupId);
        } else {
            socketCallback.onEvent(SOCK_SET_PUSH_MODE_FAILED, status);
        }
    }

    /**
     * Parsed like the other message handlers, but neither fromId nor targetId is set. Type 1 goes
     * to onSystemMessage.
     */
    @KeepMe
    public void starSocketGetSysteMsg(String timestamp, String msgData) {
        StarLog.d(logTag, "starSocketGetSysteMsg!");
        StarLog.d(logTag, "收到系统消息：" + msgData);
        if (msgData == null) {
            StarLog.e(logTag, "消息解析错误：msgData = null");
            return;
        }
        XHIMMessage msg =  StarIMMessageReader.parseWithTimestamp(msgData, timestamp);
        if (msg == null) {
            StarLog.e(logTag, "消息解析错误：" + msgData);
        } else {
            switch (msg.type){
                case 0:
                    socketCallback.onControlMessage(msg);
                    break;
                case 1:
                    socketCallback.onSystemMessage(msg);
                    break;
            }
        }
    }

    /**
     * Sets fromId from the sender before dispatch. Type 0 goes to onControlMessage and type 1 to
     * onNewMessage.
     */
    @KeepMe
    public void starSocketGetNewMsg(String fromId, String timestamp, String msgData) {
        StarLog.d(logTag, "starSocketGetNewMsg!");
        StarLog.d(logTag, "收到消息：" + fromId + "_" + msgData);
        if (msgData == null) {
            StarLog.e(logTag, "消息解析错误：msgData = null");
            return;
        }
        XHIMMessage msg =  StarIMMessageReader.parseWithTimestamp(msgData, timestamp);
        if (msg == null) {
            StarLog.d(logTag, "消息解析错误：" + msgData);
        } else {
            msg.fromId = fromId;
            switch (msg.type){
                case 0:
                    socketCallback.onControlMessage(msg);
                    break;
                case 1:
                    socketCallback.onNewMessage(msg);
                    break;
            }
        }
    }

    /**
     * Sets both fromId and targetId (the group) before dispatch to onControlMessage or
     * onGroupMessage.
     */
    @KeepMe
    public void starSocketGetNewGroupMsg(String groupId, String fromId, String timestamp, String msgData) {
        StarLog.d(logTag, "starSocketGetNewGroupMsg!");
        StarLog.d(logTag, "收到群消息：" + msgData);
        if (msgData == null) {
            StarLog.e(logTag, "消息解析错误：msgData = null");
            return;
        }
        XHIMMessage msg =  StarIMMessageReader.parseWithTimestamp(msgData, timestamp);
        if (msg == null) {
            StarLog.e(logTag, "消息解析错误：" + msgData);
        } else {
            msg.fromId = fromId;
            msg.targetId = groupId;
            switch (msg.type){
                case 0:
                    socketCallback.onControlMessage(msg);
                    break;
                case 1:
                    socketCallback.onGroupMessage(msg);
                    break;
            }
        }
    }

    /**
     * Maps native error ids to actions. Login failure, the fatal protocol or address errors and
     * duplicate login stop the message server before notifying. NO_AUTH calls reLogin, which
     * blocks the calling thread for retryIntervalMs before starting a new connection. Unknown ids
     * are only logged.
     */
    @KeepMe
    public void starSocketMsgErr(String errId) {
        StarLog.e(logTag, "msgServer socket err " + errId);
        if (errId.equals(MSGSERVER_ERRID_LOGIN_FAILED)) {
            msgServerStop();
            socketCallback.onEvent(SOCK_AGENT_LOGIN_FAILED, null);
        } else if (errId.equals(MSGSERVER_ERRID_NO_AUTH)) {
            reLogin();
        } else if (errId.equals(MSGSERVER_ERRID_ACTION_PROTOCAL_ERR) || errId.equals(MSGSERVER_ERRID_INCORRECT_SERVICE_ADDR) || errId.equals(MSGSERVER_ERRID_NEEDSENDLIST_MAX_RETRY)) {
            msgServerStop();
            socketCallback.onEvent(SOCK_FATAL_ERROR, null);
        } else if (errId.equals(MSGSERVER_ERRID_DUPLICATE_LOGIN)) {
            msgServerStop();
            socketCallback.onEvent(SOCK_DUPLICATE_LOGIN, null);
        }
    }

    /**
     * Reports a dropped socket; it does not stop or restart anything itself.
     */
    @KeepMe
    public void starSocketStop() {
        StarLog.d(logTag, "=========starSocketStop=========");
        socketCallback.onEvent(SOCK_SOCKET_DISCONNECT, null);
    }

    @KeepMe
    public void voipError(String err){
        StarLog.e(logTag, "=====VOIP:voipError====="+err);
        socketCallback.onEvent(STAR_EVENT_VOIP_ERROR, err);
    }

    @KeepMe
    public void voipCallingFailed(String err){
        StarLog.e(logTag, "=====VOIP:CallingFailed====="+err);
        socketCallback.onEvent(STAR_EVENT_VOIP_CALLING_FAIL, err);
    }

    @KeepMe
    public void voipCallingOk(String data){
        StarLog.d(logTag, "=====VOIP:CallingOK====="+data);
        socketCallback.onEvent(STAR_EVENT_VOIP_CALLING_OK, data);
    }

    /**
     * Copies the first dataLen bytes into a new array, so the payload is not the buffer passed in.
     * A dataLen larger than data.length makes System.arraycopy throw. upId is fixed at 0 for VoIP
     * data.
     */
    @KeepMe
    public void starVoipGetRealtimeData(byte[] data,int dataLen) {
        StarLog.d(logTag, "=====starVoipGetRealtimeData=====");
        JSONObject obj = new JSONObject();
        try {
            byte[] dataCpy = new byte[dataLen];
            System.arraycopy(data, 0, dataCpy, 0, dataLen);
            obj.put("data",dataCpy);
            obj.put("dataLength",dataLen);
            obj.put("upId",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketCallback.onEvent(STARVIDEO_EVENT_VOIP_GET_REALTIME_DATA, obj);
    }

    @KeepMe
    public void voipCallingAck() {
        StarLog.d(logTag, "=====VOIP:CallingAck=====");
        socketCallback.onEvent(STAR_EVENT_VOIP_CALLING_ACK, null);
    }

    @KeepMe
    public void voipResponseOk(String data){
        StarLog.d(logTag, "=====VOIP:voipResponseOK====="+data);
        socketCallback.onEvent(STAR_EVENT_VOIP_RESPONSE_OK, data);
    }

    @KeepMe
    public void voipResponseFailed(String err){
        StarLog.e(logTag, "=====VOIP:voipResponseFailed====="+err);
        socketCallback.onEvent(STAR_EVENT_VOIP_RESPONSE_FAIL, err);
    }

    /**
     * Calls the native stop with the given close code between two log lines, which show whether
     * the native call returned.
     */
    @KeepMe
    public void stopStarVoip(int code) {
        StarLog.d(logTag, "stopStarVoip(" + code + ")");
        interface_stopVoip(code);
        StarLog.d(logTag, "stopStarVoip(" + code + ")OK");
    }

    /**
     * Joins the three numbers with " | ", so 1, 720 and 800 give "1 | 720 | 800". Nothing is sent
     * when there is no callback.
     */
    @KeepMe
    public void voipEchoFin(int result_type, int video_resolution, int video_bitrate) {
        String echoResult = result_type+" | "+video_resolution+" | "+video_bitrate;
        StarLog.d(logTag, "voipEchoFin = "+echoResult);
        if(socketCallback != null){
            socketCallback.onEvent(STAR_VOIP_ECHO_FIN, echoResult);
        }
    }

    /**
     * Overwrites, rather than adds to, the drop and total byte counts in SelroBexCore's static
     * fields, so they hold the latest report only.
     */
    @KeepMe
    public void reportApplicateDropRate(int videoDataDropLen,int videoDataTotalLen,int audioDataDropLen,int audioDataTotalLen,int realtimeDataDropLen,int realtimeDataTotalLen){
        SelroBexCore.videoDropBytes = videoDataDropLen;
        SelroBexCore.videoTotalBytes = videoDataTotalLen;
        SelroBexCore.audioDropBytes = audioDataDropLen;
        SelroBexCore.audioTotalBytes = audioDataTotalLen;
        SelroBexCore.realTimeDropBytes = realtimeDataDropLen;
        SelroBexCore.realTimeTotalBytes = realtimeDataTotalLen;
    }

    @KeepMe
    public void voipStopOK(int result){
        StarLog.d(logTag, "=====VOIP:voipStopOk====="+result);
        socketCallback.onEvent(STAR_EVENT_VOIP_STOP_OK, result);
    }

    //屏幕方向和分辨率，回调给应用自行处理
    @KeepMe
    public void starRenderResize(int oId, int upId,int width, int height){
        StarLog.d(logTag, "=====starRenderResize====="+oId+"|"+upId+"|"+width+"|"+height);
        if(socketCallback != null){
            JSONObject obj = new JSONObject();
            try {
                obj.put("oId",oId);
                obj.put("upId",upId);
                obj.put("videoWidth",width);
                obj.put("videoHeight",height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socketCallback.onEvent(STARVIDEO_EVENT_VIDEO_RESIZE, obj);
        }
    }

    //本地摄像头采集分辨率，回调给应用自行处理
    @KeepMe
    public void starRenderPreviewBigResize(int oId,int width, int height){
        StarLog.d(logTag, "=====starRenderPreviewBigResize====="+oId+"|"+width+"|"+height);
        if(socketCallback != null){
            JSONObject obj = new JSONObject();
            try {
                obj.put("oId",oId);
                obj.put("upId",SelroBexCore.getInstance().getUpId());
                obj.put("isBig",true);
                obj.put("videoWidth",width);
                obj.put("videoHeight",height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socketCallback.onEvent(STARVIDEO_EVENT_VIDEO_RESIZE, obj);
        }
    }
    //本地摄像头采集分辨率，回调给应用自行处理
    @KeepMe
    public void starRenderPreviewSmallResize(int oId,int width, int height){
        StarLog.d(logTag, "=====starRenderPreviewSmallResize====="+oId+"|"+width+"|"+height);
        if(socketCallback != null){
            JSONObject obj = new JSONObject();
            try {
                obj.put("oId",oId);
                obj.put("upId",SelroBexCore.getInstance().getUpId());
                obj.put("isBig",false);
                obj.put("videoWidth",width);
                obj.put("videoHeight",height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socketCallback.onEvent(STARVIDEO_EVENT_VIDEO_RESIZE, obj);
        }
    }

    /**
     * Stores the NetIQ interval in SelroBexCore for other code to read.
     */
    @KeepMe
    public void reportInterval(int interval){
        SelroBexCore.currentNetIQInterval = interval;
    }

    @KeepMe
    public void reportRecvSpeed(int recvSpeed){
        // Multiplies bytes by 8 to store bits, so 125000 becomes 1000000. Values above 268435455
        // overflow int and wrap negative.
        SelroBexCore.currentDownloadSpeed = recvSpeed*8;//byte转为bit
    }

    /**
     * Both upload speeds are converted from bytes to bits the same way and carry the same overflow
     * limit.
     */
    @KeepMe
    public void reportSendSpeed(int sendSpeed1,int sendSpeed2){
        SelroBexCore.currentUploadSpeed = sendSpeed1*8;//byte转为bit
        SelroBexCore.currentUploadSpeed2 = sendSpeed2*8;//byte转为bit
    }

    /**
     * Always stores the reported values in SelroBexCore, but reconfigures the camera and the core
     * only when either value differs from the last pushed pair. With last values 800 and 15, a
     * report of 800 and 20 triggers both calls and stores 20; repeating 800 and 20 then does
     * nothing more. A first report of 0 and 0 matches the initial values and triggers nothing.
     */
    @KeepMe
    public void resetFPS(int currentBitRate, int currentFPS) {
        StarLog.d(logTag, " resetFPS :" + currentBitRate + " | " + currentFPS);
        SelroBexCore.currentBitRate = currentBitRate;
        SelroBexCore.currentFPS = currentFPS;
        if (lastBitRate != currentBitRate || lastFps != currentFPS) {
            StarCameraManager.getInstance().resetFps(currentFPS);
            SelroBexCore.getInstance().updateBitRateAndFps(currentBitRate, currentFPS);
            lastBitRate = currentBitRate;
            lastFps = currentFPS;
        }
    }

    /**
     * Forwards the config name as the payload of the download config OK event.
     */
    @KeepMe
    public void setPeerStreamDownloadConfigOk(String name) {
        StarLog.d(logTag, "@@@@@====setPeerStreamDownloadConfigOk==== "+name);
        socketCallback.onEvent(STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_OK, name);
    }

    @KeepMe
    public void setPeerStreamDownloadConfigFailed(String name) {
        StarLog.e(logTag, "@@@@@====setPeerStreamDownloadConfigFailed==== "+name);
        socketCallback.onEvent(STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_FAIL, name);
    }


    /**
     * When startDirectLinkTest has set a directLinkCallback, the raw JSON goes to it unparsed.
     * Otherwise the JSON is parsed with the current time as timestamp and handed to
     * onDirectLinkMessage, and an unparsable body is logged and dropped.
     */
    @KeepMe
    public void voipDirectLinkRecvMsg(String jsonData) {
        StarLog.d(logTag, "=====VOIP P2P:ReceiveMessage=====" + jsonData);
        StarLog.d("RNNoise_TEST", "voipDirectLinkRecvMsg "+(directLinkCallback ==null?"callback2Null":"callback2"));
        if (directLinkCallback != null) {
            directLinkCallback.onResult(true, "", jsonData);
        } else {
            XHIMMessage msg =  StarIMMessageReader.parse(jsonData, System.currentTimeMillis());
            if (msg == null) {
                StarLog.d(logTag, "消息解析错误：" + jsonData);
            } else {
                socketCallback.onDirectLinkMessage(msg);
            }
        }
    }

    /**
     * Failure goes to the test callback's failed(null) when one is set, otherwise to
     * STAR_EVENT_VOIP_P2P_CONNECT_FAIL, never to both.
     */
    @KeepMe
    public void connectFarVoipFailed() {
        StarLog.e(logTag, "=====VOIP P2P:connectFarVoipFailed=====");
        StarLog.d("RNNoise_TEST", "connectFarVoipFailed "+(directLinkTestCallback ==null?"callbackNull":"callback"));
        if(directLinkTestCallback != null){
            StarLog.d("RNNoise_TEST", "connectFarVoipOK testCallback failed");
            directLinkTestCallback.failed(null);
        }else{
            socketCallback.onEvent(STAR_EVENT_VOIP_P2P_CONNECT_FAIL, null);
        }
    }

    /**
     * Success is routed like failure: to the test callback's success(null) when set, otherwise to
     * STAR_EVENT_VOIP_P2P_CONNECT_OK.
     */
    @KeepMe
    public void connectFarVoipOK() {
        StarLog.d(logTag, "=====VOIP P2P:connectFarVoipOK=====");
        StarLog.d("RNNoise_TEST", "connectFarVoipOK "+(directLinkTestCallback ==null?"callbackNull":"callback"));
        if(directLinkTestCallback != null){
            StarLog.d("RNNoise_TEST", "connectFarVoipOK testCallback success");
            directLinkTestCallback.success(null);
        }else {
            socketCallback.onEvent(STAR_EVENT_VOIP_P2P_CONNECT_OK, null);
        }
    }


    @KeepMe
    public void starVoipDirectLinkError(String jsonData) {
        StarLog.e(logTag, "=====VOIP P2P:starVoipDirectLinkError=====" + jsonData);
        socketCallback.onEvent(STAR_EVENT_VOIP_P2P_CONNECT_ERROR, jsonData);
    }

    @KeepMe
    public void reportVoipTransState(int transstate){
        StarLog.d(logTag, "reportVoipTransstate("+transstate+")");
        socketCallback.onEvent(STAR_EVENT_VOIP_TRANS_STATE, transstate);
    }

    /**
     * Looks up the view by oid, autoboxed to Integer to match the keys setGLSurfaceView stores,
     * and then by upId as a string. If either is missing nothing is rendered; a found view gets
     * requestRender.
     */
    @KeepMe
    public void starOpenglRefresh(int oid, int upId) {
        StarLog.v(logTag, "=====xxGL_starOpenglRefresh====="+upId+" oid="+oid);
        String upIdKey = ""+upId;
        if(glViewInfos != null && glViewInfos.containsKey(oid)) {
            Map infos = (Map) glViewInfos.get(oid);
            if (infos.containsKey(upIdKey)) {
                ((ViewInfo)infos.get(upIdKey)).requestRender();
            }
        }
    }

    /**
     * Big preview refresh; a missing map or oid is ignored.
     */
    @KeepMe
    public void starOpenglRefreshPreviewBig(int oid) {
        StarLog.v(logTag, "=====xxGL_starOpenglRefreshPreviewBig=====" + " oid="+oid);
        if(previewBigInfos != null && previewBigInfos.containsKey(oid)) {
            ((PreviewInfo)previewBigInfos.get(oid)).requestRender();
        }
    }

    /**
     * Small preview refresh; a missing map or oid is ignored.
     */
    @KeepMe
    public void starOpenglRefreshPreviewSmall(int oid) {
        StarLog.v(logTag, "=====xxGL_starOpenglRefreshPreviewSmall=====" + " oid="+oid);
        if(previewSmallInfos != null && previewSmallInfos.containsKey(oid)) {
            ((PreviewInfo)previewSmallInfos.get(oid)).requestRender();
        }
    }

    /**
     * Frames with a dataLen of 0 or less are dropped. Others are wrapped with the next sequence
     * index and handed to the video source callback directly on the calling thread.
     */
    @KeepMe
    public void selroBexGetEncRawAudioData(byte[] data, int dataLen) {
        if (dataLen > 0) {
            StarAudioData audioData = new StarAudioData();
            audioData.setData(data);
            audioData.setDataLength(dataLen);
            audioData.setIndex(audioDataIndex++);
            XHVideoSourceManager.getInstance().getVideoSourceCallback().onAudioFrame(audioData);
        }
    }

    /**
     * Links one remote stream, identified by oid and upId, to its GL view. Refresh requests can
     * then reach the right view, and the view's render and resize calls can reach the right native
     * stream.
     */
    @KeepMe
    class ViewInfo implements IMediaViewInfo {
        int oid;
        int upId;
        MediaGLSurfaceView glSurfaceView;
        public ViewInfo(int oid, int upId, MediaGLSurfaceView glSurfaceView) {
            this.oid = oid;
            this.upId = upId;
            this.glSurfaceView = glSurfaceView;
        }

        @Override
        public void refreshMedia() {
            StarLog.d(logTag, "=====interface_refreshOpenGLSurface=====upId:"+upId+" oid="+oid);
            // Counts refreshes for the stream SelroBexCore has chosen for statistics, before
            // asking native code to draw this upId.
            if(SelroBexCore.statsUpId == upId){
                SelroBexCore.statsRefreshCount++;
            }
            interface_refreshOpenGLSurface(upId,oid);
        }
        /**
         * Called by starOpenglRefresh to schedule a frame on the view.
         */
        public void requestRender(){
            this.glSurfaceView.requestRender();
        }
        /**
         * Forwards the new view size so native rendering matches the surface.
         */
        @Override
        public void setMediaViewport(int width, int height) {
            StarLog.d(logTag, "=====GL_setOpenGLViewPort=====upId:"+upId+"|width:"+width+"|height:"+height);
            interface_setOpenGLViewPort(upId, width, height, oid);
        }
    }

    /**
     * Preview counterpart of ViewInfo. isBig of 1 selects the big preview natives and any other
     * value the small ones.
     */
    @KeepMe
    class PreviewInfo implements IMediaViewInfo {
        int oid,isBig;
        MediaGLSurfaceView glSurfaceView;
        public PreviewInfo(int oid,int isBig, MediaGLSurfaceView glSurfaceView) {
            this.oid = oid;
            this.isBig = isBig;
            this.glSurfaceView = glSurfaceView;
        }
        @Override
        public void refreshMedia() {
            if(isBig==1){
                interface_refreshPreviewOpenGLSurfaceBig(oid);
            }else{
                interface_refreshPreviewOpenGLSurfaceSmall(oid);
            }
        }
        public void requestRender(){
            this.glSurfaceView.requestRender();
        }
        @Override
        public void setMediaViewport(int width, int height) {
            StarLog.d(logTag, "=====GL_setOpenGLViewPortPreview=====isBig:"+isBig+"|width:"+width+"|height:"+height);
            if(isBig==1){
                interface_setPreviewOpenGLViewPortBig(width,height, oid);
            }else{
                interface_setPreviewOpenGLViewPortSmall(width,height, oid);
            }
        }
    }


    /**
     * Hands a plain Surface to native code. Unlike setGLSurfaceView it stores nothing in
     * glViewInfos, so starOpenglRefresh will not find this view.
     */
    public void setSurfaceView(int oid, int upId, Surface surface) {
        StarLog.d(logTag, "=====GL_SetSurfaceView=====upId:"+upId+" oid="+oid);
        interface_setSurface(surface,oid,upId);
    }

    /**
     * Registers a GL view. It ensures the per-oid map exists, stores a ViewInfo under the upId
     * string (replacing any earlier view for the same oid and upId) and links the view back to it.
     * It then gives native code the surface, viewport and scale type. The viewport comes from
     * getWidth and getHeight, which are 0 before the view is laid out.
     */
    public void setGLSurfaceView(int oid, int upId, MediaGLSurfaceView glSurfaceView) {
        StarLog.d(logTag, "=====GL_setGLSurfaceView=====upId:"+upId+" oid="+oid);
        if(glViewInfos == null)
        {
            glViewInfos = new HashMap();
        }
        if(!glViewInfos.containsKey(oid)){
            Map infos = new HashMap();
            glViewInfos.put(oid,infos);
        }
        Map infos = (Map) glViewInfos.get(oid);
        String upIdKey = ""+upId;
        ViewInfo info = new ViewInfo(oid,upId,glSurfaceView);
        glSurfaceView.setViewInfo(info);
        infos.put(upIdKey,info);
        glViewInfos.put(oid,infos);
        interface_setOpenGLSurface(oid,upId);
        StarLog.d(logTag, "viewPortSize upid="+upId+" w="+glSurfaceView.getWidth()+" h="+glSurfaceView.getHeight()+" oid="+oid);
        interface_setOpenGLViewPort(upId, glSurfaceView.getWidth(), glSurfaceView.getHeight(), oid);
        interface_setOpenGLScaleType(upId,glSurfaceView.getScaleType(), oid);
    }

    /**
     * Only the Java map entry is removed, and no native call is made. A later refresh for this
     * upId finds nothing and is ignored, and a missing oid is ignored too.
     */
    public void removeGLSurfaceView(int oid, int upId) {
        String upIdKey = ""+upId;
        StarLog.d(logTag, "=====GL_removeGLSurfaceView=====upId:"+upId+" oid="+oid);
        if(glViewInfos != null && glViewInfos.containsKey(oid)){
            Map infos = (Map) glViewInfos.get(oid);
            infos.remove(upIdKey);
            glViewInfos.put(oid,infos);
        }
    }

    /**
     * Clears and removes the stream views of one oid, but drops the big and small preview maps for
     * every oid. Both maps are set to null, so the next setPreviewGLSurfaceView creates them
     * again.
     */
    public void clearGLSurfaceView(int oid) {
        StarLog.d(logTag, "=====xxGL_clearGLSurfaceView=====  oid="+oid);
        if(glViewInfos != null && glViewInfos.containsKey(oid))
        {
            Map infos = (Map) glViewInfos.get(oid);
            infos.clear();
            glViewInfos.remove(Integer.valueOf(oid));
        }
        if(previewBigInfos != null)
        {
            previewBigInfos.clear();
        }
        if(previewSmallInfos != null)
        {
            previewSmallInfos.clear();
        }
        previewBigInfos = null;
        previewSmallInfos = null;
    }


    /**
     * isBig of 1 selects the big preview and any other value the small one. No PreviewInfo is
     * stored.
     */
    public void setPreviewSurfaceView(int oid, int isBig, Surface surface) {
        StarLog.d(logTag, "=====GL_setPreviewSurfaceView=====isBig:" + isBig+" oid="+oid);
        if(isBig==1){
            interface_setPreviewSurfaceBig(surface,oid);
        }else{
            interface_setPreviewSurfaceSmall(surface,oid);
        }
    }

    /**
     * Keeps one PreviewInfo per oid in the big or small map, so a second call for the same oid
     * replaces the first. It links the view back, then sets the native surface, the viewport from
     * the current view size, and the scale type.
     */
    public void setPreviewGLSurfaceView(int oid, int isBig, MediaGLSurfaceView glSurfaceView) {
        StarLog.d(logTag, "=====GL_setPreviewGLSurfaceView=====isBig:"+isBig+" oid="+oid);
        if(isBig==1) {
            if (previewBigInfos == null) {
                previewBigInfos = new HashMap();
            }
            PreviewInfo info = new PreviewInfo(oid, isBig,glSurfaceView);
            previewBigInfos.put(oid, info);
            glSurfaceView.setViewInfo(info);
            interface_setPreviewOpenGLSurfaceBig(oid);
            StarLog.d("Setting", "interface_setPreviewOpenGLViewPortBig  w=" + glSurfaceView.getWidth() + " h=" + glSurfaceView.getHeight()+" oid="+oid);
            interface_setPreviewOpenGLViewPortBig(glSurfaceView.getWidth(), glSurfaceView.getHeight(), oid);
            interface_setPreviewOpenGLScaleTypeBig(glSurfaceView.getScaleType(), oid);
        }else{
            if (previewSmallInfos == null) {
                previewSmallInfos = new HashMap();
            }
            PreviewInfo info = new PreviewInfo(oid, isBig,glSurfaceView);
            previewSmallInfos.put(oid, info);
            glSurfaceView.setViewInfo(info);
            interface_setPreviewOpenGLSurfaceSmall(oid);
            StarLog.d("Setting", "interface_setPreviewOpenGLViewPortSmall  w=" + glSurfaceView.getWidth() + " h=" + glSurfaceView.getHeight()+" oid="+oid);
            interface_setPreviewOpenGLViewPortSmall(glSurfaceView.getWidth(), glSurfaceView.getHeight(), oid);
            interface_setPreviewOpenGLScaleTypeSmall(glSurfaceView.getScaleType(), oid);
        }
    }

    /**
     * Same copy as starVoipGetRealtimeData, but tagged with the upId given and sent as the source
     * event.
     */
    @KeepMe
    public void starLiveSrcGetRealtimeData(int upId,byte[] data,int dataLen) {
        StarLog.d(logTag, "=====starLiveSrcGetRealtimeData=====");
        JSONObject obj = new JSONObject();
        try {
            byte[] dataCpy = new byte[dataLen];
            System.arraycopy(data, 0, dataCpy, 0, dataLen);
            obj.put("data",dataCpy);
            obj.put("dataLength",dataLen);
            obj.put("upId",upId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketCallback.onEvent(STARVIDEO_EVENT_SRC_GET_REALTIME_DATA, obj);
    }

    /**
     * Same copy again, tagged with the upId given and sent as the download event.
     */
    @KeepMe
    public void starLiveVdnGetRealtimeData(int upId,byte[] data,int dataLen) {
        StarLog.d(logTag, "=====starLiveVdnGetRealtimeData=====");
        JSONObject obj = new JSONObject();
        try {
            byte[] dataCpy = new byte[dataLen];
            System.arraycopy(data, 0, dataCpy, 0, dataLen);
            obj.put("data",dataCpy);
            obj.put("dataLength",dataLen);
            obj.put("upId",upId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketCallback.onEvent(STARVIDEO_EVENT_VDN_GET_REALTIME_DATA, obj);
    }

    /**
     * RTMP results carry only the URL. The err text of the failure handlers is logged, not
     * forwarded.
     */
    @KeepMe
    public void pushRtmpOk(String rtmpUrl) {
        StarLog.d(logTag, "@@@@@===pushRtmpOk==== "+rtmpUrl);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_OK, rtmpUrl);
    }

    @KeepMe
    public void pushRtmpFailed(String rtmpUrl, String err) {
        StarLog.d(logTag, "@@@@@===pushRtmpFailed==== "+rtmpUrl+" "+err);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_PUSH_RTMP_FAILED, rtmpUrl);
    }

    @KeepMe
    public void stopPushRtmpOk(String rtmpUrl) {
        StarLog.d(logTag, "@@@@@===stopPushRtmpOk==== "+rtmpUrl);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_OK, rtmpUrl);
    }

    @KeepMe
    public void stopPushRtmpFailed(String rtmpUrl, String err) {
        StarLog.d(logTag, "@@@@@===stopPushRtmpFailed==== "+rtmpUrl+" "+err);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_STOP_PUSH_RTMP_FAILED, rtmpUrl);
    }

    /**
     * Signals bad network on the download side with no payload.
     */
    @KeepMe
    public void starLiveNetworkUnnormal() {
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_NETWORK_BAD, null);
    }

    @KeepMe
    public void starLiveChannelClosed() {
        StarLog.d(logTag, "@@@@@====starLiveChannelClosed==== ");
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_CHANNEL_CLOSED, null);
    }

    @KeepMe
    public void starLiveChannelLeave() {
        StarLog.d(logTag, "@@@@@====starLiveChannelLeave==== ");
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_CHANNEL_LEAVE, null);
    }

    /**
     * Stores the reported echo cancellation delay under AECConfigDelay in SelroBexCore's config.
     * The remaining lines only log it together with device details.
     */
    @KeepMe
    public void starLiveUpdateAecDelay(int delay) {
        SelroBexCore.putIntConfig("AECConfigDelay",delay);

        StarLog.d("reportDelayOnline","DELAY:"+delay);
        StarLog.d("reportDelayOnline","DEVICE ID:"+DeviceUtils.getDeviceID(SelroBexCore.getInstance().appContext));
        StarLog.d("reportDelayOnline","DEVICE Device:"+DeviceUtils.getDevice());
        StarLog.d("reportDelayOnline","DEVICE Brand:"+DeviceUtils.getBrand());
        StarLog.d("reportDelayOnline","DEVICE Model:"+DeviceUtils.getModel());
        StarLog.d("reportDelayOnline","DEVICE SystemVersion:"+DeviceUtils.getSystemVersion());
        StarLog.d("reportDelayOnline","DEVICE SystemVersionInfo:"+DeviceUtils.getSystemVersionInfo());
        StarLog.d("reportDelayOnline","==========================================================");

    }

    /**
     * StarLiveVdnScheduleConn also calls this on any schedule failure, so the event covers both
     * native and scheduling errors.
     */
    @KeepMe
    public void starLiveVdnError(String errId){
        StarLog.e(logTag, "@@@@@====starLiveVdnError==== ");
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_ERROR, errId);
    }

    /**
     * StarLiveSrcScheduleConn also calls this on any schedule failure, so the event covers both
     * native and scheduling errors.
     */
    @KeepMe
    public void starLiveSrcError(String errId){
        StarLog.e(logTag, "@@@@@====starLiveSrcError==== "+errId);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_ERROR, errId);
    }

    @KeepMe
    public void starLiveSrcStopOK(){
        StarLog.d(logTag, "@@@@@====starLiveSrcStopOK====  ANR");
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_STOP_OK, null);
        StarLog.d(logTag, "@@@@@====starLiveSrcStopOK==== end  ANR");
    }

    @KeepMe
    public void starLiveVdnStopOK(){
        StarLog.d(logTag, "@@@@@====starLiveVdnStopOK==== ");
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_STOP_OK, null);
    }

    @KeepMe
    public void starLiveApplyDownloadOk(String channelId) {
        StarLog.d(logTag, "@@@@@====starLiveApplyDownloadOk==== channelId:" + channelId);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_OK, channelId);
    }

    @KeepMe
    public void starLiveApplyDownloadFailed(String err) {
        StarLog.e(logTag, "@@@@@====starLiveApplyDownloadFailed==== err:" + err);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_APPLY_DOWNLOAD_FAILED, err);
    }

    /**
     * Runs the recorder hook before reporting, and sends channelId as the payload.
     */
    @KeepMe
    public void starLiveApplyUploadChannelOK(String data, String channelId) {
        StarLog.d(logTag, "@@@@@====starLiveApplyUploadChannelOK==== " + data + "||" + channelId);
        startAudioRecorder();
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_OK, channelId);
    }

    /**
     * Reports the failure first, then stops the upload to the source server.
     */
    @KeepMe
    public void starLiveApplyUploadChannelFailed(String err) {
        StarLog.e(logTag, "@@@@@====starLiveApplyUploadChannelFailed==== " + err);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_APPLY_UPLOAD_FAILED, err);
        stopLivePush();
    }

    /**
     * Only the number is forwarded; channelId appears only in the log.
     */
    @KeepMe
    public void querySrcChannelOnlineNumberFin(String channelId, int number){
        StarLog.d(logTag, "@@@@@querySrcChannelOnlineNumberFin: "+channelId+"|"+number);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_GET_ONLINE_NUMBER, number);
    }

    @KeepMe
    public void starLiveCreateChannelOk(String channelId){
        StarLog.d(logTag, "@@@@@====starLiveCreateChannelOk==== "+channelId);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_OK, channelId);
    }

    @KeepMe
    public void starLiveCreateChannelFailed(String channelId){
        StarLog.e(logTag, "@@@@@====starLiveCreateChannelFailed==== "+channelId);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_CHANNEL_CREATE_FAILE, channelId);
    }

    @KeepMe
    public void queryVdnChannelOnlineNumberFin(String channelId, int number){
        StarLog.d(logTag, "@@@@@queryVdnChannelOnlineNumberFin: "+channelId+"|"+number);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_VDN_GET_ONLINE_NUMBER, number);
    }

    @KeepMe
    public void deleteChannelOk(String channelId){
        StarLog.d(logTag, "@@@@@====deleteChannelOk==== "+channelId);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_CHANNEL_CLOSE_OK, channelId);
    }

    @KeepMe
    public void deleteChannelFailed(String channelId){
        StarLog.e(logTag, "@@@@@====deleteChannelFailed==== "+channelId);
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_SRC_CHANNEL_CLOSE_FAILED, channelId);
    }

    /**
     * Builds the payload first, then drops the event when the uploader is this user (compared with
     * the userId field), so the app only hears about other uploaders. A null uploaderUserId throws
     * at equals.
     */
    @KeepMe
    public void liveSrcUploaderAdd(String uploaderUserId,int upId) {
        StarLog.d(logTag, "@@@@@====liveSrcUploaderAdd==== "+uploaderUserId+"|"+upId);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", uploaderUserId);
            jsonObj.put("upId", upId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(uploaderUserId.equals(userId)){
            return;
        }
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_ADD_UPLOADER, jsonObj);
    }

    @KeepMe
    public void liveSrcUploaderRemove(String uploaderUserId,int upId) {
        StarLog.d(logTag, "@@@@@====liveSrcUploaderRemove==== "+uploaderUserId+"|"+upId);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", uploaderUserId);
            jsonObj.put("upId", upId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(uploaderUserId.equals(userId)){
            return;
        }
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_REMOVE_UPLOADER, jsonObj);
    }

    /**
     * Only logged; no event is sent for uploader results.
     */
    @KeepMe
    public void setUploaderOk(String uploaderUserId, String data) {
        StarLog.d(logTag, "@@@@@setUploaderOk: "+uploaderUserId+"|"+data);
    }

    @KeepMe
    public void setUploaderFailed(String uploaderUserId, String data) {
        StarLog.e(logTag, "@@@@@setUploaderFailed: "+uploaderUserId+"|"+data);
    }

    /**
     * Same self filter as liveSrcUploaderAdd: an event about this user's own upload is dropped.
     */
    @KeepMe
    public void liveVdnUploaderAdd(String uploaderUserId,int upId) {
        StarLog.d(logTag, "@@@@@liveVdnUploaderAdd: "+uploaderUserId+"|"+upId);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", uploaderUserId);
            jsonObj.put("upId", upId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(uploaderUserId.equals(userId)){
            return;
        }
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_ADD_UPLOADER, jsonObj);
    }

    /**
     * Forwards the removal with the same userId and upId payload as the add event.
     */
    @KeepMe
    public void liveVdnUploaderRemove(String uploaderUserId,int upId) {
        StarLog.d(logTag, "@@@@@liveVdnUploaderRemove: "+uploaderUserId+"|"+upId);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", uploaderUserId);
            jsonObj.put("upId", upId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socketCallback.onEvent(STARLIVE_EVENT_LIVE_REMOVE_UPLOADER, jsonObj);
    }

    /**
     * Success carries channelId; the failure handler below sends an empty string.
     */
    @KeepMe
    public void setVdnDownloadStreamConfigOk(String channelId) {
        StarLog.d(logTag, "@@@@@setDownloadStreamConfigOk: "+channelId);
        socketCallback.onEvent(STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_OK, channelId);
    }

    @KeepMe
    public void setVdnDownloadStreamConfigFailed(String channelId) {
        StarLog.e(logTag, "@@@@@setDownloadStreamConfigFailed");
        socketCallback.onEvent(STARLIVE_EVENT_STREAM_DOWNLOAD_CONFIG_FAIL, "");
    }

    /**
     * Handles echo cancellation, gain control and noise suppression in turn. Each effect is
     * created only if its SelroBexCore flag (default 0) equals 1 and the API level is at least 16
     * (JELLY_BEAN). create can return null when the device lacks the effect, which is only logged.
     * Each effect has its own try block, so one failing does not stop the others, and all are
     * attached to the given audio session.
     */
    @KeepMe
    public void startAudioEffect(int audioSessionId) {
        StarLog.d(logTag, "start AudioEffect !");
        int aecSupport = SelroBexCore.getIntConfig("AECNativeSuport", 0);
        int agcSupport = SelroBexCore.getIntConfig("AGCNativeSuport", 0);
        int nsSupport = SelroBexCore.getIntConfig("NSNativeSuport", 0);
        if (aecSupport == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
                    if (acousticEchoCanceler != null) {
                        acousticEchoCanceler.setEnabled(true);
                        StarLog.d(logTag, "AudioEffect AEC success!");
                    } else {
                        StarLog.d(logTag, "AudioEffect AEC failed!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "AudioEffect AEC Exception!" + e.getMessage());
                }
            } else {
                StarLog.d(logTag, "AudioEffect AEC failed ! android sdk version low!");
            }
        } else {
            StarLog.d(logTag, "AudioEffect AEC not support!");
        }
        if (agcSupport == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    automaticGainControl = AutomaticGainControl.create(audioSessionId);
                    if (automaticGainControl != null) {
                        automaticGainControl.setEnabled(true);
                        StarLog.d(logTag, "AudioEffect AGC success!");
                    } else {
                        StarLog.d(logTag, "AudioEffect AGC failed!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "AudioEffect AGC Exception!" + e.getMessage());
                }
            } else {
                StarLog.d(logTag, "AudioEffect AGC failed ! android sdk version low!");
            }
        } else {
            StarLog.d(logTag, "AudioEffect AGC not support!");
        }
        if (nsSupport == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                        StarLog.d(logTag, "AudioEffect NS success!");
                    } else {
                        StarLog.d(logTag, "AudioEffect NS failed!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "AudioEffect NS Exception!" + e.getMessage());
                }
            } else {
                StarLog.d(logTag, "AudioEffect NS failed ! android sdk version low!");
            }
        } else {
            StarLog.d(logTag, "AudioEffect NS not support!");
        }
    }

    /**
     * Disables each effect inside the try. An IllegalStateException skips the remaining disables,
     * but the finally block still releases every non-null effect and clears its field, so a second
     * call only logs.
     */
    @KeepMe
    public void stopAudioEffect() {
        try {
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.setEnabled(false);
                StarLog.d(logTag, "stop AudioEffect AEC OK!");
            } else {
                StarLog.d(logTag, "stop AudioEffect AEC not support!");
            }
            if (automaticGainControl != null) {
                automaticGainControl.setEnabled(false);
                StarLog.d(logTag, "stop AudioEffect AGC OK!");
            } else {
                StarLog.d(logTag, "stop AudioEffect AGC not support!");
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(false);
                StarLog.d(logTag, "stop AudioEffect NS OK!");
            } else {
                StarLog.d(logTag, "stop AudioEffect NS not support!");
            }
        } catch (IllegalStateException e) {
            StarLog.e(logTag, "AudioEffect setEnabled() in wrong state");
        } finally {
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.release();
                acousticEchoCanceler = null;
            }
            if (automaticGainControl != null) {
                automaticGainControl.release();
                automaticGainControl = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
        }
    }


    /**
     * Finds the live download server for a channel. In scheduled mode it POSTs channelId and
     * userId to the download schedule host. A reply with status 1 carries data with ip and port,
     * which are resolved and stored in the outer fields before the callback runs on this thread.
     * Any other status, a non-200 reply or an exception goes to starLiveVdnError, and the callback
     * is not called. In test mode the test host is resolved and used directly.
     */
    private class StarLiveVdnScheduleConn implements Runnable {
        private IStarCallback callback;
        private String channelId;

        @Override
        public void run() {
            if (!testMode) {
                StringBuffer sb = new StringBuffer();
                try {
                    String strURL = "http://" + liveVdnScheduleHost + ":" + liveVdnSchedulePort;
                    // For channel c9, agent a1 and user u7 the body is channelId=c9&userId=a1_u7.
                    // Values are not URL-encoded.
                    String post = "channelId=" + channelId + "&userId=" + agentId + "_" + userId;
                    StarLog.d(logTag, "====== start request url======" + strURL + "  post:" + post);
                    URL url = new URL(strURL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(post);
                    out.flush();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new
                                InputStreamReader(connection.getInputStream()));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        line = sb.toString();
                        StarLog.d(logTag, "=============VDN_SCHEDULE:" + line);
                        JSONObject json = new JSONObject(line);
                        // A reply without status, or with a status other than 1, is an error. Its
                        // data string, if present, becomes the error payload; otherwise the
                        // generic IO error id is sent.
                        if (!json.has("status") || json.getInt("status") != 1) {
                            StarLog.e(logTag, "=============Exception：数据异常 ");
                            if (json.has("data")) {
                                starLiveVdnError(json.getString("data"));
                            } else {
                                starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                            }
                        } else {
                            json = json.getJSONObject("data");
                            // A name that cannot be resolved throws UnknownHostException, a
                            // subclass of IOException, so it lands in the IOException catch below.
                            liveVdnServerIp = InetAddress.getByName(json.getString("ip")).getHostAddress();
                            liveVdnServerPort = json.getInt("port");
                            StarLog.d(logTag, "Get live vdn server url:" + liveVdnServerIp + ":" + liveVdnServerPort);
                            callback.onResult(true, "", "");
                        }
                    } else {
                        starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                    }
                } catch (
                        ProtocolException e) {
                    // ProtocolException and MalformedURLException are IOException subclasses, so
                    // they must be caught before IOException. All four catches map to the same IO
                    // error id.
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                } catch (
                        MalformedURLException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                } catch (
                        IOException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                }
            } else {
                // Test mode skips HTTP and resolves the test host directly. A failure to resolve
                // reports the same IO error id.
                try {
                    liveVdnServerIp = InetAddress.getByName(liveVdnTestHost).getHostAddress();
                    liveVdnServerPort = liveVdnTestPort;
                    StarLog.d(logTag, "Get live vdn server url:" + liveVdnServerIp + ":" + liveVdnServerPort);
                    callback.onResult(true, "", "");
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveVdnError("STAR_LIVE_VDN_SCHEDULE_ERRID_IO_ERR");
                }
            }

        }

        public StarLiveVdnScheduleConn(String channelId, IStarCallback callback) {
            this.callback = callback;
            this.channelId = channelId;
        }
    }

    /**
     * Same flow as the download scheduler, but the body carries only userId, and results go to the
     * liveSrcServer fields and to starLiveSrcError.
     */
    private class StarLiveSrcScheduleConn implements Runnable {
        private IStarCallback callback;

        @Override
        public void run() {
            if (!testMode) {
                StringBuffer sb = new StringBuffer();
                try {
                    String strURL = "http://" + liveSrcScheduleHost + ":" + liveSrcSchedulePort;
                    // For agent a1 and user u7 the body is userId=a1_u7.
                    String post = "userId=" + agentId + "_" + userId;
                    StarLog.d(logTag, "====== start request url======" + strURL + "  post:" + post);
                    URL url = new URL(strURL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(post);
                    out.flush();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new
                                InputStreamReader(connection.getInputStream()));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        line = sb.toString();
                        StarLog.d(logTag, "=============SRC_SCHEDULE:" + line);
                        JSONObject json = new JSONObject(line);
                        if (!json.has("status") || json.getInt("status") != 1) {
                            StarLog.e(logTag, "=============Exception：数据异常 ");
                            if (json.has("data")) {
                                starLiveSrcError(json.getString("data"));
                            } else {
                                starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                            }
                        } else {
                            json = json.getJSONObject("data");
                            liveSrcServerIp = InetAddress.getByName(json.getString("ip")).getHostAddress();
                            liveSrcServerPort = json.getInt("port");
                            StarLog.d(logTag, "Get live src server url:" + liveSrcServerIp + ":" + liveSrcServerPort);
                            callback.onResult(true, "", "");
                        }
                    } else {
                        starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                    }
                } catch (
                        ProtocolException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                } catch (
                        MalformedURLException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                } catch (
                        IOException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                }
            } else {
                try {
                    liveSrcServerIp = InetAddress.getByName(liveSrcTestHost).getHostAddress();
                    liveSrcServerPort = liveSrcTestPort;
                    StarLog.d(logTag, "Get live src schedule url:" + liveSrcServerIp + ":" + liveSrcServerPort);
                    callback.onResult(true, "", "");
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    starLiveSrcError("STAR_LIVE_SRC_SCHEDULE_ERRID_IO_ERR");
                }
            }

        }

        public StarLiveSrcScheduleConn(IStarCallback callback) {
            this.callback = callback;
        }
    }


    /**
     * POSTs userIdentity and authKey to the login host over HTTPS and returns {code, data}. Status
     * 1 gives code 0, stores data as starToken and saves it to preferences. Any other status, a
     * non-200 reply or an exception gives code -1 and clears starToken; data then holds the
     * server's data, Unknow Error, NetWork Error or the exception name.
     */
    private JSONObject loginStarServer() {
        JSONObject retJSON = new JSONObject();
        StringBuffer sb = new StringBuffer();
        try {

            String strURL = "https://" + loginHost + ":" + loginPort;
            String post = "userId=" + userIdentity + "&authKey=" + authKey;
            // The logged body leaves out authKey.
            StarLog.d(logTag, "====== start request url======" + strURL + "  post:userId=" + userIdentity);
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(post);
            out.flush();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new
                        InputStreamReader(connection.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                line = sb.toString();
                StarLog.d(logTag, "=============loginStarServer: response received");
                JSONObject json = new JSONObject(line);
                int status = Integer.parseInt(json.getString("status"));
                if (status != 1) {
                    starToken = "";
                    String data = json.has("data") ? json.getString("data") : "Unknow Error";
                    retJSON.put("code", -1);
                    retJSON.put("data", data);
                } else { //success
                    starToken = json.getString("data");
                    // Saving keeps the token in preferences; reLogin and logoutAndStop overwrite
                    // it with the empty string.
                    savePreference("starToken", starToken);
                    retJSON.put("code", 0);
                    retJSON.put("data", "Login success");
                }
            } else {
                starToken = "";
                retJSON.put("code", -1);
                retJSON.put("data", "NetWork Error");
                return retJSON;
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
            StarLog.d(logTag, "=============Exception: " + e.toString());
            starToken = "";
            try {
                retJSON.put("code", -1);
                retJSON.put("data", "ProtocolException");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return retJSON;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            StarLog.d(logTag, "=============Exception: " + e.toString());
            starToken = "";
            try {
                retJSON.put("code", -1);
                retJSON.put("data", "MalformedURLException");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return retJSON;
        } catch (IOException e) {
            e.printStackTrace();
            StarLog.d(logTag, "=============Exception: " + e.toString());
            starToken = "";
            try {
                retJSON.put("code", -1);
                retJSON.put("data", "IOException");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return retJSON;
        } catch (JSONException e) {
            e.printStackTrace();
            StarLog.d(logTag, "=============Exception: " + e.toString());
            starToken = "";
            try {
                retJSON.put("code", -1);
                retJSON.put("data", "JSONException");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return retJSON;
        }
        return retJSON;
    }

    /**
     * POSTs userIdentity to the schedule host. On status 1, data must be host:port; the host is
     * resolved and stored, with the port, in msgServerHost and msgServerPort. Returns false on any
     * other status, a non-200 reply or any caught exception. For data msg:19903 the port becomes
     * 19903.
     */
    private Boolean requestSchedule() {
        StringBuffer sb = new StringBuffer();
        try {
            String strURL = "http://" + scheduleHost + ":" + schedulePort;
            String post = "userId=" + userIdentity;
            StarLog.d(logTag, "====== start request url======" + strURL + "  post:" + post);
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(post);
            out.flush();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new
                        InputStreamReader(connection.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                line = sb.toString();
                JSONObject json = new JSONObject(line);
                int status = Integer.parseInt(json.getString("status"));
                if (status != 1) {
                    return false;
                } else { //success
                    line = json.getString("data");
                    // getHostAddress stores a numeric address, so msgServerStart receives an IP
                    // even when the server sends a name. An unresolvable name throws
                    // UnknownHostException, which is caught as an IOException.
                    msgServerHost = InetAddress.getByName(line.split(":")[0]).getHostAddress();
                    msgServerPort = Integer.parseInt(line.split(":")[1]);
                    StarLog.d(logTag, "=============sche success: " + msgServerHost + ":" + msgServerPort);
                    return true;
                }
            } else {
                return false;
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Connection sequence run on its own thread. With authKey AUTHKEY-FREE it skips login and
     * scheduling and connects straight to directLinkMsgHost. Otherwise it logs in, repeats the
     * schedule request until it succeeds or isRunning is cleared, and then starts the message
     * server, calling reLogin if that start returns -1.
     */
    private class StarConnection implements Runnable {
        private String authKey;

        @Override
        public void run() {

            // authKey must be non-null here, because equals is called on it.
            if (authKey.equals("AUTHKEY-FREE")) {
                //免签到模式
                if (!isRunning.get()) {
                    return;
                }
                // Free mode sends this fixed literal as the token instead of a login result.
                starToken = "AUTHKEY-FREE";
                StarLog.d(logTag, "start connect to msgServer...");
                try {
                    // Replaces the static host name with its resolved address. If resolution
                    // fails, the unresolved name stays and is still passed to msgServerStart.
                    directLinkMsgHost = InetAddress.getByName(directLinkMsgHost).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                StarLog.d(logTag, "msgServerStart(" + directLinkMsgHost + "," + directLinkMsgPort + "," + agentId + "," + userId + "," + starToken + ")");

                // A fixed four-byte string, built with the platform default charset, is passed to
                // msgServerEmojiTest right before the session starts. The schedule path and the
                // chat room runnable do the same.
                String emoji = new String(new byte[]{
                        (byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x81,
                });
                msgServerEmojiTest(emoji);
                // A return of -1 calls reLogin on this thread, which sleeps and then starts a
                // fresh StarConnection. In this mode success is only logged, not sent as an event.
                int ret = msgServerStart(directLinkMsgHost, directLinkMsgPort, agentId, userId, starToken);
                if (ret == -1) {
                    StarLog.d(logTag, "msgServer..starSocketReLogin.");
                    reLogin();
                } else {
                    StarLog.d(logTag, "msgServer..starSocketLogin.");
                }
                return;
            }
            // Login loop. Code 0 reports success and leaves the loop. Code -1 reports failure and
            // ends the thread. Code -2 retries after retryIntervalMs until maxRetryCount retries
            // are used or isRunning is cleared.
            if (starToken == "") {
                int errId = -1;
                String errMsg = "";
                int retryCount = 0;
                while (true) {
                    JSONObject retJSON = loginStarServer();
                    // A JSONException while reading the result leaves errId and errMsg at their
                    // previous values.
                    try {
                        if (retJSON.has("code")) {
                            errId = retJSON.getInt("code");
                        } else {
                            errId = -1;
                        }
                        if (retJSON.has("data")) {
                            errMsg = retJSON.getString("data");
                        } else {
                            errMsg = "Login Failed";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (errId == 0) {
                        socketCallback.onEvent(SOCK_AGENT_LOGIN_SUCCESS, "");
                        StarLog.d(logTag, "Login starConnect server success");
                        break;
                    } else if (errId == -1) {  //需要退出的错误
                        socketCallback.onEvent(SOCK_AGENT_LOGIN_FAILED, errMsg);
                        return;
                    } else if (errId == -2) {  //无需退出仍需重试
                        if (!isRunning.get()) {
                            return;
                        }
                        if (retryCount == maxRetryCount) {
                            socketCallback.onEvent(SOCK_AGENT_LOGIN_FAILED, errMsg);
                            return;
                        }
                        retryCount++;
                        StarLog.d(logTag, "Login starConnect server failed retry=" + retryCount);
                        try {
                            // An interrupted sleep is reported as a login failure and ends the
                            // thread.
                            Thread.sleep(retryIntervalMs);
                        } catch (Exception e) {
                            e.printStackTrace();
                            StarLog.e("Exception", e.getMessage());
                            socketCallback.onEvent(SOCK_AGENT_LOGIN_FAILED, errMsg);
                            return;
                        }
                    }
                }
            } else {
                // A token that is already present skips the HTTP login and reports success at
                // once.
                StarLog.d(logTag, "Has been logined before");
                socketCallback.onEvent(SOCK_AGENT_LOGIN_SUCCESS, "");
            }
            StarLog.d(logTag, "msgServer..isRunningAtom=" + isRunning);
            // Checked again so a logoutAndStop during login stops the thread before scheduling.
            if (!isRunning.get()) {
                return;
            }
            // Retries scheduling with no count limit while isRunning stays true, sending
            // SOCK_CONN_IS_OFFLINE and sleeping retryIntervalMs after each failure. Two failures
            // followed by a success give two OFFLINE events and about six seconds of delay.
            // Clearing isRunning ends the loop at the next failure.
            int retryCount = 0;
            while (!requestSchedule()) {
                if (isRunning.get()) {
                    retryCount++;
                    socketCallback.onEvent(SOCK_CONN_IS_OFFLINE, null);
                    StarLog.e(logTag, "Request schedule server failed retry=" + retryCount);
                    try {
                        Thread.sleep(retryIntervalMs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StarLog.e("Exception", e.getMessage());
                        socketCallback.onEvent(SOCK_AGENT_LOGIN_FAILED, null);
                        return;
                    }
                } else {
                    return;
                }
            }
            StarLog.d(logTag, "Req shedule server success,msgServer add = " + msgServerHost + ":" + msgServerPort);
            if (!isRunning.get()) {
                return;
            }

            StarLog.d(logTag, "start connect to msgServer...");

            StarLog.d(logTag, "msgServerStart(" + msgServerHost + "," + msgServerPort + "," + agentId + "," + userId + ")");
            String emoji = new String(new byte[]{
                    (byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x81,
            });
            msgServerEmojiTest(emoji);
            // On success SOCK_AGENT_LOGIN_SUCCESS is sent again here. A normal connect that went
            // through the HTTP login therefore delivers it twice, once after login and once now.
            int ret = msgServerStart(msgServerHost, msgServerPort, agentId, userId, starToken);
            if (ret == -1) {
                StarLog.d(logTag, "msgServer..starSocketReLogin.");
                reLogin();
            } else {
                StarLog.d(logTag, "msgServer..starSocketLoginSuccess.");
                socketCallback.onEvent(SOCK_AGENT_LOGIN_SUCCESS, "");
            }
        }

        public StarConnection(String authKey) {
            this.authKey = authKey;
        }
    }


    public void logout() {
        logoutAndStop();
    }

    /**
     * Clears the token in memory and in preferences, stops the message server and blocks the
     * calling thread for retryIntervalMs. It then calls startConnect with the stored credentials
     * and a null context, which keeps the existing one. startConnect sets isRunning back to true,
     * so this restarts even after logoutAndStop. An interrupted sleep sends
     * SOCK_AGENT_LOGIN_FAILED and skips the reconnect.
     */
    public void reLogin() {
        StarLog.d(logTag, "starSock need reLogin!");
        starToken = "";
        savePreference("starToken", "");
        msgServerStop();
        try {
            Thread.sleep(retryIntervalMs);
        } catch (Exception e) {
            e.printStackTrace();
            StarLog.e("Exception", e.getMessage());
            socketCallback.onEvent(SOCK_AGENT_LOGIN_FAILED, null);
            return;
        }
        startConnect(null, this.agentId, this.userId, this.authKey);
    }

    /**
     * 断开连接
     */
    public void logoutAndStop() {
        StarLog.d(logTag, "退出时，清除starToken");
        // Clearing isRunning first lets a running StarConnection stop at its next check; an HTTP
        // request already in progress still finishes. The token is wiped in memory and in
        // preferences before the native session is stopped.
        isRunning.set(false);
        starToken = "";
        savePreference("starToken", "");
        msgServerStop();
    }

    /**
     * Each group wrapper records requestIndex in its kind's *ReqIndex field before the native call
     * and increments it afterwards, so the reply handler can match the latest request. The native
     * return value is discarded, and the reserved argument is passed as null.
     */
    public void createGroup(String groupName) {
        createGroupReqIndex = requestIndex;
        applyCreateGroup(requestIndex, null, groupName);
        requestIndex++;
    }

    /**
     * extra is passed as null, and addUserReqIndex tracks only the most recent add.
     */
    public void addUserToGroup(String groupId, String userId) {
        addUserReqIndex = requestIndex;
        applyAddUserToGroup(requestIndex, groupId, userId, null);
        requestIndex++;
    }

    /**
     * Only the most recent removal's reply is reported.
     */
    public void removeUserFromGroup(String groupId, String userId) {
        removeUserReqIndex = requestIndex;
        applyRemoveUserToGroup(requestIndex, groupId, userId);
        requestIndex++;
    }

    /**
     * Only the most recent list query's reply is reported.
     */
    public void getGroupList() {
        groupListReqIndex = requestIndex;
        applyGetGroupList(requestIndex);
        requestIndex++;
    }

    /**
     * Only the most recent member query's reply is reported.
     */
    public void getUserList(String groupId) {
        groupMemberReqIndex = requestIndex;
        applyGetUserList(requestIndex, groupId);
        requestIndex++;
    }

    /**
     * Only the most recent delete's reply is reported.
     */
    public void deleteGroup(String groupId) {
        delGroupReqIndex = requestIndex;
        applyDelGroup(requestIndex, groupId);
        requestIndex++;
    }

    /**
     * Push ignore requests carry no index. Their result comes to starSocketSetPushIgnoreFin or
     * starSocketUnsetPushIgnoreFin.
     */
    public void setGroupPushIgnore(String groupId) {
        applySetGroupPushIgnore(groupId);
    }
    public void unsetGroupPushIgnore(String groupId) {
        applyUnsetGroupPushIgnore(groupId);
    }

    /**
     * Null frames, and frames whose array length differs from dataLength, are dropped silently.
     * isBig is a Boolean and is unboxed, so null throws NullPointerException; true maps to 1 and
     * false to 0.
     */
    public void pushVideoRaw(Boolean isBig, byte[] data,int dataLength,int oId) {
        if (data != null && data.length == dataLength) {
            StarLog.v(logTag, ".=====pushVideoRaw=====  isBig:" + isBig +" dataLen = " + data.length+" oid = "+oId );
            interface_insertVideoRaw(data, dataLength,isBig ? 1:0, oId);
        }
    }

    /**
     * Passes the whole array with its own length and a fixed format argument; a null frame is
     * dropped.
     */
    public void pushVideoPreview(int isBig,int width,int height,byte[] data,int oid) {
        if (data != null) {
            StarLog.v(logTag, ".=====pushVideoPreview=====  isBig:" + isBig + " dataLen = " + data.length+" oid = "+oid);
            interface_insertPreviewRawNv12(isBig,data, data.length,width, height, 23, oid);
        }
    }

    /**
     * Sends the JSON body into the current chat room. A return of 0 sends SEND_MSG_OK and anything
     * else sends SEND_MSG_FAILED, both with msgIndex as payload.
     */
    public void sendChatMessage(XHIMMessage msg) {
        int code = sendChat(msg.toJson());
        if (code == 0) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SEND_MSG_OK, msg.msgIndex);
        } else {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SEND_MSG_FAILED, msg.msgIndex);
        }

    }

    /**
     * Private message to one room member, reported with the same event names as sendChatMessage.
     */
    public void sendPrivateMessage(String roomUserId, XHIMMessage msg) {
        int code = sendPrivateChat(roomUserId, msg.toJson());
        if (code == 0) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SEND_MSG_OK, msg.msgIndex);
        } else {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SEND_MSG_FAILED, msg.msgIndex);
        }
    }

    /**
     * Each call starts its own thread running one StarChatRoomScheduleConn.
     */
    private void startChatRoomSchedule(String action, String roomIdorName,int roomType) {
        StarChatRoomScheduleConn conn = new StarChatRoomScheduleConn(action, roomIdorName,roomType);
        Thread t = new Thread(conn);
        t.start();
    }


    /**
     * Finds the chat room server, then joins or creates a room on this background thread. In
     * scheduled mode it POSTs userIdentity to the chat room schedule host and expects data as a
     * host:port string, unlike the ip and port object the live schedulers read. Test mode uses
     * chatRoomTestHost directly. Any failure sends STAR_CHATROOM_EVENT_ERROR with
     * IO_ERR_CHATROOM_SCHEDULE.
     */
    private class StarChatRoomScheduleConn implements Runnable {
        String action;
        String joinRoomId;
        String createRoomName;
        int createRoomType;

        @Override
        public void run() {
            if (!testMode) {
                StringBuffer sb = new StringBuffer();
                try {
                    String strURL = "http://" + chatRoomScheduleHost + ":" + chatRoomSchedulePort;
                    String post = "userId=" + userIdentity;
                    StarLog.d(logTag, "====== start request url======" + strURL + "  post:" + post);
                    URL url = new URL(strURL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(post);
                    out.flush();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new
                                InputStreamReader(connection.getInputStream()));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        line = sb.toString();
                        StarLog.d(logTag, "=============chatroomServer:" + line);
                        JSONObject json = new JSONObject(line);
                        if (!json.has("status") || json.getInt("status") != 1) {
                            StarLog.e(logTag, "=============Exception：数据异常 ");
                            chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                        } else { //success
                            line = json.getString("data");
                            // For data room:19905 the host is resolved to a numeric address and
                            // the port is parsed as 19905.
                            String chatRoomServerIP = InetAddress.getByName(line.split(":")[0]).getHostAddress();
                            int chatRoomServerPort = Integer.parseInt(line.split(":")[1]);
                            StarLog.d(logTag, "Get liveRoom server url:" + chatRoomServerIP + ":" + chatRoomServerPort);

                            String emoji = new String(new byte[]{
                                    (byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x81,
                            });
                            chatroomEmojiTest(emoji);
                            // An action matching neither name does nothing after scheduling.
                            if (action.equals(joinRoomAction)) {
                                joinChatRoom(chatRoomServerIP, chatRoomServerPort, agentId, userId, starToken, joinRoomId);
                            } else if (action.equals(createRoomAction)) {
                                // Room creation passes the room type and the fixed member limit of
                                // 100.
                                createChatRoom(chatRoomServerIP, chatRoomServerPort, agentId, userId, starToken, createRoomType,chatRoomMemberLimit, createRoomName);
                            }
                        }
                    } else {
                        chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                } catch (IOException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                }
            } else {
                // Test mode skips HTTP and resolves the chat room test host; a resolve failure
                // sends the schedule error event.
                try {
                    String chatRoomServerIP = InetAddress.getByName(chatRoomTestHost).getHostAddress();
                    int chatRoomServerPort = chatRoomTestPort;
                    StarLog.d(logTag, "Get liveRoom server url:" + chatRoomServerIP + ":" + chatRoomServerPort);
                    String emoji = new String(new byte[]{
                            (byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x81,
                    });
                    chatroomEmojiTest(emoji);
                    if (action.equals(joinRoomAction)) {
                        joinChatRoom(chatRoomServerIP, chatRoomServerPort, agentId, userId, starToken, joinRoomId);
                    } else if (action.equals(createRoomAction)) {
                        createChatRoom(chatRoomServerIP, chatRoomServerPort, agentId, userId, starToken,createRoomType, chatRoomMemberLimit, createRoomName);
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    StarLog.e(logTag, "=============Exception: " + e.toString());
                    chatRoomError(IO_ERR_CHATROOM_SCHEDULE);
                }
            }

        }

        /**
         * A join stores only the room id, and any other action stores the name and type, so the
         * roomType of -1 that joinChatRoomSchedule passes is not stored.
         */
        public StarChatRoomScheduleConn(String action, String roomIdorName,int roomType) {
            this.action = action;
            if (this.action.equals(joinRoomAction)) {
                this.joinRoomId = roomIdorName;
            } else {
                this.createRoomName = roomIdorName;
                this.createRoomType = roomType;
            }
        }
    }

    /**
     * Goes through scheduling first, so createChatRoom runs only once a chat room server address
     * is known.
     */
    public void createRoom(String roomName,int roomType) {
        startChatRoomSchedule(createRoomAction, roomName,roomType);
    }

    public void joinChatRoomSchedule(String roomId) {
        startChatRoomSchedule(joinRoomAction, roomId,-1);
    }

    public void stopChatRoomSession() {

        stopChatRoomConnection();

    }

    /**
     * The chat room handlers from here on check socketCallback for null before sending, unlike
     * most handlers above.
     */
    @KeepMe
    public void delFromChatRoomListOK(String flag) {
        StarLog.d(logTag, "========deleteFromChatroomListOK=============" + flag);
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_DELETE_FROM_LIST_OK, flag);
        }
    }

    @KeepMe
    public void delFromChatRoomListFailed(String flag) {
        StarLog.d(logTag, "========deleteFromChatroomListOK=============" + flag);
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_DELETE_FROM_LIST_FAILED, flag);
        }
    }

    @KeepMe
    public void saveToChatRoomListOK(String data) {
        StarLog.d(logTag, "========saveToChatroomListOK=============" + data);
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SAVE_TO_LIST_OK, data);
        }
    }

    @KeepMe
    public void saveToChatRoomListFailed(String data) {
        StarLog.d(logTag, "========saveToChatRoomListFailed=============" + data);
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SAVE_TO_LIST_FAILED, data);
        }
    }

    /**
     * The payload is roomId and count joined with a colon, such as r1:12.
     */
    @KeepMe
    public void getRoomOnlineNumber(String roomId, int onlineNumber) {
        StarLog.d(logTag, "========getRoomOnlineNumber=============");
        StarLog.d(logTag, roomId + ":" + onlineNumber);
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_GET_ONLINE_NUMBER, roomId + ":" + onlineNumber);
        }
    }

    /**
     * A list equal to the text null is reported as QUERY_ALL_LIST_FAILED with the text null as
     * payload. Any other text, including an empty one, is forwarded as OK.
     */
    @KeepMe
    public void chatroomQueryAllListOK(String roomList) {
        StarLog.d(logTag, "========chatroomQueryAllListOK=============");
        if (!roomList.equals("null")) {
            StarLog.d(logTag, roomList);
            if (socketCallback != null) {
                socketCallback.onEvent(STAR_CHATROOM_EVENT_QUERY_ALL_LIST_OK, roomList);
            }
        } else {
            StarLog.d(logTag, "null");
            if (socketCallback != null) {
                socketCallback.onEvent(STAR_CHATROOM_EVENT_QUERY_ALL_LIST_FAILED, "null");
            }
        }


    }

    /**
     * The payload is roomId and code joined with a colon, such as r1:0.
     */
    @KeepMe
    public void chatroomCreateOK(String roomId, int code) {
        StarLog.d(logTag, "========chatroomCreateOK=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_CREATE_OK, roomId + ":" + code);
        }
    }

    @KeepMe
    public void chatroomCreateFailed(String roomId) {
        StarLog.e(logTag, "========chatroomCreateFailed=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_CREATE_FAILED, roomId);
        }
    }

    @KeepMe
    public void chatroomJoinOK(String roomId, int code) {
        StarLog.d(logTag, "========chatroomJoinOK=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_JION_OK, roomId + ":" + code);
        }
    }

    /**
     * The failure payload joins roomId and code with a colon.
     */
    @KeepMe
    public void chatroomJoinFailed(String roomId, String code) {
        StarLog.e(logTag, "========chatroomJoinFailed=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_JOIN_FAILED, roomId + ":" + code);
        }
    }

    /**
     * Sends the same event as chatRoomErr. This one is used by StarChatRoomScheduleConn for
     * schedule failures.
     */
    public void chatRoomError(String error) {
        StarLog.e(logTag, "========starChatRoomError=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_ERROR, error);
        }
    }

    @KeepMe
    public void chatRoomErr(String error) {
        StarLog.e(logTag, "========chatRoomErr=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_ERROR, error);
        }
    }

    @KeepMe
    public void chatroomDeleteOK(String roomId) {
        StarLog.d(logTag, "========chatroomDeleteOK=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_DELETE_OK, roomId);
        }
    }

    /**
     * The payload joins roomId and errId with a colon.
     */
    @KeepMe
    public void chatroomDeleteFailed(String roomId, String errId) {
        StarLog.e(logTag, "========chatroomDeleteFailed=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_DELETE_FAILED, roomId + ":" + errId);
        }

    }

    /**
     * Ids containing APPID-FREE_ are cut to the second piece of an underscore split, so
     * APPID-FREE_u7 becomes u7 while APPID-FREE_u_7 becomes u. The payload is userId:duration.
     */
    @KeepMe
    public void chatroomBanToSendMsgOK(String userId, int duration) {
        StarLog.d(logTag, "========chatroomBanToSendMsgOK=============");
        if (userId.indexOf("APPID-FREE_") != -1) {
            String[] uids = userId.split("_");
            userId = uids[1];
        }
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_BAN_USER_OK, userId + ":" + duration);
        }
    }

    /**
     * Same id trimming as the OK handler; the payload is userId:duration:errId.
     */
    @KeepMe
    public void chatroomBanToSendMsgFailed(String userId, int duration, String errId) {
        StarLog.e(logTag, "========chatroomBanToSendMsgFailed=============");
        if (userId.indexOf("APPID-FREE_") != -1) {
            String[] uids = userId.split("_");
            userId = uids[1];
        }
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_BAN_USER_FAILED, userId + ":" + duration + ":" + errId);
        }
    }

    /**
     * Same id trimming; the payload is the trimmed userId alone.
     */
    @KeepMe
    public void chatroomKickOutOK(String userId) {
        StarLog.d(logTag, "========chatroomKickOutOK=============");
        if (userId.indexOf("APPID-FREE_") != -1) {
            String[] uids = userId.split("_");
            userId = uids[1];
        }
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_KICK_OUT_OK, userId);
        }
    }

    /**
     * Same id trimming; the payload is userId:errId.
     */
    @KeepMe
    public void chatroomKickOutFailed(String userId, String errId) {
        StarLog.e(logTag, "========chatroomKickOutFailed=============");
        if (userId.indexOf("APPID-FREE_") != -1) {
            String[] uids = userId.split("_");
            userId = uids[1];
        }
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_KICK_OUT_FAILED, userId + ":" + errId);
        }
    }

    /**
     * duration is forwarded unchanged as an int payload.
     */
    @KeepMe
    public void chatroomSendMsgBanned(int duration) {
        StarLog.d(logTag, "========chatroomSendMsgBanned=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SELF_BANNED, duration);
        }
    }

    @KeepMe
    public void chatroomSendMsgNoFee() {
        StarLog.d(logTag, "========chatroomSendMsgNoFee=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SEND_MSG_NO_FEE, null);
        }
    }

    @KeepMe
    public void chatroomStopOK() {
        StarLog.d(logTag, "========chatroomStopOK=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_STOP_OK, null);
        }
    }

    @KeepMe
    public void chatroomKickedOut() {
        StarLog.d(logTag, "========chatroomKickedOut=============");
        if (socketCallback != null) {
            socketCallback.onEvent(STAR_CHATROOM_EVENT_SELF_KICKED, null);
        }
    }

    /**
     * The handler receives no timestamp, so the message is parsed with the current time. Type 0
     * goes to onControlMessage and type 1 to STAR_CHATROOM_EVENT_REV_MSG with the XHIMMessage as
     * payload. Other types and parse failures are dropped.
     */
    @KeepMe
    public void chatroomGetNewMsg(String sender, String msg) {
        StarLog.d(logTag, "=====chatroomGetNewMsg=========");
        XHIMMessage message = StarIMMessageReader.parse(msg, System.currentTimeMillis());
        if (message != null) {
            if (socketCallback != null) {
                message.fromId = sender;
                switch (message.type) {
                    case 0:
                        socketCallback.onControlMessage(message);
                        break;
                    case 1:
                        socketCallback.onEvent(STAR_CHATROOM_EVENT_REV_MSG, message);
                        break;
                }
            }
        }
    }

    /**
     * Same dispatch as chatroomGetNewMsg, but type 1 is sent as
     * STAR_CHATROOM_EVENT_REV_PRIVATE_MSG.
     */
    @KeepMe
    public void chatroomGetNewPrivateMsg(String sender, String msg) {
        StarLog.d(logTag, "========chatroomGetNewPrivateMsg=============");
        XHIMMessage message = StarIMMessageReader.parse(msg, System.currentTimeMillis());
        if (message != null) {
            if (socketCallback != null) {
                message.fromId = sender;
                switch (message.type) {
                    case 0:
                        socketCallback.onControlMessage(message);
                        break;
                    case 1:
                        socketCallback.onEvent(STAR_CHATROOM_EVENT_REV_PRIVATE_MSG, message);
                        break;
                }
            }
        }
    }

}
