/*
 * Gives each group source a fixed integer code for saving and restoring it.
 */
package com.lannonia.lightdj;

enum MBLightGroupType {
    UNDEFINED(-1),
    HUE(0),
    LIFX(1),
    LOCAL(2)
    ;

    private int typeCode;

    MBLightGroupType(int value) { this.typeCode = value; }
    public int getValue(){ return this.typeCode; }

    /**
     * Searches the values in order; an unknown code such as 7 maps to UNDEFINED.
     */
    public static MBLightGroupType fromValue(int typeCode) {
        for(MBLightGroupType type : MBLightGroupType.values()) {
            if(type.getValue() == typeCode) {
                return type;
            }
        }
        return MBLightGroupType.UNDEFINED;
    }
}
