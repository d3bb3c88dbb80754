/*
 * Runs one shared live-room session for this client, as a viewer or as an uploader, over a media
 * channel and an optional chatroom. Public calls such as joinSuperRoom, pickUpMic, layDownMic and
 * leaveSuperRoom start work on the shared core and store the caller's callback in callbackMap
 * under a string key. The live and chatroom listeners installed by addListener later look up that
 * key, answer the callback and remove it. The isUploader and isChanging flags, with currentState
 * and currentCallback, let one mic switch run at a time and replay a request that arrived during
 * it. liveUserInfos holds the known streams and is also touched by the keepalive and match timer
 * tasks.
 */
package com.selrobex.starrtcsdk.api;

import android.content.Context;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.apiInterface.IXHRealtimeDataSender;
import com.selrobex.starrtcsdk.apiInterface.IXHResultCallback;
import com.selrobex.starrtcsdk.apiInterface.IXHSuperRoomManager;
import com.selrobex.starrtcsdk.apiInterface.IXHSuperRoomManagerListener;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.im.listener.IStarChatroomListener;
import com.selrobex.starrtcsdk.core.im.listener.IStarLiveListener;
import com.selrobex.starrtcsdk.core.im.message.StarIMMessageBuilder;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.live.StarLiveUserInfo;
import com.selrobex.starrtcsdk.core.player.IStarPlayerListener;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.pusher.IVideoSrcChooser;
import com.selrobex.starrtcsdk.core.pusher.IXHRecorder;
import com.selrobex.starrtcsdk.core.pusher.StarVideoPusher;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the realtime data sender, the room manager and the video source chooser interfaces in
 * one object, so stream-size switching, data sending and room control share the same IDs and
 * state.
 */
@KeepMe
public class XHSuperRoomManager implements IXHRealtimeDataSender, IXHSuperRoomManager, IVideoSrcChooser {
    private final String TAG="XHSuperRoomManager";
    /**
     * Created lazily by getInstance; clear() sets it back to null, so the next getInstance call
     * builds a fresh manager with empty maps and flags.
     */
    private static XHSuperRoomManager instance;
    /**
     * Receives room events from every core callback below; it must be set through addListener
     * before any event can arrive.
     */
    IXHSuperRoomManagerListener superRoomManagerListener;
    XHSuperRoomItem createInfo;
    /**
     * Channel ID followed by chatroom ID (16 + 16 characters), or the channel ID alone when there
     * is no chatroom; it is also the key for BusinessIndexUtils lookups.
     */
    String theLiveID;
    /**
     * Null means the room has no chatroom, or the chatroom half has already stopped during a
     * leave.
     */
    String theChatroomID;
    String theChannelID;
    /**
     * True while this client is, or is becoming, an uploader; createSuperRoom and pickUpMic set
     * it, layDownMic and a failed pick-up clear it, and it chooses the branch taken in both
     * onJoinOK and onJoinFailed.
     */
    Boolean isUploader =false;
    /**
     * Set from the start of pickUpMic or layDownMic until the core reports the outcome; while it
     * is set, new switch requests are only recorded in currentState and currentCallback.
     */
    AtomicBoolean isChanging =new AtomicBoolean(false );
    /**
     * Set by joinSuperRoom from the liveID length; when true, joins connect the channel directly
     * and no chatroom is joined.
     */
    AtomicBoolean withoutChatroom=new AtomicBoolean(false );

