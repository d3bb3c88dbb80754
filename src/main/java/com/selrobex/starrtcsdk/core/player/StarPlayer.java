package com.selrobex.starrtcsdk.core.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.core.BusinessIndexUtils;
import com.selrobex.starrtcsdk.core.player.gl_video.MediaGLSurfaceView;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A video view: it holds one MediaGLSurfaceView that the core binds to a member's stream or to
 * the local preview. Once the view's surface is created it tells its callbacks that it is ready
 * (onCameraEvent(PLAY_CAMERA_EVENT_VIDEO_DATA_TRACK_INIT) and playSucceed()); a callback added
 * later is told at once. The video view is laid out in the player by the scale type and the video
 * size: 0 shows the whole picture, any other type fills the player and crops the overflow.
 * Its listeners are the package's StarPlayerLayoutListener and StarPlayerVideoCallback.
 */
@KeepMe
public class StarPlayer extends FrameLayout implements IStarVideoCallback {
    private static final String TAG = "StarPlayer";

    /**
     * Callbacks of the player's state.
     */
    @KeepMe
    public interface IPlayerCallback {
        void onPlayVideoFirstRender();

        void onPlayCached();

        void onPlayStreamerStateChanged(String mpErrorStr, Object data);

        void onPlayVideoSizeChanged(int w, int h);

        void onPlayError(String errStr);

        void onCameraEvent(String event);
    }

    MediaGLSurfaceView videoView;
    /**
     * Atomic so that a size set from any thread is seen by the layout on the UI thread; 0 means
     * not yet known.
     */
    AtomicInteger videoWidth = new AtomicInteger(0);
    AtomicInteger videoHeight = new AtomicInteger(0);
    /**
     * Set once the view's surface is created, by StarPlayerVideoCallback; this class never clears
     * it.
     */
    boolean initOk = false;
    /**
     * 0 fits the whole picture inside the player; any other value fills the player and crops.
     */
    int scaleType = 0;
    /**
     * Guarded by this object's lock. Callbacks are only ever called on snapshots, so one may add
     * another while they run.
     */
    private List playerCallbacks = new ArrayList();
    private List playerListeners = new ArrayList();

    public StarPlayer(Context context) {
        this(context, null);
    }

