// Stand-in for the Hue SDK (a device SDK that isn't served here): connection events a Bridge
// reports to its BridgeConnectionCallback.
package com.philips.lighting.hue.sdk.wrapper.connection;

public enum ConnectionEvent {
    AUTHENTICATED,
    CONNECTION_RESTORED
}