    /**
     * Latest requested switch: 0 for pick-up, 1 for lay-down, -1 for none pending. Example: during
     * a pick-up the caller calls layDownMic, which sets 1 and returns busy; onJoinOK then sees 1
     * and runs layDownMic with the stored callback.
     */
    int currentState=-1;
    /**
     * Callback of the most recent switch request, handed over when that request is replayed after
     * the running switch ends.
     */
    IXHResultCallback currentCallback;
    /**
     * Message given to failed callbacks by resolveCallback; onJoinFailed updates it and an
     * unplanned channel stop resets it.
     */
    String lastError="unknow error";
    /**
     * onLineTimer repeats the channel join as a keepalive; matchTimer runs a single delayed pass
     * that places waiting uploaders into liveUserInfos.
     */
    Timer onLineTimer,matchTimer;
    TimerTask onLineTimerTask,matchTimerTask;
    private XHConstants.XHRtcMediaTypeEnum mediaTypeEnum = XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO;
    /**
     * Once any mic switch has started, every new uploader reported by onAddUploader is also queued
     * for the match timer.
     */
    Boolean needMatch =false;
    /**
     * User IDs of uploaders waiting for a slot; onAddUploader and onJoinOK add to it, the match
     * timer drains it, and items are read back by casting to String.
     */
    ArrayList pendingActorIds=new ArrayList<>();
    SelroBexCore core=SelroBexCore.getInstance();
    /**
     * Pending callbacks by operation key, some suffixed with an index or member ID, for example
     * "kickMember" plus "u1" gives "kickMemberu1"; a second call with the same key replaces the
     * earlier callback.
     */
    Map callbackMap=new HashMap();
    /**
     * One entry per known stream; index 0 is attached as the big view, and an entry whose userId
     * is empty is a free slot the match timer may fill.
     */
    ArrayList<StarLiveUserInfo> liveUserInfos=new ArrayList<>();
    private XHSuperRoomManager() {

    }
    public static XHSuperRoomManager getInstance() {
        if (null == instance) {
            instance = new XHSuperRoomManager();
        }
        return instance;
    }
    /**
     * Connects the channel once at once, then repeats the same call every 5 s after a 1 s delay as
     * a keepalive. Any earlier timer is cancelled first, so only one keepalive runs. The keepalive
     * is scheduled before the first call, so a failure of that call finds it and can stop it.
     */
    final void startConnectChannel(){
        if(onLineTimer!=null){
            onLineTimer.cancel();onLineTimerTask.cancel();
            onLineTimer =null;
            onLineTimerTask =null;
        }
        onLineTimer=new Timer();
        onLineTimerTask =new TimerTask() {
            @Override
            public void run() {
                core.joinChannelAsViewer(BusinessIndexUtils.getBusinessIndex(theLiveID), theChannelID);
            }
        };
        onLineTimer.schedule(onLineTimerTask,1000,5000);
        core.joinChannelAsViewer(BusinessIndexUtils.getBusinessIndex(theLiveID), theChannelID);
    }
    /**
     * Restarts a one-shot run 500 ms later, so each new uploader pushes the run back. Example:
     * uploaders reported at 0 ms and 300 ms are matched together in one run at about 800 ms.
     */
    final void startMatchTimer(){
        if(matchTimer !=null){
            matchTimer.cancel();
            matchTimer =null;
            matchTimerTask.cancel();
            matchTimerTask =null;
        }
        matchTimer =new Timer();
        matchTimerTask =new TimerTask() {
            @Override
            public void run() {
                // Only one queued stream is placed into a free slot per run; if no slot is free,
                // all queued streams are appended as new actors and the queue is emptied.
                // Streams that onAddUploader or onJoinOK already added are not added again.
                for(StarLiveUserInfo info:liveUserInfos){
                    // The singleton list makes removeAll drop every copy of the ID. Example:
                    // pending [a, b, a] with an entry for a leaves [b].
                    pendingActorIds.removeAll(Collections.singletonList(info.userId));
                }
                // Nothing waiting, so the slots are left untouched.
                if(pendingActorIds.size()==0) return;
                boolean foundAudiencePosition =false;
                for(int i=0;i<liveUserInfos.size();i++){
                    if(liveUserInfos.get(i).userId==""){
                        StarLiveUserInfo info=liveUserInfos.get(i);
                        // The slot keeps its existing player, which is attached to the first
                        // waiting ID, with slot 0 used as the big view.
                        info.userId=(String) pendingActorIds.get(0);
                        attachPlayerView(info.userId,info.player,i==0);
                        pendingActorIds.remove(0);

                        foundAudiencePosition =true;
                        break;
                    }
                }
                if(!foundAudiencePosition){
                    // No slot was free, so each waiting ID becomes a new entry. Example: pending
                    // [b, c] appends two entries with upId -1, calls onActorJoined twice and
                    // empties the queue.
                    for(int i=0;i<pendingActorIds.size();i++){
                        StarLiveUserInfo newInfo=new StarLiveUserInfo();
                        newInfo.userId=(String) pendingActorIds.get(i);
                        // No upload ID is known for a stream placed here, so -1 is stored and is
                        // what changeToBig and changeToSmall would pass for it.
                        newInfo.upId=-1;
                        liveUserInfos.add(newInfo);
                        superRoomManagerListener.onActorJoined(theLiveID,newInfo.userId);
                    }
                    pendingActorIds.clear();
                }
            }
        };
        matchTimer.schedule(matchTimerTask,500);
    }
    @Override
    public void changeToBig(String streamID) {
        StarLog.d(TAG,"changeToBig ");
        for(int i=0;i<liveUserInfos.size();i++){
            if(liveUserInfos.get(i).userId.equals(streamID)){
                core.changeToBigStream(BusinessIndexUtils.getBusinessIndex(theLiveID), liveUserInfos.get(i).upId);
            }
        }
    }
    @Override
    public void changeToSmall(String streamID) {
        StarLog.d(TAG,"changeToSmall ");
        for(int i=0;i<liveUserInfos.size();i++){
            if(liveUserInfos.get(i).userId.equals(streamID)){
                core.changeToSmallStream(BusinessIndexUtils.getBusinessIndex(theLiveID), liveUserInfos.get(i).upId);
            }
        }
    }

