// Stand-in for the Hue SDK (a device SDK that isn't served here): told whether an Entertainment
// session has started.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public abstract class StartCallback {
    public enum StartStatus {
        Success,
        Failure
    }

    public abstract void handleCallback(StartStatus status);
}
