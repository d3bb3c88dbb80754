/*
 * Receives socket events and incoming messages, with one method for each message kind plus generic
 * named events.
 */
package com.selrobex.starrtcsdk.core.im.callback;

import com.selrobex.starrtcsdk.core.im.message.XHIMMessage;

public interface IStarSocketCallback {
    void onEvent(String event, Object data);

    void onNewMessage(XHIMMessage msg);

    void onGroupMessage(XHIMMessage msg);

    void onSystemMessage(XHIMMessage msg);

    void onControlMessage(XHIMMessage msg);

    void onDirectLinkMessage(XHIMMessage msg);
}
