// Stand-in for the Hue SDK (a device SDK that isn't served here): a point of a Curve (time in ms,
// value).
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public class Point {
    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
