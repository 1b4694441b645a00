/*
 * Callback that receives each bridge connection event forwarded from HueBridgeConnectionManager.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnection;
import com.philips.lighting.hue.sdk.wrapper.connection.ConnectionEvent;

public interface HueBridgeConnectionListener {
    void bridgeConnectionUpdated(BridgeConnection bridgeConnection, ConnectionEvent connectionEvent);
}
