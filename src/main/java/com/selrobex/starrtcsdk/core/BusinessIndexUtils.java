package com.selrobex.starrtcsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each live ID a business index (oid), the number the engine keys a live's streams and views
 * by. The same ID keeps its index until it is removed.
 */
public class BusinessIndexUtils {
    public static final String PLAY_CAMERA_EVENT_VIDEO_DATA_TRACK_INIT = "PLAY_CAMERA_EVENT_VIDEO_DATA_TRACK_INIT";
    private static Map<String, Integer> indexes = new HashMap<>();
    /**
     * Indexes count up from 0 and are never reused, even after a removal.
     */
    private static int nextIndex = 0;

    public static synchronized int getBusinessIndex(String id) {
        Integer index = indexes.get(id);
        if (index == null) {
            // A new ID takes the next number: the first ID gets 0, the second 1. An ID that is
            // removed and asked for again gets a fresh number.
            index = nextIndex++;
            indexes.put(id, index);
        }
        return index;
    }

    public static synchronized void removeBusinessIndex(String id) {
        indexes.remove(id);
    }

    /** The msgIndex of a message in XHIMMessage's JSON form, -1 if it has none. */
    public static int getMsgIndex(String msgData) {
        try {
            // Malformed JSON, or a missing or non-integer msgIndex, all give -1.
            return new JSONObject(msgData).getInt("msgIndex");
        } catch (JSONException e) {
            return -1;
        }
    }
}
