/*
 * Names the twelve recorded effect kinds: five notes, five multis, a combo break and a direction
 * switch. Each has an integer code and a two-letter string code, with lookups in both directions.
 * Unlike RecordEffectsMode, an unknown code returns null instead of a default, so callers must
 * check the result.
 */
package com.lannonia.lightdj;

public enum RecordedEffectType {
    /**
     * The codes run from 0 to 11 in declaration order, and fromValue depends on each one being
     * distinct.
     */
    NOTE1(0), NOTE2(1), NOTE3(2), NOTE4(3), NOTE5(4),
    MULTI1(5), MULTI2(6), MULTI3(7), MULTI4(8), MULTI5(9),
    COMBOBREAK(10), SWITCHDIRECTION(11);

    private int typeCode;

    private RecordedEffectType(int typeCode){
        this.typeCode = typeCode;
    }

    public int getValue(){
        return this.typeCode;
    }

    /**
     * Does a linear scan of the constants. fromValue(10) gives COMBOBREAK, and any value outside 0
     * to 11 gives null.
     */
    public static RecordedEffectType fromValue(int val){
        for(RecordedEffectType type: RecordedEffectType.values()){
            if(type.getValue() == val){
                return type;
            }
        }
        return null;
    }

    /**
     * Is the inverse of getRecordEffectsTypeString. N1 to N5 map to the notes, M1 to M5 to the
     * multis, and CB and SD to the last two. Any other string gives null, and a null string throws
     * from the switch.
     */
    public static RecordedEffectType getRecordEffectsTypeeEnum(String recordEffectsType) {
        switch (recordEffectsType) {
            case "N1":
                return RecordedEffectType.NOTE1;
            case "N2":
                return RecordedEffectType.NOTE2;
            case "N3":
                return RecordedEffectType.NOTE3;
            case "N4":
                return RecordedEffectType.NOTE4;
            case "N5":
                return RecordedEffectType.NOTE5;
            case "M1":
                return RecordedEffectType.MULTI1;
            case "M2":
                return RecordedEffectType.MULTI2;
            case "M3":
                return RecordedEffectType.MULTI3;
            case "M4":
                return RecordedEffectType.MULTI4;
            case "M5":
                return RecordedEffectType.MULTI5;
            case "CB":
                return RecordedEffectType.COMBOBREAK;
            case "SD":
                return RecordedEffectType.SWITCHDIRECTION;
            default:
                return null;
        }
    }

    /**
     * Returns the two-letter code for a constant. A constant with no case here would get null from
     * the default branch, and passing null throws from the switch.
     */
    public static String getRecordEffectsTypeString(RecordedEffectType recordEffectsType) {
        switch (recordEffectsType) {
            case NOTE1:
                return "N1";
            case NOTE2:
                return "N2";
            case NOTE3:
                return "N3";
            case NOTE4:
                return "N4";
            case NOTE5:
                return "N5";
            case MULTI1:
                return "M1";
            case MULTI2:
                return "M2";
            case MULTI3:
                return "M3";
            case MULTI4:
                return "M4";
            case MULTI5:
                return "M5";
            case COMBOBREAK:
                return "CB";
            case SWITCHDIRECTION:
                return "SD";
            default:
                return null;
        }
    }
}
