// Stand-in for the Hue SDK (a device SDK that isn't served here): a light of an entertainment area
// as effects see it: the light's identifier and its position.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public class Light {
    private final String id;
    private final Location location;

    Light(String id, Location location) {
        this.id = id;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }
}
