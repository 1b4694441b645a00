/*
 * Holds three Hue SDK Animation objects, one each for the red, green and blue channels. They are
 * set once in the constructor and only read back through getters. Nothing here combines or runs
 * them.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.Animation;

class RGBColorAnimation {
    private Animation r;
    private Animation g;
    private Animation b;

    public RGBColorAnimation(Animation r, Animation g, Animation b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public Animation getR() {
        return this.r;
    }

    public Animation getG() {
        return this.g;
    }

    public Animation getB() {
        return this.b;
    }

}
