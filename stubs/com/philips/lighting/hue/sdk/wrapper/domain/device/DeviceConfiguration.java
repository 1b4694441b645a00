// Stand-in for the Hue SDK (a device SDK that isn't served here): the name and unique identifier of
// a bridge or light.
package com.philips.lighting.hue.sdk.wrapper.domain.device;

public class DeviceConfiguration {
    private final String name;
    private final String uniqueIdentifier;

    public DeviceConfiguration(String name, String uniqueIdentifier) {
        this.name = name;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }
}
