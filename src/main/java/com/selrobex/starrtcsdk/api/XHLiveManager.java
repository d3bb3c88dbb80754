/*
 * Runs one live session at a time, as broadcaster (uploader) or viewer, on top of SelroBexCore,
 * and exposes it through a process-wide singleton. Each request such as createLive, startLive,
 * watchLive, leaveLive or a role change stores its IXHResultCallback in callbackMap under a fixed
 * key and then asks the core to act. The core answers asynchronously through the IStarLiveListener
 * installed in addListener, which completes the stored callback and removes its key. A live ID is
 * either 16 characters (channel only) or 32 characters (channel followed by chatroom), and that
 * length decides whether a chatroom is joined first. A role change is a stop followed by a rejoin,
 * steered by isChanging, isUploader and needMatch, while liveUserInfos tracks the uploaders
 * currently in the channel.
 */
package com.selrobex.starrtcsdk.api;

import android.content.Context;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.apiInterface.IXHLiveManager;
import com.selrobex.starrtcsdk.apiInterface.IXHLiveManagerListener;
import com.selrobex.starrtcsdk.apiInterface.IXHRealtimeDataSender;
import com.selrobex.starrtcsdk.apiInterface.IXHResultCallback;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.im.listener.IStarLiveListener;
import com.selrobex.starrtcsdk.core.im.message.StarIMMessageBuilder;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.live.StarLiveUserInfo;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.pusher.IVideoSrcChooser;
import com.selrobex.starrtcsdk.core.pusher.IXHRecorder;
import com.selrobex.starrtcsdk.core.pusher.StarVideoPusher;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the realtime data sender and the video source chooser for its own session, so one
 * object owns the pusher, the recorder and the per-session IDs.
 */
@KeepMe
public class XHLiveManager implements IXHLiveManager, IXHRealtimeDataSender, IVideoSrcChooser {
    /**
     * Created lazily by getInstance and set back to null by clear, so the next getInstance builds
     * a fresh manager.
     */
    private static XHLiveManager instance;
    private Context theContext;
    private final String TAG = "XHLiveManager";
    /**
     * Receives member, actor, error and realtime-data events; the core listener calls it without a
     * null check, so addListener must have run with a real listener first.
     */
    IXHLiveManagerListener liveManagerListener;
    /**
     * Repeating task created by startConnectChannel and cancelled on leave or on an unrequested
     * stop.
     */
    TimerTask onLineTimerTask;
    Timer onLineTimer;
    XHLiveItem createInfo;
    String theChatroomID;
    String theChannelID;
    /**
     * The full ID of the current session: the one passed to startLive or watchLive, or the channel
     * plus chatroom concatenation built in onCreateChannelComplete.
     */
    String theLiveID;
    /**
     * Decides which pending callbacks onJoinOK completes and whether startConnectChannel joins as
     * uploader or viewer.
     */
    Boolean isUploader = false;
    /**
     * True from changeToBroadcaster or changeToAudience until the rejoin's onJoinOK, or until a
     * join or init failure; while set, onStopOK rejoins instead of treating the stop as a leave or
     * an error.
     */
    AtomicBoolean isChanging = new AtomicBoolean(false);
    /**
     * Set to true by applyToBroadcaster and inviteToBroadcaster; nothing in this class resets
     * them.
     */
    AtomicBoolean isApplying = new AtomicBoolean(false);
    AtomicBoolean isInviting = new AtomicBoolean(false);
    /**
     * True for 16-character IDs; then init and watch go straight to the channel, and leaveLive
     * does not leave a chatroom.
     */
    AtomicBoolean withoutChatroom = new AtomicBoolean(false);
    private StarVideoPusher pusher;
    private IXHRecorder recorder;
    /**
     * Holds the last join error and is reset after every onStopOK.
     */
    String lastError = "unknow error";
    /**
     * Media type handed to the core and the pusher at the next startLive; it is not applied to a
     * session already running.
     */
    private XHConstants.XHRtcMediaTypeEnum mediaTypeEnum = XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO;
    TimerTask matchTimerTask;
    Timer matchTimer;
    /**
     * Set by a role change and cleared by the match task, so uploaders are collected into
     * codecMatchIds only in that window.
     */
    Boolean needMatch = false;
    /**
     * Debounced codec match after a role change. Each call restarts a 500 ms timer, so the match
     * runs once, 500 ms after the last ID was added to codecMatchIds. It does nothing unless
     * changeToBroadcaster or changeToAudience has set needMatch.
     */
    final void startMatchTimer(){
        if(!needMatch) {
            return;
        }
        // Cancelling the pending timer before scheduling a new one is what makes the match wait
        // for a quiet period instead of running once per added ID.
        if(matchTimer != null){
            matchTimer.cancel();matchTimer=null;
            matchTimerTask.cancel();matchTimerTask=null;
        }
        matchTimer = new Timer();
        matchTimerTask = new TimerTask() {
            @Override
            public void run() {
                // With exactly two IDs the pair is matched only if the local user is one of them;
                // for example [me, A] calls matchCodec(me, A), while [A, B] does nothing.
                if (codecMatchIds.size() == 2) {
                    StarLog.d(TAG,"needCodec "+codecMatchIds.get(0)+","+core.getUserId());
                    if(codecMatchIds.get(0).equals(core.getUserId()) || codecMatchIds.get(1).equals(core.getUserId())) {
                        core.matchCodec((String) codecMatchIds.get(0),(String) codecMatchIds.get(1));
                    }
                } else if (codecMatchIds.size() > 2) {
                    StarLog.d(TAG,"needCodec "+codecMatchIds.get(0)+","+core.getUserId());
                    if(codecMatchIds.get(0).equals(core.getUserId()) || codecMatchIds.get(1).equals(core.getUserId())) {
                        core.matchCodec((String) codecMatchIds.get(0),(String) codecMatchIds.get(codecMatchIds.size()-1));
                    }
                }
                // This runs on the Timer thread and shares needMatch and codecMatchIds with the
                // listener callbacks without locking.
                needMatch = false;
                matchTimerTask = null;
                matchTimer = null;
            }
        };
        matchTimer.schedule(matchTimerTask,500);
    }
    /**
     * Set to null by clear; any call on this manager after clear fails.
     */
    SelroBexCore core;
    /**
     * Pending result callbacks keyed by operation name, with the member ID or message index
     * appended for per-member and per-message operations; a second call with the same key replaces
     * the earlier callback.
     */
    Map callbackMap;
    /**
     * IDs collected for codec matching. The local user is added on joining during a role change,
     * and other uploaders are added while needMatch is set. Each role change starts it empty.
     */
    ArrayList codecMatchIds = new ArrayList<>();
    /**
     * StarLiveUserInfo entries for the uploaders in the channel; onAddUploader treats the entry at
     * index 0 as the big view.
     */
    ArrayList liveUserInfos;
    /**
     * Private so that getInstance is the only way to get a manager.
     */
    private XHLiveManager() {
        core=SelroBexCore.getInstance();
        callbackMap = new HashMap();
        liveUserInfos = new ArrayList();
    }
    public static XHLiveManager getInstance() {
        if (instance == null) {
            instance = new XHLiveManager();
        }
        return instance;
    }

