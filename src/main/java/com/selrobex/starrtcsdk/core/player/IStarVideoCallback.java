package com.selrobex.starrtcsdk.core.player;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * State of a player's video view: its surface was created, or rendering failed with a GL error.
 */
@KeepMe
public interface IStarVideoCallback {
    void onCreated();

    /**
     * err is the value of glGetError read after a draw.
     */
    void onError(int err);
}
