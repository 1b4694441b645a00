// Stand-in for the Hue SDK (a device SDK that isn't served here): base of the effects driven by
// animations.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

public abstract class AnimationEffect extends Effect {
    protected AnimationEffect(String name, int layer) {
        super(name, layer);
    }
}
