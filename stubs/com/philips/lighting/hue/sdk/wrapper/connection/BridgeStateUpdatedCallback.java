// Stand-in for the Hue SDK (a device SDK that isn't served here): told when a Bridge has read the
// state (lights and groups) of the bridge it connected to.
package com.philips.lighting.hue.sdk.wrapper.connection;

import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;

public abstract class BridgeStateUpdatedCallback {
    public abstract void onBridgeStateUpdated(Bridge bridge, BridgeStateUpdatedEvent bridgeStateUpdatedEvent);
}
