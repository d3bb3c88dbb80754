package com.selrobex.starrtcsdk.core.videosrc;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * An external video source: it may process each captured frame before it is previewed and
 * pushed, and it gets the raw audio.
 */
@KeepMe
public interface XHVideoSourceCallback {
    /**
     * Returns the frame to use; a result with null or empty data drops the frame.
     */
    StarVideoData onVideoFrame(StarVideoData videoData);

    /**
     * Receives raw audio only; unlike onVideoFrame, it returns nothing that changes what is
     * pushed.
     */
    void onAudioFrame(StarAudioData audioData);
}
