/*
 * Public contract for a live session: media settings, creating a live, starting it as an uploader
 * or watching it as a viewer, chat and control messages, role changes and leaving. Network
 * requests report back through IXHResultCallback, and pushed events go to the listener given to
 * addListener. The apply and invite methods take no callback, so their answers reach the app only
 * as listener events.
 */
package com.selrobex.starrtcsdk.apiInterface;

import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.api.XHLiveItem;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.pusher.IXHRecorder;

public interface IXHLiveManager {
    void addListener(IXHLiveManagerListener listener);

    void clear();

    void setRtcMediaType(XHConstants.XHRtcMediaTypeEnum rtcMediaType);

    void setRecorder(IXHRecorder recorder);

    void resetRecorder(IXHRecorder recorder);

    void setVideoEnable(Boolean enable);

    void setAudioEnable(Boolean enable);

    void switchCamera();

    void switchCamera(int cameraIndex);

    void setNullVideo(Boolean isNull);

    void createLive(XHLiveItem liveItem, IXHResultCallback callback);

    void startLive(String liveID, IXHResultCallback callback);

    void pushRtmp(String rtmpUrl, IXHResultCallback callback);

    void stopPushRtmp(IXHResultCallback callback);

    void watchLive(String liveID, IXHResultCallback callback);

    void attachPlayerView(String memberID, StarPlayer player, Boolean isBig);

    void muteMember(String memberID, int timeout, IXHResultCallback callback);

    void unMuteMember(String memberID, IXHResultCallback callback);

    void kickMember(String memberID, IXHResultCallback callback);

    /**
     * Answers travel as chatroom control codes read by the chatroom listener: 2002 or 2004 answers
     * an apply, and 2102 or 2106 answers an invite.
     */
    void applyToBroadcaster(String liveID);

    void agreeApplyToBroadcaster(String memberID);

    void refuseApplyToBroadcaster(String memberID);

    void inviteToBroadcaster(String memberID);

    void agreeInviteToBroadcaster(String memberID);

    void refuseInviteToBroadcaster(String memberID);

    /**
     * The command is sent as control code 2200, and receivers get its text through
     * onCommandToAudience.
     */
    void commandToAudience(String message);

    /**
     * On success the callback receives the message's msgIndex, because the chatroom listener
     * resolves it with the index.
     */
    XHIMMessage sendMessage(String message, IXHResultCallback callback);

    XHIMMessage sendPrivateMessage(String message, String toUserId, IXHResultCallback callback);

    /**
     * The chatroom listener resolves this callback when the chatroom stops after the channel ID
     * has already been cleared.
     */
    void leaveLive(IXHResultCallback callback);

    void changeToBig(String memberID);

    void changeToSmall(String memberID);

    void changeToBroadcaster(IXHResultCallback callback);

    void changeToAudience(IXHResultCallback callback);

    void queryList(String listId, String listType, IXHResultCallback callback);

    void saveToList(String key, int timeoutBySecond, String liveID, String value, IXHResultCallback callback);

    void deleteFromList(String key, int timeoutBySecond, String liveID, IXHResultCallback callback);
}
