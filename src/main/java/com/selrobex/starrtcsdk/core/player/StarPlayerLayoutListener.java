/*
 * Re-applies the player's current scale type on every global layout pass, but only after both
 * video dimensions are known (non-zero).
 */
package com.selrobex.starrtcsdk.core.player;

import android.view.ViewTreeObserver;

class StarPlayerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final StarPlayer player;

    StarPlayerLayoutListener(StarPlayer player) {
        this.player = player;
    }

    @Override
    public void onGlobalLayout() {
        if(player.videoHeight.get() == 0 || player.videoWidth.get() == 0) return;
        player.setScalType(player.scaleType);
    }
}
