package com.lanviza.utils;

public class BitmapUtils {

    /**
     * Turns RGBA bytes, four per pixel, into ARGB ints.
     */
    public static int[] toPixels(byte[] rgba, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * 4;
            pixels[i] = (rgba[o + 3] & 0xff) << 24 | (rgba[o] & 0xff) << 16 | (rgba[o + 1] & 0xff) << 8 | (rgba[o + 2] & 0xff);
        }
        return pixels;
    }
}
