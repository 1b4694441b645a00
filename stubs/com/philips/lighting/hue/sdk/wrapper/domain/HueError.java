// Stand-in for the Hue SDK (a device SDK that isn't served here): an error reported by a Bridge,
// holding a message.
package com.philips.lighting.hue.sdk.wrapper.domain;

public class HueError {
    private final String message;

    public HueError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
