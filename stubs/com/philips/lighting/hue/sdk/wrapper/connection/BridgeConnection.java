// Stand-in for the Hue SDK (a device SDK that isn't served here): the connection handle a Bridge
// passes to its BridgeConnectionCallback. It carries nothing.
package com.philips.lighting.hue.sdk.wrapper.connection;

public class BridgeConnection {
}
