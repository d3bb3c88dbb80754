/*
 * Events a super room reports to the app. Unlike the live listener, it has no apply or invite
 * callbacks, and the only control code it receives is 2200. Errors arrive through
 * onSuperRoomError.
 */
package com.selrobex.starrtcsdk.apiInterface;

import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;

public interface IXHSuperRoomManagerListener {
    void onActorJoined(String liveID, String actorID);

    void onActorLeft(String liveID, String actorID);

    /** 2200: a command to the audience. */
    void onCommandToAudience(String liveID, String command);

    void onMembersUpdated(int count);

    void onSelfKicked(String liveID);

    void onSelfMuted(String liveID, int seconds);

    void onSuperRoomError(String liveID, String error);

    void onReceivedMessage(XHIMMessage message);

    void onReceivePrivateMessage(XHIMMessage message);

    void onReceiveRealtimeData(byte[] data, String fromID);

    void onPushStreamError(String error);
}
