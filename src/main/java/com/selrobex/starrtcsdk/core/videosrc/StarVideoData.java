/*
 * Holds one frame in a plain mutable bean with an index, a buffer, a used length and the frame
 * size. It does no checks, so the code that fills it must keep data, dataLength, width and height
 * consistent with each other before handing it to or returning it from an XHVideoSourceCallback.
 */
package com.selrobex.starrtcsdk.core.videosrc;

import com.selrobex.starrtcsdk.KeepMe;

/**
 * One NV12 video frame handed to the external video source: its index, data and size.
 */
@KeepMe
public class StarVideoData {
    private long index;
    private byte[] data;
    private int dataLength;
    private int width;
    private int height;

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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
