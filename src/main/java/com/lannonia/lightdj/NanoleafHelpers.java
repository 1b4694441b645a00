/*
 * Static helpers for Nanoleaf layouts and colors. They filter discovered services by name, turn
 * panel coordinates into an adjacency map using distance windows that depend on model and shape,
 * sort panels into two alternating groups, convert HSB colors to RGB scaled by brightness, and
 * pack panel counts and update frames into bytes. Two static palettes are shared by every caller:
 * randomColors, which getRGBColor reads by index and the pick methods rebuild, and
 * concurrentRandomArray, which only grows. getRGBColor falls back to a fresh pick when an index is
 * missing, so a caller that wants a stable color should first create its index with
 * pickNewRandomColorForIndex. Only getConcurrentRandom and pickNewRandomColorForIndex are
 * synchronized.
 */
package com.lannonia.lightdj;

import android.graphics.Color;
import android.util.SparseArray;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.nanoleaf.NanoleafController;
import com.lannonia.lightdj.nanoleaf.NanoleafPanel;

import java.util.ArrayList;
import java.util.Collections;

public class NanoleafHelpers {

    public final static String NANOLEAF_SERVICE_TYPE_DESCRIPTOR = "_nanoleafapi._tcp";
    public static final String NANOLEAF_SERVICE_NAME = "Nanoleaf";
    public static final String NANOLEAF_SERVICE_NAME2 = "Aurora";
    public static final String NANOLEAF_SERVICE_NAME3 = "Canvas";
    public static final String NANOLEAF_SERVICE_NAME4 = "Light Panels";
    public static final String NANOLEAF_SERVICE_NAME5 = "Shapes";
    public static final String NANOLEAF_SERVICE_NAME6 = "Elements";
    public static final String NANOLEAF_SERVICE_NAME7 = "Lines";

    private static final String TAG = "NanoleafHelpers";
    public static int threeStageModIteration;
    public static int threeStageIteration;
    public static int threeStageColorModIteration;
    private static ArrayList<HSBColor> concurrentRandomArray;
    private static Perlin2D perlin = new Perlin2D("Kevin");
    private static ArrayList<ArrayList<Float>> perlinMatrix = null;
    private static ArrayList<HSBColor> randomColors;
    public static RGBColor rgbOff = new RGBColor(0,0,0);

    public static boolean isHardwareSupportedByApp(String serviceName) {
        // Matching is a case-sensitive substring test, so "Nanoleaf Shapes 5A1C" passes on the
        // first name alone; a null serviceName throws NullPointerException.
        return serviceName.contains(NANOLEAF_SERVICE_NAME) || serviceName.contains(NANOLEAF_SERVICE_NAME2) ||
                serviceName.contains(NANOLEAF_SERVICE_NAME3) || serviceName.contains(NANOLEAF_SERVICE_NAME4) ||
                serviceName.contains(NANOLEAF_SERVICE_NAME5) || serviceName.contains(NANOLEAF_SERVICE_NAME6) ||
                serviceName.contains(NANOLEAF_SERVICE_NAME7);
    }

    public static double getPanelDistance(NanoleafPanel panel1, NanoleafPanel panel2) {
        // Euclidean distance between layout coordinates; panels at (0,0) and (3,4) give 5.0.
        int xDiff = (panel1.x - panel2.x); int yDiff = (panel1.y - panel2.y);
        return Math.sqrt((double) (xDiff * xDiff) + (yDiff * yDiff));
    }

