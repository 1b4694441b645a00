package com.lannonia.lightdj;

//Track the results of iterations of effects going out to each light...
class MultiIterationEffectLightState {
    HSBColor currentColor;
    HSBColor baseColor;
    HSBColor targetColor;
    Integer colorChangeTick;

    Float currentBrightness = 0.0f;
    Float targetBrightness = 1.0f;

    private EffectType activeEffect = EffectType.Inactive;

    int tick = 0;
    int colorId = -1;
    String lightId;

    double durationBeats = 0;

    //Constructor for a single effect...
    MultiIterationEffectLightState (String lightId, int tick, EffectType effect, HSBColor currentColor, HSBColor targetColor, Float currentBrightness, Float targetBrightness, double durationBeats, int colorId) {
        this.lightId = lightId;
        this.tick = tick;
        this.activeEffect = effect;
        this.currentColor = currentColor;
        this.targetColor = targetColor;
        this.currentBrightness = currentBrightness;
        // A null target keeps brightness at its current value.
        if (targetBrightness == null) {
            this.targetBrightness = currentBrightness;
        } else {
            this.targetBrightness = targetBrightness;
        }
        this.durationBeats = durationBeats;
        this.colorId = colorId;
    }

    //Constructor for a multi-state...
    //Just capture the color and brightness of this first entry, the others will be subsequent...
    MultiIterationEffectLightState (HSBColor color, float brightness, EffectType activeEffectType) {
        // Target color, light id and duration stay unset; tick 0 and colorId -1 keep their
        // defaults.
        this.currentColor = color;
        this.currentBrightness = brightness;
        this.activeEffect = activeEffectType;
    }

    boolean doesCurrentColorMatchTarget() {
        // Compares references, so separately built colors with equal values do not match.
        if (targetColor == currentColor) {
            return true;
        }
        return false;
    }
}
