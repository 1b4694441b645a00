/*
 * Holds three int channels set once in the constructor and read through getters; values are stored
 * as given, with no range check.
 */
package com.lannonia.lightdj;

/**
 * Immutable RGB color, each channel 0..255.
 */
public class RGBColor {
    private final int red;
    private final int green;
    private final int blue;

    public RGBColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
