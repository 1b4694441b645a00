// Stand-in for the RxDNSSD library's com.github.druk.rx2dnssd.BonjourService (not served here);
// written from the project's callers, with only what they use.
package com.github.druk.rx2dnssd;

import java.net.Inet4Address;

/**
 * A resolved Bonjour service: its name, IPv4 address and port.
 */
public class BonjourService {
    private final String serviceName;
    private final Inet4Address inet4Address;
    private final int port;

    public BonjourService(String serviceName, Inet4Address inet4Address, int port) {
        this.serviceName = serviceName;
        this.inet4Address = inet4Address;
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Inet4Address getInet4Address() {
        return inet4Address;
    }

    public int getPort() {
        return port;
    }
}
