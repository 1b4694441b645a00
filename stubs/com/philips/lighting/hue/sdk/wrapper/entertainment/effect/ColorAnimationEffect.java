// Stand-in for the Hue SDK (a device SDK that isn't served here): an effect whose light colours
// come from its delegate or, without one, from constant red, green and blue animations.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.Animation;
import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.ConstantAnimation;

import java.util.List;
import java.util.Map;

public class ColorAnimationEffect extends AnimationEffect {
    private final ColorAnimationEffectDelegate delegate;
    private volatile Animation[] animations;

    /**
     * The flag has no effect in the stand-in.
     */
    public ColorAnimationEffect(String name, int layer, boolean flag, ColorAnimationEffectDelegate delegate) {
        super(name, layer);
        this.delegate = delegate;
    }

    protected ColorAnimationEffect(String name, int layer) {
        this(name, layer, false, null);
    }

    public ColorAnimationEffectDelegate getDelegate() {
        return delegate;
    }

    public void setColorAnimation(Animation red, Animation green, Animation blue) {
        animations = new Animation[] {red, green, blue};
    }

    /**
     * The colour of the animations when all three are constant, else null.
     */
    protected Color getOwnColor() {
        Animation[] a = animations;
        if (a == null || !(a[0] instanceof ConstantAnimation && a[1] instanceof ConstantAnimation && a[2] instanceof ConstantAnimation)) {
            return null;
        }
        return new Color(((ConstantAnimation) a[0]).getValue(), ((ConstantAnimation) a[1]).getValue(), ((ConstantAnimation) a[2]).getValue());
    }

    protected boolean covers(Location location) {
        return true;
    }

    @Override
    public void renderFrame(List<Light> lights, Map<String, Color> colors) {
        if (delegate != null) {
            delegate.renderUpdate(this);
            delegate.render(this);
        }
        Color own = delegate == null ? getOwnColor() : null;
        for (Light light : lights) {
            Color color = delegate != null ? delegate.getColor(this, light) : covers(light.getLocation()) ? own : null;
            if (color != null) {
                colors.put(light.getId(), color);
            }
        }
    }
}
