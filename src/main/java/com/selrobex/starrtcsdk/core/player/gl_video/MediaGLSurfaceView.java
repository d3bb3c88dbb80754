package com.selrobex.starrtcsdk.core.player.gl_video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.core.player.IStarVideoCallback;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLES 2 surface that draws on request: each draw asks its IMediaViewInfo to refresh the media,
 * and each surface change hands it the new viewport. It reports to its IStarVideoCallback when its
 * surface is created and when a draw leaves a GL error.
 */
@KeepMe
public class MediaGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = "MediaGLSurfaceView";
    /**
     * Volatile because it is set from any thread and read on the GL thread. Every use copies it to
     * a local first, so a change between the check and the call cannot hit null.
     */
    private volatile IMediaViewInfo viewInfo;
    /**
     * Set by StarPlayer right after construction. It may stay null; every use checks it.
     */
    private IStarVideoCallback videoCallback;
    /**
     * Only stored and returned; the renderer here never reads it.
     */
    private int scaleType = 0;

    public MediaGLSurfaceView(Context context) {
        this(context, null);
    }

    public MediaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer, as GLSurfaceView requires; the context is GLES 2.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only on requestRender or a surface change, never continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setViewInfo(IMediaViewInfo viewInfo) {
        this.viewInfo = viewInfo;
    }

    public void setVideoCallback(IStarVideoCallback callback) {
        this.videoCallback = callback;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * After a render error the view stops drawing media until a new view info is set.
     */
    public void handleError() {
        StarLog.e(TAG, "handleError");
        viewInfo = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // super runs first, so GLSurfaceView knows of the surface before the player is marked
        // ready.
        super.surfaceCreated(holder);
        StarLog.d(TAG, "surfaceCreated");
        if (videoCallback != null) {
            // Runs on the UI thread; the Renderer methods below run on the GL thread.
            videoCallback.onCreated();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        StarLog.d(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        StarLog.d(TAG, "onSurfaceChanged " + width + "x" + height);
        IMediaViewInfo info = viewInfo;
        if (info != null) {
            info.setMediaViewport(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Read once, since setViewInfo or handleError may change the field during the frame.
        IMediaViewInfo info = viewInfo;
        if (info == null) {
            return;
        }
        info.refreshMedia();
        // glGetError returns and clears one error flag per call, so any further flags surface on
        // later frames.
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR && videoCallback != null) {
            // Through StarPlayerVideoCallback this ends in handleError, so later frames draw
            // nothing until setViewInfo is called.
            videoCallback.onError(err);
        }
    }
}
