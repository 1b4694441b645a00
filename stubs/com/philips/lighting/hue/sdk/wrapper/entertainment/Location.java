// Stand-in for the Hue SDK (a device SDK that isn't served here): a position in the entertainment
// space (x from left -1 to right 1, y from back -1 to front 1).
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public class Location {
    private final double x;
    private final double y;

    public Location(double x, double y) {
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
