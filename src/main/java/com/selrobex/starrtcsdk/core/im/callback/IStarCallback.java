package com.selrobex.starrtcsdk.core.im.callback;

public interface IStarCallback {
    void onResult(boolean flag, String action, Object data);
}
