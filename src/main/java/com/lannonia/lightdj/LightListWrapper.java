/*
 * Holds a list of checked-light entries behind one getter; the list passed in is stored and
 * returned as is.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class LightListWrapper {

    private ArrayList<CheckedLightListInfo> lights;

    LightListWrapper(ArrayList<CheckedLightListInfo> lights) {
        this.lights = lights;
    }

    public ArrayList<CheckedLightListInfo> getLights() {
        return lights;
    }
}
