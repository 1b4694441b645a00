// Stand-in for the Hue SDK (a device SDK that isn't served here): an effect that steps its colour
// animation over the lights in an order. The stand-in holds its settings but does not step; it
// draws like a ColorAnimationEffect without a delegate.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

public class LightIteratorEffect extends ColorAnimationEffect {
    public enum Order {
        Clockwise,
        FrontBack
    }

    public enum Mode {
        Cycle
    }

    private final Order order;
    private final Mode mode;
    private final double stepMs;
    private double fixedOpacity = 1;

    /**
     * The two flags have no effect in the stand-in.
     */
    public LightIteratorEffect(String name, int layer, Order order, Mode mode, double stepMs, boolean flag1, boolean flag2) {
        super(name, layer);
        this.order = order;
        this.mode = mode;
        this.stepMs = stepMs;
    }

    public void setFixedOpacity(double opacity) {
        fixedOpacity = opacity;
    }
}
