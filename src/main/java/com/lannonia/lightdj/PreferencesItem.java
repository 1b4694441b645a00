/*
 * Pairs a preferences entry kind with an instance index, so that several entries of the same kind
 * can be told apart. A static helper builds a fixed sample list.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

public class PreferencesItem {
    public PreferencesItemType itemType = PreferencesItemType.UNDEFINED;
    public int itemTypeInstance = 0;
    public PreferencesItem(PreferencesItemType itemType, int itemTypeInstance) {
        this.itemType = itemType;
        this.itemTypeInstance = itemTypeInstance;
    }

    /**
     * Builds six entries in a fixed order: HUE 0 and 1, LIFX 0, AURORA 0 and 1, then INFO 0. The
     * index restarts at 0 for each kind.
     */
    public static ArrayList<PreferencesItem> generateDummyData() {
        ArrayList<PreferencesItem> items = new ArrayList<>();

        items.add(new PreferencesItem(PreferencesItemType.HUE, 0));
        items.add(new PreferencesItem(PreferencesItemType.HUE, 1));
        items.add(new PreferencesItem(PreferencesItemType.LIFX, 0));
        items.add(new PreferencesItem(PreferencesItemType.AURORA, 0));
        items.add(new PreferencesItem(PreferencesItemType.AURORA, 1));
        items.add(new PreferencesItem(PreferencesItemType.INFO, 0));

        return items;
    }
}
