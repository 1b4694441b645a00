// Stand-in for the Hue SDK (a device SDK that isn't served here): base of the effects an
// Entertainment session renders. An effect added to the session renders while enabled and until
// finished; renderFrame is the stand-in's hook for drawing one frame.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;

import java.util.List;
import java.util.Map;

public abstract class Effect {
    private final String name;
    private volatile int layer;
    private volatile boolean enabled;
    private volatile boolean finished;

    protected Effect(String name, int layer) {
        this.name = name;
        this.layer = layer;
    }

    public String getName() {
        return name;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void finish() {
        finished = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Puts the colour this effect gives each light in this frame into colors (light id to colour),
     * over what lower layers put there. This base draws nothing.
     */
    public void renderFrame(List<Light> lights, Map<String, Color> colors) {
    }
}
