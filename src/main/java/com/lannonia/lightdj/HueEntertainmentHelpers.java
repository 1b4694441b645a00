/*
 * Static helpers and shared state for Hue entertainment effects. Per-house iteration counters and
 * discovered light lists live in synchronized hashtables keyed by house ID. A pool of random hues
 * is grown, replaced or re-rolled per index, so effects can ask for a stable color by slot.
 * getPHEColor turns an HSBColor plus brightness into an SDK Color, resolving random and off colors
 * first and caching results by RGB. Blending, wave-origin geometry, angle wrapping and unique
 * random draws support effect math, and the is*Effect checks decide which effect types are
 * iterator managed.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class HueEntertainmentHelpers {
    private static String TAG = "HueEntertainmentHelpers";

    private static Color pheOff = new Color(0.0, 0.0, 0.0);

    static int tranceIteration = 0;
    private static Hashtable<String, Integer> masterHueIteration = new Hashtable<>();
    private static Hashtable<String, ArrayList<Light>> hueEntFoundLights = new Hashtable<>();
    private static int growIteration = 0;
    static int threeStageModIteration = 0;
    private static Perlin2D perlin = new Perlin2D("Kevin");
    private static ArrayList<ArrayList<Float>> perlinMatrix = null;

    /**
     * Computed on the first call as a 300 by 300 grid with scale 30 and then cached, so later
     * calls return the same list object.
     */
    static ArrayList<ArrayList<Float>> getPerlinMatrix() {
        if (perlinMatrix != null)
            return perlinMatrix;
        else {
            perlinMatrix = perlin.perlinMatrix(300, 300, 30.0f);
            return perlinMatrix;
        }
    }

    /**
     * Returns the live table itself, so callers see, and can change, the entries that
     * setHueEntFoundLights writes.
     */
    static synchronized Hashtable<String, ArrayList<Light>> getHueEntFoundLights() {
        return hueEntFoundLights;
    }

    static synchronized void setHueEntFoundLights(String houseID, ArrayList<Light> lights) {
        hueEntFoundLights.put(houseID, lights);
    }

    /**
     * A house with no stored counter reads as 0, so a new house starts at the first iteration
     * without being registered.
     */
    static synchronized int getMasterHueIteration(String houseID) {
        Integer i = masterHueIteration.get(houseID);
        if (i == null) {
            return 0;
        } else {
            return i;
        }
    }

    static synchronized void setMasterHueIteration(String houseID, Integer iteration) {
        masterHueIteration.put(houseID, iteration);
    }

    /**
     * Only houses already in the table are reset. Replacing the value of an existing key does not
     * change the table's structure, so writing during the entry iteration does not throw.
     */
    static synchronized void resetAllHueIterations() {
        for (Map.Entry<String, Integer> entry : masterHueIteration.entrySet()) {
            masterHueIteration.put(entry.getKey(), 0);
        }
    }

    static int getGrowIteration() {
        return growIteration;
    }

    static void setGrowIteration(int i) {
        growIteration = i;
    }

    private static ArrayList<HSBColor> randomColors;

    /**
     * Created lazily with two entries built from 0 and 250. Once set, it is only replaced by
     * pickNewRandomColors and never re-seeded, even if that leaves it empty.
     */
    private static ArrayList<HSBColor> getRandomColors() {
        if (randomColors == null) {
            randomColors = new ArrayList<>();
            randomColors.add(new HSBColor(0));
            randomColors.add(new HSBColor(250));
        }
        return randomColors;
    }

    /**
     * An index already inside the pool skips the loop and returns the stored color; the loop runs
     * only when the index is at or past the end of the pool.
     */
    static synchronized HSBColor getRandomColor(int index) {
        for (int i = index; getRandomColors().size() <= i; i++) {
            pickNewRandomColorForIndex(i);
        }
        return getRandomColors().get(index);
    }

    /**
     * In range, only that slot is replaced. While the pool holds at most four colors, the new hue
     * differs from every current hue, its own old one included; larger pools apply no restriction.
     * Out of range, the whole pool is rebuilt with index + 1 fresh colors.
     */
    static synchronized void pickNewRandomColorForIndex(int index) {
        if (index < getRandomColors().size()) {
            ArrayList<Integer> differentFrom = new ArrayList<>();
            if (randomColors.size() <= 4) {
                for(HSBColor c : getRandomColors()) {
                    differentFrom.add(c.hue);
                }
            }
            HSBColor newColor = new HSBColor(selectNewDifferentColor(differentFrom));
            randomColors.set(index, newColor);
        } else {
            pickNewRandomColors(index + 1);
        }
    }

    /**
     * Draws entries of MBLightService.randomColorSet by random index until one is not in
     * differentFrom; an empty list accepts the first draw.
     */
    private static synchronized Integer selectNewDifferentColor(ArrayList<Integer> differentFrom) {
        int i = MBLightService.randomColorSet[MBLightService.getRandom(0, MBLightService.randomColorSet.length - 1)];

        while(differentFrom.contains(i)) {
            i = MBLightService.randomColorSet[MBLightService.getRandom(0, MBLightService.randomColorSet.length - 1)];
        }
        return i;
    }

    /**
     * Each new color is checked only against the previous pool (when it held at most four colors),
     * not against the other new ones, so two new entries can share a hue. A count of 0 leaves an
     * empty pool.
     */
    static synchronized void pickNewRandomColors(int count) {
        ArrayList<Integer> differentFrom = new ArrayList<>();
        ArrayList<HSBColor> currentRandomColors = getRandomColors();
        if (currentRandomColors.size() <= 4) {
            for(HSBColor c : currentRandomColors) {
                differentFrom.add(c.hue);
            }
        }

        ArrayList<HSBColor> newRandomColors = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            HSBColor newColor = new HSBColor(selectNewDifferentColor(differentFrom));
            newRandomColors.add(newColor);
        }

        // The field is swapped for a new list rather than edited, so a list fetched earlier keeps
        // its old colors.
        HueEntertainmentHelpers.randomColors = newRandomColors;
    }

    /**
     * Intensities become weights summing to 1, e.g. 3 and 1 give 0.75 and 0.25. A weight that is
     * not positive returns the other color unchanged. When both intensities are 0 the weights are
     * NaN and color2 is returned.
     */
    static HSBColor blendColors(HSBColor color1, float intensity1, HSBColor color2, float intensity2) {
        float total = intensity1 + intensity2;
        float newIntensity1 = intensity1 / total;
        float newIntensity2 = intensity2 / total;

        if (!(newIntensity1 > 0.0f)) {
            return color2;
        } else if (!(newIntensity2 > 0.0f)) {
            return color1;
        }

        RGBColorDouble rgb1 = color1.getRGBDouble(null);
        RGBColorDouble rgb2 = color2.getRGBDouble(null);
        // The weighted RGB is scaled to 0–255 ints for RGBToHSV; with rgb1 (1,0,0), rgb2 (0,0,1)
        // and equal weights this gives (127,0,127).
        int red = (int) ((newIntensity1 * rgb1.getRed() + newIntensity2 * rgb2.getRed()) * 255);
        int green = (int) ((newIntensity1 * rgb1.getGreen() + newIntensity2 * rgb2.getGreen()) * 255);
        int blue = (int) ((newIntensity1 * rgb1.getBlue() + newIntensity2 * rgb2.getBlue()) * 255);

        float[] HSV = {0.0f, 0.0f, 0.0f};
        android.graphics.Color.RGBToHSV(red, green, blue, HSV);
        float H = HSV[0];
        float S = HSV[1];
        float V = HSV[2];

        // RGBToHSV yields hue in degrees and saturation and value in 0..1. Hue stays in degrees
        // while the other two are stretched to 0..65535, so (127,0,127) gives hue 300, sat 65535,
        // brt 32639.
        int hue = (int) H;
        int sat = (int) (S * 65535.0);
        int brt = (int) (V * 65535.0);

        return new HSBColor(hue, sat, brt);
    }

    /**
     * Shared cache of SDK colors keyed by the brightness-applied RGB; it is only touched inside
     * synchronized getPHEColor, and entries are never removed.
     */
    private static HashMap<RGBColorDouble, Color> cachedColors = new HashMap<>();

    static synchronized Color getPHEColor(HSBColor lifxColor, float brightness, Integer idx) {
        HSBColor color = lifxColor;
        // Random is checked before off. A random color with a valid pool index takes that pool
        // slot, so lights sharing an index stay in step.
        if (color.random) {
            if (idx != null && idx != -1 && idx < getRandomColors().size()) {
                color = getRandomColors().get(idx);
            } else {
                // Without a usable index, the color is drawn from randomColorSet positions picked
                // by getRandom(0, 7) and is not stored, so each call can return a different color.
                int i = MBLightService.randomColorSet[MBLightService.getRandom(0, 7)];
                color = new HSBColor(i);
            }
        } else if (color.off) {
            // Off returns the one shared black instance and skips the cache.
            return pheOff;
        }
        Color newColor;

        RGBColorDouble rgb = color.getRGBDouble(brightness);

        // The cache key comes from the resolved color at this brightness, so a hit returns without
        // looking at colorKey.
        newColor = cachedColors.get(rgb);

        if (newColor != null) {
            return newColor;
        } else {

            // Keys 0, 60, 120, 195, 250 and 500 map to pure red, yellow, green, cyan, blue and
            // white, each dimmed by applyBrightness; any other key uses the color's own RGB at
            // this brightness.
            switch (color.colorKey) {
                case 0:
                    newColor = new Color(1.0, 0.0, 0.0);
                    newColor.applyBrightness(brightness);
                    break;
                case 60:
                    newColor = new Color(1.0, 1.0, 0.0);
                    newColor.applyBrightness(brightness);
                    break;
                case 120:
                    newColor = new Color(0.0, 1.0, 0.0);
                    newColor.applyBrightness(brightness);
                    break;
                case 195:
                    newColor = new Color(0.0, 1.0, 1.0);
                    newColor.applyBrightness(brightness);
                    break;
                case 250:
                    newColor = new Color(0.0, 0.0, 1.0);
                    newColor.applyBrightness(brightness);
                    break;
                case 500:
                    newColor = new Color(1.0, 1.0, 1.0);
                    newColor.applyBrightness(brightness);
                    break;
                default:
                    RGBColorDouble colorRGB = color.getRGBDouble(brightness);

                    newColor = new Color(colorRGB.getRed(), colorRGB.getGreen(), colorRGB.getBlue());
            }
                // Stored under the RGB computed before the switch, so a later color with equal RGB
                // gets this result even if its colorKey differs.
                cachedColors.put(rgb, newColor);

            return newColor;
        }
    }

    /**
     * Puts the wave's start just outside the light bounds, at the corner picked by the angle's
     * quadrant. A boundary angle such as 90 takes the earlier branch, and angles outside 0..360
     * leave the origin at (0, 0). Example: angle 135, x and y bounds 0..10 and buffer 1 give (11,
     * -1).
     */
    static Point getOriginForWave(double angle, double minX, double maxX, double minY, double maxY, double edgeBuffer) {
        double x = 0;
        double y = 0;

        if (angle >= 0 && angle <= 90) {
            x = minX - edgeBuffer;
            y = minY - edgeBuffer;
        } else if (angle >= 90 && angle <= 180) {
            x = maxX + edgeBuffer;
            y = minY - edgeBuffer;
        } else if (angle >= 180 && angle <= 270) {
            x = maxX + edgeBuffer;
            y = maxY + edgeBuffer;
        } else if (angle >= 270 && angle <= 360) {
            x = minX - edgeBuffer;
            y = maxY + edgeBuffer;
        }

        return new Point(x, y);
    }

    static double simplifyAngle(double degree) {
        // The fraction is dropped toward zero before wrapping, e.g. -30.7 becomes -30 and then
        // 330.
        int normalizedDegree = (int) degree;
        return trueMod(normalizedDegree, 360);
    }

    static int trueMod(int dividend, int divisor) {
        // Java's % keeps the dividend's sign, so adding the divisor once makes the result
        // non-negative for a positive divisor: -7 mod 3 is -1, then 2.
        int mod = (dividend % divisor);
        return mod < 0 ? mod + divisor : mod;
    }

    static ArrayList<Integer> getUniqueRandoms(int count, int min, int max) {
        return getUniqueRandoms(count, min, max, null);
    }

    /**
     * Lists min..max inclusive minus the blacklisted value, shuffles them and takes the first
     * count, so results never repeat. If count exceeds the candidates, fewer are returned, and min
     * above max gives an empty list. Example: count 3, range 1..5 and blacklist 2 return three of
     * 1, 3, 4, 5 in random order.
     */
    static ArrayList<Integer> getUniqueRandoms(int count, int min, int max, Integer blackList) {
        ArrayList<Integer> candidates = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            if (blackList == null || i != blackList) {
                candidates.add(i);
            }
        }
        Collections.shuffle(candidates);

        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (i < candidates.size()) {
                result.add(candidates.get(i));
            }
        }
        return result;
    }

    static boolean isIteratorManagedEffect(EffectType effect) {
        // True if the effect falls in the fill, fade, grow, strobe, EDM strobe or ordinal-listed
        // groups, or is PaletteTrail or TrueStrobe.
        return isFillEffect(effect) || isFadeEffect(effect) || isGrowEffect(effect) || isStrobeEffect(effect) || isEDMStrobeEffect(effect) || is2020IteratorEffect(effect) || effect == EffectType.PaletteTrail || effect == EffectType.TrueStrobe;
    }

    private static boolean isFillEffect(EffectType effect) {
        switch (effect) {
            case ScatterFill:
            case PaletteFill:
                return true;
            default:
                return false;
        }
    }

    private static boolean isFadeEffect(EffectType effect) {
        switch (effect) {
            case BLFadeCycle:
            case ScatterFade:
            case BLScatterFade:
                return true;
            default:
                return false;
        }
    }

    private static boolean isStrobeEffect(EffectType effect) {
        switch (effect) {
            case BLStrobeCycle:
            case ScatterStrobe:
            case PaletteStrobe:
            case BLScatterStrobe:
                return true;
            default:
                return false;
        }
    }

    private static boolean isEDMStrobeEffect(EffectType effect) {
        switch (effect) {
            case HouseStrobe:
            case TechnoStrobe:
            case DubstepStrobe:
            case DAndBStrobe:
            case ElectroStrobe:
                return true;
            default:
                return false;
        }
    }

    /**
     * Because matching uses ordinals, adding, removing or reordering EffectType constants shifts
     * which effects count here; the matched positions are 83, 93 to 121 and 129 to 142.
     */
    private static boolean is2020IteratorEffect(EffectType effect) {
        // Matched by position in EffectType
        switch (effect.ordinal()) {
            case 83:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
                return true;
            default:
                return false;
        }
    }

    private static boolean isGrowEffect(EffectType effect) {
        switch (effect) {
            case BLGrowCycle:
            case ScatterGrow:
            case BLScatterGrow:
                return true;
            default:
                return false;
        }
    }
}
