/*
 * Holds a mac string, host and port for pairing; the manual-IP path puts the typed address in both
 * mac and host.
 */
package com.lannonia.lightdj.nanoleaf;

public class PairingInfo {
    public String mac = "";
    public String host = "";
    public Integer port = 0;

    public PairingInfo(String mac, String host, Integer port) {
        this.mac = mac;
        this.host = host;
        this.port = port;
    }
}
