/*
 * Wraps a Hue bridge object that arrives later through setBridge and answers questions about it.
 * While no bridge is set, it returns zero, an empty string, a default name or empty lists. Two
 * public callback objects receive SDK events: the connection callback records the latest event,
 * and both callbacks forward to the optional listeners given at construction. isConnected combines
 * the bridge's own connected state with that recorded event. The group and light lists wrap bridge
 * state in MBLightGroup and MBLight objects.
 */
package com.lannonia.lightdj;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnection;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionCallback;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedCallback;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedEvent;
import com.philips.lighting.hue.sdk.wrapper.connection.ConnectionEvent;
import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.BridgeState;
import com.philips.lighting.hue.sdk.wrapper.domain.HueError;
import com.philips.lighting.hue.sdk.wrapper.domain.device.DeviceConfiguration;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.GroupType;

import java.util.ArrayList;
import java.util.List;

public class HueBridgeConnectionManager {
    private static final String TAG = "BridgeConnectionManager";
    private String ipAddress = "";
    /**
     * Stored from the constructor; getBridgeID reads the id from the bridge configuration instead.
     */
    private String uniqueId = "";
    /**
     * Written by the connection callback and read by isConnected; it stays null until the first
     * event arrives.
     */
    private ConnectionEvent lastConnectionEvent;
    private HueBridgeConnectionListener connectionListener;
    private HueBridgeStatusListener statusListener;
    private Bridge bridge;

    public HueBridgeConnectionManager(String ipAddress, String uniqueId, HueBridgeConnectionListener connectionListener, HueBridgeStatusListener statusListener) {
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
        this.connectionListener = connectionListener;
        this.statusListener = statusListener;
    }

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public int getBridgeBulbCount() {
        int count = 0;

        if (bridge != null) {
            BridgeState bridgeState = bridge.getBridgeState();
            List<LightPoint> lights = bridgeState.getLights();
            count = lights.size();
        }

        return count;
    }

    public String getBridgeID() {
        String uniqueId = "";

        if (bridge != null) {
            // The local variable hides the field, and the id is lowercased; with no bridge the
            // result is an empty string.
            uniqueId = bridge.getConfiguration().getUniqueIdentifier().toLowerCase();
        }
        return uniqueId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getName() {
        // Fallback used when there is no bridge, no configuration or no configured name.
        String bridgeName = "Philips Hue Bridge";

        if (bridge != null) {
            final DeviceConfiguration configuration = bridge.getConfiguration();

            if (configuration != null) {
                if (configuration.getName() != null) {
                    bridgeName = configuration.getName();
                }
            }
        }
        return bridgeName;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public boolean isConnected() {
        boolean connected = false;

        if (bridge != null) {
            if (bridge.isConnected()) {
                XLog.tag(TAG).v("Bridge is connected.");
                if (lastConnectionEvent != null) {
                    XLog.tag(TAG).v("Last bridge event: " + lastConnectionEvent.toString());
                    // Both checks must pass. A connected bridge whose last event was neither
                    // AUTHENTICATED nor CONNECTION_RESTORED, or which has had no event yet,
                    // reports false.
                    if (lastConnectionEvent == ConnectionEvent.AUTHENTICATED || lastConnectionEvent == ConnectionEvent.CONNECTION_RESTORED) {
                        connected = true;
                        XLog.tag(TAG).v("Bridge is authenticated.");
                    }
                }
                else {
                    XLog.tag(TAG).v("Last bridge event: null");
                }
            }
            else {
                XLog.tag(TAG).v("Bridge not connected.");
            }
        }

        return connected;
    }

    public BridgeConnectionCallback bridgeConnectionCallback = new BridgeConnectionCallback() {
        @Override
        public void onConnectionEvent(BridgeConnection connection, ConnectionEvent connectionEvent) {
            XLog.tag(TAG).i("Connection event: " + connectionEvent);
            // Recorded before the listener is told, so a listener that calls isConnected sees this
            // event.
            lastConnectionEvent = connectionEvent;

            if (connectionListener != null) {
                connectionListener.bridgeConnectionUpdated(connection, connectionEvent);
            }
        }

        @Override
        public void onConnectionError(BridgeConnection connection, List<HueError> errors) {
            // Errors are only logged; the recorded event and the listener are left untouched.
            for (HueError error : errors) {
                XLog.tag(TAG).e("Connection error: " + error.toString());
            }
        }
    };

    public BridgeStateUpdatedCallback bridgeStateUpdatedCallback = new BridgeStateUpdatedCallback() {
        @Override
        public void onBridgeStateUpdated(Bridge bridge, BridgeStateUpdatedEvent bridgeStateUpdatedEvent) {
            XLog.tag(TAG).i("Bridge state updated event: " + bridgeStateUpdatedEvent);

            if (statusListener != null) {
                // Passed on unchanged; this manager keeps no state from state-update events.
                statusListener.bridgeStatusUpdated(bridge, bridgeStateUpdatedEvent);
            }
        }
    };

    public ArrayList<MBLightGroup> getManagedGroups() {
        ArrayList<MBLightGroup> list = new ArrayList<>();

        if (bridge != null) {
            BridgeState bridgeState = bridge.getBridgeState();
            List<Group> groups = bridgeState.getGroups();
            XLog.tag(TAG).d("Found " + groups.size() + " groups.");

            for (Group group : groups) {
                // Only entertainment groups are wrapped; every other type is logged and left out.
                if (group.getGroupType() == GroupType.ENTERTAINMENT) {
                    MBLightGroup lightGroup = new MBLightGroup(bridge, group);
                    XLog.tag(TAG).d("Added entertainment group: " + lightGroup.name);
                    list.add(lightGroup);
                } else {
                    XLog.tag(TAG).d("Skipping legacy group: " + group.getName());
                }
            }
        }

        return list;
    }

    public ArrayList<MBLight> getManagedLights() {
        ArrayList<MBLight> list = new ArrayList<>();

        if (bridge != null) {
            BridgeState bridgeState = bridge.getBridgeState();

            List<LightPoint> lights = bridgeState.getLights();
            XLog.tag(TAG).d("Found " + lights.size() + " lights.");

            for (LightPoint lp : lights) {
                // Each light point becomes one MBLight, in the order the bridge state lists them.
                MBLight light = new MBLight(bridge, lp);
                XLog.tag(TAG).d("Added light: " + light.getName());
                list.add(light);
            }
        }

        return list;
    }
}
