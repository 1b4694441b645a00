// Stand-in for the Hue SDK (a device SDK that isn't served here): an animation that holds one
// value.
package com.philips.lighting.hue.sdk.wrapper.entertainment.animation;

public class ConstantAnimation extends Animation {
    private final double value;

    public ConstantAnimation(double value) {
        this.value = value;
    }

    /**
     * Read by the stand-in's effects.
     */
    public double getValue() {
        return value;
    }
}
