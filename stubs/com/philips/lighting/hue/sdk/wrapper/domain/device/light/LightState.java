// Stand-in for the Hue SDK (a device SDK that isn't served here): the state of a light, or the
// changes of a state update. A null field means "not set".
package com.philips.lighting.hue.sdk.wrapper.domain.device.light;

import com.philips.lighting.hue.sdk.wrapper.utilities.Color;

public interface LightState {
    Boolean isOn();

    void setOn(Boolean on);

    Integer getBrightness();

    void setBrightness(Integer brightness);

    /**
     * The colour last given to setXyWithColor.
     */
    Color getXy();

    void setXyWithColor(Color color);

    /**
     * In tenths of a second.
     */
    Integer getTransitionTime();

    void setTransitionTime(Integer transitionTime);
}
