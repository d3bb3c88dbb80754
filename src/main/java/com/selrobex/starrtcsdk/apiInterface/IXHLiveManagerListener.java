package com.selrobex.starrtcsdk.apiInterface;

import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;

/**
 * Gets a live's events; the liveID passed is the manager's current live ID.
 */
public interface IXHLiveManagerListener {
    void onActorJoined(String liveID, String actorID);

    void onActorLeft(String liveID, String actorID);

    /** 2000: a member asks to broadcast. */
    void onApplyBroadcast(String liveID, String applyUserID);

    /** 2002 / 2004: the answer to this client's apply. */
    void onApplyResponsed(String liveID, boolean agreed);

    /** 2100: this client is invited to broadcast. */
    void onInviteBroadcast(String liveID, String inviterID);

    /** 2102 / 2106: the answer to this client's invite. */
    void onInviteResponsed(String liveID, boolean agreed);

    /** 2200: a command to the audience. */
    void onCommandToAudience(String liveID, String command);

    void onMembersUpdated(int count);

    void onSelfKicked(String liveID);

    void onSelfMuted(String liveID, int seconds);

    void onLiveError(String liveID, String error);

    void onReceivedMessage(XHIMMessage message);

    void onReceivePrivateMessage(XHIMMessage message);

    /**
     * fromID is the uploader's user ID, or the sender's upId as text when no known uploader has
     * it.
     */
    void onReceiveRealtimeData(byte[] data, String fromID);

    void onPushStreamError(String error);
}
