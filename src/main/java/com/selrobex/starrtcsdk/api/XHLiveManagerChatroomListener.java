/*
 * Turns chatroom events from SelroBexCore into XHLiveManager state changes and app callbacks. A
 * pending request waits in manager.callbackMap under its request name, followed by a message index
 * or member ID. resolve removes that entry before calling it, so a callback fires at most once and
 * an unknown key is ignored. A successful chatroom join starts the channel connection. Control
 * codes arrive as decimal text in contentData and choose the listener call.
 */
package com.selrobex.starrtcsdk.api;

import com.selrobex.starrtcsdk.apiInterface.IXHResultCallback;
import com.selrobex.starrtcsdk.core.im.listener.IStarChatroomListener;
import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;
import com.selrobex.starrtcsdk.core.utils.StarLog;

/**
 * The chatroom half of XHLiveManager: keeps the chatroom ID, joins the channel after the
 * chatroom, finishes a leave, resolves the per-member and per-message callbacks and tells the app
 * of messages and control codes.
 */
class XHLiveManagerChatroomListener implements IStarChatroomListener {
    private final String TAG = "XHLiveManager";
    private final XHLiveManager manager;

    XHLiveManagerChatroomListener(XHLiveManager manager) {
        this.manager = manager;
    }

    /**
     * A failure passes manager.lastError, not data. onJoinFailed sets lastError before calling
     * this, but send, kick and mute failures pass whatever lastError held earlier.
     */
    private void resolve(String key, boolean ok, Object data) {
        IXHResultCallback callback = (IXHResultCallback) manager.callbackMap.remove(key);
        if (callback == null) {
            return;
        }
        if (ok) {
            callback.success(data);
        } else {
            callback.failed(manager.lastError);
        }
    }

    @Override
    public void onCreateOK(String roomId) {
        StarLog.d(TAG, "chatroom created " + roomId);
        // onStopOK resets this to null while a leave is pending.
        manager.theChatroomID = roomId;
    }

    @Override
    public void onJoinOK(String roomId) {
        StarLog.d(TAG, "chatroom joined " + roomId);
        // The chatroom join comes first, and the channel connection starts once it succeeds.
        manager.startConnectChannel();
    }

    @Override
    public void onJoinFailed(String error) {
        StarLog.e(TAG, "chatroom join failed " + error);
        manager.lastError = error;
        // The pending key depends on the role: an uploader waits under startLive and a viewer
        // under watchLive.
        resolve(manager.isUploader ? "startLive" : "watchLive", false, null);
    }

    /** A leave finishes here when the channel has already stopped. */
    @Override
    public void onStopOK() {
        // A stop with no pending leaveLive is ignored. Clearing the map after resolving drops
        // every other waiting callback, for example a sendMessage3 that never got an answer.
        if (manager.callbackMap.containsKey("leaveLive")) {
            manager.theChatroomID = null;
            if (manager.theChannelID == null) {
                resolve("leaveLive", true, null);
                manager.callbackMap.clear();
            }
        }
    }

    @Override
    public void onSendMessageOK(int msgIndex) {
        // Message index 3 resolves the key sendMessage3, and success receives the index 3.
        resolve("sendMessage" + msgIndex, true, msgIndex);
    }

    @Override
    public void onSendMessageFailed(int msgIndex) {
        resolve("sendMessage" + msgIndex, false, null);
    }

    @Override
    public void onKickMemberOK(String userId) {
        resolve("kickMember" + userId, true, userId);
    }

    @Override
    public void onKickMemberFailed(String userId) {
        resolve("kickMember" + userId, false, null);
    }

    @Override
    public void onMuteMemberOK(String userId, int duration) {
        // A duration of 0 is an unmute (SelroBexCore.unMuteMember sends 0 seconds), so it resolves
        // unMuteMember plus the user ID. Any other duration resolves muteMembers plus the user ID.
        resolve((duration == 0 ? "unMuteMember" : "muteMembers") + userId, true, userId);
    }

    @Override
    public void onMuteMemberFailed(String userId, int duration) {
        resolve((duration == 0 ? "unMuteMember" : "muteMembers") + userId, false, null);
    }

    @Override
    public void onSelfKicked() {
        manager.liveManagerListener.onSelfKicked(manager.theLiveID);
    }

    @Override
    public void onSelfMuted(int duration) {
        manager.liveManagerListener.onSelfMuted(manager.theLiveID, duration);
    }

    @Override
    public void onReceivedMessage(XHIMMessage message) {
        manager.liveManagerListener.onReceivedMessage(message);
    }

    @Override
    public void onReceivedPrivateMessage(XHIMMessage message) {
        manager.liveManagerListener.onReceivePrivateMessage(message);
    }

    /** targetId carries the control data: a member ID for 2002/2004/2100, the command for 2200. */
    @Override
    public void onReceivedControlMessage(XHIMMessage message) {
        StarLog.d(TAG, "control " + message.contentData + " from " + message.fromId + " data " + message.targetId);
        // Apply answers (2002/2004) and invites (2100) are acted on only when targetId equals this
        // client's user ID.
        boolean toSelf = manager.core.getUserId().equals(message.targetId);
        // contentData must be a decimal number; any other text throws NumberFormatException out of
        // this callback.
        switch (Integer.parseInt(message.contentData)) {
            case 2000:
                manager.liveManagerListener.onApplyBroadcast(manager.theLiveID, message.fromId);
                break;
            case 2002:
            case 2004:
                // getAndSet(false) passes an answer only while an apply is pending and clears the
                // flag, so a duplicate 2002 or 2004 is dropped. The answer 2002 means agreed.
                if (toSelf && manager.isApplying.getAndSet(false)) {
                    manager.liveManagerListener.onApplyResponsed(manager.theLiveID, message.contentData.equals("2002"));
                }
                break;
            case 2100:
                if (toSelf) {
                    manager.liveManagerListener.onInviteBroadcast(manager.theLiveID, message.fromId);
                }
                break;
            case 2102:
            case 2106:
                // Invite answers are not checked against this client's ID. The isInviting flag
                // alone lets the first 2102 or 2106 through, and 2102 means agreed.
                if (manager.isInviting.getAndSet(false)) {
                    manager.liveManagerListener.onInviteResponsed(manager.theLiveID, message.contentData.equals("2102"));
                }
                break;
            case 2200:
                manager.liveManagerListener.onCommandToAudience(manager.theLiveID, message.targetId);
                break;
            default:
                break;
        }
    }
}
