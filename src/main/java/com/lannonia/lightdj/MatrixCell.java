/*
 * A grid cell holding x, y coordinates and an HSB color, shown as a native color.
 */
package com.lannonia.lightdj;

class MatrixCell {
    HSBColor hsbColor;
    int x = 0;
    int y = 0;

    public MatrixCell(int argx, int argy, HSBColor argColor) {
        hsbColor = argColor;
        x=argx;
        y=argy;
    }

    public int getDisplayableColor() {
        return hsbColor.getNativeColor(null);
    }

}
