/*
 * Names three kinds of live: public, broadcast and login-only.
 */
package com.selrobex.starrtcsdk.core.live;

public enum StarLiveType {
    StarLiveType_Public,
    StarLiveType_Broadcast,
    StarLiveType_Login
}
