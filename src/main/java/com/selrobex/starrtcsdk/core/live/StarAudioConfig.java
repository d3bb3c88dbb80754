/*
 * Holds the audio bit rate a pusher passes to its recorder's init.
 */
package com.selrobex.starrtcsdk.core.live;

public class StarAudioConfig {
    public int audioBitRate;

    public StarAudioConfig(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }
}