    /**
     * Compares every ordered pair of panels, so each neighbor pair is tested twice, once from each
     * side, and the cost grows with the square of the panel count. A panel with no neighbor gets
     * no key at all, so callers see null from get rather than an empty list.
     */
    public static SparseArray<ArrayList<NanoleafPanel>> createPanelGraph(String nanoModel, ArrayList<NanoleafPanel> panelArray) {
        SparseArray<ArrayList<NanoleafPanel>> nodeMap = new SparseArray<>();
        for (NanoleafPanel panelFrom : panelArray) {
            for (NanoleafPanel panelTo : panelArray) {
                // Skips self-pairs by ID, so two entries that share an ID are never linked to each
                // other.
                if (panelFrom.panelID.equals(panelTo.panelID)) {
                    continue;
                }

                // Reuses the list already stored for panelFrom so neighbors accumulate across the
                // inner loop; putting that same list back later is harmless.
                ArrayList<NanoleafPanel> nodeList = new ArrayList<>();
                if (nodeMap.get(panelFrom.panelID) != null) {
                    nodeList = nodeMap.get(panelFrom.panelID);
                }

                double panelDistance = getPanelDistance(panelFrom, panelTo);

                // Adjacency distances depend on the device model
                switch (nanoModel) {
                    case NanoleafController.linesModel:
                        boolean adjacent = false;
                        // For Lines only the source panel's shape picks the window, so a pair of
                        // different shapes can be linked in one direction but not in the other.
                        switch (panelFrom.shape) {
                            case 17:
                                if (panelDistance > 149 && panelDistance < 158) {
                                    adjacent = true;
                                }
                                break;
                            case 18:
                                if (panelDistance > 46 && panelDistance < 97) {
                                    adjacent = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (adjacent) {
                            nodeList.add(panelTo);
                        }
                        break;
                    case NanoleafController.canvasModel:
                        // The Canvas window is inclusive at 111.9, so panels 100 apart are linked
                        // and panels 112 apart are not.
                        if (panelDistance <= 111.9) {
                            nodeList.add(panelTo);
                        }
                        break;
                    case NanoleafController.auroraModel:
                        if (panelDistance < 88) {
                            nodeList.add(panelTo);
                        }
                        break;
                    case NanoleafController.elementsWoodModel:
                        // Both bounds are exclusive, so only distances strictly between 115 and
                        // 117 count.
                        if (panelDistance > 115 && panelDistance < 117) {
                            nodeList.add(panelTo);
                        }
                        break;
                    case NanoleafController.shapesModel:
                        if (isShapeAdjacentTo(panelFrom.shape, panelTo.shape, panelDistance)) {
                            nodeList.add(panelTo);
                        }
                        break;
                    default:
                        // This is logged once per panel pair, so n panels of an unknown model
                        // produce n·(n−1) identical lines and the map stays empty.
                        XLog.tag(TAG).e("Nanoleaf model not found: " + nanoModel);
                        break;

                }
                // Stores the list only when it has at least one neighbor, which keeps panels
                // without neighbors out of the map.
                if (!nodeList.isEmpty()) {
                    nodeMap.put(panelFrom.panelID, nodeList);
                }

            }
        }
        return nodeMap;
    }

    /**
     * Looks up a distance window for the shape pair. The table is symmetric (7–9 and 9–7 share
     * 76–78, 7–8 and 8–7 share 101–103, 9–8 and 8–9 share 65.5–67.5), so the result never depends
     * on argument order. A shape other than 7, 8 or 9 on either side returns false, and all bounds
     * are exclusive, so a distance of exactly 78 fails for 7–9.
     */
    public static boolean isShapeAdjacentTo(int shape, int targetShape, double panelDistance) {
        switch (shape) {
            case 7:
                switch (targetShape) {
                    case 7:
                        if (panelDistance > 115 && panelDistance < 117) {
                            return true;
                        } else {
                            return false;
                        }
                    case 9:
                        if (panelDistance > 76 && panelDistance < 78) {
                            return true;
                        } else {
                            return false;
                        }
                    case 8:
                        if (panelDistance > 101 && panelDistance < 103) {
                            return true;
                        } else {
                            return false;
                        }
                    default:
                        return false;
                }
            case 9:
                switch (targetShape) {
                    case 7:
                        if (panelDistance > 76 && panelDistance < 78) {
                            return true;
                        } else {
                            return false;
                        }
                    case 9:
                        if (panelDistance > 37.5 && panelDistance < 39) {
                            return true;
                        } else {
                            return false;
                        }
                    case 8:
                        if (panelDistance > 65.5 && panelDistance < 67.5) {
                            return true;
                        } else {
                            return false;
                        }
                    default:
                        return false;
                }
            case 8:
                switch (targetShape) {
                    case 7:
                        if (panelDistance > 101 && panelDistance < 103) {
                            return true;
                        } else {
                            return false;
                        }
                    case 9:
                        if (panelDistance > 65.5 && panelDistance < 67.5) {
                            return true;
                        } else {
                            return false;
                        }
                    case 8:
                        if (panelDistance > 76 && panelDistance < 78.5) {
                            return true;
                        } else {
                            return false;
                        }
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Averages the panel coordinates in float and rounds each axis; (0,0) and (3,0) give {2, 0}
     * because 1.5 rounds up. An empty list divides 0 by 0, and Math.round of that NaN returns 0,
     * so the result is {0, 0}.
     */
    public static int[] findCentroid(ArrayList<NanoleafPanel> panels) {
        float xSum = 0; float ySum = 0;
        float totalPanels = panels.size();
        for (NanoleafPanel panel : panels) {
            xSum += panel.x;
            ySum += panel.y;
        }
        return new int[] {Math.round(xSum / totalPanels), Math.round(ySum / totalPanels)};
    }

    // Returns {0 if odd else 1, mod}; mod is passed through unless the shape decides it
    public static int[] getOddAndModValues(int x, int y, int shape, int rot, int mod, boolean useYVal) {
        // The flag is computed and then inverted at the end, so the first element is 1 when the
        // test below found false. Shape 0 at rot 30 sets the flag and mod 1 and returns {0, 1},
        // while rot 90 returns {1, 0}. Shape 7 with x = 250 and useYVal false gives trueMod(250,
        // 200) = 50 < 100, so it returns {1, mod} with mod unchanged.
        boolean odd = false;
        switch (shape) {
            case 0:
            case 8:
            case 9:
                // Three 60-degree bands out of each 360 set the flag; a rot outside 0–359 falls in
                // none of them and takes the else branch, so callers should normalize it first,
                // for instance with simplifyAngle.
                if (rot >= 0 && rot < 60 || (rot >= 120 && rot < 180) || (rot >= 240 && rot < 300)) {
                    odd = true;
                    mod = 1;
                } else {
                    mod = 0;
                }
                break;
            case 2:
            case 3:
            case 4:
                int modX = NanoleafHelpers.trueMod(x, 200);
                int modY = NanoleafHelpers.trueMod(y, 200);
                // A checkerboard on a 200-unit grid with 100-unit cells: x = 150, y = 50 gives
                // modX 150 and modY 50, so the flag is set and the method returns 0 for it.
                // trueMod keeps negative coordinates on the same pattern.
                if ((modX >= 100 && modY < 100) || (modY >= 100 && modX < 100)) {
                    odd = true;
                }
                break;
            case 7:
            case 14:
            case 15:
                // Stripes 100 units wide along one axis; mod is left as it was passed in for these
                // shapes.
                if (useYVal) odd = (NanoleafHelpers.trueMod(y, 200) >= 100);
                else odd = (NanoleafHelpers.trueMod(x, 200) >= 100);
                break;
            case 17:
            case 18:
                // The same striping on a 100-unit period with 50-unit stripes.
                if (useYVal) odd = (NanoleafHelpers.trueMod(y, 100) >= 50);
                else odd = (NanoleafHelpers.trueMod(x, 100) >= 50);
                break;
            default:
                XLog.tag(TAG).e("Nanoleaf shape not found: " + shape);
                // Unknown shapes keep the flag false, so after inversion they return {1, 0}.
                mod = 0;
                break;
        }
        odd = !odd;
        return new int[] {odd ? 1 : 0, mod};
    }

    /**
     * Builds the 500×500 noise grid on first use and caches it in the static field; later calls
     * return the same list object, so a change made by one caller is seen by all.
     */
    public static ArrayList<ArrayList<Float>> getPerlinMatrix() {
        if (perlinMatrix != null) {
            return perlinMatrix;
        } else {
            perlinMatrix = perlin.perlinMatrix(500, 500, 30.0f);
            return perlinMatrix;
        }
    }

    public static ArrayList<HSBColor> getRandomColors() {
        // Seeds the shared palette lazily with two entries built from 0 and 250; the returned list
        // is the live static one, not a copy.
        if (randomColors == null) {
            randomColors = new ArrayList<>();
            HSBColor c1 = new HSBColor(0);
            HSBColor c2 = new HSBColor(250);
            randomColors.add(c1);
            randomColors.add(c2);
        }
        return randomColors;
    }

    /**
     * Grows the shared list until index exists, choosing each new entry to differ from the entry
     * just before it, so adjacent entries never match. Existing entries are never replaced, so a
     * given index returns the same color on every call; a negative index makes get throw
     * IndexOutOfBoundsException.
     */
    public synchronized static HSBColor getConcurrentRandom(int index) {
        if (concurrentRandomArray == null) {
            concurrentRandomArray = new ArrayList<>();
        }

        while (concurrentRandomArray.size() <= index) { // ensure we have that many entries
            ArrayList<Integer> differentFrom = new ArrayList<>();
            if (concurrentRandomArray.size() > 0) {
                HSBColor lastElement = concurrentRandomArray.get(concurrentRandomArray.size() - 1);
                differentFrom.add(lastElement.hue);
            }
            int randomColor = selectNewDifferentColor(differentFrom);
            concurrentRandomArray.add(new HSBColor(randomColor));
        }
        return concurrentRandomArray.get(index);
    }

    public synchronized static void pickNewRandomColorForIndex(int index) {
        // For an index in range, the replacement differs from every current entry, including the
        // one it replaces. For an index out of range, the whole palette is regenerated with index
        // + 1 entries, so earlier indices change too.
        if (index < getRandomColors().size()) {
            ArrayList<Integer> differentFrom = new ArrayList<>();
            for (HSBColor c : getRandomColors()) {
                differentFrom.add(c.hue);
            }
            // getRandomColors above has already made randomColors non-null, so the field is used
            // directly.
            randomColors.set(index, new HSBColor(selectNewDifferentColor(differentFrom)));
        } else {
            pickNewRandomColors(index + 1);
        }
    }

    /**
     * Draws from MBLightService.randomColorSet until it gets a value not in differentFrom; if
     * differentFrom covers every value in that set the loop never ends, so callers must leave at
     * least one value free.
     */
    public static Integer selectNewDifferentColor(ArrayList<Integer> differentFrom) {
        int nextColor = MBLightService.randomColorSet[MBLightService.getRandom(0, MBLightService.randomColorSet.length - 1)];
        while (differentFrom.contains(nextColor)) {
            nextColor = MBLightService.randomColorSet[MBLightService.getRandom(0, MBLightService.randomColorSet.length - 1)];
        }
        return nextColor;
    }

    /**
     * Each new entry avoids every value in the old palette but not the other new entries, so two
     * new indices can share a color. The old list is replaced rather than edited, so references
     * obtained earlier from getRandomColors keep the old colors.
     */
    public static void pickNewRandomColors(int initialIndices) {
        ArrayList<Integer> differentFrom = new ArrayList<>();
        for (HSBColor c : getRandomColors()) {
            differentFrom.add(c.hue);
        }
        ArrayList<HSBColor> finalRandoms = new ArrayList<>();
        for (int i = 0 ; i < initialIndices; i++) {
            finalRandoms.add(new HSBColor(selectNewDifferentColor(differentFrom)));
        }
        randomColors = finalRandoms;
    }

    /**
     * Returns the current color adjusted with the given color id, if random; ensure that the index
     * of the random color already exists before calling this.
     * @param c The color
     * @param deviceBrightness Brightness factor of the device
     * @param appBrightness Current brightness level of the app
     * @param colorId the color ID
     * @return The true RGB color that should currently be assigned to the panel
     */
    public static RGBColor getRGBColor(final HSBColor c, float deviceBrightness, float appBrightness, Integer colorId) {
        // Returns the shared rgbOff instance rather than a new object.
        if (c == null || c.off) {
            return rgbOff;
        }

        HSBColor hsb;
        if (c.random) {
            // A missing, -1 or out-of-range colorId gets a fresh pick on every call, so the same
            // panel can change color from frame to frame.
            if (colorId == null || colorId == -1 || colorId >= getRandomColors().size())
            {
                int randomColor = MBLightService.randomColorSet[MBLightService.getRandom(0, 7)];
                hsb = new HSBColor(randomColor); // Pick a new color from the random color set
            } else {
                // The copy keeps the brightness scaling below from altering the cached palette
                // entry or the caller's color.
                hsb = getRandomColors().get(colorId).copyToNewObject();
            }
        } else {
            hsb = c.copyToNewObject();
        }

        // Scales the stored brightness by both factors and truncates: with brt at half of
        // SAT_BRT_MAX, appBrightness 0.8 and deviceBrightness 1.0, the result is 0.4 of
        // SAT_BRT_MAX, rounded down.
        hsb.brt = (int) (((float) hsb.brt / HSBColor.SAT_BRT_MAX) * appBrightness * deviceBrightness * HSBColor.SAT_BRT_MAX);
        return hsb.getRGB(null);
    }

    public static double simplifyAngle(double angle) {
        // Truncates toward zero before wrapping, so 370.7 becomes 10 and -30.5 becomes 330.
        return trueMod((int) angle, 360);
    }

    /**
     * Unlike %, the result takes the sign of a positive denominator: trueMod(-30, 360) is -30 +
     * 360 = 330. A zero denominator throws ArithmeticException.
     */
    public static int trueMod(int numerator, int denominator) {
        int result = numerator % denominator;
        if (result < 0) {
            result += denominator;
        }

        return result;
    }

    public static ArrayList<Integer> getUniqueRandoms(int number, int min, int max) {
        return getUniqueRandoms(number, min, max, null);
    }

    /**
     * Builds every integer from min to max inclusive except excludeThisValue, shuffles them and
     * keeps the first number of them, so the results are distinct. With min 0, max 4 and exclude 2
     * the pool is {0, 1, 3, 4}; asking for more values than the pool holds throws
     * IndexOutOfBoundsException.
     */
    public static ArrayList<Integer> getUniqueRandoms(int number, int min, int max, Integer excludeThisValue) {
        ArrayList<Integer> randomZones = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            if (excludeThisValue != null && i == excludeThisValue) continue;
            randomZones.add(i);
        }
        Collections.shuffle(randomZones);
        final ArrayList<Integer> returnArray = new ArrayList<>();
        for (int i = 0 ; i < number; i++) {
            returnArray.add(randomZones.get(i));
        }
        return returnArray;
    }

    public static byte[] getNumPanelsBytes(int numPanels, boolean v1, String model) {
        return getNumPanelsBytes(numPanels, v1, model, true);
    }

    /**
     * With logicalPanelCount true, Elements wood counts are multiplied by 6 and Lines counts by 2
     * before encoding. For example, 10 Lines panels give 20, encoded as {0, 20}; with v1 only the
     * low byte {20} is kept, so counts above 255 lose their high byte.
     */
    public static byte[] getNumPanelsBytes(int numPanels, boolean v1, String model, boolean logicalPanelCount) {
        int multiplyFactor = 1;
        if (logicalPanelCount) {
            switch (model) {
                case NanoleafController.elementsWoodModel:
                    multiplyFactor = 6;
                    break;
                case NanoleafController.linesModel:
                    multiplyFactor = 2;
                    break;
                default:
                    break;
            }
        }
        byte[] numPanelBytes = convertToUInt8(numPanels * multiplyFactor);
        if (v1) {
            numPanelBytes = new byte[]{numPanelBytes[1]};
        }
        return numPanelBytes;
    }

    public static byte[] downconvertToV1(byte[] v2TypeRGBWUpdate) {
        // Rearranges the first eight bytes into a seven-byte frame: byte 1, a constant 1, bytes 2
        // through 5, then byte 7, dropping bytes 0 and 6. Input shorter than eight bytes throws
        // ArrayIndexOutOfBoundsException.
        return new byte[] {v2TypeRGBWUpdate[1], 1, v2TypeRGBWUpdate[2], v2TypeRGBWUpdate[3], v2TypeRGBWUpdate[4], v2TypeRGBWUpdate[5], v2TypeRGBWUpdate[7]};
    }

    public static HSBColor blendColors(HSBColor color1, float brt1, HSBColor color2, float brt2) {
        // Get the normalized "components" of each, so we can blend the colors based on brightness
        float brt1Normalized = brt1 / (brt1 + brt2);
        // The two weights sum to 1: brightnesses 3 and 1 give 0.75 and 0.25.
        float brt2Normalized = brt2 / (brt1 + brt2);
        // The negated comparisons also catch NaN, so when both brightnesses are 0 the 0/0 weights
        // make the method return color2; the returned object is the argument itself, not a copy.
        if (!(brt1Normalized > 0)) {
            return color2;  // Only color 2 contributes
        } else if (!(brt2Normalized > 0)) {
            return color1;  // Only color 1 contributes
        }
        RGBColorDouble rgbDouble1 = color1.getRGBDouble(null);
        RGBColorDouble rgbDouble2 = color2.getRGBDouble(null);

        float[] hsvInt = new float[3];
        // Mixes the RGB doubles by weight and scales them by 255 into the int channels that
        // Color.RGBToHSV expects; the casts truncate.
        Color.RGBToHSV(
                (int) ((brt1Normalized * rgbDouble1.getRed() + brt2Normalized * rgbDouble2.getRed()) * 255),
                (int) ((brt1Normalized * rgbDouble1.getGreen() + brt2Normalized * rgbDouble2.getGreen()) * 255),
                (int) ((brt1Normalized * rgbDouble1.getBlue() + brt2Normalized * rgbDouble2.getBlue()) * 255),
                hsvInt);

        // RGBToHSV yields hue in degrees and saturation and value from 0 to 1, so the last two are
        // scaled to 0–65535 for HSBColor.
        return new HSBColor((int) hsvInt[0], (int) (hsvInt[1] * 65535.0), (int) (hsvInt[2] * 65535.0));
    }

    /*
        Converts a mathematical angle to an ordinal (clockwise from north) angle
     */
    public static int convertAngleToOrdinal(int rot) {
        // Maps 0 to 90, 90 to 0, 180 to 270 and 359 to 91; adding 360 when rot ≤ 90 keeps the
        // result within 0–359 for any rot in 0–359.
        if (rot <= 90) rot += 360;
        return 450 - rot;
    }

    public static int convertOrdinalToAngle(int ordinal) {
            // Ordinal 90 gives 360, which wraps to 0, and ordinal 0 gives 90; ordinals above 450
            // return negative angles.
            int angle = 450 - ordinal;
            if (angle >= 360) angle -= 360;
            return angle;
    }

    public static byte[] convertToUInt8(int number) {
        // Big-endian bytes of the low 16 bits: 300 gives {1, 44}, and any bits above 16 are lost
        // when the high part is cast to byte.
        return new byte[] {(byte) (number >> 8), (byte) (number & 0xff)};
    }

}
