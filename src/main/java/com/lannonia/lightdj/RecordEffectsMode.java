/*
 * Names the four record-effects modes and converts each one to and from an integer code and a
 * one-letter string code. SINGLE is the fallback whenever a code matches nothing.
 */
package com.lannonia.lightdj;

public enum RecordEffectsMode {
    SINGLE(0), MULTI(1), THREEX(2), COMBO(3);

    private int typeCode;

    private RecordEffectsMode(int typeCode){
        this.typeCode = typeCode;
    }

    public int getValue(){
        return this.typeCode;
    }

    /**
     * Scans the constants for a matching code. fromValue(2) gives THREEX, while an unknown value
     * such as 7 gives SINGLE rather than null.
     */
    public static RecordEffectsMode fromValue(int val){
        for(RecordEffectsMode type: RecordEffectsMode.values()){
            if(type.getValue() == val){
                return type;
            }
        }
        return RecordEffectsMode.SINGLE;
    }

    /**
     * Maps S, M, T and C to their modes, and any other string falls back to SINGLE. A null
     * argument throws, because Java cannot switch on a null String.
     */
    public static RecordEffectsMode getRecordEffectsModeEnum(String recordEffectsMode) {
        switch (recordEffectsMode) {
            case "S":
                return RecordEffectsMode.SINGLE;
            case "M":
                return RecordEffectsMode.MULTI;
            case "T":
                return RecordEffectsMode.THREEX;
            case "C":
                return RecordEffectsMode.COMBO;
            default:
                return RecordEffectsMode.SINGLE;
        }
    }

    public static String getRecordEffectsModeString(RecordEffectsMode recordEffectsMode) {
        switch (recordEffectsMode) {
            case SINGLE:
                return "S";
            case MULTI:
                return "M";
            case THREEX:
                return "T";
            case COMBO:
                return "C";
            default:
                return "S";
        }
    }
}
