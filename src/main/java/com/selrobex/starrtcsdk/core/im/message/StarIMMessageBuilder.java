/*
 * Builds IM messages stamped with a process-wide running index and the current wall-clock time.
 */
package com.selrobex.starrtcsdk.core.im.message;

public class StarIMMessageBuilder {
    private static int messageIndex = 0;

    /** The index that the next message built will carry. */
    public static synchronized int getMessageIndex() {
        return messageIndex;
    }

    public static synchronized XHIMMessage build(int type, String fromId, String targetId, String contentData) {
        XHIMMessage msg = new XHIMMessage();
        // The first message gets 0 and the next 1. Sharing the lock with getMessageIndex stops two
        // threads taking the same index.
        msg.msgIndex = messageIndex++;
        msg.type = type;
        msg.fromId = fromId;
        msg.targetId = targetId;
        msg.contentData = contentData;
        msg.time = System.currentTimeMillis();
        return msg;
    }
}
