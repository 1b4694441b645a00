// Stand-in for the Hue SDK (a device SDK that isn't served here): what changed in a bridge state.
// The stand-in reads the whole state once, on connection.
package com.philips.lighting.hue.sdk.wrapper.connection;

public enum BridgeStateUpdatedEvent {
    INITIALIZED
}
