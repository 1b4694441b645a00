/*
 * Wraps a list of Nanoleaf connections in one object. getLights hands back the same list that the
 * constructor stored.
 */
package com.lannonia.lightdj;

import com.lannonia.lightdj.nanoleaf.NanoleafConnection;

import java.util.ArrayList;

class SavedNanoleafConnectionsWrapper {
    private ArrayList<NanoleafConnection> connections = null;
    SavedNanoleafConnectionsWrapper(ArrayList<NanoleafConnection> lights) {
        this.connections = lights;
    }
    public ArrayList<NanoleafConnection> getLights() {
        return connections;
    }
}
