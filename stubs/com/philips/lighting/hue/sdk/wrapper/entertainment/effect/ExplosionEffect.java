// Stand-in for the Hue SDK (a device SDK that isn't served here): a burst of colour spreading from
// a location. The stand-in holds its settings but draws nothing.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;

public class ExplosionEffect extends Effect {
    private Color color;
    private Location center;
    private double durationMs;
    private double radius;
    private double speed;
    private double frequency;

    public ExplosionEffect(String name, int layer) {
        super(name, layer);
    }

    public void prepareEffect(Color color, Location center, double durationMs, double radius, double speed, double frequency) {
        this.color = color;
        this.center = center;
        this.durationMs = durationMs;
        this.radius = radius;
        this.speed = speed;
        this.frequency = frequency;
    }
}
