/*
 * Public contract for a super room: creating or joining it, picking up and laying down the mic,
 * managing members, messages and shared lists, pushing to RTMP, and leaving. Requests report back
 * through IXHResultCallback, and events go to the listener set with addListener.
 */
package com.selrobex.starrtcsdk.apiInterface;

import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.api.XHSuperRoomItem;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.player.StarPlayer;
import com.selrobex.starrtcsdk.core.pusher.IXHRecorder;

public interface IXHSuperRoomManager {
    void addListener(IXHSuperRoomManagerListener listener);

    void clear();

    void changeToBig(String streamID);

    void changeToSmall(String streamID);

    void attachPlayerView(String streamID, StarPlayer player, Boolean isBigView);

    void commandToAudience(String cmd);

    void createSuperRoom(XHSuperRoomItem createInfo, IXHResultCallback callback);

    void joinSuperRoom(String liveID, IXHResultCallback callback);

    void kickMember(String memberId, IXHResultCallback callback);

    void layDownMic(IXHResultCallback callback);

    void leaveSuperRoom(IXHResultCallback callback);

    void muteMember(String memberId, int seconds, IXHResultCallback callback);

    void unMuteMember(String memberId, IXHResultCallback callback);

    void pickUpMic(IXHResultCallback callback);

    void pushRtmp(String rtmpUrl, IXHResultCallback callback);

    void stopPushRtmp(IXHResultCallback callback);

    void queryList(String listId, String listType, IXHResultCallback callback);

    void saveToList(String key, int timeoutBySecond, String liveID, String value, IXHResultCallback callback);

    /**
     * Returns the message right away; whether it was delivered is reported later through the
     * callback.
     */
    XHIMMessage sendMessage(String message, IXHResultCallback callback);

    XHIMMessage sendPrivateMessage(String message, String toId, IXHResultCallback callback);

    void setAudioEnable(Boolean enable);

    void setVideoEnable(Boolean enable);

    void setRecorder(IXHRecorder recorder);

    void resetRecorder(IXHRecorder recorder);

    void setRtcMediaType(XHConstants.XHRtcMediaTypeEnum mediaType);

    void switchCamera();

    void switchCamera(int cameraId);
}
