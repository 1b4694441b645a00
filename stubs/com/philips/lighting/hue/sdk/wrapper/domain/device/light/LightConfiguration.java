// Stand-in for the Hue SDK (a device SDK that isn't served here): a light's name, unique
// identifier, model and software version, read from the simulated bridge's data file.
package com.philips.lighting.hue.sdk.wrapper.domain.device.light;

import com.philips.lighting.hue.sdk.wrapper.domain.device.DeviceConfiguration;

public class LightConfiguration extends DeviceConfiguration {
    private final String modelIdentifier;
    private final String swVersion;

    public LightConfiguration(String name, String uniqueIdentifier, String modelIdentifier, String swVersion) {
        super(name, uniqueIdentifier);
        this.modelIdentifier = modelIdentifier;
        this.swVersion = swVersion;
    }

    public String getModelIdentifier() {
        return modelIdentifier;
    }

    public String getSwVersion() {
        return swVersion;
    }
}
