// Stand-in for the Hue SDK (a device SDK that isn't served here): the easing of a TweenAnimation.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public enum TweenType {
    Linear
}
