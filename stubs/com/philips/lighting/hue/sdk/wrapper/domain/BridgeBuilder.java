// Stand-in for the Hue SDK (a device SDK that isn't served here): collects the address, id and
// callbacks of a Bridge and builds it.
package com.philips.lighting.hue.sdk.wrapper.domain;

import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionCallback;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionType;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedCallback;

import java.util.ArrayList;
import java.util.List;

public class BridgeBuilder {
    private String ipAddress;
    private String bridgeId;
    private BridgeConnectionCallback connectionCallback;
    private final List<BridgeStateUpdatedCallback> stateCallbacks = new ArrayList<>();

    /**
     * The names identify the app to a real bridge; the stand-in does not need them.
     */
    public BridgeBuilder(String appName, String deviceName) {
    }

    public BridgeBuilder setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public BridgeBuilder setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
        return this;
    }

    /**
     * The stand-in only has local connections.
     */
    public BridgeBuilder setConnectionType(BridgeConnectionType connectionType) {
        return this;
    }

    public BridgeBuilder setBridgeConnectionCallback(BridgeConnectionCallback callback) {
        this.connectionCallback = callback;
        return this;
    }

    public BridgeBuilder addBridgeStateUpdatedCallback(BridgeStateUpdatedCallback callback) {
        stateCallbacks.add(callback);
        return this;
    }

    public Bridge build() {
        return new Bridge(ipAddress, bridgeId, connectionCallback, new ArrayList<>(stateCallbacks));
    }
}
