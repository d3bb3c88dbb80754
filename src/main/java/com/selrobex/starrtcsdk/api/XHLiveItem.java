/*
 * Holds a live's name and access type together as the argument of IXHLiveManager.createLive; the
 * fields have no setters.
 */
package com.selrobex.starrtcsdk.api;

import com.selrobex.starrtcsdk.KeepMe;

@KeepMe
public class XHLiveItem {
    private String liveName;
    private XHConstants.XHLiveType liveType;

    public XHLiveItem(String liveName, XHConstants.XHLiveType liveType) {
        this.liveName = liveName;
        this.liveType = liveType;
    }

    public String getLiveName() {
        return liveName;
    }

    public XHConstants.XHLiveType getLiveType() {
        return liveType;
    }
}
