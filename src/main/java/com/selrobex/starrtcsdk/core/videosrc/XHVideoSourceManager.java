package com.selrobex.starrtcsdk.core.videosrc;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * Holds the external video source. Without one (null) the recorders convert and push the camera
 * frames themselves.
 */
@KeepMe
public class XHVideoSourceManager {
    private static XHVideoSourceManager instance;
    /**
     * null means there is no external source; setting null again returns frame handling to the
     * recorders.
     */
    private XHVideoSourceCallback videoSourceCallback;

    private XHVideoSourceManager() {
    }

    /**
     * One instance per process, created on first use.
     */
    @KeepMe
    public static XHVideoSourceManager getInstance() {
        if (instance == null) {
            instance = new XHVideoSourceManager();
        }
        return instance;
    }

    public XHVideoSourceCallback getVideoSourceCallback() {
        return videoSourceCallback;
    }

    public void setVideoSourceCallback(XHVideoSourceCallback callback) {
        videoSourceCallback = callback;
    }
}