    public StarPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new MediaGLSurfaceView(context);
        // The video view fills the player until setScalType sizes it. CENTER makes an oversized
        // view overflow evenly on both sides.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The player is the outer callback, so its onCreated and onError run after
        // StarPlayerVideoCallback has set initOk.
        videoView.setVideoCallback(new StarPlayerVideoCallback(this, this));
        // Re-applies the scale on every layout, because the player's own size can change after the
        // video size is set.
        getViewTreeObserver().addOnGlobalLayoutListener(new StarPlayerLayoutListener(this));
    }

    /**
     * The view the core hands to StarSocket.setGLSurfaceView or setPreviewGLSurfaceView.
     */
    public MediaGLSurfaceView getVideoView() {
        return videoView;
    }

    /**
     * Callbacks are never removed here. One added after the view was created is told at once,
     * since it missed the earlier onCreated.
     */
    public synchronized void addCallback(IPlayerCallback callback) {
        playerCallbacks.add(callback);
        if (initOk) {
            callback.onCameraEvent(BusinessIndexUtils.PLAY_CAMERA_EVENT_VIDEO_DATA_TRACK_INIT);
        }
    }

    /**
     * Same rule as the other addCallback: a late listener gets playSucceed at once.
     */
    public synchronized void addCallback(IStarPlayerListener listener) {
        playerListeners.add(listener);
        if (initOk) {
            listener.playSucceed();
        }
    }

    /**
     * The size of the video shown, from any thread. Before the view is created it is only kept;
     * StarPlayerVideoCallback applies it then. The layout and onPlayVideoSizeChanged run on the UI
     * thread.
     */
    public void setVideoSize(int w, int h) {
        StarLog.d(TAG, "setVideoSize " + w + "x" + h + " initOk=" + initOk);
        videoWidth.set(w);
        videoHeight.set(h);
        if (!initOk) {
            return;
        }
        // Posted because layout params must change on the UI thread. The task carries this call's
        // w and h for the report, even if a later call changes the fields.
        post(new VideoSizeTask(this, w, h));
    }

    /**
     * Runs on the UI thread: it re-lays the view out with the current scale type, then reports the
     * size.
     */
    static class VideoSizeTask implements Runnable {
        final StarPlayer player;
        final int w;
        final int h;

        VideoSizeTask(StarPlayer player, int w, int h) {
            this.player = player;
            this.w = w;
            this.h = h;
        }

        @Override
        public void run() {
            // setScalType reads the atomics, which may already hold a newer size than this task's
            // w and h.
            player.setScalType(player.scaleType);
            for (Object callback : player.snapshot(player.playerCallbacks)) {
                ((IPlayerCallback) callback).onPlayVideoSizeChanged(w, h);
            }
        }
    }

    /**
     * Lays the video view out in the player by the type: 0 shows the whole picture, any other
     * type fills the player. Without a player or video size only the type is kept.
     */
    public void setScalType(int type) {
        // The type is kept before the early return, so the next layout or size change applies it.
        scaleType = type;
        // MediaGLSurfaceView only stores the type; its renderer does not read it.
        videoView.setScaleType(type);
        int w = getWidth();
        int h = getHeight();
        int vw = videoWidth.get();
        int vh = videoHeight.get();
        if (w == 0 || h == 0 || vw == 0 || vh == 0) {
            return;
        }
        // Compares vw/vh with w/h by cross-multiplying in long, which needs no division and cannot
        // overflow. Example: a 1280x720 video in a 1080x1920 player gives 1280*1920 > 720*1080, so
        // the video is wider.
        boolean videoWider = (long) vw * h > (long) vh * w;
        int lw;
        int lh;
        // Fit with a wider video, or fill with a narrower one, takes the player's width; otherwise
        // the player's height. With 1280x720 in 1080x1920, fit gives 1080x607 (1080*720/1280 =
        // 607.5, truncated) and fill gives 3413x1920 (1920*1280/720 = 3413.3), cropped at the
        // sides.
        if (videoWider == (type == 0)) {
            lw = w;
            // Integer division truncates, so the computed side can come out one pixel short.
            lh = (int) ((long) w * vh / vw);
        } else {
            lh = h;
            lw = (int) ((long) h * vw / vh);
        }
        // The cast relies on the FrameLayout params set in the constructor; any other params class
        // would throw ClassCastException.
        LayoutParams lp = (LayoutParams) videoView.getLayoutParams();
        // Only a change is applied, since a new layout calls this again through
        // StarPlayerLayoutListener.
        if (lp.width != lw || lp.height != lh) {
            lp.width = lw;
            lp.height = lh;
            videoView.setLayoutParams(lp);
        }
    }

    /**
     * Runs on the UI thread when the surface is created. Callbacks added before this point are
     * told here; later ones are told in addCallback.
     */
    @Override
    public void onCreated() {
        StarLog.d(TAG, "video view ready");
        for (Object callback : snapshot(playerCallbacks)) {
            ((IPlayerCallback) callback).onCameraEvent(BusinessIndexUtils.PLAY_CAMERA_EVENT_VIDEO_DATA_TRACK_INIT);
        }
        for (Object listener : snapshot(playerListeners)) {
            ((IStarPlayerListener) listener).playSucceed();
        }
    }

    /**
     * Runs on the GL render thread, not the UI thread, once for each draw that leaves a GL error.
     */
    @Override
    public void onError(int err) {
        StarLog.e(TAG, "video view error " + err);
        for (Object callback : snapshot(playerCallbacks)) {
            ((IPlayerCallback) callback).onPlayError("render error " + err);
        }
        for (Object listener : snapshot(playerListeners)) {
            ((IStarPlayerListener) listener).playFailed();
        }
    }

    /**
     * Copies under the lock, so callbacks run without holding it and adding one during iteration
     * cannot throw ConcurrentModificationException.
     */
    private synchronized List snapshot(List list) {
        return new ArrayList(list);
    }
}
