// Stand-in for the Hue SDK (a device SDK that isn't served here): receives the connection events
// and errors of a Bridge, called on the Bridge's connect thread.
package com.philips.lighting.hue.sdk.wrapper.connection;

import com.philips.lighting.hue.sdk.wrapper.domain.HueError;

import java.util.List;

public abstract class BridgeConnectionCallback {
    public abstract void onConnectionEvent(BridgeConnection connection, ConnectionEvent connectionEvent);

    public abstract void onConnectionError(BridgeConnection connection, List<HueError> errors);
}
