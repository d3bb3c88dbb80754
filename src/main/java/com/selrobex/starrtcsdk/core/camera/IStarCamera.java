/*
 * Declares the capture source contract. initCamera, pauseCamera, resumeCamera and stopCamera each
 * take the EncodeShareObject that joins or leaves. The other methods switch cameras, retune the
 * frame rate and preview size, and report the index, rotation, mirror flag and config.
 */
package com.selrobex.starrtcsdk.core.camera;

import android.content.Context;

import com.selrobex.starrtcsdk.core.pusher.EncodeShareObject;

/**
 * A capture source that feeds camera frames to every registered EncodeShareObject.
 */
public interface IStarCamera {
    int getCameraIndex();

    int computeCameraRotation(Context context);

    int getCameraRotation(Context context);

    void resetFps(int fps);

    void initCamera(Context context, EncodeShareObject newEo, StarCameraConfig config, boolean timedCap);

    boolean selectPreviewSize(int width, int height);

    void pauseCamera(EncodeShareObject eo);

    int getMirror();

    boolean isRunning();

    StarCameraConfig getConfig();

    void resumeCamera(EncodeShareObject newEo);

    void stopCamera(EncodeShareObject newEo);

    void switchCamera();

    void switchCamera(int index);
}
