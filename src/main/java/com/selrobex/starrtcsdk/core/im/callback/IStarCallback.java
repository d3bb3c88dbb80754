/*
 * Receives an operation's outcome: whether it succeeded, the action, and its data.
 */
package com.selrobex.starrtcsdk.core.im.callback;

public interface IStarCallback {
    void onResult(boolean success, String action, Object data);
}
