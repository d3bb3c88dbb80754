package com.selrobex.starrtcsdk.core.videosrc;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * One block of raw audio handed to the external video source: its index and data.
 */
@KeepMe
public class StarAudioData {
    private long index;
    private byte[] data;
    /**
     * The valid byte count is kept apart from data, so data.length need not equal it.
     */
    private int dataLength;

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }
}
