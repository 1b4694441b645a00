// Stand-in for the Hue SDK (a device SDK that isn't served here): computes the frames of a
// ColorAnimationEffect. Each frame the effect calls renderUpdate, then render, then getColor for
// every light of the area.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;

public interface ColorAnimationEffectDelegate {
    String getTypeName();

    Color getColor(Effect effect, Light light);

    void render(Effect effect);

    void renderUpdate(AnimationEffect effect);
}
