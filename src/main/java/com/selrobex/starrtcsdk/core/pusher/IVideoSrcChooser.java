package com.selrobex.starrtcsdk.core.pusher;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * Marks a manager that chooses the video source (the recorder) of its pusher.
 */
@KeepMe
public interface IVideoSrcChooser {
}
