/*
 * Holds a list of CheckedEntGroupInfo and returns the same list reference it was given, so changes
 * made through either side are shared.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class EntGroupWrapper {
    private ArrayList<CheckedEntGroupInfo> groups;

    EntGroupWrapper(ArrayList<CheckedEntGroupInfo> entGroups) {
        this.groups = entGroups;
    }

    public ArrayList<CheckedEntGroupInfo> getEntGroups() {
        return groups;
    }
}
