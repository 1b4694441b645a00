/*
 * Holds three double channels fixed at construction and read through getters; nothing clamps or
 * checks them, so values are kept as given.
 */
package com.lannonia.lightdj;

/**
 * Immutable RGB color, each channel 0..1.
 */
public class RGBColorDouble {
    private final double red;
    private final double green;
    private final double blue;

    public RGBColorDouble(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public double getRed() {
        return red;
    }

    public double getGreen() {
        return green;
    }

    public double getBlue() {
        return blue;
    }
}
