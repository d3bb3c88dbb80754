package com.selrobex.starrtcsdk.core.live;

import com.selrobex.starrtcsdk.core.player.StarPlayer;

/** One actor of a live: the member, its upload id and the player its stream is shown in. */
public class StarLiveUserInfo {
    public StarPlayer player;
    /**
     * Starts as an empty string, so it is non-null until assigned.
     */
    public String userId = "";
    public int upId;
}
