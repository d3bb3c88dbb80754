package com.selrobex.starrtcsdk.core.im.message;

import com.selrobex.starrtcsdk.KeepMe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat or control message. type 1 is a chat message, type 0 a control message whose
 * contentData is the control code.
 */
@KeepMe
public class XHIMMessage {
    public int msgIndex;
    public String fromId;
    public String targetId;
    public int type;
    public String contentData;
    public long time;

    /**
     * Writes every field under its own name. A null fromId, targetId or contentData leaves its key
     * out, since JSONObject.put with a null value removes the key.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("msgIndex", msgIndex);
            json.put("fromId", fromId);
            json.put("targetId", targetId);
            json.put("type", type);
            json.put("contentData", contentData);
            json.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
