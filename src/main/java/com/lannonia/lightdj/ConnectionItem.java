/*
 * Describes one row of the connections list: an empty placeholder, a Hue bridge, a Nanoleaf device
 * or LIFX. The constructor used decides the kind, and each getter then branches on which flag or
 * reference is set. The name, bulb count, bridge ID and connection status are all read live from
 * the wrapped connection objects rather than cached. When no light service was passed in, as with
 * the Hue constructor, isConnected falls back to the application's light service.
 */
package com.lannonia.lightdj;

import com.lannonia.lightdj.nanoleaf.NanoleafConnection;

public class ConnectionItem {
    private boolean lifxConnection = false;
    /**
     * True only when built by the no-argument constructor, which marks the "No connections found."
     * placeholder row.
     */
    private boolean empty = false;
    private HueBridgeConnectionManager hueReference;
    /**
     * Set only by the Nanoleaf and LIFX constructors, so it is null for Hue and placeholder items.
     */
    private MBLightService ls;
    private NanoleafConnection nanoleafReference;

    public ConnectionItem() {
        empty = true;
    }

    public ConnectionItem(HueBridgeConnectionManager hueReference) {
        this.hueReference = hueReference;
    }

    public ConnectionItem(NanoleafConnection nanoleafReference, MBLightService ls) {
        this.nanoleafReference = nanoleafReference;
        this.ls = ls;
    }

    public ConnectionItem(boolean lifxConnection, MBLightService ls) {
        this.lifxConnection = lifxConnection;
        this.ls = ls;
    }

    /**
     * Checks in a fixed order: placeholder first, then the LIFX flag, then the Nanoleaf name, then
     * the Hue name. The "Philips Hue Bridge" label is only reached when no reference is set, for
     * example from the LIFX constructor given false.
     */
    public String getConnectionName() {
        String connectionName = null;
        if(empty)
            connectionName = "No connections found.";
        else {
            if (lifxConnection)
                connectionName = "LIFX";
            else {
                if(nanoleafReference != null)
                    connectionName = nanoleafReference.getName();
                else if (hueReference != null)
                    connectionName = hueReference.getName();
                else
                    connectionName = "Philips Hue Bridge";
            }
        }

        return connectionName;
    }

    public HueBridgeConnectionManager getHueReference() {
        return hueReference;
    }
    public boolean isLifxConnection() {
        return lifxConnection;
    }
    public boolean isEmpty() { return empty; }

    /**
     * Nanoleaf and placeholder items report 0. The LIFX branch relies on ls, which that
     * constructor sets.
     */
    public int getBulbCount() {
        if(hueReference != null)
            return hueReference.getManagedLights().size();
        else if(isLifxConnection())
            return ls.getLIFXBulbCount();
        return 0;
    }

    public String getHueBridgeID() {
        // Returns the bridge ID in lower case, or an empty string for any item that is not a Hue
        // bridge.
        if(hueReference != null)
            return hueReference.getBridgeID().toLowerCase();
        return "";
    }
    public boolean isConnected() {
        boolean connected = false;
        MBLightService service = ls;
        // The Hue constructor leaves ls null, so the status checks go through the application-wide
        // service instead.
        if(service == null)
            service = LightDJApplication.getInstance().getLightService();
        if(service != null) {
            // A placeholder item has no references, so it falls through to the LIFX check whenever
            // a service exists.
            if (hueReference != null)
                connected = hueReference.isConnected();
            else if(nanoleafReference != null)
                connected = service.getNanoleafConnectionManager().isNanoleafConnected(nanoleafReference);
            else
                connected = service.isLIFXConnected();
        }
        return connected;
    }
    public NanoleafConnection getNanoleafReference() {
        return nanoleafReference;
    }
}
