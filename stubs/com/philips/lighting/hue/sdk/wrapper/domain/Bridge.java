// Stand-in for the Hue SDK (a device SDK that isn't served here): a client of one bridge. connect()
// looks the IP address up among the simulated bridges (SimulatedBridge); when one is there it
// reports AUTHENTICATED and then a state update on a background thread, otherwise a connection
// error.
package com.philips.lighting.hue.sdk.wrapper.domain;

import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnection;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionCallback;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedCallback;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedEvent;
import com.philips.lighting.hue.sdk.wrapper.connection.ConnectionEvent;
import com.philips.lighting.hue.sdk.wrapper.domain.device.DeviceConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bridge {
    private final String ipAddress;
    private final String bridgeId;
    private final BridgeConnectionCallback connectionCallback;
    private final List<BridgeStateUpdatedCallback> stateCallbacks;
    private final BridgeConnection connection = new BridgeConnection();
    private volatile boolean connected;
    volatile SimulatedBridge simulated;

    Bridge(String ipAddress, String bridgeId, BridgeConnectionCallback connectionCallback, List<BridgeStateUpdatedCallback> stateCallbacks) {
        this.ipAddress = ipAddress;
        this.bridgeId = bridgeId;
        this.connectionCallback = connectionCallback;
        this.stateCallbacks = stateCallbacks;
    }

    public void connect() {
        Thread thread = new Thread(() -> {
            SimulatedBridge found = SimulatedBridge.forIp(ipAddress);
            if (found == null) {
                if (connectionCallback != null) {
                    connectionCallback.onConnectionError(connection, Collections.singletonList(new HueError("No bridge answers at " + ipAddress)));
                }
                return;
            }
            simulated = found;
            connected = true;
            if (connectionCallback != null) {
                connectionCallback.onConnectionEvent(connection, ConnectionEvent.AUTHENTICATED);
            }
            for (BridgeStateUpdatedCallback callback : stateCallbacks) {
                callback.onBridgeStateUpdated(this, BridgeStateUpdatedEvent.INITIALIZED);
            }
        }, "hue-standin-connect");
        thread.setDaemon(true);
        thread.start();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Empty until a connection has succeeded.
     */
    public BridgeState getBridgeState() {
        SimulatedBridge sim = simulated;
        if (sim == null) {
            return new BridgeState(new ArrayList<>(), new ArrayList<>());
        }
        return new BridgeState(sim.lights, sim.groups);
    }

    /**
     * Before a connection the name is null and the unique identifier is the id given to the
     * builder.
     */
    public DeviceConfiguration getConfiguration() {
        SimulatedBridge sim = simulated;
        if (sim == null) {
            return new DeviceConfiguration(null, bridgeId == null ? "" : bridgeId);
        }
        return new DeviceConfiguration(sim.name, sim.id);
    }

    public String getIdentifier() {
        SimulatedBridge sim = simulated;
        if (bridgeId == null && sim != null) {
            return sim.id;
        }
        return bridgeId;
    }
}
