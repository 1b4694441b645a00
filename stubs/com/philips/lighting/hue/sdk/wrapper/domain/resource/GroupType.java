// Stand-in for the Hue SDK (a device SDK that isn't served here): kinds of light group. An
// entertainment area is a group of type ENTERTAINMENT.
package com.philips.lighting.hue.sdk.wrapper.domain.resource;

public enum GroupType {
    ENTERTAINMENT,
    ROOM
}
