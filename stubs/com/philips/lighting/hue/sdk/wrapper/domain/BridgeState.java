// Stand-in for the Hue SDK (a device SDK that isn't served here): the lights and groups a Bridge
// has read from the bridge it is connected to.
package com.philips.lighting.hue.sdk.wrapper.domain;

import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;

import java.util.ArrayList;
import java.util.List;

public class BridgeState {
    private final List<LightPoint> lights;
    private final List<Group> groups;

    BridgeState(List<LightPoint> lights, List<Group> groups) {
        this.lights = lights;
        this.groups = groups;
    }

    public List<LightPoint> getLights() {
        return new ArrayList<>(lights);
    }

    public List<Group> getGroups() {
        return new ArrayList<>(groups);
    }
}
