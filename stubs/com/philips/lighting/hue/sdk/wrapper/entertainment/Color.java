// Stand-in for the Hue SDK (a device SDK that isn't served here): an RGB colour of an entertainment
// light, each part a fraction from 0 to 1.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public class Color {
    private double red;
    private double green;
    private double blue;

    public Color(double red, double green, double blue) {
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

    /**
     * Scales the colour in place.
     */
    public void applyBrightness(double brightness) {
        red *= brightness;
        green *= brightness;
        blue *= brightness;
    }
}
