package com.github.cyledor.facedetector;

import android.graphics.Rect;

/**
 * NV21 helpers for FaceRecognizer: crop, rotate (clockwise) and convert to ARGB. NV21 is a luma
 * plane of w*h bytes followed by interleaved V/U samples, one pair per 2x2 block.
 */
public class Utils {

    private static int chromaSize(int w, int h) {
        return 2 * ((w + 1) / 2) * ((h + 1) / 2);
    }

    /**
     * Crops rect out of an NV21 frame that is srcWidth wide (its height follows from the length).
     * With alignEven non-zero an odd left or top edge is moved one pixel left or up, so the crop's
     * chroma blocks line up with the frame's; the crop keeps rect's size.
     */
    public static byte[] cropNV21(byte[] src, int srcWidth, Rect rect, int alignEven) {
        int srcHeight = src.length * 2 / 3 / srcWidth;
        int w = rect.width(), h = rect.height();
        int left = alignEven != 0 ? rect.left & ~1 : rect.left;
        int top = alignEven != 0 ? rect.top & ~1 : rect.top;
        left = Math.max(0, Math.min(left, srcWidth - w));
        top = Math.max(0, Math.min(top, srcHeight - h));
        byte[] out = new byte[w * h + chromaSize(w, h)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(src, (top + y) * srcWidth + left, out, y * w, w);
        }
        int srcChromaW = (srcWidth + 1) / 2, chromaW = (w + 1) / 2;
        int o = w * h;
        for (int y = 0; y < (h + 1) / 2; y++) {
            int row = srcWidth * srcHeight + ((top / 2) + y) * srcChromaW * 2;
            for (int x = 0; x < chromaW; x++) {
                int i = row + ((left / 2) + x) * 2;
                out[o++] = i + 1 < src.length ? src[i] : (byte) 128;
                out[o++] = i + 1 < src.length ? src[i + 1] : (byte) 128;
            }
        }
        return out;
    }

    /** Rotates an NV21 image of width x height by 90 degrees; the result is height wide. */
    public static byte[] rotateYUV420Degree90(byte[] data, int width, int height) {
        return rotate(data, width, height, 90);
    }

    /** Rotates an NV21 image of width x height by 180 degrees. */
    public static byte[] rotateYUV420Degree180(byte[] data, int width, int height) {
        return rotate(data, width, height, 180);
    }

    /** Rotates an NV21 image, given as its height and width, by 270 degrees; the result is height wide. */
    public static byte[] rotateYUV420Degree270(byte[] data, int height, int width) {
        return rotate(data, width, height, 270);
    }

    private static byte[] rotate(byte[] data, int w, int h, int degrees) {
        boolean swap = degrees != 180;
        int ow = swap ? h : w, oh = swap ? w : h;
        byte[] out = new byte[ow * oh + chromaSize(ow, oh)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[target(x, y, w, h, degrees)] = data[y * w + x];
            }
        }
        int cw = (w + 1) / 2, ch = (h + 1) / 2, ocw = swap ? ch : cw;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int t = target(x, y, cw, ch, degrees);
                int ty = t / ocw, tx = t % ocw;
                int src = w * h + (y * cw + x) * 2, dst = ow * oh + (ty * ocw + tx) * 2;
                if (src + 1 < data.length) {
                    out[dst] = data[src];
                    out[dst + 1] = data[src + 1];
                }
            }
        }
        return out;
    }

    /** Index of pixel (x, y) of a w x h image after a clockwise rotation. */
    private static int target(int x, int y, int w, int h, int degrees) {
        switch (degrees) {
            case 90: return x * h + (h - 1 - y);
            case 180: return (h - 1 - y) * w + (w - 1 - x);
            default: return (w - 1 - x) * h + y;
        }
    }

    /** Converts an NV21 image to ARGB_8888 pixels (BT.601). */
    public static int[] yuv2rgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int chromaW = (width + 1) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int Y = Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                int c = width * height + ((y / 2) * chromaW + x / 2) * 2;
                int V = c + 1 < nv21.length ? (nv21[c] & 0xff) - 128 : 0;
                int U = c + 1 < nv21.length ? (nv21[c + 1] & 0xff) - 128 : 0;
                int r = clamp((1192 * Y + 1634 * V) >> 10);
                int g = clamp((1192 * Y - 833 * V - 400 * U) >> 10);
                int b = clamp((1192 * Y + 2066 * U) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
