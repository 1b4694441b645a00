// Stand-in for the Hue SDK (a device SDK that isn't served here): one channel of a
// MultiChannelEffect: a location with red, green, blue and opacity animations.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.Animation;
import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.ConstantAnimation;

public class Channel {
    private final Location location;
    private final Animation red;
    private final Animation green;
    private final Animation blue;
    private final Animation alpha;

    public Channel(Location location, Animation red, Animation green, Animation blue, Animation alpha) {
        this.location = location;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Used by the stand-in's MultiChannelEffect.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * The colour shown when all four animations are constant and the channel is not fully
     * transparent; otherwise null (the stand-in plays no other animation).
     */
    public Color getConstantColor() {
        if (!(red instanceof ConstantAnimation && green instanceof ConstantAnimation
                && blue instanceof ConstantAnimation && alpha instanceof ConstantAnimation)
                || ((ConstantAnimation) alpha).getValue() <= 0) {
            return null;
        }
        return new Color(((ConstantAnimation) red).getValue(), ((ConstantAnimation) green).getValue(), ((ConstantAnimation) blue).getValue());
    }
}
