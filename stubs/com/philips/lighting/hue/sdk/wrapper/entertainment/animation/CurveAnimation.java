// Stand-in for the Hue SDK (a device SDK that isn't served here): an animation that follows a
// Curve a number of times. The stand-in holds it but does not play it.
package com.philips.lighting.hue.sdk.wrapper.entertainment.animation;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Curve;

public class CurveAnimation extends Animation {
    private final Curve curve;
    private double repeatCount;

    public CurveAnimation(Curve curve) {
        this.curve = curve;
    }

    public CurveAnimation(double repeatCount, Curve curve) {
        this.repeatCount = repeatCount;
        this.curve = curve;
    }

    public void setRepeatCount(double repeatCount) {
        this.repeatCount = repeatCount;
    }
}
