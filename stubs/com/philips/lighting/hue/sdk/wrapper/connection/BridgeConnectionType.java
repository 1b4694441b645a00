// Stand-in for the Hue SDK (a device SDK that isn't served here): how a Bridge is reached. The
// stand-in only connects locally.
package com.philips.lighting.hue.sdk.wrapper.connection;

public enum BridgeConnectionType {
    LOCAL
}
