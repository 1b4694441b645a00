/*
 * Four view modes, each returning from getValue an int 0 to 3 that follows declaration order.
 */
package com.lannonia.lightdj;

public enum SceneMakerViewMode {
    PLAY(0),
    EDIT(1),
    EDIT_DURATION(2),
    ADD(3);

    private final int value;
    SceneMakerViewMode(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }
}
