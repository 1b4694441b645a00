/*
 * Bundles a Hue entertainment light script, a timeline and the color animation effects tied to
 * them, so callers can hold all three together; each is set once in the constructor and handed
 * back by its getter as the same reference.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript.LightScript;
import com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript.Timeline;

import java.util.ArrayList;

class HueTimelineReferences {
    private LightScript script;
    private Timeline timeline;
    private ArrayList<ColorAnimationEffect> effects;

    public HueTimelineReferences(Timeline timeline, LightScript script, ArrayList<ColorAnimationEffect> effects) {
        this.timeline = timeline;
        this.script = script;
        this.effects = effects;
    }

    public ArrayList<ColorAnimationEffect> getEffects() {
        return effects;
    }

    public LightScript getScript() {
        return script;
    }

    public Timeline getTimeline() {
        return timeline;
    }
}
