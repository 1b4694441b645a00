/*
 * Holds one planned light state: an on flag, a color and a brightness, each set once in the
 * constructor and possibly null, so callers must check each getter's result.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.utilities.Color;

class PlannedHueColorState {
    private Boolean on = null;
    private Color color = null;
    private Integer brightness = null;

    public PlannedHueColorState(Boolean on, Color color, Integer brightness) {
        this.on = on;
        this.color = color;
        this.brightness = brightness;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public Boolean getOn() {
        return on;
    }

    public Color getColor() {
        return color;
    }
}
