/*
 * Groups the SDK's option enums. Several of them are read by their ordinal rather than their name,
 * so the order of the constants is part of what the core and the engine receive.
 */
package com.selrobex.starrtcsdk.api;

import com.selrobex.starrtcsdk.KeepMe;

@KeepMe
public class XHConstants {
    /**
     * Only STAR_RTC_MEDIA_TYPE_AUDIO_ONLY matters in SelroBexCore.setRtcMediaType: it turns the
     * recorders' video off, and either of the other two turns it on.
     */
    public enum XHRtcMediaTypeEnum {
        STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO,
        STAR_RTC_MEDIA_TYPE_VIDEO_ONLY,
        STAR_RTC_MEDIA_TYPE_AUDIO_ONLY
    }

    /** The big stream's size; the ordinal is handed to the engine's crop. */
    public enum XHCropTypeEnum {
        STAR_VIDEO_CONFIG_176BW_320BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_240BW_320BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_480BW_480BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_360BW_640BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_480BW_640BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_640BW_640BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_720BW_1280BH_SMALL_NONE,
        STAR_VIDEO_CONFIG_1080BW_1920BH_SMALL_NONE,
        /**
         * SelroBexCore.rotateAndCropToNV12 compares the crop type's ordinal only with this
         * constant. This value keeps the whole source frame, and any other value crops the centre
         * at the picture's aspect.
         */
        STAR_VIDEO_CONFIG_BIG_NOCROP_SMALL_NONE
    }

    /** The ordinal is sent as the chatroom type. */
    public enum XHChatroomType {
        XHChatroomTypePublic,
        /**
         * SelroBexCore.onEvent compares the created chatroom type with this ordinal: a match
         * creates a login channel, and any other type gets a live channel.
         */
        XHChatroomTypeLogin
    }

    public enum XHCodecTypeEnum {
        STAR_VIDEO_ENC_CONFIG_NOT_USE
    }

    public enum XHLiveType {
        XHLiveTypeGlobalPublic,
        XHLiveTypeLoginPublic,
        XHLiveTypeLoginSpecify
    }

    public enum XHSuperRoomType {
        XHSuperRoomTypeGlobalPublic,
        XHSuperRoomTypeLoginPublic,
        XHSuperRoomTypeLoginSpecify
    }
}
