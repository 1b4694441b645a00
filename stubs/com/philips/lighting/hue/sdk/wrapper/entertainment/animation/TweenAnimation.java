// Stand-in for the Hue SDK (a device SDK that isn't served here): an animation from one value to
// another over a time. The stand-in holds it but does not play it.
package com.philips.lighting.hue.sdk.wrapper.entertainment.animation;

import com.philips.lighting.hue.sdk.wrapper.entertainment.TweenType;

public class TweenAnimation extends Animation {
    private final double from;
    private final double to;
    private final double durationMs;
    private final TweenType type;

    public TweenAnimation(double from, double to, double durationMs, TweenType type) {
        this.from = from;
        this.to = to;
        this.durationMs = durationMs;
        this.type = type;
    }
}
