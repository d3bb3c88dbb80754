/*
 * StarPlayer calls playSucceed when its view is ready and playFailed on a render error.
 */
package com.selrobex.starrtcsdk.core.player;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * Playback state of a StarPlayer.
 */
@KeepMe
public interface IStarPlayerListener {
    void playFailed();

    void playSucceed();

    void playStopSucceed();

    void playStopFailed();
}
