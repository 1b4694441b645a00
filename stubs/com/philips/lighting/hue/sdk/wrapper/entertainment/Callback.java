// Stand-in for the Hue SDK (a device SDK that isn't served here): told when an Entertainment
// session has stopped.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public abstract class Callback {
    public abstract void handleCallback();
}
