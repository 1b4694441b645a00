// Stand-in for the Hue SDK (a device SDK that isn't served here): the points a CurveAnimation
// follows. The stand-in does not play curves.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

import java.util.List;

public class Curve {
    private final List<Point> points;

    public Curve(List<Point> points) {
        this.points = points;
    }
}
