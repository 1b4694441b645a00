/*
 * Callback that receives bridge state updates forwarded from HueBridgeConnectionManager.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedEvent;
import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;

public interface HueBridgeStatusListener {
    void bridgeStatusUpdated(Bridge bridge, BridgeStateUpdatedEvent bridgeStateUpdatedEvent);
}
