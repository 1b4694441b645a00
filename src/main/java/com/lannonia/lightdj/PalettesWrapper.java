/*
 * Holds a list of palettes as one object; the list is stored and returned without copying.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class PalettesWrapper {
    private ArrayList<Palette> palettes;

    PalettesWrapper(ArrayList<Palette> palettes) {
        this.palettes = palettes;
    }

    ArrayList<Palette> getPalettes() {
        return this.palettes;
    }
}
