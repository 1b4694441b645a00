/*
 * Wraps a list of Hue bridge connections in one object. getLights returns the same list the
 * constructor received.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class SavedHueConnectionsWrapper {
    private ArrayList<HueBridgeConnection> connections = null;
    SavedHueConnectionsWrapper(ArrayList<HueBridgeConnection> lights) {
        this.connections = lights;
    }
    public ArrayList<HueBridgeConnection> getLights() {
        return connections;
    }
}
