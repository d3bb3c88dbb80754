/*
 * Holds a super room's name and access type together as the argument of
 * IXHSuperRoomManager.createSuperRoom; the fields have no setters.
 */
package com.selrobex.starrtcsdk.api;

import com.selrobex.starrtcsdk.KeepMe;

@KeepMe
public class XHSuperRoomItem {
    private String superRoomName;
    private XHConstants.XHSuperRoomType superRoomType;

    public XHSuperRoomItem(String superRoomName, XHConstants.XHSuperRoomType superRoomType) {
        this.superRoomName = superRoomName;
        this.superRoomType = superRoomType;
    }

    public String getSuperRoomName() {
        return superRoomName;
    }

    public XHConstants.XHSuperRoomType getSuperRoomType() {
        return superRoomType;
    }
}