    @Override
    public void addListener(IXHSuperRoomManagerListener listener) {
        superRoomManagerListener =listener;
        core.initLiveModule();
        core.setLiveListener(new IStarLiveListener() {
            @Override
            public void onMembersUpdated(int count) {
                StarLog.d(TAG,"onMemberUpdate ");
                superRoomManagerListener.onMembersUpdated(count);
            }

            @Override
            public void onJoinOK(String channelId) {
                StarLog.d(TAG,"onJoinOK "+channelId
                        +" uploader "+ isUploader +" isChanging "+ isChanging);
                if(isUploader){
                    if(isChanging.get()){
                        // The own ID queued during a switch is dropped by the next match run,
                        // because the entry added below already holds it.
                        pendingActorIds.add(core.getUserId());
                    }
                    if(callbackMap.containsKey("pickUpMic")){
                        ((IXHResultCallback)callbackMap.get("pickUpMic")).success(channelId);
                        callbackMap.remove("pickUpMic");
                        // The switch flag is cleared before any replay, so the replayed layDownMic
                        // is not refused as busy.
                        isChanging.set(false);
                        StarLog.d(TAG,"2isChanging:"+ isChanging);
                        if(currentState ==1){
                            StarLog.d(TAG,"currentState no match ! now laydown.");
                            layDownMic(currentCallback);
                        }else{
                            currentState =-1;
                            currentCallback=null;
                        }
                    }else{
                        StarLog.d(TAG,"pickUpMic callback is null");
                    }
                    // The own stream is added with the core's upload ID and announced, even when
                    // no pickUpMic callback was pending.
                    StarLiveUserInfo info=new StarLiveUserInfo();
                    info.upId=core.getUpId();
                    info.userId=core.getUserId();
                    liveUserInfos.add(info);
                    superRoomManagerListener.onActorJoined(theLiveID,core.getUserId());
                }else{
                    // The viewer join callback receives the channel ID joined with the chatroom
                    // ID.
                    if(callbackMap.containsKey("joinSuperRoom")){
                        ((IXHResultCallback)callbackMap.get("joinSuperRoom")).success(theChannelID +theChatroomID);
                        callbackMap.remove("joinSuperRoom");
                        StarLog.d(TAG, " remove joinSuperRoom callback");
                    }else{
                        StarLog.d(TAG,"joinSuperRoom callback is null");
                    }
                }
            }

            @Override
            public void onChannelClosed() {
                StarLog.d(TAG,"onChannelClosed ");
                superRoomManagerListener.onSuperRoomError(theLiveID,"Closed");
            }

            @Override
            public void onAddUploader(JSONObject msg) {
                StarLog.d(TAG,"onAddUploader "+msg.toString());
                try {
                    String userId=msg.getString("userId");
                    int upId= msg.getInt("upId");
                    if(needMatch){
                        // Queued as well as added below; the match run later discards it, since
                        // its entry then exists.
                        pendingActorIds.add(userId);
                        startMatchTimer();
                    }
                    boolean foundAudiencePosition =false;
                    for(int i=0;i<liveUserInfos.size();i++){
                        if(liveUserInfos.get(i).userId.equals(userId)){
                            attachPlayerView(userId,liveUserInfos.get(i).player,i==0);
                            foundAudiencePosition =true;
                            break;
                        }
                    }
                    if(!foundAudiencePosition){
                        StarLiveUserInfo info=new StarLiveUserInfo();
                        info.upId=upId;
                        info.userId=userId;
                        liveUserInfos.add(info);
                        superRoomManagerListener.onActorJoined(theLiveID,userId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNetworkBad() {
                StarLog.d(TAG,"onNetworkBad ");
            }

            @Override
            public void onJoinFailed(String error) {
                StarLog.e(TAG, "onJoinFailed " + error);
                lastError=error;
                if(isUploader){
                    isChanging.set(false);
                    // The pick-up failed, so this client is a viewer again and its recorder stops,
                    // before the callback runs, so that a retry from it is not taken as busy.
                    isUploader =false;
                    pusher.stop();
                    resolveCallback("pickUpMic",false,null);
                }else{
                    if(callbackMap.containsKey("joinSuperRoom")){
                        if(theChatroomID !=null){
                            // reports the join failure once the chatroom has been left
                            callbackMap.put("reportAfterExitChatroom", new IXHResultCallback() {
                                @Override
                                public void success(Object data) {
                                    if(callbackMap.containsKey("joinSuperRoom")){
                                        ((IXHResultCallback)callbackMap.get("joinSuperRoom")).failed(error);
                                        callbackMap.remove("joinSuperRoom");
                                    }
                                }

                                @Override
                                public void failed(String errMsg) {
                                    if(callbackMap.containsKey("joinSuperRoom")){
                                        ((IXHResultCallback)callbackMap.get("joinSuperRoom")).failed(error);
                                        callbackMap.remove("joinSuperRoom");
                                    }
                                }
                            });
                        }else{
                            // Without a chatroom there is nothing to leave: the keepalive stops
                            // and the join fails now.
                            if(onLineTimer!=null){
                                onLineTimer.cancel();
                                onLineTimerTask.cancel();
                                onLineTimer =null;
                                onLineTimerTask =null;
                            }
                            resolveCallback("joinSuperRoom",false,null);
                        }
                        StarLog.d(TAG, " channel connect failed and exit chatroom");
                        // The chatroom is left in both branches; its onStopOK then stops the
                        // keepalive and fires the reportAfterExitChatroom callback registered
                        // above.
                        core.leaveChatroom();
                    }
                }
                StarLog.d(TAG,"10isChanging:"+ isChanging);
            }

            @Override
            public void onRemoveUploader(JSONObject msg) {
                StarLog.d(TAG,"onRemoveUploader "+msg.toString());
                try {
                    String userId=msg.getString("userId");
                    int upId= msg.getInt("upId");
                    SelroBexCore.getInstance().removeUploader(BusinessIndexUtils.getBusinessIndex(theLiveID),userId,upId);
                    // Every entry for this user is removed.
                    for(int i=0;i<liveUserInfos.size();i++){
                        if(liveUserInfos.get(i).userId.equals(userId)){
                            // Stepping i back re-checks the element that moved into this index.
                            // Example: removing b from [a, b, b, c] leaves [a, c].
                            liveUserInfos.remove(i--);
                        }
                    }
                    superRoomManagerListener.onActorLeft(theLiveID,userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onActorLeave() {
                StarLog.d(TAG,"onActorLeave ");
            }

            @Override
            public void onStopOK(int reason) {
                StarLog.d(TAG,"onStopOK "+reason);
                if(isChanging.get()){
                    if(callbackMap.containsKey("layDownMic")){
                        ((IXHResultCallback)callbackMap.get("layDownMic")).success(theChannelID +theChatroomID);
                        callbackMap.remove("layDownMic");
                    }
                    isChanging.set(false);
                    StarLog.d(TAG,"1isChanging:"+ isChanging);
                    // A pick-up asked for during the lay-down is now run with its stored callback.
                    if(currentState ==0){
                        StarLog.d(TAG,"currentState no match ! now pickUp.");
                        pickUpMic(currentCallback);
                    }else{
                        currentState =-1;
                        currentCallback=null;
                    }
                }else{
                    if(callbackMap.containsKey("leaveSuperRoom")){
                        // A leave completes only when both halves have stopped: the channel half
                        // is marked here, and when the chatroom half is already null, as in a room
                        // without a chatroom, the live ID is cleared, the caller is answered and
                        // every pending callback is dropped.
                        theChannelID =null;
                        if(theChatroomID ==null){
                            theLiveID =null;
                            ((IXHResultCallback)callbackMap.get("leaveSuperRoom")).success(null);
                            callbackMap.remove("leaveSuperRoom");
                            callbackMap.clear();
                        }
                    }else{
                        // A stop with no pending switch or leave is treated as a lost connection.
                        // The keepalive timer is stopped, and reason 0 versus nonzero selects which
                        // error name is reported.
                        StarLog.d(TAG,"error and stop!");
                        if(onLineTimer!=null){
                            StarLog.d(TAG,"onLineTimer stop!");
                            onLineTimer.cancel();
                            onLineTimerTask.cancel();
                            onLineTimer =null;
                            onLineTimerTask =null;
                        }
                        if(reason ==0){
                            superRoomManagerListener.onSuperRoomError(theLiveID,
                                    "ERROR_VDN_DISCONNECTED");
                        }else{
                            superRoomManagerListener.onSuperRoomError(theLiveID,
                                    "ERROR_SRC_DISCONNECTED");
                        }
                    }
                    // Any stop that is not part of a switch empties the stream list and resets
                    // lastError, leave or not.
                    liveUserInfos.clear();
                    lastError ="unknow error";
                }
            }

            @Override
            public void onError(String error) {
                StarLog.e(TAG,"onError "+error);
                if(callbackMap.containsKey("layDownMic")){
                    ((IXHResultCallback)callbackMap.get("layDownMic")).failed(error);
                    callbackMap.remove("layDownMic");
                }
                if(callbackMap.containsKey("pickUpMic")){
                    ((IXHResultCallback)callbackMap.get("pickUpMic")).failed(error);
                    callbackMap.remove("pickUpMic");
                }
                isChanging.set(false);
                superRoomManagerListener.onSuperRoomError(theLiveID,error);
                StarLog.d(TAG,"8isChanging:"+ isChanging);
            }

            @Override
            public void onPushRtmpOK(String msg) {
                StarLog.d(TAG,"onPushRtmpOK "+msg);
                if(callbackMap.containsKey("pushRtmp")){
                    ((IXHResultCallback)callbackMap.get("pushRtmp")).success(msg);
                    callbackMap.remove("pushRtmp");
                }
            }

            @Override
            public void onPushRtmpFailed(String error) {
                StarLog.d(TAG,"onPushRtmpFailed "+error);
                // A failure with no pending pushRtmp call happened during streaming, so it goes to
                // the listener as a push stream error.
                if(callbackMap.containsKey("pushRtmp")){
                    ((IXHResultCallback)callbackMap.get("pushRtmp")).failed(error);
                    callbackMap.remove("pushRtmp");
                }else{
                    onPushStreamError(error);
                }
            }

            @Override
            public void onStopPushRtmpOK(String msg) {
                StarLog.d(TAG,"onStopPushRtmpOK "+msg);
                if(callbackMap.containsKey("stopPushRtmp")){
                    ((IXHResultCallback)callbackMap.get("stopPushRtmp")).success(msg);
                    callbackMap.remove("stopPushRtmp");
                }
            }

            @Override
            public void onStopPushRtmpFailed(String error) {
                StarLog.d(TAG,"onStopPushRtmpFailed "+error);
                if(callbackMap.containsKey("stopPushRtmp")){
                    ((IXHResultCallback)callbackMap.get("stopPushRtmp")).failed(error);
                    callbackMap.remove("stopPushRtmp");
                }
            }

            @Override
            public void onPushStreamError(String error) {
                StarLog.e(TAG, "onPushStreamError " + error);
                superRoomManagerListener.onPushStreamError(error);
            }

            @Override
            public void onInitComplete(boolean isOK, String msg) {
                StarLog.d(TAG,"initComplete "+isOK+msg);
                if(isChanging.get()){
                    if(isOK){
                        core.joinChannelAsUploader(BusinessIndexUtils.getBusinessIndex(theLiveID), theChannelID);
                    }else{
                        isChanging.set(false);
                        StarLog.d(TAG,"12isChanging:"+ isChanging);
                        superRoomManagerListener.onSuperRoomError(theLiveID,
                                "INIT LIVE ERROR ON CHAGE TO UPLOADER");
                    }
                }else{
                    // Outside a switch, a successful init continues the join: straight to the
                    // channel when there is no chatroom, through the chatroom otherwise.
                    if(isOK){
                        if(withoutChatroom.get()){
                            startConnectChannel();
                        }else{
                            core.joinChatroom(theChatroomID);
                        }
                    }else{
                        if(callbackMap.containsKey("pickUpMic")){
                            ((IXHResultCallback)callbackMap.get("pickUpMic")).failed(msg);
                            callbackMap.remove("pickUpMic");
                        }
                    }
                }
            }

            @Override
            public void onCreateChannelComplete(boolean isOK, String msg) {
                StarLog.d(TAG,"createChannelComplete "+isOK+msg);
                if(isOK){
                    theChannelID =msg;
                    if(callbackMap.containsKey("createLive")){
                        IXHResultCallback callback =(IXHResultCallback)callbackMap.get("createLive");
                        theLiveID = theChannelID + theChatroomID;
                        callback.success(theLiveID);

                    }else{
                        return;
                    }
                }else{
                    // On failure msg itself is passed to the createLive callback, not lastError.
                    if(callbackMap.containsKey("createLive")){
                        ((IXHResultCallback)callbackMap.get("createLive")).failed(msg);
                    }else{
                        return;
                    }
                }
                callbackMap.remove("createLive");
            }

            @Override
            public void onRealtimeDataReceived(byte[] buf, String from) {
                StarLog.d(TAG,"onRevRealtimeData "+buf+from);
                superRoomManagerListener.onReceiveRealtimeData(buf,from);
            }

        });
        core.setChatroomListener(new IStarChatroomListener() {
            @Override
            public void onJoinFailed(String error) {
                StarLog.e(TAG, "onJoinFailed " + error);
                lastError=error;
                if(isUploader){
                    if(callbackMap.containsKey("pickUpMic")){
                        ((IXHResultCallback)callbackMap.get("pickUpMic")).failed(error);
                        callbackMap.remove("pickUpMic");
                    }
                    isChanging.set(false);
                }else{
                    if(callbackMap.containsKey("joinSuperRoom")){
                        if(theChatroomID !=null){
                            // reports the join failure once the chatroom has been left
                            callbackMap.put("reportAfterExitChatroom", new IXHResultCallback() {
                                @Override
                                public void success(Object data) {
                                    if(callbackMap.containsKey("joinSuperRoom")){
                                        ((IXHResultCallback)callbackMap.get("joinSuperRoom")).failed(error);
                                        callbackMap.remove("joinSuperRoom");
                                    }
                                }

                                @Override
                                public void failed(String errMsg) {
                                    if(callbackMap.containsKey("joinSuperRoom")){
                                        ((IXHResultCallback)callbackMap.get("joinSuperRoom")).failed(error);
                                        callbackMap.remove("joinSuperRoom");
                                    }
                                }
                            });
                        }
                        StarLog.d(TAG, " channel connect failed and exit chatroom");
                        core.leaveChatroom();
                    }
                }
                StarLog.d(TAG,"10isChanging:"+ isChanging);
            }

            @Override
            public void onCreateOK(String roomId) {
                theChatroomID=roomId;
            }

            @Override
            public void onJoinOK(String roomId) {
                startConnectChannel();
            }

            @Override
            public void onStopOK() {
                // The chatroom is left, so the keepalive must not bring the channel back. A join
                // failure is reported now; a leave finishes here when the channel has already
                // stopped.
                if(onLineTimer!=null){
                    onLineTimer.cancel();
                    onLineTimerTask.cancel();
                    onLineTimer =null;
                    onLineTimerTask =null;
                }
                resolveCallback("reportAfterExitChatroom",true,null);
                if(callbackMap.containsKey("leaveSuperRoom")){
                    theChatroomID =null;
                    if(theChannelID ==null){
                        theLiveID =null;
                        resolveCallback("leaveSuperRoom",true,null);
                        callbackMap.clear();
                    }
                }
            }

            @Override
            public void onSendMessageOK(int msgIndex) {
                resolveCallback("sendMessage"+msgIndex,true,msgIndex);
            }

            @Override
            public void onSendMessageFailed(int msgIndex) {
                resolveCallback("sendMessage"+msgIndex,false,null);
            }

            @Override
            public void onKickMemberOK(String userId) {
                resolveCallback("kickMember"+userId,true,userId);
            }

            @Override
            public void onKickMemberFailed(String userId) {
                resolveCallback("kickMember"+userId,false,null);
            }

            @Override
            public void onMuteMemberOK(String userId, int duration) {
                resolveCallback((duration==0?"unMuteMember":"muteMembers")+userId,true,userId);
            }

            @Override
            public void onMuteMemberFailed(String userId, int duration) {
                resolveCallback((duration==0?"unMuteMember":"muteMembers")+userId,false,null);
            }

            @Override
            public void onSelfKicked() {
                superRoomManagerListener.onSelfKicked(theLiveID);
            }

            @Override
            public void onSelfMuted(int duration) {
                superRoomManagerListener.onSelfMuted(theLiveID,duration);
            }

            @Override
            public void onReceivedMessage(XHIMMessage message) {
                superRoomManagerListener.onReceivedMessage(message);
            }

            @Override
            public void onReceivedPrivateMessage(XHIMMessage message) {
                superRoomManagerListener.onReceivePrivateMessage(message);
            }

            @Override
            public void onReceivedControlMessage(XHIMMessage message) {
                if(message.contentData.equals("2200")){
                    superRoomManagerListener.onCommandToAudience(theLiveID,message.targetId);
                }
            }
        });
    }
    /**
     * Removes and answers the callback in one step, so each key fires at most once; a missing key
     * does nothing, and a failure reports lastError and ignores data.
     */
    private void resolveCallback(String key, boolean isOK, Object data){
        IXHResultCallback callback=(IXHResultCallback)callbackMap.remove(key);
        if(callback==null){
            return;
        }
        if(isOK){
            callback.success(data);
        }else{
            callback.failed(lastError);
        }
    }
    @Override
    public void attachPlayerView(String streamID, StarPlayer starPlayer, Boolean isBigView) {
        StarLog.d(TAG,"attachPlayerView "+streamID+" isBig="+isBigView);
        if(!streamID.isEmpty()&&starPlayer!=null){
            starPlayer.addCallback(new IStarPlayerListener() {
                @Override
                public void playFailed() {
                    StarLog.d(TAG,streamID+" playFailed");
                    core.detachPlayer(BusinessIndexUtils.getBusinessIndex(theLiveID), streamID);
                }

                @Override
                public void playSucceed() {
                    StarLog.d(TAG,streamID+" playSucceed");
                    core.attachPlayer(BusinessIndexUtils.getBusinessIndex(theLiveID), starPlayer ,streamID, !isBigView);
                }

                @Override
                public void playStopSucceed() {
                    StarLog.d(TAG,streamID+" playStopSucceed");
                    core.detachPlayer(BusinessIndexUtils.getBusinessIndex(theLiveID),streamID);

                }

                @Override
                public void playStopFailed() {
                    StarLog.d(TAG,streamID+" playStopFailed");
                    core.detachPlayer(BusinessIndexUtils.getBusinessIndex(theLiveID),streamID);
                }

            });
        }
    }

    @Override
    public void clear() {
        instance=null;
        if(onLineTimer!=null){
            onLineTimer.cancel();
        }
        if(matchTimer!=null){
            matchTimer.cancel();
        }
        superRoomManagerListener=null;
        core=null;
        callbackMap.clear();
        callbackMap=null;
        liveUserInfos.clear();
        liveUserInfos=null;
        recorder =null;
        pusher=null;
    }

    @Override
    public void commandToAudience(String cmd) {
        StarLog.d(TAG,"commandToAudience "+cmd);
        core.sendControlMessage(cmd, theChatroomID, 2200);
    }

    @Override
    public void createSuperRoom(XHSuperRoomItem createInfo, IXHResultCallback callback) {
        StarLog.d(TAG,"createLive "+createInfo.getSuperRoomName());
        isUploader =true;
        this.createInfo=createInfo;
        if(callback!=null){
            callbackMap.put("createLive",callback);
        }
        XHConstants.XHChatroomType type=XHConstants.XHChatroomType.XHChatroomTypePublic;
        switch (createInfo.getSuperRoomType()){
            case XHSuperRoomTypeGlobalPublic:
                type=XHConstants.XHChatroomType.XHChatroomTypePublic;
                break;
            case XHSuperRoomTypeLoginPublic:
            case XHSuperRoomTypeLoginSpecify:
                type=XHConstants.XHChatroomType.XHChatroomTypeLogin;
                break;
        }
        core.createLiveRoom(createInfo.getSuperRoomName(),type.ordinal());
    }

    @Override
    public void joinSuperRoom(String liveID, IXHResultCallback callback) {
        StarLog.d(TAG,"joinSuperRoom "+liveID);
        String msg;
        final int LiveIDWithoutChatroom = 16;
        final int LiveIDWithChatroom = 32;

        if (liveID.length() ==LiveIDWithoutChatroom) {
            theLiveID = liveID;
            theChatroomID = null;
            theChannelID = theLiveID;
            withoutChatroom.set(true);
            msg = "joinSuperRoom " + theChannelID + "|" + theChatroomID;
        }else if (liveID.length() ==LiveIDWithChatroom) {
            theLiveID = liveID;
            theChatroomID = theLiveID.substring(16, 32);
            theChannelID = theLiveID.substring(0, 16);
            withoutChatroom.set(false);
            msg = "joinSuperRoom " + theChannelID + "|" + theChatroomID;
        }else {
            callback.failed("liveID invalid");
            return;
        }
        StarLog.d(TAG, msg);
        isUploader =false;
        StarLog.d(TAG, " add joinSuperRoom callback");
        if(callback!=null){
            callbackMap.put("joinSuperRoom",callback);
        }

        // Without a chatroom the channel connects now; otherwise the chatroom is joined first and
        // its onJoinOK connects the channel.
        if( withoutChatroom.get() ){
            startConnectChannel();
        }else{
            core.joinChatroom(theChatroomID);
        }
    }
    @Override
    public void kickMember(String memberId, IXHResultCallback callback) {
        // The callback is keyed by member ID, so kicking two members at once keeps both callbacks.
        StarLog.d(TAG,"kickMember "+theChatroomID+","+memberId);
        if(callback!=null){
            callbackMap.put("kickMember"+memberId,callback);
        }
        core.kickMember(memberId);
    }
    @Override
    public void layDownMic(IXHResultCallback callback) {
        StarLog.d(TAG,"layDownMic ");
        // The request is recorded before the busy check, so a call made during a pick-up is
        // replayed when that pick-up ends.
        currentState =1;
        currentCallback=callback;
        if(isChanging.get()){
            StarLog.d(TAG,"layDownMic busy!");
            return;
        }
        // Already a viewer: the call returns and the callback is not answered.
        if(!isUploader){
            StarLog.d(TAG,"layDownMic is woking!");
            return;
        }
        isUploader =false;
        isChanging.set(true);
        StarLog.d(TAG,"4isChanging:"+ isChanging);
        needMatch =true;
        if(callback!=null){
            callbackMap.put("layDownMic",callback);
        }
        // The result arrives in onStopOK, which sees isChanging set and answers the layDownMic
        // callback.
        core.stopUpload(BusinessIndexUtils.getBusinessIndex(theLiveID));
    }

    @Override
    public void leaveSuperRoom(IXHResultCallback callback) {
        // With no room joined the call succeeds at once; an uploader must lay down the mic first.
        StarLog.d(TAG,"leaveSuperRoom "+ theLiveID);
        if(theLiveID ==null){
            if(callback!=null){
                callback.success(null);
            }
            return;
        }
        if(isUploader){
            StarLog.e(TAG,"You must call 'layDownMic' before 'leaveSuperRoom'!");
            if(callback!=null){
                callback.failed("You must call 'layDownMic' before 'leaveSuperRoom'!");
            }
            return;
        }
        // The keepalive stops first so it cannot join the channel again while the leave is
        // running.
        if(onLineTimer!=null){
            StarLog.d(TAG,"onLineTimer stop!");
            onLineTimer.cancel();
            onLineTimerTask.cancel();
            onLineTimer =null;
            onLineTimerTask =null;
        }
        if(callback!=null){
            callbackMap.put("leaveSuperRoom",callback);
        }
        if(withoutChatroom.get()){
            core.stopLive(BusinessIndexUtils.getBusinessIndex(theLiveID), pusher);
        }else{
            core.stopLive(BusinessIndexUtils.getBusinessIndex(theLiveID), pusher);
            core.leaveChatroom();
        }
        // The business index is removed now, before either stop callback completes the leave.
        BusinessIndexUtils.removeBusinessIndex(theLiveID);
    }

    @Override
    public void muteMember(String memberId, int seconds, IXHResultCallback callback) {
        // The callback is keyed by member ID; the chatroom onMuteMemberOK resolves it when the
        // reported duration is nonzero.
        StarLog.d(TAG,"muteMember "+theChatroomID+","+memberId+","+seconds);
        if(callback!=null){
            callbackMap.put("muteMembers"+memberId,callback);
        }
        core.muteMember(memberId,seconds);
    }

    @Override
    public void pickUpMic(IXHResultCallback callback) {
        if(recorder ==null){
            StarLog.e(TAG,"pickUpMic error: recorder is null");
            return;
        }
        StarLog.d(TAG,"pickUpMic ");
        // Recorded before the busy check, so a pick-up requested during a lay-down is replayed by
        // onStopOK.
        currentState =0;
        currentCallback=callback;
        if(isChanging.get()){
            StarLog.d(TAG,"pickUpMic busy!");
            return;
        }
        if(isUploader){
            StarLog.d(TAG,"pickUpMic is woking!");
            return;
        }
        isUploader =true;
        isChanging.set(true);
        StarLog.d(TAG,"3isChanging:"+ isChanging);
        needMatch =true;
        StarLog.d(TAG,"pickUpMic "+theLiveID);
        if(callback!=null){
            callbackMap.put("pickUpMic",callback);
        }
        core.setRtcMediaType(mediaTypeEnum);
        pusher=new StarVideoPusher(theContext, new StarAudioConfig(SelroBexCore.audioBitRate),SelroBexCore.cropTypeEnum,
                "PUSHER_TYPE_LIVE", mediaTypeEnum,BusinessIndexUtils.getBusinessIndex(theLiveID));
        pusher.setRecorder(recorder);
        core.initPusher(pusher);

    }

    @Override
    public void pushRtmp(String rtmpUrl, IXHResultCallback callback) {
        StarLog.d(TAG,"pushRtmp "+rtmpUrl);
        if(callback!=null){
            callbackMap.put("pushRtmp",callback);
        }
        core.pushRtmp(rtmpUrl);
    }
    @Override
    public void queryList(String listId, String listType, IXHResultCallback callback) {
        StarLog.d(TAG,"queryList ");
        core.queryList(listId,listType,callback);
    }
    @Override
    public void resetRecorder(IXHRecorder recorder) {
        this.recorder = recorder;
        // pusher exists only after pickUpMic has run; before that the next pickUpMic takes the
        // new recorder.
        if(pusher!=null){
            pusher.resetRecorder(recorder);
        }
    }
    @Override
    public void saveToList(String key, int timeoutBySecond, String liveID, String value, IXHResultCallback callback) {
        StarLog.d(TAG,"saveToList ");
        // The chatroom ID is everything after the first 16 characters of liveID, the
        // chatroom half of a 32-character liveID. Shorter IDs throw.
        String chatroomId=liveID.substring(16);
        core.saveToList(key,timeoutBySecond,chatroomId,value,callback);
    }
    @Override
    public XHIMMessage sendMessage(String message, IXHResultCallback callback) {
        StarLog.d(TAG,"sendMessage "+message);
        if(callback!=null){
            callbackMap.put("sendMessage" + StarIMMessageBuilder.getMessageIndex(),callback);
        }
        return core.sendChatroomMessage(theChatroomID,message);
    }

    @Override
    public XHIMMessage sendPrivateMessage(String message, String toId, IXHResultCallback callback) {
        StarLog.d(TAG,"sendPrivateMessage "+message);
        if(callback!=null){
            callbackMap.put("sendMessage" + StarIMMessageBuilder.getMessageIndex(),callback);
        }
        return core.sendChatroomPrivateMessage(toId,theChatroomID,message);
    }

    @Override
    public void sendRealtimeData(byte[] buffer) {
        core.sendRealtimeData(BusinessIndexUtils.getBusinessIndex(theLiveID), buffer,buffer.length);
    }

    @Override
    public void setAudioEnable(Boolean enable) {
        StarLog.d(TAG,"setDynamicAudioEnable "+enable);
        core.setDynamicAudioEnable(enable?1:0);
    }



    private Context theContext;
    /**
     * Keeps only the application context, which outlives any Activity passed in; pickUpMic uses it
     * to build the pusher.
     */
    public void setContext(Context context){
        theContext=context.getApplicationContext();
    }

    /**
     * Required by pickUpMic and handed to each new pusher; resetRecorder also swaps it in a
     * running pusher.
     */
    private IXHRecorder recorder;
    @Override
    public void setRecorder(IXHRecorder recorder){
        this.recorder = recorder;
    }

    /**
     * Null until the first pickUpMic; a failed pick-up stops it, and leaveSuperRoom passes it to
     * stopLive.
     */
    private StarVideoPusher pusher;

    @Override
    public void setRtcMediaType(XHConstants.XHRtcMediaTypeEnum mediaType) {
        this.mediaTypeEnum = mediaType;
    }

    @Override
    public void setVideoEnable(Boolean enable) {
        StarLog.d(TAG,"setDynamicVideoEnable "+enable);
        core.setDynamicVideoEnable(enable?1:0);
    }
    @Override
    public void stopPushRtmp(IXHResultCallback callback) {
        StarLog.d(TAG,"stopPushRtmp ");
        if(callback!=null){
            callbackMap.put("stopPushRtmp",callback);
        }
        core.stopPushRtmp();
    }
    @Override
    public void switchCamera() {
        SelroBexCore.getInstance().switchCamera();
    }

    @Override
    public void switchCamera(int cameraId) {
        SelroBexCore.getInstance().switchCamera(cameraId);
    }
    @Override
    public void unMuteMember(String memberId, IXHResultCallback callback) {
        StarLog.d(TAG,"unMuteMember "+theChatroomID+","+memberId);
        if(callback!=null){
            callbackMap.put("unMuteMember"+memberId,callback);
        }
        core.unMuteMember(memberId);
    }

}
