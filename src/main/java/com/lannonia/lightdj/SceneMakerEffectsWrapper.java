/*
 * Holds an effect list by reference, so the getter returns the very list the constructor was
 * given.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class SceneMakerEffectsWrapper
{
    private ArrayList<Effect> effects;

    SceneMakerEffectsWrapper(ArrayList<Effect> effects)
    {
        this.effects = effects;
    }

    ArrayList<Effect> getEffects()
    {
        return effects;
    }
}
