package com.lanviza.screen;

/**
 * A frame of the screen as RGBA bytes; pixels holds it as ARGB ints once converted.
 */
public class ScreenFrame {

    private final byte[] data;
    private final int width;
    private final int height;
    public int[] pixels;

    public ScreenFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
