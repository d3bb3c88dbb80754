package com.selrobex.starrtcsdk.core.im.listener;

import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;

/**
 * What the core reports of the chatroom to the manager that registered it.
 */
public interface IStarChatroomListener {
    void onCreateOK(String roomId);

    void onJoinOK(String roomId);

    void onJoinFailed(String error);

    /** The chatroom connection was stopped. */
    void onStopOK();

    /**
     * msgIndex identifies the sent message, so its OK and failure can be matched to it.
     */
    void onSendMessageOK(int msgIndex);

    void onSendMessageFailed(int msgIndex);

    void onKickMemberOK(String userId);

    void onKickMemberFailed(String userId);

    /** A duration of 0 lifts the mute. */
    void onMuteMemberOK(String userId, int duration);

    /**
     * The duration is the one that was asked for, with the same meaning as in onMuteMemberOK.
     */
    void onMuteMemberFailed(String userId, int duration);

    void onSelfKicked();

    void onSelfMuted(int duration);

    void onReceivedMessage(XHIMMessage message);

    void onReceivedPrivateMessage(XHIMMessage message);

    void onReceivedControlMessage(XHIMMessage message);
}