    /**
     * Keeps the application context, which startLive passes to each new StarVideoPusher; call it
     * before startLive.
     */
    public void setContext(Context c){
        theContext=c.getApplicationContext();
    }
    /**
     * Must run before any session call, because it initialises the core live module and installs
     * the core listeners that complete every pending callback; calling it again replaces both the
     * listener and the core handlers.
     */
    @Override
    public void addListener(IXHLiveManagerListener listener) {
        this.liveManagerListener = listener;
        core.initLiveModule();
        core.setLiveListener(new IStarLiveListener() {
            @Override
            public void onChannelClosed() {
                StarLog.d(TAG,"onChannelClosed ");
                leaveLive(new IXHResultCallback() {
                    @Override
                    public void success(Object data) {}
                    @Override
                    public void failed(String errMsg) {}
                });
            }

            @Override
            public void onMembersUpdated(int count) {
                StarLog.d(TAG,"onChannelClosed ");
                liveManagerListener.onMembersUpdated(count);
            }

            // Reached after a first join and also after the rejoin of a role change; the role in
            // isUploader selects which pending callbacks are completed.
            @Override
            public void onJoinOK(String channelId) {
                StarLog.d(TAG,"onJoinOK "+channelId);
                if(isUploader){
                    if(callbackMap.containsKey("startLive")) {
                        ((IXHResultCallback) callbackMap.get("startLive")).success(channelId);
                        callbackMap.remove("startLive");
                    }
                    if(callbackMap.containsKey("changeToBroadcaster")) {
                        ((IXHResultCallback) callbackMap.get("changeToBroadcaster")).success(channelId);
                        callbackMap.remove("changeToBroadcaster");
                    }
                    // The local ID goes into codecMatchIds too, so the codec match can tell whether
                    // this client is one of the pair.
                    if(isChanging.get()) {
                        codecMatchIds.add(core.getUserId());
                    }
                    // The local broadcaster is recorded with the core's upId, so changeToBig and
                    // changeToSmall also work for the local user.
                    StarLiveUserInfo userInfo=new StarLiveUserInfo();
                    userInfo.upId=core.getUpId();
                    userInfo.userId=core.getUserId();
                    liveUserInfos.add(userInfo);
                    liveManagerListener.onActorJoined(theLiveID,core.getUserId());
                }else{
                    if(callbackMap.containsKey("watchLive")) {
                        ((IXHResultCallback) callbackMap.get("watchLive")).success(theChannelID+theChatroomID);
                        callbackMap.remove("watchLive");
                    }
                    if(callbackMap.containsKey("changeToAudience")) {
                        ((IXHResultCallback) callbackMap.get("changeToAudience")).success(theChannelID+theChatroomID);
                        callbackMap.remove("changeToAudience");
                    }
                }
                // The rejoin ends a role change; a later stop is a leave or an error again.
                isChanging.set(false);
            }

            // Called for each uploader the core reports, including ones already known after a
            // rejoin.
            @Override
            public void onAddUploader(JSONObject jsonObject) {
                StarLog.d(TAG,"onAddUploader "+jsonObject.toString());
                try {
                    String memberID = jsonObject.getString("userId");
                    int upId = jsonObject.getInt("upId");
                    if (needMatch) {
                        codecMatchIds.add(memberID);
                        startMatchTimer();
                    }
                    // A known member is not added twice; its stored player is attached again, as
                    // big when it is the first entry, and onActorJoined is not repeated.
                    for(int i=0;i<liveUserInfos.size();i++){
                        if(((StarLiveUserInfo)liveUserInfos.get(i)).userId.equals(memberID)){
                            attachPlayerView(memberID,((StarLiveUserInfo)liveUserInfos.get(i)).player,i==0);
                            return;
                        }
                    }
                    // A new member is recorded with its upId and announced to the listener; JSON
                    // missing userId or upId is only logged.
                    StarLiveUserInfo userInfo=new StarLiveUserInfo();
                    userInfo.upId=upId;
                    userInfo.userId=memberID;
                    liveUserInfos.add(userInfo);
                    liveManagerListener.onActorJoined(theLiveID,memberID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Result of createLive; msg carries the new channel ID on success and the error text
            // on failure.
            @Override
            public void onCreateChannelComplete(boolean success, String msg) {
                StarLog.d(TAG,"createChannelComplete "+success+msg);
                if(success){
                    theChannelID=msg;
                    if(callbackMap.containsKey("createLive")) {
                        IXHResultCallback cb = (IXHResultCallback) callbackMap.get("createLive");
                        // Concatenates the new channel ID with whatever theChatroomID holds at
                        // this moment to form the live ID handed to the caller.
                        theLiveID=theChannelID+theChatroomID;
                        cb.success(theLiveID);
                    }else{
                        // With no pending createLive callback the event is dropped, and theLiveID
                        // is not updated.
                        return;
                    }
                }else{
                    if(callbackMap.containsKey("createLive")) {
                        ((IXHResultCallback) callbackMap.get("createLive")).failed(msg);
                    }else{
                        return;
                    }
                }
                callbackMap.remove("createLive");
            }

            @Override
            public void onRealtimeDataReceived(byte[] bytes, String fromId) {
                StarLog.d(TAG,"onRevRealtimeData "+bytes+fromId);
                liveManagerListener.onReceiveRealtimeData(bytes,fromId);
            }

            @Override
            public void onNetworkBad() {
                StarLog.d(TAG,"onNetworkBad ");
            }

            // One event covers three cases: the first half of a role change, a requested leave,
            // and a stop nobody asked for.
            @Override
            public void onStopOK(int reason) {
                StarLog.d(TAG,"onStopOK ");
                if(isChanging.get()) {
                    // A new broadcaster goes through startLive again with no callback, so the
                    // pusher is rebuilt and onInitComplete, still seeing isChanging, joins as
                    // uploader; a new viewer rejoins directly.
                    if(isUploader) {
                        startLive(theLiveID,null);
                    }else{
                        core.joinChannelAsViewer(BusinessIndexUtils.getBusinessIndex(theLiveID),theChannelID);
                    }
                }else{
                    // For a requested leave the callback completes here only when there is no
                    // chatroom; otherwise it stays pending in callbackMap.
                    if(callbackMap.containsKey("leaveLive")){
                        theChannelID=null;
                        if(theChatroomID==null) {
                            ((IXHResultCallback) callbackMap.get("leaveLive")).success(null);
                            callbackMap.remove("leaveLive");
                            // Clearing the whole map drops every other pending callback, which are
                            // never completed.
                            callbackMap.clear();
                        }
                    }else{
                        if (onLineTimer != null) {
                            onLineTimer.cancel();
                            onLineTimerTask.cancel();
                            onLineTimer = null;
                            onLineTimerTask = null;
                        }
                        if(reason== 0){
                            liveManagerListener.onLiveError(theLiveID,"ERROR_VDN_DISCONNECTED");
                        }else{
                            liveManagerListener.onLiveError(theLiveID,"ERROR_SRC_DISCONNECTED");
                        }
                    }
                    // The member list is emptied on any stop except a role change, which keeps it
                    // so onAddUploader can reattach existing players.
                    liveUserInfos.clear();
                }
                lastError = "unknow error";
            }

            // Ends any role change and leaves the session; the failure reaches startLive or
            // watchLive only from the leave's success callback, and startLive is checked first.
            @Override
            public void onJoinFailed(String error) {
                StarLog.e(TAG,"onJoinFailed "+error);
                lastError =error;
                isChanging.set(false);
                // This callback takes the leaveLive slot, so a leaveLive callback already pending
                // is replaced.
                leaveLive(new IXHResultCallback() {
                    @Override
                    public void success(Object o) {
                        if(callbackMap.containsKey("startLive")) {
                            ((IXHResultCallback) callbackMap.get("startLive")).failed(error);
                            callbackMap.remove("startLive");
                        }else if(callbackMap.containsKey("watchLive")) {
                            ((IXHResultCallback) callbackMap.get("watchLive")).failed(error);
                            callbackMap.remove("watchLive");
                        }
                    }

                    @Override
                    public void failed(String errMsg) {

                    }
                });
            }

            // The core is told to drop the uploader before the local list is updated.
            @Override
            public void onRemoveUploader(JSONObject jsonObject) {
                StarLog.d(TAG,"onRemoveUploader "+jsonObject.toString());
                try {
                    String memberID = jsonObject.getString("userId");
                    int upId = jsonObject.getInt("upId");
                    SelroBexCore.getInstance().removeUploader(BusinessIndexUtils.getBusinessIndex(theLiveID), memberID,upId);
                    for(int i=0;i<liveUserInfos.size();i++) {
                        if (((StarLiveUserInfo) liveUserInfos.get(i)).userId.equals(memberID)) {
                            // The i-- keeps the loop on the element that shifted into slot i, so
                            // every entry with that user ID is removed.
                            liveUserInfos.remove(i--);
                        }
                    }
                    // Listeners are notified even if the member was not in the list.
                    liveManagerListener.onActorLeft(theLiveID,memberID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Result of core.initPusher from startLive.
            @Override
            public void onInitComplete(boolean success, String msg) {
                StarLog.d(TAG,"initComplete "+success+msg);
                // During a role change success joins the channel as uploader at once, and failure
                // abandons the change and leaves.
                if(isChanging.get()) {
                    if(success) {
                        core.joinChannelAsUploader(BusinessIndexUtils.getBusinessIndex(theLiveID),theChannelID);
                    }else{
                        isChanging.set(false);
                        leaveLive(new IXHResultCallback() {
                            @Override
                            public void success(Object data) {
                            }
                            @Override
                            public void failed(String errMsg) {
                            }
                        });
                    }
                }else {
                    // Outside a role change a 16-character ID goes straight to the channel, while
                    // a 32-character one joins its chatroom first; failure is reported only to a
                    // pending startLive callback.
                    if (success) {
                        if(withoutChatroom.get()){
                            startConnectChannel();
                        }else{
                            core.joinChatroom(theChatroomID);
                        }
                    } else {
                        if(callbackMap.containsKey("startLive")) {
                            ((IXHResultCallback) callbackMap.get("startLive")).failed(msg);
                            callbackMap.remove("startLive");
                        }
                    }
                }
            }

            @Override
            public void onActorLeave() {
                StarLog.d(TAG,"onActorLeave ");
            }

            @Override
            public void onError(String error) {
                StarLog.e(TAG,"onError "+error);
                leaveLive(new IXHResultCallback() {
                    @Override
                    public void success(Object data) {}
                    @Override
                    public void failed(String errMsg) {}
                });
            }

            @Override
            public void onPushRtmpOK(String rtmpStr) {
                StarLog.d(TAG,"onPushRtmpOK "+rtmpStr);
                // The periodic timer from startConnectChannel also calls pushRtmp, so its results
                // arrive here as well; a success with no pending callback is ignored.
                if(callbackMap.containsKey("pushRtmp")) {
                    ((IXHResultCallback)callbackMap.get("pushRtmp")).success(rtmpStr);
                    callbackMap.remove("pushRtmp");
                }
            }

            @Override
            public void onPushRtmpFailed(String error) {
                StarLog.d(TAG,"onPushRtmpFailed "+error);
                if(callbackMap.containsKey("pushRtmp")) {
                    ((IXHResultCallback)callbackMap.get("pushRtmp")).failed(error);
                    callbackMap.remove("pushRtmp");
                }else{
                    // A failure without a pending pushRtmp request is treated as a stream error
                    // and passed on to the listener.
                    onPushStreamError(error);
                }
            }

            @Override
            public void onStopPushRtmpOK(String rtmpStr) {
                StarLog.d(TAG,"onStopPushRtmpOK "+rtmpStr);
                if(callbackMap.containsKey("stopPushRtmp")) {
                    ((IXHResultCallback)callbackMap.get("stopPushRtmp")).success(rtmpStr);
                    callbackMap.remove("stopPushRtmp");
                }
            }

            @Override
            public void onStopPushRtmpFailed(String error) {
                StarLog.d(TAG,"onStopPushRtmpFailed "+error);
                if(callbackMap.containsKey("stopPushRtmp")) {
                    ((IXHResultCallback)callbackMap.get("stopPushRtmp")).failed(error);
                    callbackMap.remove("stopPushRtmp");
                }
            }

            @Override
            public void onPushStreamError(String error) {
                StarLog.e(TAG,"onPushStreamError "+error);
                liveManagerListener.onPushStreamError(error);
            }
        });
        // Chatroom events go to a separate listener that is given this manager.
        core.setChatroomListener(new XHLiveManagerChatroomListener(this));
    }
    /**
     * After this the manager must not be used; getInstance then builds a new one with empty state.
     */
    @Override
    public void clear() {
        instance = null;
        if (onLineTimer != null) {
            onLineTimer.cancel();
        }
        if (matchTimer != null) {
            matchTimer.cancel();
        }
        liveManagerListener = null;
        core=null;
        callbackMap.clear();
        callbackMap=null;
        liveUserInfos.clear();
        liveUserInfos=null;
    }
    /**
     * Joins the channel in the current role, then starts one repeating task that calls
     * core.pushRtmp with the channel ID, first after 1 s and then every 5 s (at 1 s, 6 s, 11 s and
     * so on).
     */
    final void startConnectChannel(){
        if(isUploader) {
            core.joinChannelAsUploader(BusinessIndexUtils.getBusinessIndex(theLiveID),theChannelID);
        }else {
            core.joinChannelAsViewer(BusinessIndexUtils.getBusinessIndex(theLiveID),theChannelID);
        }
        // Any earlier timer is cancelled first, so only one push task runs at a time.
        if (onLineTimer != null) {
            onLineTimer.cancel();
            onLineTimerTask.cancel();
            onLineTimer = null;
            onLineTimerTask = null;
        }
        onLineTimer = new Timer();
        onLineTimerTask = new TimerTask() {
            @Override
            public void run() {
                core.pushRtmp(theChannelID);
            }
        };
        onLineTimer.schedule(onLineTimerTask, 1000, 1000 * 5);
    }
    @Override
    public void setRtcMediaType(XHConstants.XHRtcMediaTypeEnum rtcMediaType){
        mediaTypeEnum = rtcMediaType;
    }
    /**
     * startLive returns without doing anything while no recorder is set.
     */
    @Override
    public void setRecorder(IXHRecorder recorder) {
        this.recorder = recorder;
    }
    @Override
    public void resetRecorder(IXHRecorder recorder) {
        this.recorder = recorder;
        // Before startLive there is no pusher yet; startLive then takes the new recorder.
        if (pusher != null) {
            pusher.resetRecorder(recorder);
        }
    }
    @Override
    public void setVideoEnable(Boolean enable) {
        StarLog.d(TAG,"setDynamicVideoEnable "+enable);
        core.setDynamicVideoEnable(enable ? 1 : 0);
    }

    @Override
    public void setAudioEnable(Boolean enable) {
        StarLog.d(TAG,"setDynamicAudioEnable "+enable);
        core.setDynamicAudioEnable(enable?1:0);
    }

    @Override
    public void switchCamera() {
        SelroBexCore.getInstance().switchCamera();
    }

    @Override
    public void switchCamera(int cameraIndex){
        SelroBexCore.getInstance().switchCamera(cameraIndex);
    }

    @Override
    public void setNullVideo(Boolean isNull) {
        // Applies to the session whose business index comes from theLiveID, so it needs an active
        // session.
        core.setNullVideo(BusinessIndexUtils.getBusinessIndex(theLiveID),isNull);
    }

    /**
     * Marks this client as uploader and asks the core for a new room; the result arrives in
     * onCreateChannelComplete.
     */
    @Override
    public void createLive(XHLiveItem liveItem, IXHResultCallback callback) {
        StarLog.d(TAG,"createLive "+liveItem.getLiveName());
        isUploader = true;
        createInfo = liveItem;
        if(callback!=null) {
            callbackMap.put("createLive", callback);
        }
        XHConstants.XHChatroomType t = XHConstants.XHChatroomType.XHChatroomTypePublic;
        // Both login types map to a login chatroom and global public maps to a public one; any
        // other live type keeps the public default.
        switch (liveItem.getLiveType()){
            case XHLiveTypeLoginPublic:
            case XHLiveTypeLoginSpecify:
                t = XHConstants.XHChatroomType.XHChatroomTypeLogin;
                break;
            case XHLiveTypeGlobalPublic:
                t = XHConstants.XHChatroomType.XHChatroomTypePublic;
                break;
        }
        // The chatroom type is sent as its ordinal, so the order of XHChatroomType constants must
        // match what the core expects.
        core.createLiveRoom(liveItem.getLiveName(), t.ordinal());
    }

    @Override
    public void startLive(String liveID, IXHResultCallback callback) {
        String tmpStr;
        // Without a recorder the call returns silently and the callback is never invoked.
        if(recorder==null){
            StarLog.e(TAG,"startLive error : recoder is null");
            return;
        }
        StarLog.d(TAG,"startLive "+liveID);
        // a 16-char ID is a bare channel, a 32-char ID is channel + chatroom
        if (liveID.length() == 16) {
            theLiveID = liveID;
            theChatroomID = null;
            theChannelID = liveID;
            withoutChatroom.set(true);
            tmpStr = "startLive " + theChannelID + "|" + theChatroomID;
        } else if (liveID.length() == 32) {
            theLiveID = liveID;
            theChannelID = liveID.substring(0, 16);
            theChatroomID = liveID.substring(16, 32);
            withoutChatroom.set(false);
            tmpStr = "startLive " + theChannelID + "|" + theChatroomID;
        } else {
            if(callback!=null) {
                callback.failed("liveID invalid");
            }
            return;
        }
        StarLog.d(TAG,tmpStr);
        // State and callback are stored only after the ID is accepted, so a rejected ID leaves an
        // earlier session untouched.
        isUploader = true;
        if(callback!=null) {
            callbackMap.put("startLive", callback);
        }
        core.setRtcMediaType(mediaTypeEnum);
        // A new pusher is built on each call and replaces the previous one; leaveLive and the role
        // changes hand this current pusher to core.stopLive.
        pusher=new StarVideoPusher(theContext,new StarAudioConfig(SelroBexCore.audioBitRate),SelroBexCore.cropTypeEnum,"PUSHER_TYPE_LIVE",mediaTypeEnum,BusinessIndexUtils.getBusinessIndex(theLiveID));
        pusher.setRecorder(recorder);
        // Initialising the pusher triggers onInitComplete, which continues to the chatroom or the
        // channel.
        core.initPusher(pusher);
    }


    /**
     * The result arrives in onPushRtmpOK or onPushRtmpFailed; a second call before then replaces
     * the stored callback.
     */
    @Override
    public void pushRtmp(String rtmpStr, IXHResultCallback callback) {
        StarLog.d(TAG,"pushRtmp "+rtmpStr);
        if(callback!=null) {
            callbackMap.put("pushRtmp", callback);
        }
        core.pushRtmp(rtmpStr);
    }

    @Override
    public void stopPushRtmp(IXHResultCallback callback) {
        StarLog.d(TAG,"stopPushRtmp ");
        if(callback!=null) {
            callbackMap.put("stopPushRtmp", callback);
        }
        core.stopPushRtmp();
    }

    /**
     * Parses the ID exactly as startLive does but joins as viewer and needs no recorder or pusher.
     */
    @Override
    public void watchLive(String liveID, IXHResultCallback callback) {
        String tmpStr;
        StarLog.d(TAG,"watchLive "+liveID);
        if (liveID.length() == 16) {
            theLiveID = liveID;
            theChatroomID = null;
            theChannelID = liveID;
            withoutChatroom.set(true);
            tmpStr = "startLive " + theChannelID + "|" + theChatroomID;
        } else if (liveID.length() == 32) {
            theLiveID = liveID;
            theChannelID = liveID.substring(0, 16);
            theChatroomID = liveID.substring(16, 32);
            withoutChatroom.set(false);
            tmpStr = "watchLive " + theChannelID + "|" + theChatroomID;
        } else {
            if(callback!=null) {
                callback.failed("liveID invalid");
            }
            return;
        }
        StarLog.d(TAG,tmpStr);
        isUploader = false;
        if(callback!=null) {
            callbackMap.put("watchLive", callback);
        }
        // A chatroom is joined first only for 32-character IDs; a 16-character ID connects to the
        // channel at once.
        if(withoutChatroom.get()){
            startConnectChannel();
        }else{
            core.joinChatroom(theChatroomID);
        }
    }

    /**
     * Only registers a player callback; the player is attached when it reports the
     * video-data-track init event.
     */
    @Override
    public void attachPlayerView(final String memberID, final StarPlayer starPlayer, final Boolean isBig) {
        StarLog.d(TAG,"attachPlayerView "+memberID+" isBig="+isBig);
        // An empty member ID or a null player is ignored; a null member ID throws.
        if(memberID.isEmpty() || starPlayer==null){
            return;
        }
        starPlayer.addCallback(new StarPlayer.IPlayerCallback() {
            @Override
            public void onPlayVideoFirstRender() {

            }

            @Override
            public void onPlayCached() {

            }

            @Override
            public void onPlayStreamerStateChanged(String mpErrorStr, Object data) {

            }

            @Override
            public void onPlayVideoSizeChanged(int w, int h) {

            }

            @Override
            public void onPlayError(String errStr) {

            }

            @Override
            public void onCameraEvent(String event) {
                if(event.equals(BusinessIndexUtils.PLAY_CAMERA_EVENT_VIDEO_DATA_TRACK_INIT)) {
                    // The core receives !isBig, so a big view asks for the main stream and a small
                    // view for the small one.
                    core.attachPlayer(BusinessIndexUtils.getBusinessIndex(theLiveID), starPlayer, memberID, !isBig);
                    // The player is stored on the member's entry so onAddUploader can attach it
                    // again after a rejoin.
                    for(int i=0;i<liveUserInfos.size();i++){
                        if(((StarLiveUserInfo)liveUserInfos.get(i)).userId.equals(memberID)){
                            ((StarLiveUserInfo)liveUserInfos.get(i)).player=starPlayer;
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * The callback key includes the member ID, so requests for different members do not replace
     * each other; unMuteMember and kickMember use the same scheme with their own prefixes.
     */
    @Override
    public void muteMember(final String memberID, int timeout, IXHResultCallback callback) {
        StarLog.d(TAG,"muteMember "+theChatroomID+","+memberID+","+timeout);
        if(callback!=null) {
            callbackMap.put("muteMembers"+memberID, callback);
        }
        core.muteMember(memberID, timeout);
    }

    @Override
    public void unMuteMember(String memberID, IXHResultCallback callback) {
        StarLog.d(TAG,"unMuteMember "+theChatroomID+","+memberID);
        if(callback!=null) {
            callbackMap.put("unMuteMember"+memberID, callback);
        }
        core.unMuteMember(memberID);
    }

    @Override
    public void kickMember(String memberID, IXHResultCallback callback) {
        StarLog.d(TAG,"kickMember "+theChatroomID+","+memberID);
        if(callback!=null) {
            callbackMap.put("kickMember"+memberID, callback);
        }
        core.kickMember(memberID);
    }



    /**
     * Sends a control message with a numeric code through the current chatroom, so these requests
     * need a 32-character session; the other broadcaster and audience commands below follow the
     * same pattern with their own codes.
     */
    @Override
    public void applyToBroadcaster(String liveID) {
        StarLog.d(TAG,"pickUpMic "+liveID);
        isApplying.set(true);
        core.sendControlMessage(liveID, theChatroomID, 2000);
    }

    @Override
    public void agreeApplyToBroadcaster(String memberID) {
        StarLog.d(TAG,"agreeApplyToBroadcaster "+memberID);
        // The member is granted upload permission in the core before being told of the agreement.
        core.permitUploader(memberID);
        core.sendControlMessage(memberID, theChatroomID, 2002);
    }

    @Override
    public void refuseApplyToBroadcaster(String memberID) {
        StarLog.d(TAG,"refuseApplyToBroadcaster "+memberID);
        core.sendControlMessage(memberID, theChatroomID, 2004);
    }

    @Override
    public void inviteToBroadcaster(String memberID) {
        StarLog.d(TAG,"inviteToBroadcaster "+memberID);
        isInviting.set(true);
        core.sendControlMessage(memberID, theChatroomID, 2100);
    }

    @Override
    public void agreeInviteToBroadcaster(String memberID) {
        StarLog.d(TAG,"agreeInviteToBroadcaster "+memberID);
        core.sendControlMessage(memberID, theChatroomID, 2102);
    }

    @Override
    public void refuseInviteToBroadcaster(String memberID) {
        StarLog.d(TAG,"refuseInviteToBroadcaster "+memberID);
        core.sendControlMessage(memberID, theChatroomID, 2106);
    }

    @Override
    public void commandToAudience(String message) {
        StarLog.d(TAG,"commandToAudience "+message);
        core.sendControlMessage(message, theChatroomID, 2200);
    }

    /**
     * The callback is keyed by the message index read before the message is built, and the built
     * message is returned to the caller.
     */
    @Override
    public XHIMMessage sendMessage(String message, IXHResultCallback callback) {
        StarLog.d(TAG,"sendMessage "+message);
        if(callback!=null) {
            callbackMap.put("sendMessage"+StarIMMessageBuilder.getMessageIndex(), callback);
        }
        return core.sendChatroomMessage(theChatroomID,message);
    }

    @Override
    public XHIMMessage sendPrivateMessage(String message, String toUserId, IXHResultCallback callback) {
        StarLog.d(TAG,"sendPrivateMessage "+message);
        if(callback!=null) {
            callbackMap.put("sendMessage"+StarIMMessageBuilder.getMessageIndex(), callback);
        }
        return core.sendChatroomPrivateMessage(toUserId, theChatroomID, message);
    }

    @Override
    public void sendRealtimeData(byte[] bytes) {
        // Sends the whole array; a null array throws before reaching the core.
        core.sendRealtimeData(BusinessIndexUtils.getBusinessIndex(theLiveID), bytes, bytes.length);
    }

    /**
     * Stops the channel, and for 32-character sessions also leaves the chatroom; completion
     * arrives through onStopOK.
     */
    @Override
    public void leaveLive(IXHResultCallback callback) {
        StarLog.d(TAG,"leaveLive "+theLiveID);
        if(callback!=null) {
            callbackMap.put("leaveLive", callback);
        }
        if(withoutChatroom.get()){
            core.stopLive(BusinessIndexUtils.getBusinessIndex(theLiveID),pusher);
        }else{
            core.stopLive(BusinessIndexUtils.getBusinessIndex(theLiveID),pusher);
            core.leaveChatroom();
        }
        // The business index for theLiveID is removed right after the stop request, before
        // onStopOK arrives.
        BusinessIndexUtils.removeBusinessIndex(theLiveID);
        // Cancelling here stops the periodic pushRtmp task even before the stop is confirmed.
        if (onLineTimer != null) {
            onLineTimer.cancel();
            onLineTimerTask.cancel();
            onLineTimer = null;
            onLineTimerTask = null;
        }
    }

    /**
     * Acts on every entry with that user ID, using its upId to pick the stream; an unknown member
     * does nothing, and changeToSmall works the same way.
     */
    @Override
    public void changeToBig(String memberID) {
        StarLog.d(TAG,"changeToBig ");
        for(int i=0;i<liveUserInfos.size();i++) {
            if (((StarLiveUserInfo) liveUserInfos.get(i)).userId.equals(memberID)) {
                core.changeToBigStream(BusinessIndexUtils.getBusinessIndex(theLiveID), ((StarLiveUserInfo) liveUserInfos.get(i)).upId);
            }
        }
    }

    @Override
    public void changeToSmall(String memberID) {
        StarLog.d(TAG,"changeToSmall ");
        for(int i=0;i<liveUserInfos.size();i++) {
            if (((StarLiveUserInfo) liveUserInfos.get(i)).userId.equals(memberID)) {
                core.changeToSmallStream(BusinessIndexUtils.getBusinessIndex(theLiveID), ((StarLiveUserInfo) liveUserInfos.get(i)).upId);
            }
        }
    }

    /**
     * Begins a role change: the stop below leads to onStopOK, which restarts the pusher through
     * startLive, then onInitComplete joins as uploader and onJoinOK completes this callback.
     */
    @Override
    public void changeToBroadcaster(IXHResultCallback callback) {
        StarLog.d(TAG,"pickUpMic ");
        if(callback!=null) {
            callbackMap.put("changeToBroadcaster", callback);
        }
        isUploader=true;
        isChanging.set(true);
        needMatch = true;
        // Each role change starts collecting codec-match IDs from an empty list.
        codecMatchIds.clear();
        core.stopLive(BusinessIndexUtils.getBusinessIndex(theLiveID),pusher);
    }

    /**
     * Mirror of changeToBroadcaster: onStopOK rejoins as viewer and onJoinOK completes this
     * callback.
     */
    @Override
    public void changeToAudience(IXHResultCallback callback) {
        StarLog.d(TAG,"layDownMic ");
        if(callback!=null) {
            callbackMap.put("changeToAudience",callback);
        }
        isUploader=false;
        isChanging.set(true);
        needMatch = true;
        codecMatchIds.clear();
        core.stopLive(BusinessIndexUtils.getBusinessIndex(theLiveID),pusher);
    }

    @Override
    public void queryList(String listId, String listType, IXHResultCallback callback) {
        StarLog.d(TAG,"queryList ");
        core.queryList(listId, listType, callback);
    }

    /**
     * Everything from index 16 on is used as the chatroom ID, so a 32-character ID gives its
     * chatroom part, a 16-character one gives an empty string, and a shorter one throws
     * StringIndexOutOfBoundsException; deleteFromList does the same.
     */
    @Override
    public void saveToList(String key, int timeoutBySecond, String liveID, String value, IXHResultCallback callback) {
        StarLog.d(TAG,"saveToList ");
        String chatroomID = liveID.substring(16);
        core.saveToList(key, timeoutBySecond, chatroomID, value, callback);
    }

    @Override
    public void deleteFromList(String key, int timeoutBySecond, String liveID, IXHResultCallback callback) {
        StarLog.d(TAG,"deleteFromList :"+liveID);
        String chatroomID = liveID.substring(16);
        core.deleteFromList(key, timeoutBySecond, chatroomID, callback);
    }
}
