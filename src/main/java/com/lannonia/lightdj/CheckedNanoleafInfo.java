package com.lannonia.lightdj;

import java.util.Objects;

/**
 * A selected Nanoleaf as saved in preferences (Gson). Equality is by MAC address only, the same
 * key MBLightService matches on, so saveNanoleafList keeps one entry per device.
 */
public class CheckedNanoleafInfo {
    private String name;
    private String macAddr;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CheckedNanoleafInfo && Objects.equals(macAddr, ((CheckedNanoleafInfo) o).macAddr);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(macAddr);
    }
}
