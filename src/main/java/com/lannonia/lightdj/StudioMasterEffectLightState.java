/*
 * Mutable per-light state for an effect: colors, brightness, the active effect type, tick
 * counters, and an angle and distance, with a light id exposed as its identifier.
 */
package com.lannonia.lightdj;

class StudioMasterEffectLightState
{
    float currentBrightness = 0.05f;
    HSBColor currentColor = HSBColor.getHsbOff();
    HSBColor baseColor;
    EffectType activeEffect = EffectType.Inactive;
    HSBColor targetColor;
    int tick = 0;
    Integer colorChangeTick;
    double angle = 0;
    double distance = 0;
    String lightId;

    boolean isCurrentColorMatchesTarget()
    {
        // Compares references, so it is true only when both fields point to the same HSBColor
        // object; since the constructor never sets targetColor, it stays false until one is
        // assigned, unless currentColor is null too.
        return targetColor == currentColor;
    }


    StudioMasterEffectLightState(HSBColor color, float brightness, EffectType activeEffect)
    {
        currentColor = color;
        currentBrightness = brightness;
        this.activeEffect = activeEffect;
    }

    public double getDistance()
    {
        return distance;
    }

    public String getIdentifier()
    {
        return lightId;
    }
}
