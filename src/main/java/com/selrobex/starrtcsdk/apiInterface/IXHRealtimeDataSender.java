/*
 * Sends raw bytes on the live session's realtime data path.
 */
package com.selrobex.starrtcsdk.apiInterface;

public interface IXHRealtimeDataSender {
    void sendRealtimeData(byte[] data);
}
