/*
 * Five matrix play modes, each tied to a fixed integer code from 0 to 4 that getValue returns.
 */
package com.lannonia.lightdj;

public enum MatrixPlayMode {
    FIREWORKS(0),
    FLASHES(1),
    PULSES(2),
    CYCLE(3),
    SOLID(4);

    private final int value;
    private MatrixPlayMode(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
