// Stand-in for the Hue SDK (a device SDK that isn't served here): colours the lights inside its
// areas with a fixed colour or, without one, with constant colour animations.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AreaEffect extends ColorAnimationEffect {
    private final List<Area> areas = new CopyOnWriteArrayList<>();
    private volatile Color fixedColor;
    private boolean opacityBoundToIntensity;

    public AreaEffect(String name, int layer) {
        super(name, layer);
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    public void setArea(Area area) {
        areas.clear();
        areas.add(area);
    }

    public void setFixedColor(Color color) {
        fixedColor = color;
    }

    /**
     * Held only; the stand-in draws no opacity.
     */
    public void setOpacityBoundToIntensity(boolean bound) {
        opacityBoundToIntensity = bound;
    }

    @Override
    protected Color getOwnColor() {
        Color color = fixedColor;
        return color != null ? color : super.getOwnColor();
    }

    @Override
    protected boolean covers(Location location) {
        for (Area area : areas) {
            if (area.contains(location)) {
                return true;
            }
        }
        return false;
    }
}
