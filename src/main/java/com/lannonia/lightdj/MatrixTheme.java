/*
 * Builds a grid of MatrixCell colors for a palette from a style name, a width and height, and a
 * list of HSBColor entries. The constructor and the no-argument regenerateMatrix both lead into
 * one private regenerateMatrix. That method stores its inputs in the fields and then picks one
 * generator method to fill the grid. Under the "Colors" style the choice depends on how many
 * colors are neither off nor random, while every other named style reads the stored list by
 * position. Mono and Tetradic grids are indexed [column][row], while Rainbow, Gradient,
 * Complementary and Triad grids are indexed [row][column].
 */
package com.lannonia.lightdj;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class MatrixTheme {

    /**
     * Replaced as a whole on every regeneration, so readers such as a view see the new grid only
     * by reading this field again.
     */
    MatrixCell[][] matrix;
    String name = "Unnamed";
    String style = "Colors";
    /**
     * The full list as given, off and random entries included; only the Colors style filters it.
     */
    ArrayList<HSBColor> colors = new ArrayList<>();
    /**
     * Dimensions are saved here so the no-argument regenerateMatrix can replay them.
     */
    int width = 0;
    int height = 0;

    /**
     * Top of the 16-bit range that saturation and brightness run over here; Complementary and
     * Triad cap saturation at it, and Rainbow and Gradient use it as full saturation and
     * brightness.
     */
    private final int SAT_MAX = 65535;
    private final int BRT_MAX = 65535;

    MatrixTheme(String themeName, String styleName, int paletteWidth, int paletteHeight, ArrayList<HSBColor> colorList) {
        //Generate the matrix from the provided data...
        regenerateMatrix(themeName, styleName, paletteWidth, paletteHeight, colorList);
    }

    /**
     * Rebuilds from the stored fields, so any change made to the colors list since the last build
     * is picked up here.
     */
    void regenerateMatrix() {
        regenerateMatrix(name, style, width, height, colors);
    }

    //Fill the array with a pattern...
    private void regenerateMatrix(String themeName, String styleName, int paletteWidth, int paletteHeight, ArrayList<HSBColor> colorList) {
        //Set the color list...
        name = themeName;
        style = styleName;
        // Keeps the caller's list object itself rather than a copy, which is what lets the
        // no-argument overload see later edits.
        colors = colorList;

        //Remove any "Off" or "Random" colors first...
        ArrayList<HSBColor> activeColors = new ArrayList<>();
        // Off and random entries carry no fixed hue, so they are left out of the count that picks
        // the Colors generator; for example, three entries with one marked off select
        // Complementary.
        for (HSBColor color : colorList) {
            if (!color.off && !color.random) {
                activeColors.add(color);
            }
        }

        //Save the dims for later...
        width = paletteWidth;
        height = paletteHeight;

        MatrixCell[][] regeneratedMatrix = null;

        if (styleName.equals("Colors")) {
            // Zero usable colors gives a rainbow, one a monochrome grid of its hue, two
            // Complementary, three Triad, and four or more Tetradic on the first four only.
            switch (activeColors.size()) {
                case 0:
                    //Rainbow...
                    regeneratedMatrix = generateRainbowMatrix(width, height);
                    break;
                case 1:
                    //Monochromatic...
                    regeneratedMatrix = generateMonochromaticMatrix(activeColors.get(0).hue, width, height);
                    break;
                case 2:
                    //Complementary...
                    regeneratedMatrix = generateComplementaryMatrix(activeColors.get(0), width, height, activeColors.get(1));
                    break;
                case 3:
                    //Triadic...
                    regeneratedMatrix = generateTriadMatrix(activeColors.get(0), width, height, activeColors.get(1), activeColors.get(2));
                    break;
                default:
                    //Tetradic...
                    regeneratedMatrix = generateTetradicMatrix(activeColors.get(0), activeColors.get(1), activeColors.get(2), activeColors.get(3), width, height);
                    break;
            }
        }
        else {
            // These styles read the unfiltered list by position, so it must hold at least as many
            // entries as the style uses (Mono 1, Gradient and Complementary 2, Triad 3, Tetradic
            // 4), or get throws IndexOutOfBoundsException; off or random entries are used like any
            // other here.
            if (styleName.equals("Mono")) {
                regeneratedMatrix = generateMonochromaticMatrix(colors.get(0).hue, width, height);
            } else if (styleName.equals("Rainbow")) {
                regeneratedMatrix = generateRainbowMatrix(width, height);
            } else if (styleName.equals("Gradient")) {
                regeneratedMatrix = generateGradientMatrix(colors.get(0).hue, colors.get(1).hue, width, height);
            } else if (styleName.equals("Complementary")) {
                regeneratedMatrix = generateComplementaryMatrix(colors.get(0), width, height, colors.get(1));
            } else if (styleName.equals("Triad")) {
                regeneratedMatrix = generateTriadMatrix(colors.get(0), width, height, colors.get(1), colors.get(2));
            } else if (styleName.equals("Tetradic")) {
                regeneratedMatrix = generateTetradicMatrix(colors.get(0), colors.get(1), colors.get(2), colors.get(3), width, height);
            } else {
                //Default: rainbow...
                regeneratedMatrix = generateRainbowMatrix(width, height);
            }
        }
        // Style names are matched exactly and case-sensitively, and any other name falls through
        // to the rainbow above.
        this.matrix = regeneratedMatrix;
    }

    //Single hue, saturation across the columns and brightness across the rows...
    private MatrixCell[][] generateMonochromaticMatrix(int hue, int matrixWidth, int matrixHeight) {
        // dhue is the saturation step per column and dSat the brightness step per row, both
        // divided as ints before widening to float. For a 6 by 6 grid, 65535 / 5 = 13107, so
        // saturation runs from 0 to 65535, and (65535 - 10000) / 5 = 11107, so brightness runs
        // from 10000 to 65535. Width and height must each be at least 2, since 1 makes the int
        // division by zero throw ArithmeticException.
        float dhue = (SAT_MAX / (matrixWidth - 1));
        float dSat = ((BRT_MAX - 10000) / (matrixHeight - 1));
        // Indexed [column][row], with each cell built as (col, row).
        MatrixCell[][] colors = new MatrixCell[matrixWidth][matrixHeight];
        for (int col = 0; col < matrixWidth; col++) {
            for (int row = 0; row < matrixHeight; row++) {
                HSBColor color = new HSBColor(hue, (int) (col * dhue), (int) (row * dSat) + 10000);
                colors[col][row] = new MatrixCell(col, row, color);
            }
        }
        return colors;
    }

    //Rainbow sort of fill...
    private MatrixCell[][] generateRainbowMatrix(int matrixWidth, int matrixHeight) {
        // Indexed [row][column], with each cell built as (row, col).
        MatrixCell[][] colors = new MatrixCell[matrixHeight][matrixWidth];
        // Spreads one full 360-degree turn over all cells, so a 6 by 6 grid steps 10 degrees per
        // cell.
        float dhue = (float) (360.0 / (matrixWidth * matrixHeight));
        int hue = 0;
        int fullRow = 0;
        int row = 0;
        while (row < matrixHeight) {
            for (int col = 0; col < matrixWidth; col++) {
                int hue2 = 0;
                // Rows snake: even rows run left to right from the running counter, and odd rows
                // run right to left. fullRow is the number of cells before the current row, so an
                // odd-row cell gets (fullRow + width - 1 - col) * dhue. In a 6 by 6 grid, row 0
                // ends at 50 in column 5, and row 1 starts at 60 in column 5 and reaches 110 in
                // column 0, keeping neighbours in hue order.
                switch((row) % 2){
                    case 0:
                        hue2 = (int) (hue * dhue);
                        break;
                    case 1:
                        int dhue2 = (int) ((fullRow * dhue + ((matrixWidth - col) * dhue - dhue)));
                        hue2 = dhue2;
                        break;
                }
                // Counts every cell on both kinds of row, so fullRow always equals the number of
                // cells already filled.
                hue++;
                HSBColor color = new HSBColor(hue2, SAT_MAX, BRT_MAX);
                colors[row][col] = new MatrixCell(row, col, color);
            }
            fullRow = hue;
            row++;
        }
        return colors;
    }

    //Gradient between two hues, snaking row by row...
    private MatrixCell[][] generateGradientMatrix(int hue1, int hue2, int matrixWidth, int matrixHeight) {
        MatrixCell[][] colors = new MatrixCell[matrixHeight][matrixWidth];
        // A float step splits the whole hue span evenly over all cells; when hue2 is below hue1
        // the step is negative and hues walk downward.
        float dhue = (float) (hue2 - hue1) / (matrixWidth * matrixHeight);
        int baseHue = 0;
        int fullRow = 0;
        int row = 0;
        while (row < matrixHeight) {
            for (int col = 0; col < matrixWidth; col++) {
                int hue = 0;
                // Uses the same snake ordering as the rainbow, offset by hue1. With hue1 0 and
                // hue2 120 on a 6 by 6 grid, the step is 3.33, and the end of the snake (row 5,
                // column 0) gets (30 + 5) * 3.33 = 116, so hue2 itself is never reached.
                switch ((row) % 2) {
                    case 0:
                        hue = (int) (baseHue * dhue) + hue1;
                        break;
                    case 1:
                        hue = (int) ((fullRow * dhue + ((matrixWidth - col) * dhue - dhue))) + hue1;
                        break;
                }
                baseHue++;
                HSBColor color = new HSBColor(hue, SAT_MAX, BRT_MAX);
                colors[row][col] = new MatrixCell(row, col, color);
            }
            fullRow = baseHue;
            row++;
        }
        return colors;
    }

    private MatrixCell[][] generateComplementaryMatrix(HSBColor color1, int matrixWidth, int matrixHeight, HSBColor color2) {
        MatrixCell[][] colors = new MatrixCell[matrixHeight][matrixWidth];
        HSBColor complement = null;
        // A null second color makes the complement the hue 180 degrees away, at full saturation
        // and brightness; regenerateMatrix passes a list entry here instead.
        if (color2 == null) {
            if (color1.hue < 180) {
                complement = new HSBColor(color1.hue + 180, SAT_MAX, BRT_MAX);
            } else {
                complement = new HSBColor(color1.hue - 180, SAT_MAX, BRT_MAX);
            }
        } else {
            complement = color2;
        }

        // Columns left of width / 2 take color1 and the rest take the complement, so an odd width
        // gives the extra column to the complement side; width 5 splits 2 and 3.
        int midpoint = matrixWidth / 2;
        int splitpointAdj = 18 * 2;

        // dH is the hue added per row, 36 / width in int division: 6 degrees for width 6, and 0
        // for widths above 36. dS is the saturation change per column step, derived from height:
        // -15000 for height 6.
        int dH = splitpointAdj / matrixWidth;
        int dS = -90000 / matrixHeight;
        for (int row = matrixHeight - 1; row >= 0; --row) {
            for (int col = 0; col < matrixWidth; col++) {
                if (col < midpoint) {
                    // Hue shifts with the row, and the loop below folds values of 360 or more back
                    // into 0 to 359.
                    int hue = color1.hue + (dH * row);
                    int brt = color1.brt;
                    int sat = color1.sat;
                    // Column 0 keeps color1's saturation, and each column to its right loses
                    // another 15000 (for height 6): with saturation 65535, columns 1 and 2 get
                    // 50535 and 35535.
                    if (col > 0) {
                        sat = (int) (color1.sat + (dS * col));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[row][col] = new MatrixCell(row, col, color);
                } else {
                    int hue = complement.hue + (dH * row);
                    int brt = complement.brt;
                    int sat = complement.sat;
                    // Mirrors the left side: the last column keeps the complement's saturation,
                    // and it drops per column toward the middle, so at width 6 columns 5, 4 and 3
                    // get 65535, 50535 and 35535 from a full-saturation complement.
                    if (col < matrixWidth - 1) {
                        sat = (int) (complement.sat + (((matrixWidth - 1) - col) * dS));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat > SAT_MAX) {
                        sat = SAT_MAX;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[row][col] = new MatrixCell(row, col, color);
                }
            }
        }
        return colors;
    }

    private MatrixCell[][] generateTriadMatrix(HSBColor color1, int matrixWidth, int matrixHeight, HSBColor color2, HSBColor color3) {
        MatrixCell[][] colors = new MatrixCell[matrixHeight][matrixWidth];
        // Three column bands split at width / 3 and twice that: width 6 gives bands 0-1, 2-3 and
        // 4-5, and any remainder from the division goes to the third band.
        int splitOne = matrixWidth / 3;
        int splitTwo = splitOne * 2;

        // Each band shifts hue 2 degrees per row and changes saturation by 1000 per column of
        // distance from its anchor column.
        int dH = 2;
        int corrS = -1000;

        for (int row = matrixHeight - 1; row >= 0; --row) {
            for (int col = 0; col < matrixWidth; col++) {
                if (col < splitOne) {
                    int hue = color1.hue + (dH * row);
                    int brt = color1.brt;
                    int sat = color1.sat;
                    // The first band anchors at column 0 and loses 1000 per column to the right.
                    if (col > 0) {
                        sat = (int) (color1.sat + (corrS * col));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[row][col] = new MatrixCell(row, col, color);
                } else if (col < splitTwo) {
                    int hue = color2.hue + (dH * row);
                    int brt = color2.brt;
                    int sat = color2.sat;
                    // The second band anchors at its last column, splitTwo - 1, and loses
                    // saturation toward its left edge: at width 6, column 3 keeps color2.sat and
                    // column 2 gets 1000 less.
                    if (col < splitTwo - 1) {
                        sat = (int) (color2.sat + (corrS * ((splitTwo - 1) - col)));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat > SAT_MAX) {
                        sat = SAT_MAX;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[row][col] = new MatrixCell(row, col, color);
                } else {
                    int hue = color3.hue + (dH * row);
                    int brt = color3.brt;
                    int sat = (int) color3.sat;
                    // This test holds for every column the loop visits, so the third band always
                    // uses the distance from the last column, which itself keeps color3.sat.
                    if (col < matrixWidth) {
                        sat = (int) (color3.sat + (corrS * ((matrixWidth - 1) - col)));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat > SAT_MAX) {
                        sat = SAT_MAX;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[row][col] = new MatrixCell(row, col, color);
                }
            }
        }
        return colors;
    }

    private MatrixCell[][] generateTetradicMatrix(HSBColor color1, HSBColor color2, HSBColor color3, HSBColor color4, int matrixWidth, int matrixHeight) {
        // Indexed [column][row], like the monochrome grid.
        MatrixCell[][] colors = new MatrixCell[matrixWidth][matrixHeight];
        // Quadrants split at half the width and half the height, and the four branches below cover
        // every cell. Saturation moves 5000 per column of distance and is floored at 0 in every
        // quadrant.
        int midpointW = matrixWidth / 2;
        int midpointH = matrixHeight / 2;
        int offsetS = -10000 / 2;

        for (int row = matrixHeight - 1; row >= 0; --row) {
            for (int col = 0; col < matrixWidth; col++) {
                if (col < midpointW && row >= midpointH) {
                    //Left columns, rows from the midpoint on...
                    int hue = color1.hue + (4 * ((matrixHeight - 1) - row));
                    int brt = color1.brt;
                    int sat = color1.sat;
                    if (col > 0) {
                        sat = color1.sat + (offsetS * col);
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat < 0) {
                        sat = 0;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[col][row] = new MatrixCell(col, row, color);
                } else if (col < midpointW && row < midpointH) {
                    //Left columns, rows before the midpoint...
                    int hue = color2.hue + (4 * row);
                    int brt = color2.brt;
                    int sat = color2.sat;
                    if (col > 0) {
                        sat = color2.sat + (offsetS * col);
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat < 0) {
                        sat = 0;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[col][row] = new MatrixCell(col, row, color);
                } else if (col >= midpointW && row < midpointH) {
                    //Right columns, rows before the midpoint...
                    int hue = color3.hue + (4 * row);
                    int brt = color3.brt;
                    int sat = color3.sat;
                    // Only columns below 5 get the distance-from-last-column reduction; at width 6
                    // the excluded column 5 would have distance 0 anyway, so columns 3 and 4 lose
                    // 10000 and 5000.
                    if (col < 5) {
                        sat = color3.sat + (offsetS * ((matrixWidth - 1) - col));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat < 0) {
                        sat = 0;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[col][row] = new MatrixCell(col, row, color);
                } else if (col >= midpointW && row >= midpointH) {
                    //Right columns, rows from the midpoint on...
                    int hue = color4.hue + (4 * ((matrixHeight - 1) - row));
                    int brt = color4.brt;
                    int sat = color4.sat;
                    if (col < 5) {
                        sat = color4.sat + (offsetS * ((matrixWidth - 1) - col));
                    }
                    while (hue >= 360) {
                        hue -= 360;
                    }
                    if (sat < 0) {
                        sat = 0;
                    }
                    HSBColor color = new HSBColor(hue, sat, brt);
                    colors[col][row] = new MatrixCell(col, row, color);
                }
            }
        }
        return colors;
    }

}
