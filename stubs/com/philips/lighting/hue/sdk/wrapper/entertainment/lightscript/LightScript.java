// Stand-in for the Hue SDK (a device SDK that isn't served here): a set of actions played on a
// bound timeline. getActiveEffects is the stand-in's hook telling Entertainment what to draw now.
package com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript;

import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LightScript {
    private final String name;
    private final long length;
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    private volatile Timeline timeline;

    public LightScript(String name, long length) {
        this.name = name;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void bindTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    /**
     * The effects of the actions that cover the bound timeline's current position.
     */
    public List<Effect> getActiveEffects() {
        List<Effect> active = new ArrayList<>();
        Timeline bound = timeline;
        long position = bound == null ? -1 : bound.position();
        if (position < 0) {
            return active;
        }
        for (Action action : actions) {
            if (position >= action.start && position - action.start < action.length) {
                active.add(action.effect);
            }
        }
        return active;
    }
}
