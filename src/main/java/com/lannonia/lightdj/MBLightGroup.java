/*
 * Wraps a Hue group together with the bridge it came from, marks whether it is an entertainment
 * group, and gives its name, size, reachability and a selection flag. The name is read once, at
 * construction.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.GroupType;

public class MBLightGroup {

    Group group;
    Bridge bridge;
    MBLightGroupType type;
    String name;
    boolean entertainmentGroup = false;
    private boolean selected = false;

    public MBLightGroup(Bridge bridge, Group group) {
        this.bridge = bridge;
        this.group = group;
        type = MBLightGroupType.HUE;
        name = group.getName();
        if (group.getGroupType() == GroupType.ENTERTAINMENT) {
            entertainmentGroup = true;
        }
    }

    public boolean isReachable() {
        // A group without a bridge is never reachable.
        if (this.bridge != null) {
            return this.bridge.isConnected();
        } else
            return false;
    }

    //return the name of the group
    public String getName() {
        return this.name;
    }

    public String getBridgeId() {
        if (this.bridge != null) {
            return this.bridge.getIdentifier().toLowerCase();
        } else return "";
    }

    public int getGroupSize() {
        if (this.group != null) {
            return this.group.getLightIds().size();
        } else return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * This is an overload, not an override of Object.equals; only the name and the lower-cased
     * bridge id are compared.
     */
    public boolean equals(MBLightGroup light) {
        return (this.getName().equals(light.getName())) &&
                this.getBridgeId().equals(light.getBridgeId());
    }


}
