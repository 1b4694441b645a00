/*
 * Wraps one light from either the Hue SDK or the LIFX API behind a single type, recording which
 * one in the type field and giving both a name, uuid, bridge id and selection flag. For Hue it
 * also caches the last on/off state handed out, so determineOnOffState holds back repeated
 * commands until PlayService raises its reset flag.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;

import wo.lf.lifx.api.Light;

/**
 * This class represents a light.
 * It's a wrapper class that holds either a light from the Philips Hue system or the Lifx system.
 */
public class MBLight {

    private String uuid = "";
    public LightType type = LightType.UNDEFINED;
    private Bridge bridge;
    private Light lifxReference;
    private LightPoint hueReference;
    private Boolean hueOnOffState;
    private int hueBrtState;
    /**
     * Default model id, kept when the Hue constructor receives a null light.
     */
    private String hueLightType = "LCT001";
    /**
     * Last reset-flag value seen; once PlayService's flag grows past it, the cached on/off state
     * is dropped.
     */
    private int lastRefreshFlag = 0;
    private boolean selected = false;

    public MBLight() {
    }


    public MBLight(Bridge bridge, LightPoint light) {
        this.bridge = bridge;
        this.hueReference = light;
        if (hueReference != null) {
            hueLightType = hueReference.getLightConfiguration().getModelIdentifier();
            String uuidId = hueReference.getLightConfiguration().getUniqueIdentifier();
            if (uuidId == null) {
                this.uuid = "";
            } else {
                this.uuid = uuidId;
            }
        }
        type = LightType.HUE;
    }

    public MBLight(Light lightLifx) {
        this.lifxReference = lightLifx;
        type = LightType.LIFX;
        this.uuid = String.valueOf(lightLifx.getId());
    }

    public String getName() {
        String name;
        if (type == LightType.HUE) {
            name = hueReference != null ? hueReference.getName() : null;
        } else if (type == LightType.LIFX) {
            name = lifxReference.getLabel();
        } else {
            name = "Unknown";
        }
        // Null or empty names fall back to the uuid, so an unlabeled LIFX bulb shows its id
        // string.
        if (name == null || name.equals("")) {
            name = uuid;
        }
        return name;
    }

    public String getUuid() {
        if (uuid == null)
            return "";
        return uuid;
    }

    public LightType getType() {
        return type;
    }

    public void setType(LightType type) {
        this.type = type;
    }

    public String getTypeString() {
        // Any type other than HUE, UNDEFINED included, reports "LIFX".
        if (type == LightType.HUE)
            return "HUE";
        else
            return "LIFX";
    }

    public Light getLifxReference() {
        return this.lifxReference;
    }

    public LightPoint getHueReference() {
        return this.hueReference;
    }

    public String getHueLightType() {
        return this.hueLightType;
    }

    public Bridge getBridge() {
        return this.bridge;
    }

    public String getBridgeId() {
        if (this.bridge != null) {
            return this.bridge.getIdentifier().toLowerCase();
        } else return "";
    }

    public Boolean determineOnOffState(Boolean plannedState) {
        int resetBulbOnStateFlag = PlayService.getResetBulbOnStateFlag();

        //invalidate if there is an new flag
        if (lastRefreshFlag < resetBulbOnStateFlag) {
            lastRefreshFlag = resetBulbOnStateFlag;
            hueOnOffState = null;
        }

        // Returns the state to send, or null when nothing changed: starting from an empty cache,
        // true returns true, a second true returns null, then false returns false; after the reset
        // flag rises, the next state is returned again.
        if (plannedState != null) {
            if (hueOnOffState == null) {
                hueOnOffState = plannedState;
                return plannedState;
            } else if (hueOnOffState != plannedState) {
                hueOnOffState = plannedState;
                return plannedState;
            }
        }

        return null;
    }

    /**
     * Passes any non-null value through and records it; unlike the on/off path, repeated values
     * are not held back.
     */
    public Integer determineBrtState(Integer plannedState) {
        if (plannedState != null) {
            hueBrtState = plannedState;
            return plannedState;
        }
        return null;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * The MBLight parameter makes this an overload, so List.contains still uses Object.equals. Two
     * lights match only when name, bridge id, type string and uuid all agree.
     */
    public boolean equals(MBLight light) {
        return (this.getName().equals(light.getName())) &&
                this.getBridgeId().equals(light.getBridgeId()) &&
                this.getTypeString().equals(light.getTypeString()) &&
                this.getUuid().equals(light.getUuid());
    }
}
