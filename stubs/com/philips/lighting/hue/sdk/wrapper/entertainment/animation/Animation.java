// Stand-in for the Hue SDK (a device SDK that isn't served here): base of the value animations an
// effect uses for its colour channels. The stand-in plays only ConstantAnimation.
package com.philips.lighting.hue.sdk.wrapper.entertainment.animation;

public abstract class Animation {
}
