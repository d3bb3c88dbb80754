package com.selrobex.starrtcsdk.core.pusher;

import android.content.Context;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;

/**
 * A video/audio source for one publisher. StarVideoPusher calls init before start; stop ends it.
 */
@KeepMe
public interface IXHRecorder {
    /**
     * StarVideoPusher calls this right before every start, including a restart after stop and a
     * recorder swapped in while running, always with the pusher's own settings.
     */
    void init(Context context, StarAudioConfig audioConfig, XHConstants.XHCropTypeEnum cropTypeEnum, String pusherType, XHConstants.XHRtcMediaTypeEnum mediaType, int oid);

    void start();

    void stop();

    void pause();

    void resume();

    boolean isWorking();

    void encodeLevelDown(int fps, int bitrate);
}
