package com.selrobex.starrtcsdk.core.im.listener;

import org.json.JSONObject;

/**
 * What the core reports of the live channel to the manager that registered it.
 */
public interface IStarLiveListener {
    void onMembersUpdated(int count);

    void onJoinOK(String channelId);

    void onChannelClosed();

    void onAddUploader(JSONObject uploader);

    void onNetworkBad();

    void onJoinFailed(String error);

    void onRemoveUploader(JSONObject uploader);

    void onActorLeave();

    /** reason 0: the download (viewer) side stopped; any other: the upload side. */
    void onStopOK(int reason);

    void onError(String error);

    /**
     * The OK callbacks carry the URL that was pushed to, while the failures carry only error text.
     */
    void onPushRtmpOK(String rtmpUrl);

    void onPushRtmpFailed(String error);

    void onStopPushRtmpOK(String rtmpUrl);

    void onStopPushRtmpFailed(String error);

    void onPushStreamError(String error);

    void onInitComplete(boolean success, String msg);

    void onCreateChannelComplete(boolean success, String msg);

    void onRealtimeDataReceived(byte[] data, String fromId);
}
