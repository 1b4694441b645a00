/*
 * Holds one Nanoleaf controller's connection data: MAC address, host, port and auth token, plus
 * name, serial number, layout rotation and the selected and manually-added flags. Fields that the
 * constructor does not take start as null, 0.0 or false. The MAC address, port, auth token and
 * manual flag have no setter.
 */
package com.lannonia.lightdj.nanoleaf;

/**
 * A paired Nanoleaf controller as saved in preferences (Gson). Callers compare connections by
 * MAC address or by identity.
 */
public class NanoleafConnection {
    private String macAddr;
    private String host;
    /**
     * Boxed, so a connection can carry no port; getPort then returns null.
     */
    private Integer port;
    private String authToken;
    private String name;
    private String serialNo;
    private double rotationAdj;
    /**
     * Kept per connection; nothing in this class stops several connections from being selected at
     * once.
     */
    private boolean selected;
    private boolean manuallyAdded;

    public NanoleafConnection(String macAddr, String host, Integer port, String authToken) {
        this.macAddr = macAddr;
        this.host = host;
        this.port = port;
        this.authToken = authToken;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Rotation of the panel layout in degrees.
     */
    public double getRotationAdj() {
        return rotationAdj;
    }

    public void setRotationAdj(double rotationAdj) {
        this.rotationAdj = rotationAdj;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isManuallyAdded() {
        return manuallyAdded;
    }
}
