/*
 * Holds three Hue SDK TweenAnimation objects, one each for the red, green and blue channels. They
 * are fixed at construction and exposed through getters. No code here starts, steps or combines
 * them.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.TweenAnimation;

class RGBTweenAnimation {
    private TweenAnimation r;
    private TweenAnimation g;
    private TweenAnimation b;

    public RGBTweenAnimation(TweenAnimation r, TweenAnimation g, TweenAnimation b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public TweenAnimation getR() {
        return this.r;
    }

    public TweenAnimation getG() {
        return this.g;
    }

    public TweenAnimation getB() {
        return this.b;
    }

}
