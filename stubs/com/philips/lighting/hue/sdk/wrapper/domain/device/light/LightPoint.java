// Stand-in for the Hue SDK (a device SDK that isn't served here): a light of a simulated bridge.
// updateState merges the fields set in the update into the light's own state and answers SUCCESS.
package com.philips.lighting.hue.sdk.wrapper.domain.device.light;

import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionType;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeResponseCallback;
import com.philips.lighting.hue.sdk.wrapper.domain.ReturnCode;

import java.util.ArrayList;

public class LightPoint {
    private final String identifier;
    private final LightConfiguration configuration;
    private final LightState state;

    public LightPoint(String identifier, LightConfiguration configuration, LightState state) {
        this.identifier = identifier;
        this.configuration = configuration;
        this.state = state;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return configuration.getName();
    }

    public LightConfiguration getLightConfiguration() {
        return configuration;
    }

    public LightState getLightState() {
        return state;
    }

    /**
     * The light belongs to the simulated bridge, which any number of Bridge clients may share, so
     * the callback is given no Bridge. The last argument has no effect here.
     */
    public void updateState(LightState update, BridgeConnectionType connectionType, BridgeResponseCallback callback, boolean allowQueue) {
        synchronized (state) {
            if (update.isOn() != null) {
                state.setOn(update.isOn());
            }
            if (update.getBrightness() != null) {
                state.setBrightness(update.getBrightness());
            }
            if (update.getXy() != null) {
                state.setXyWithColor(update.getXy());
            }
            if (update.getTransitionTime() != null) {
                state.setTransitionTime(update.getTransitionTime());
            }
        }
        callback.handleCallback(null, ReturnCode.SUCCESS, new ArrayList<>(), new ArrayList<>());
    }
}
