/*
 * Turns a JSON string into an XHIMMessage whose time comes from the caller rather than from the
 * JSON.
 */
package com.selrobex.starrtcsdk.core.im.message;

import com.selrobex.starrtcsdk.core.utils.StarLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the form that XHIMMessage.toJson writes; null for anything else.
 */
public class StarIMMessageReader {
    public static XHIMMessage parse(String data, long time) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data);
            XHIMMessage msg = new XHIMMessage();
            // msgIndex and type are required. getInt throws JSONException when either is missing
            // or not numeric, and parse then returns null.
            msg.msgIndex = json.getInt("msgIndex");
            msg.type = json.getInt("type");
            // Absent ids stay null, while absent content becomes an empty string.
            msg.fromId = json.optString("fromId", null);
            msg.targetId = json.optString("targetId", null);
            msg.contentData = json.optString("contentData", "");
            msg.time = time;
            return msg;
        } catch (JSONException e) {
            StarLog.e("StarIMMessageReader", "bad message " + e.getMessage());
            return null;
        }
    }

    public static XHIMMessage parseWithTimestamp(String data, String timestamp) {
        try {
            // A timestamp that is not a decimal long, such as "abc" or null, falls back to the
            // local current time.
            return parse(data, Long.parseLong(timestamp));
        } catch (NumberFormatException e) {
            return parse(data, System.currentTimeMillis());
        }
    }
}
