/*
 * Holds an ordered list of HSB colors, plus a name, an optional matrix theme and a random instance
 * number. The no-argument constructor builds a random two-color pair of opposite hues, while the
 * other constructor takes the caller's list as it is. Equality and hashing depend only on the
 * colors and their order, so palettes with different names or instances compare equal when their
 * colors match.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;
import java.util.Iterator;

public class Palette {

    private ArrayList<HSBColor> colors;
    private String name = "";
    private MatrixTheme matrixTheme;
    private int instance = 0;

    public Palette() {
        ArrayList<HSBColor> randomColors = new ArrayList<>();
        int hue = MBLightService.getRandom(0, 359);
        // Picks the hue on the opposite side of the 0–359 wheel: 200 gives 20, and 10 gives 190.
        int hue2 = hue < 180 ? hue + 180 : hue - 180;
        int saturation = MBLightService.getRandom(32000, 65534);
        int bright = MBLightService.getRandom(40000, 65534);
        HSBColor hbs1 = new HSBColor(hue, saturation, bright);
        HSBColor hbs2 = new HSBColor(hue2, saturation, bright);
        randomColors.add(hbs1);
        randomColors.add(hbs2);
        this.colors = randomColors;
        this.name = "";
        this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
    }

    public Palette(ArrayList<HSBColor> colors, String name) {
        this.colors = colors;
        this.name = name;
        this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
    }

    public void regenerateMatrixTheme() {
        // An empty palette leaves any earlier theme in place instead of building one with no
        // colors.
        if (colors.size() != 0) {
            MatrixTheme mt = new MatrixTheme(name, "Colors", 6, 6, colors);
            matrixTheme = mt;
        }
    }

    public ArrayList<HSBColor> getColors() {
        return colors;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Iterator<HSBColor> iterator = colors.iterator();
        while (iterator.hasNext()) {
            // Order matters here: swapping two colors usually changes the hash, which matches the
            // index-by-index check in equals.
            result = 37 * result + iterator.next().hashCode();
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setColors(ArrayList<HSBColor> colors) {
        this.colors = colors;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MatrixTheme getMatrixTheme() {
        return matrixTheme;
    }

    public void setMatrixTheme(MatrixTheme matrixTheme) {
        this.matrixTheme = matrixTheme;
    }

    public boolean equals(Palette p) {
        if (colors.size() == p.colors.size()) {
            for (int i = 0; i < colors.size(); i++) {
                if (!colors.get(i).equals(p.colors.get(i)))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Palette && equals((Palette) o);
    }

    public int getInstance() {
        // A zero instance gets a fresh random value on its first read, and later calls keep that
        // value.
        if (this.instance == 0)
            this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
        return this.instance;
    }

}
