package com.telvolia.bleepaper.bean;

/**
 * E-paper panels the app supports: the value stored and advertised, and the native landscape size
 * in pixels.
 */
public enum PanelType {
    EPD250("EPD-250", 296, 128),
    EPD252("EPD-252", 296, 128),
    EPD353("EPD-353", 600, 448);

    private final String value;
    private final int width;
    private final int height;

    PanelType(String value, int width, int height) {
        this.value = value;
        this.width = width;
        this.height = height;
    }

    public String getValue() {
        return value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
