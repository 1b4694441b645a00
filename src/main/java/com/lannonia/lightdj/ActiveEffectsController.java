/*
 * Forwards effect requests to the one ActiveEffectsPlayer created at construction, giving
 * updateZoneParameters the effect type, its colors and a hue-skip flag, and lets callers stop that
 * player or reach it directly.
 */
package com.lannonia.lightdj;

import android.content.Context;

import java.util.ArrayList;

class ActiveEffectsController {
    private static String TAG = "ActiveEffectsController";

    private LightDJApplication application;
    private ActiveEffectsPlayer aePlayer;

    ActiveEffectsController (Context ctx){
        // The context must be the LightDJApplication instance, or this cast throws
        // ClassCastException.
        application = (LightDJApplication)ctx;
        if (aePlayer == null) {
            aePlayer = new ActiveEffectsPlayer(ctx);
        }
    }

    //run effects with one color
    void runActiveEffect(ActiveEffectType type, HSBColor color) {
        if (aePlayer != null) {
            // A single color is wrapped in a one-element list so the player always receives a
            // list; skipHue is false here and in the next overload.
            ArrayList<HSBColor> categoryColors = new ArrayList<>(1);
            categoryColors.add(color);
            aePlayer.updateZoneParameters(categoryColors, type, false);
        }
    }

    //run effects with any number of colors
    void runActiveEffect(ActiveEffectType type, ArrayList<HSBColor> colors) {
        if (aePlayer != null) {
            aePlayer.updateZoneParameters(colors, type, false);
        }
    }

    // run effects with any number of colors and the given skipHue flag
    void runActiveEffect(ActiveEffectType type, ArrayList<HSBColor> colors, boolean skipHue) {
        if (aePlayer != null) {
            aePlayer.updateZoneParameters(colors, type, skipHue);
        }
    }

    void stopController() {
        if (aePlayer != null) {
            aePlayer.stop();
        }
    }

    ActiveEffectsPlayer getAePlayer(){
        return aePlayer;
    }
}
