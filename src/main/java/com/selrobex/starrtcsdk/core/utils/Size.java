/*
 * Holds a width and a height that are both final and set once by the constructor.
 */
package com.selrobex.starrtcsdk.core.utils;

/** A camera preview size. */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
