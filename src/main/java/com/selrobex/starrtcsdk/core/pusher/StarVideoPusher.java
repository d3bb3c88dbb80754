/*
 * Keeps one publisher's recorder settings and run state so that its recorder can be started,
 * stopped or swapped under one lock. start marks the pusher running and, when a recorder is set,
 * inits it with the stored settings and then starts it. stop acts only while the pusher is
 * running. resetRecorder stops the old recorder and, while the pusher runs, inits and starts the
 * new one with the same settings. setRecorder only replaces the reference and neither stops nor
 * starts anything.
 */
package com.selrobex.starrtcsdk.core.pusher;

import android.content.Context;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.utils.StarLog;

/**
 * Joins a recorder to one publisher (oid): start inits and starts the recorder with the
 * publisher's settings, stop stops it once, and resetRecorder swaps it while running.
 */
@KeepMe
public class StarVideoPusher {
    private static final String TAG = "StarVideoPusher";
    private Context context;
    private StarAudioConfig audioConfig;
    private XHConstants.XHCropTypeEnum cropType;
    private String pusherType;
    private XHConstants.XHRtcMediaTypeEnum mediaType;
    private int oid;
    /**
     * May be null. start still marks the pusher running, so a recorder given later through
     * resetRecorder is started at once.
     */
    private IXHRecorder recorder;
    private boolean running = false;

    public StarVideoPusher(Context context, StarAudioConfig audioConfig, XHConstants.XHCropTypeEnum cropType, String pusherType, XHConstants.XHRtcMediaTypeEnum mediaType, int oid) {
        this.context = context;
        this.audioConfig = audioConfig;
        this.cropType = cropType;
        this.pusherType = pusherType;
        this.mediaType = mediaType;
        this.oid = oid;
    }

    public void setRecorder(IXHRecorder recorder) {
        this.recorder = recorder;
    }

    public IXHRecorder getRecorder() {
        return recorder;
    }

    public synchronized void start() {
        StarLog.d(TAG, "start " + pusherType + " oid=" + oid + " recorder=" + recorder);
        running = true;
        if (recorder != null) {
            recorder.init(context, audioConfig, cropType, pusherType, mediaType, oid);
            recorder.start();
        }
    }

    public synchronized void stop() {
        StarLog.d(TAG, "stop oid=" + oid + " running=" + running);
        // A second stop, or a stop before start, does nothing, so the recorder's stop runs at most
        // once for each running period.
        if (!running) {
            return;
        }
        running = false;
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * The old recorder is stopped; the new one is started at once if the pusher is running.
     */
    public synchronized void resetRecorder(IXHRecorder newRecorder) {
        StarLog.d(TAG, "resetRecorder oid=" + oid + " running=" + running);
        // Passing the current recorder again returns early, so it is not stopped and restarted.
        if (newRecorder == recorder) {
            return;
        }
        if (running && recorder != null) {
            recorder.stop();
        }
        recorder = newRecorder;
        if (running && recorder != null) {
            recorder.init(context, audioConfig, cropType, pusherType, mediaType, oid);
            recorder.start();
        }
    }
}
