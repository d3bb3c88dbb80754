/*
 * Wraps a caller's video callback. When the view is created it marks the player ready, forwards
 * the event, and applies any video size learned earlier. Errors are forwarded first and then
 * handed to the player's video view.
 */
package com.selrobex.starrtcsdk.core.player;

import com.selrobex.starrtcsdk.core.utils.StarLog;

class StarPlayerVideoCallback implements IStarVideoCallback {
    final StarPlayer player;
    final IStarVideoCallback callback;
    StarPlayerVideoCallback(StarPlayer player,IStarVideoCallback callback) {
        this.player = player;
        this.callback = callback;
    }
    @Override
    public void onCreated() {
        StarLog.d("StarPlayer","addCallback!!!!!!!!!!!!onCreated");
        player.initOk = true;
        if(callback!=null) {
            callback.onCreated();
        }
        // A size that arrived before creation was only stored, so it is applied here once both
        // dimensions are non-zero.
        if(player.videoHeight.get() != 0 && player.videoWidth.get() != 0)
            player.setVideoSize(player.videoWidth.get(),player.videoHeight.get());
    }

    @Override
    public void onError(int err) {
        StarLog.e("StarPlayer","addCallback!!!!!!!!!!!!onError");
        if(callback!=null) {
            callback.onError(err);
        }
        player.videoView.handleError();
    }


}
