// Stand-in for the Hue SDK (a device SDK that isn't served here): a LightState that holds its
// fields.
package com.philips.lighting.hue.sdk.wrapper.domain.device.light;

import com.philips.lighting.hue.sdk.wrapper.utilities.Color;

public class LightStateImpl implements LightState {
    private Boolean on;
    private Integer brightness;
    private Color xy;
    private Integer transitionTime;

    @Override
    public Boolean isOn() {
        return on;
    }

    @Override
    public void setOn(Boolean on) {
        this.on = on;
    }

    @Override
    public Integer getBrightness() {
        return brightness;
    }

    @Override
    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    @Override
    public Color getXy() {
        return xy;
    }

    @Override
    public void setXyWithColor(Color color) {
        this.xy = color;
    }

    @Override
    public Integer getTransitionTime() {
        return transitionTime;
    }

    @Override
    public void setTransitionTime(Integer transitionTime) {
        this.transitionTime = transitionTime;
    }
}
