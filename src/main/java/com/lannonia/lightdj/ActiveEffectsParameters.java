/*
 * Holds one effect request (effect type, color list, hue-skip flag) and defines equality and
 * hashing over the colors and effect only.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class ActiveEffectsParameters {
    private ActiveEffectType effect = ActiveEffectType.FIREWORKS;
    private ArrayList<HSBColor> colors = new ArrayList<>();
    private boolean skipHue = false;

    ActiveEffectsParameters(ActiveEffectType type, ArrayList<HSBColor> newColors, boolean hueSkip) {
        effect = type;
        // The caller's list is stored by reference, so later changes to it show up here and
        // through getColors.
        colors = newColors;
        skipHue = hueSkip;
    }

    public void setSkipHue(boolean skip) {
        skipHue = skip;
    }
    public boolean isSkipHue() { return skipHue; }
    public ActiveEffectType getEffect() {
        return effect;
    }
    public ArrayList<HSBColor> getColors() {
        return colors;
    }

    public void setEffect(ActiveEffectType e) {
        effect = e;
    }
    public void setColors(ArrayList<HSBColor> c) {
        colors = c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActiveEffectsParameters)) return false;
        ActiveEffectsParameters other = (ActiveEffectsParameters) obj;
        if (colors.size() != other.colors.size()) return false;
        boolean equal = true;
        for (int i = 0; i < colors.size(); i++) {
            // Colors are compared by reference with ==, in order, so distinct HSBColor objects
            // make the parameters unequal; skipHue takes no part.
            equal &= colors.get(i) == other.colors.get(i);
        }
        equal &= (effect == other.effect);
        return equal;
    }

    @Override
    public int hashCode() {
        // shoot for a unique code to represent all the colors and effect
        int code = 1;
        for (int i = 0; i < colors.size(); i++) {
            // Example: with no colors, code stays 1 and the result is 37 + effect.hashCode(); int
            // overflow wraps silently.
            code = code * 37 + colors.get(i).hashCode();
        }
        code = code * 37 + effect.hashCode();
        return code;
    }
}
