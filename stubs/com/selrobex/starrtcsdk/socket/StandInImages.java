/*
 * Stand-in for the image routines of the native engine behind StarSocket (libstarCore/libselroBex):
 * rotate + crop + scale of camera frames to NV12, the small-stream crop, NV21 <-> ARGB.
 * Plain Java pixel work; ShadowStarSocket's image natives call it. NV12 = Y plane, then one plane
 * of interleaved U,V pairs; NV21 = Y plane, then interleaved V,U pairs. Rotation is clockwise.
 */
package com.selrobex.starrtcsdk.socket;

final class StandInImages {
    private StandInImages() {
    }

    /** A 4:2:0 source: Y at y[yOff + row*yStride + x], U/V at off + (row/2)*cStride + (x/2)*cPix. */
    static final class Src {
        final int w, h;
        final byte[] y, u, v;
        final int yOff, yStride, uOff, vOff, cStride, cPix;

        Src(int w, int h, byte[] y, int yOff, int yStride, byte[] u, int uOff, byte[] v, int vOff, int cStride, int cPix) {
            this.w = w;
            this.h = h;
            this.y = y;
            this.yOff = yOff;
            this.yStride = yStride;
            this.u = u;
            this.uOff = uOff;
            this.v = v;
            this.vOff = vOff;
            this.cStride = cStride;
            this.cPix = cPix;
        }

        int lum(int x, int row) {
            return y[yOff + row * yStride + x] & 0xff;
        }

        int cu(int x, int row) {
            return u[uOff + (row >> 1) * cStride + (x >> 1) * cPix] & 0xff;
        }

        int cv(int x, int row) {
            return v[vOff + (row >> 1) * cStride + (x >> 1) * cPix] & 0xff;
        }
    }

    static Src nv21(int w, int h, byte[] buf) {
        return new Src(w, h, buf, 0, w, buf, w * h + 1, buf, w * h, w, 2);
    }

    static Src nv12(int w, int h, byte[] buf) {
        return new Src(w, h, buf, 0, w, buf, w * h, buf, w * h + 1, w, 2);
    }

    /** Y, U, V planes; U and V share one row stride and one pixel stride (1: I420, 2: interleaved). */
    static Src planes(int w, int h, byte[] y, int yStride, byte[] u, byte[] v, int cStride, int cPix) {
        return new Src(w, h, y, 0, yStride <= 0 ? w : yStride, u, 0, v, 0, cStride <= 0 ? cPix * ((w + 1) / 2) : cStride, cPix);
    }

    /**
     * The recorders' layouts: 0 = one NV21 buffer in y; 1 = Y, U, V planes (U a quarter of Y);
     * 2 = Y plane and U, V planes with pixel stride 2 (Camera2 YUV_420_888 semi-planar).
     * Row strides are worked out from the plane lengths.
     */
    static Src recorderLayout(int w, int h, int formatType, byte[] y, byte[] u, byte[] v) {
        if (formatType == 0 || u == null || v == null) {
            return nv21(w, h, y);
        }
        int yStride = h > 1 ? (y.length - w) / (h - 1) : w;
        int cPix = formatType == 1 ? 1 : 2;
        int rows = (h + 1) / 2;
        int lastRow = cPix * ((w + 1) / 2 - 1) + 1;
        int cStride = rows > 1 ? (Math.min(u.length, v.length) - lastRow) / (rows - 1) : lastRow;
        return new Src(w, h, y, 0, Math.max(yStride, w), u, 0, v, 0, Math.max(cStride, lastRow), cPix);
    }

    /**
     * Crop (cx, cy, cw, ch) out of s (source coordinates), turn it clockwise by rotation, mirror it
     * left-right if asked, scale it (nearest sample) to dstW x dstH. Writes NV12 into nv12 (row
     * stride nvStride, UV plane right after dstH rows) and/or I420 planes into py/pu/pv.
     */
    static void transform(Src s, int cx, int cy, int cw, int ch, int rotation, boolean mirror, int dstW, int dstH,
                          byte[] nv12, int nvStride, byte[] py, int pyStride, byte[] pu, int puStride, byte[] pv, int pvStride) {
        int rot = ((rotation % 360) + 360) % 360;
        cx = clamp(cx, 0, s.w - 1);
        cy = clamp(cy, 0, s.h - 1);
        cw = clamp(cw, 1, s.w - cx);
        ch = clamp(ch, 1, s.h - cy);
        boolean swap = rot == 90 || rot == 270;
        int rw = swap ? ch : cw;
        int rh = swap ? cw : ch;
        int uvBase = nvStride * dstH;
        for (int dy = 0; dy < dstH; dy++) {
            int ry = (int) ((long) dy * rh / dstH);
            for (int dx = 0; dx < dstW; dx++) {
                int rx = (int) ((long) dx * rw / dstW);
                if (mirror) {
                    rx = rw - 1 - rx;
                }
                int px;
                int pyy;
                switch (rot) {
                    case 90:
                        px = ry;
                        pyy = ch - 1 - rx;
                        break;
                    case 180:
                        px = cw - 1 - rx;
                        pyy = ch - 1 - ry;
                        break;
                    case 270:
                        px = cw - 1 - ry;
                        pyy = rx;
                        break;
                    default:
                        px = rx;
                        pyy = ry;
                        break;
                }
                int sx = cx + px;
                int sy = cy + pyy;
                byte lum = (byte) s.lum(sx, sy);
                if (nv12 != null) {
                    nv12[dy * nvStride + dx] = lum;
                }
                if (py != null) {
                    py[dy * pyStride + dx] = lum;
                }
                if (((dx | dy) & 1) == 0) {
                    byte cu = (byte) s.cu(sx, sy);
                    byte cv = (byte) s.cv(sx, sy);
                    if (nv12 != null) {
                        int o = uvBase + (dy >> 1) * nvStride + dx;
                        if (o + 1 < nv12.length) {
                            nv12[o] = cu;
                            nv12[o + 1] = cv;
                        }
                    }
                    if (pu != null) {
                        pu[(dy >> 1) * puStride + (dx >> 1)] = cu;
                    }
                    if (pv != null) {
                        pv[(dy >> 1) * pvStride + (dx >> 1)] = cv;
                    }
                }
            }
        }
    }

