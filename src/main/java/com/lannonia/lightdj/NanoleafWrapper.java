/*
 * Holds the list of checked Nanoleaf entries it was given and hands back that same list reference.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class NanoleafWrapper {

    private ArrayList<CheckedNanoleafInfo> nanoleafs;

    NanoleafWrapper(ArrayList<CheckedNanoleafInfo> checkedNanoleafInfo) {
        this.nanoleafs = checkedNanoleafInfo;
    }

    public ArrayList<CheckedNanoleafInfo> getNanoleafs() {
        return nanoleafs;
    }

}
