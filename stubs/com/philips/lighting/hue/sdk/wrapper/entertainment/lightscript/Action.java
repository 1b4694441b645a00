// Stand-in for the Hue SDK (a device SDK that isn't served here): an effect that a LightScript
// runs from a start time (ms) for a length (ms) of its timeline.
package com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript;

import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect;

public class Action {
    final Effect effect;
    final long start;
    final long length;

    /**
     * The effect's own layer orders the drawing in the stand-in; the name and layer here are not
     * used.
     */
    public Action(String name, int layer, Effect effect, long start, long length) {
        this.effect = effect;
        this.start = start;
        this.length = length;
    }
}
