package com.selrobex.starrtcsdk.core.player.gl_video;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * What a MediaGLSurfaceView renders: refreshMedia draws the current frame into the GL surface,
 * setMediaViewport hands over the surface size.
 */
@KeepMe
public interface IMediaViewInfo {
    void refreshMedia();

    /**
     * Called on the GL thread with the surface size in pixels.
     */
    void setMediaViewport(int width, int height);
}
