package com.selrobex.starrtcsdk.core.camera;

/**
 * The capture settings a recorder asks the camera for. The camera writes the preview size it
 * actually chose back into width and height.
 */
public class StarCameraConfig {
    public int width;
    public int height;
    /**
     * This is applied only when the camera lists it as a supported rate.
     */
    public int previewFrameRate;
    /**
     * Milliseconds between frames in timed capture.
     */
    public int frameInterval;
}