    /** The centred crop {x, y, w, h} of a srcW x srcH frame that, turned by rotation, has dstW:dstH. */
    static int[] centredCrop(int srcW, int srcH, int dstW, int dstH, int rotation) {
        boolean swap = (((rotation % 360) + 360) % 360) % 180 != 0;
        long tw = swap ? dstH : dstW;
        long th = swap ? dstW : dstH;
        int cw = srcW;
        int ch = srcH;
        if ((long) srcW * th > (long) srcH * tw) {
            cw = (int) (srcH * tw / th);
        } else {
            ch = (int) (srcW * th / tw);
        }
        cw = Math.max(2, cw & ~1);
        ch = Math.max(2, ch & ~1);
        return new int[]{((srcW - cw) / 2) & ~1, ((srcH - ch) / 2) & ~1, cw, ch};
    }

    /** Centred crop + rotation + mirror + scale of s into an NV12 frame of dstW x dstH. */
    static void fit(Src s, int rotation, boolean mirror, byte[] dst, int dstW, int dstH) {
        int[] c = centredCrop(s.w, s.h, dstW, dstH, rotation);
        transform(s, c[0], c[1], c[2], c[3], rotation, mirror, dstW, dstH, dst, dstW, null, 0, null, 0, null, 0);
    }

    /**
     * Width and height of an NV12 buffer of len bytes: the configured size (cfgW, cfgH) laid out
     * landscape for rotation 0/180 and portrait for 90/270, as the recorders lay it out; if that
     * does not fill len, the size with the turned source's aspect that does. null for no buffer.
     */
    static int[] frameSize(int len, int cfgW, int cfgH, int rotation, int srcW, int srcH) {
        if (len <= 0) {
            return null;
        }
        boolean swap = (((rotation % 360) + 360) % 360) % 180 != 0;
        int w = swap ? Math.min(cfgW, cfgH) : Math.max(cfgW, cfgH);
        int h = swap ? Math.max(cfgW, cfgH) : Math.min(cfgW, cfgH);
        if (w > 0 && h > 0 && (long) w * h * 3 / 2 == len) {
            return new int[]{w, h};
        }
        int rw = swap ? srcH : srcW;
        int rh = swap ? srcW : srcH;
        long area = (long) len * 2 / 3;
        w = Math.max(2, (int) Math.round(Math.sqrt((double) area * rw / Math.max(1, rh))) & ~1);
        h = (int) (area / w);
        return new int[]{w, h};
    }

    /** BT.601 video-range NV21 -> ARGB (alpha 0xff). */
    static void nv21ToArgb(int w, int h, int[] argb, byte[] nv21) {
        int cRow = (w + 1) & ~1;
        for (int row = 0; row < h; row++) {
            for (int x = 0; x < w; x++) {
                int c = (nv21[row * w + x] & 0xff) - 16;
                int o = w * h + (row >> 1) * cRow + (x & ~1);
                int e = (nv21[o] & 0xff) - 128;
                int d = (nv21[o + 1] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8, 0, 255);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8, 0, 255);
                int b = clamp((298 * c + 516 * d + 128) >> 8, 0, 255);
                argb[row * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /** BT.601 video-range ARGB -> NV21; with keepTransparent, pixels of alpha 0 leave nv21 as it was. */
    static void argbToNv21(int w, int h, byte[] nv21, int[] argb, boolean keepTransparent) {
        int cRow = (w + 1) & ~1;
        for (int row = 0; row < h; row++) {
            for (int x = 0; x < w; x++) {
                int p = argb[row * w + x];
                if (keepTransparent && (p >>> 24) == 0) {
                    continue;
                }
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                nv21[row * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, 0, 255);
                if (((row | x) & 1) == 0) {
                    int o = w * h + (row >> 1) * cRow + x;
                    nv21[o] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, 0, 255);
                    nv21[o + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128, 0, 255);
                }
            }
        }
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
