/*
 * Computes per-light colors for a Hue Entertainment stream, one frame at a time. Each render call
 * sorts the bridge's lights by angle around the origin. Depending on the mode, it then builds a
 * swirl, multi-color wedge, beacon or Perlin-noise frame into renderedStates, and getColor returns
 * each light's entry from that table. Lights known for the bridge come from
 * HueEntertainmentHelpers at construction; if none are cached, getColor collects them and the next
 * render stores them for the bridge. currentAngle and currentGradientAngle advance on each built
 * frame to animate the pattern.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.AnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffectDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class MultiRotationHueEntEffect implements ColorAnimationEffectDelegate {

    /**
     * Effect-level multiplier applied on top of the light service's master brightness in every
     * frame builder.
     */
    float brightness = 1.0f;

    // properties
    private MultiRotationMode mode = MultiRotationMode.SimpleSwirl;
    /**
     * Lights for this bridge, filled from the helper cache or, while lightsLoaded is false,
     * appended to by getColor.
     */
    private ArrayList<Light> foundLights = new ArrayList<>();
    private boolean lightsLoaded = false;
    private String bridgeId = "";
    /**
     * Unsorted until sortLightsForSwirl runs. prepareSwirlLoop re-sorts only while it is Unsorted,
     * so sorting happens once per instance.
     */
    private HueEntCurrentLightSort currentSort = HueEntCurrentLightSort.Unsorted;
    private ArrayList<HueEntDistanceAngleInfo> sortedLights;
    /**
     * Each create*Frame call replaces the whole table, and getColor reads it. It stays null until
     * the first frame is built.
     */
    private Hashtable<String, Color> renderedStates;
    /**
     * Returned by getColor for lights with no id, for lights with no entry in the frame, and while
     * lights are still being collected.
     */
    private Color pheOff = new Color(0, 0, 0);
    /**
     * Off color in HSB form, used to pad the Perlin palette and to blank beacon lights outside the
     * pulse.
     */
    private HSBColor off = HSBColor.getHsbOff();
    private int angleIndex = 0;
    private int gradientIndex = 0;
    /**
     * Rotation offset, in degrees for the swirl and wedge modes and in radians for the Perlin
     * modes, matching the wrap in prepareSwirlLoop.
     */
    private double currentAngle = 0;
    private double currentGradientAngle = 0;
    /**
     * Radius of the sampling path through the Perlin matrix; together with areaOffsetMultiplier,
     * the scale for light positions, it is reset on every frame by the Perlin modes.
     */
    private double perlinOffsetDistance = 50;
    private double areaOffsetMultiplier = 10;
    LightDJApplication application;
    ArrayList<HSBColor> colors;

    /**
     * Always uses MultiColor mode. If lights are cached for bridgeId they are sorted now;
     * otherwise sorting waits until render has collected them.
     */
    public MultiRotationHueEntEffect(LightDJApplication app, ArrayList<HSBColor> colors, float brightness, String bridgeId) {
        this.application = app;
        this.colors = colors;
        this.brightness = brightness;
        this.mode = MultiRotationMode.MultiColor;
        this.bridgeId = bridgeId;
        Hashtable<String, ArrayList<Light>> foundLights = HueEntertainmentHelpers.getHueEntFoundLights();
        if (foundLights.containsKey(bridgeId)) {
            this.foundLights = foundLights.get(bridgeId);
            this.lightsLoaded = true;
            // currentSort is still Unsorted at this point, so this branch is always taken during
            // construction.
            if (currentSort != HueEntCurrentLightSort.Radial) {
                sortedLights = this.sortLightsForSwirl();
            }
        }
    }

    public MultiRotationHueEntEffect(LightDJApplication app, ArrayList<HSBColor> colors, float brightness, String bridgeId, MultiRotationMode mode) {
        this.application = app;
        this.colors = colors;
        this.brightness = brightness;
        this.mode = mode;
        this.bridgeId = bridgeId;

        // The Perlin modes request the shared matrix up front. The result is not kept here,
        // because getPerlinValue asks the helper again on every frame.
        if (mode == MultiRotationMode.Perlin || mode == MultiRotationMode.NorthernLights) {
            HueEntertainmentHelpers.getPerlinMatrix();
        }
        Hashtable<String, ArrayList<Light>> foundLights = HueEntertainmentHelpers.getHueEntFoundLights();
        if (foundLights.containsKey(bridgeId)) {
            this.foundLights = foundLights.get(bridgeId);
            this.lightsLoaded = true;
            if (currentSort != HueEntCurrentLightSort.Radial) {
                sortedLights = this.sortLightsForSwirl();
            }
        }
    }

    @Override
    public String getTypeName() {
        return "MultiRotationHueEntEffect";
    }

    @Override
    public Color getColor(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect, Light light) {
        String lightId = light.getId();
        if (lightId == null)
            return pheOff;

        // Once lights are loaded, answers come from the last built frame, and a light absent from
        // it stays off.
        if (lightsLoaded) {
            if (renderedStates.containsKey(lightId)) {
                return renderedStates.get(lightId);
            }
            return pheOff;
        } else {
            // Discovery phase: each call made while not loaded appends the light, so the next
            // render can mark the set as loaded and cache it per bridge.
            foundLights.add(light);
        }
        return pheOff;
    }

    @Override
    public void render(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect) {
        // Only a non-empty collection switches to loaded, so a frame with no lights keeps
        // discovery going.
        if (!lightsLoaded) {
            if (foundLights.size() > 0) {
                lightsLoaded = true;
                HueEntertainmentHelpers.setHueEntFoundLights(this.bridgeId, foundLights);
            }
        }

        if (lightsLoaded) {
            prepareSwirlLoop();
        }
    }

    @Override
    public void renderUpdate(AnimationEffect animationEffect) {

    }

    private void prepareSwirlLoop() {
        if (currentSort == HueEntCurrentLightSort.Unsorted) {
            sortedLights = sortLightsForSwirl();
        }

        // With no sorted lights, no frame is built and the angles do not advance.
        if (sortedLights.size() > 0) {
            switch (mode) {
                case SimpleSwirl:
                    // Only the first color is used, and the swirl advances one degree per frame.
                    createSwirlFrame(colors.get(0), currentAngle);
                    currentAngle++;
                    break;
                case MultiColor:
                    this.createMultiColorFrame(colors, currentAngle, currentGradientAngle, null);
                    // Wedges rotate 4 degrees one way per frame while the random-color gradient
                    // moves 3 degrees the other way.
                    currentAngle -= 4.0;
                    currentGradientAngle += 3.0;
                    break;
                case Beacon:
                    // Same motion as MultiColor, but each wedge only lights within 45 degrees of
                    // its center, giving one pulse per color.
                    this.createMultiColorFrame(colors, currentAngle, currentGradientAngle, 45.0);
                    currentAngle -= 4.0;
                    currentGradientAngle += 3.0;
                    break;
                case Perlin:
                    // Perlin uses stepped palette indexes and a radian step of 0.005.
                    // NorthernLights, below, uses a shorter path radius (40), a larger position
                    // scale (4), blended colors and twice the step.
                    perlinOffsetDistance = 60;
                    areaOffsetMultiplier = 3;
                    this.createPerlinFrame(colors, currentAngle, currentGradientAngle, true);
                    currentAngle += 0.005;
                    currentGradientAngle += 3;
                    break;
                case NorthernLights:
                    perlinOffsetDistance = 40;
                    areaOffsetMultiplier = 4;
                    this.createPerlinFrame(colors, currentAngle, currentGradientAngle, false);
                    currentAngle += 0.01;
                    currentGradientAngle += 3;
                    break;
                default:
                    break;
            }

            // Perlin angles are radians, so they wrap at 2π; the others wrap at 360 degrees.
            // Example: 6.280 + 0.005 = 6.285, which is at least 6.2832, so about 0.0018 remains.
            double angleWrap = (mode == MultiRotationMode.Perlin || mode == MultiRotationMode.NorthernLights) ? 2.0 * Math.PI : 360.0;
            if (currentAngle >= angleWrap) {
                currentAngle -= angleWrap;
            }

            if (currentGradientAngle >= 360.0) {
                currentGradientAngle -= 360.0;
            }
        }
    }

    /**
     * Converts each light's x, y location into a clockwise angle and a distance from the origin,
     * then sorts using the ordering HueEntDistanceAngleInfo defines.
     */
    private ArrayList<HueEntDistanceAngleInfo> sortLightsForSwirl() {
        ArrayList<HueEntDistanceAngleInfo> sortedInfo = new ArrayList<HueEntDistanceAngleInfo>();
        for (Light light : foundLights) {
            String lightId = light.getId();
            Location location = light.getLocation();
            double x = location.getX();
            double y = location.getY();
            // angle is measured clockwise in degrees, with +Y as the 12:00 position and +X as the 3:00 position
            double angle = (Math.atan2(1.0, 0.0) - Math.atan2(y, x)) * 360.0 / (2.0 * Math.PI);

            // Example: a light at (1, 0) gets 90 − 0 = 90, and one at (0, 1) gets 0. At (−1, 0),
            // atan2 gives 180 degrees, so −90 is lifted to 270.
            while (angle < 0)
                angle = angle + 360;

            double distance = Math.sqrt(
                    (x - 0) * (x - 0) + (y - 0) * (y - 0)
            );

            sortedInfo.add(new HueEntDistanceAngleInfo(lightId, angle, distance, x, y));
        }

        Collections.sort(sortedInfo);
        // Marking Radial stops prepareSwirlLoop from sorting again on later frames.
        currentSort = HueEntCurrentLightSort.Radial;

        return sortedInfo;
    }

    /**
     * Without a light service the frame is an empty table, so getColor turns every light off.
     */
    private void createSwirlFrame(HSBColor color, double angleOffset) {
        // expects sorted light array
        Hashtable<String, Color> colours = new Hashtable<>();
        int count = sortedLights.size();

        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            float brightnessMult = lightService.getMasterBrightness();
            brightnessMult *= this.brightness;

            for (int i = 0; i < count; i++) {
                HueEntDistanceAngleInfo item = sortedLights.get(i);

                String identifier = item.getIdentifier();
                double lightAngle = item.getAngle();

                // Random colors take their hue from the light's rotated angle, with the int cast
                // dropping the fraction, so hues spread around the circle.
                if (color.random) {
                    double newAngle = HueEntertainmentHelpers.simplifyAngle(lightAngle + angleOffset);
                    HSBColor hsbColor = new HSBColor((int) newAngle, 65535, 65535);
                    Color pheColor = HueEntertainmentHelpers.getPHEColor(hsbColor, brightnessMult, null);

                    colours.put(identifier, pheColor);
                } else {
                    // Non-random lights keep the color and vary in brightness. The sine maps 90°
                    // to 1, 0° and 180° to 0.5, and 270° to 0, and the result is then scaled by
                    // the master and effect brightness.
                    double newAngle = HueEntertainmentHelpers.simplifyAngle(lightAngle + angleOffset);
                    // interpolate from 0 to 1 using sin equation
                    double percentSin = (Math.sin(newAngle * Math.PI / 180.0) / 2.0) + 0.5;

                    // generate the color we want the light to change to
                    Color pheColor = HueEntertainmentHelpers.getPHEColor(color.copyToNewObject(), (float) percentSin * brightnessMult, null);
                    // apply the change
                    colours.put(identifier, pheColor);
                }
            }
        }
        this.renderedStates = colours;
    }

    /**
     * Splits the circle into one wedge per color and paints each light with the color of the wedge
     * its rotated angle falls in. Example: 3 colors give 120-degree wedges centered at 60, 180 and
     * 300. With an empty list no wedge exists, so every light ends up off.
     */
    private void createMultiColorFrame(ArrayList<HSBColor> colors, double angleOffset, double gradientOffset, Double maxDegreesOverride) {
        // expects sorted light array
        Hashtable<String, Color> colours = new Hashtable<>();
        int lightCount = sortedLights.size();

        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            float brightnessMult = lightService.getMasterBrightness();

            int colorCount = colors.size();
            double wedgeSize = 360.0 / (double) colorCount;

            for (int i = 0; i < colorCount; i++) {
                double lowerLimit = wedgeSize * i;
                double wedgeCenterPoint = (wedgeSize / 2) + lowerLimit;
                double higherLimit = lowerLimit + wedgeSize;

                for (int j = 0; j < lightCount; j++) {
                    String identifier = sortedLights.get(j).getIdentifier();
                    double lightAngle = sortedLights.get(j).getAngle();
                    double newAngle = NanoleafHelpers.simplifyAngle(lightAngle + angleOffset);

                    // Both bounds are inclusive, so a light exactly on a border matches two
                    // wedges, and the later color's put overwrites the earlier one.
                    if (newAngle >= lowerLimit && newAngle <= higherLimit) {
                        // this light falls within the offset angletion for the current color

                        HSBColor color = colors.get(i);
                        if (color.random) {
                            // Random wedges ignore the beacon override and take their hue from the
                            // light angle plus the separate gradient offset.
                            double gradientAngle = NanoleafHelpers.simplifyAngle(lightAngle + gradientOffset);
                            HSBColor hsbColor = new HSBColor((int) gradientAngle, 65535, 65535);
                            Color pheColor = HueEntertainmentHelpers.getPHEColor(hsbColor, brightnessMult * this.brightness, null);

                            colours.put(identifier, pheColor);
                        } else {
                            float lightnessMult = 1.0f;
                            if (maxDegreesOverride != null) {
                                // maximum pulse angletion is set, so we need to detect whether this light
                                // is in the range of the pulse or not
                                double maxDegrees = maxDegreesOverride;
                                double minAngle = wedgeCenterPoint - maxDegrees;
                                double maxAngle = wedgeCenterPoint + maxDegrees;

                                // Beacon fade: full brightness at the wedge center, falling
                                // linearly to zero at half of maxDegrees. Example with 45: center
                                // 60 and angle 70 give (22.5 − 10) / 22.5 ≈ 0.56. At angle 85 the
                                // value is negative and clamped to 0, and beyond 45 degrees from
                                // the center the color switches to off.
                                if (newAngle > minAngle && newAngle < maxAngle) {
                                    // we are within the pulse range
                                    double lightnessPos = wedgeCenterPoint - newAngle;
                                    lightnessPos = Math.abs(lightnessPos);
                                    lightnessMult = Math.max(0f, (float) ((maxDegrees / 2.0D - lightnessPos) / (maxDegrees / 2.0D)));
                                } else {
                                    color = off;
                                }
                            }

                            Color pheColor = HueEntertainmentHelpers.getPHEColor(color, brightnessMult * this.brightness * lightnessMult, null);

                            colours.put(identifier, pheColor);
                        }
                    }
                }
            }
        }
        this.renderedStates = colours;
    }

    /**
     * Samples the Perlin matrix at each light's position and maps the value, which lies in [0, 1),
     * onto the palette. The mapping is either a stepped index or a blend between two neighbouring
     * entries.
     */
    private void createPerlinFrame(ArrayList<HSBColor> colors, double angleOffset, double gradientOffset, boolean useStepsOrGradient) {
        // expects sorted light array
        Hashtable<String, Color> colours = new Hashtable<>();
        int count = sortedLights.size();

        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            float brightnessMult = lightService.getMasterBrightness();

            // Pads the palette at both ends: [A, B, C] becomes [A, A, B, C, C], and a single color
            // A becomes [off, A, off]. Low and high noise values therefore get the edge colors or
            // darkness.
            ArrayList<HSBColor> fixedColorArray = new ArrayList<>();
            if (colors.size() > 1)
                fixedColorArray.add(colors.get(0));
            else
                fixedColorArray.add(off);

            fixedColorArray.addAll(colors);
            if (colors.size() > 1)
                fixedColorArray.add(colors.get(colors.size() - 1));
            else
                fixedColorArray.add(off);

            for (int j = 0; j < count; j++) {
                String identifier = sortedLights.get(j).getIdentifier();

                float lightPerlin = getPerlinValue(angleOffset, this.sortedLights.get(j).getX(), this.sortedLights.get(j).getY());
                if (useStepsOrGradient) {
                    // Stepped index: getPerlinValue caps the value below 1, so the index stays
                    // below the palette size. Example: 0.5 × 5 = 2.5, giving index 2.
                    int colorIndex = (int) (lightPerlin * fixedColorArray.size());
                    HSBColor color = fixedColorArray.get(colorIndex);
                    Color pheColor = HueEntertainmentHelpers.getPHEColor(color, brightness * brightnessMult, null);

                    colours.put(identifier, pheColor);
                } else {
                    // Gradient: 0.3 × (5 − 1) = 1.2 blends entry 1 at weight 0.8 with entry 2 at
                    // weight 0.2. A whole-number result picks the same entry twice, at full and
                    // zero weight.
                    float floatColorIndex = lightPerlin * (fixedColorArray.size() - 1);
                    int lowerColor = (int) Math.floor(floatColorIndex);
                    int upperColor = (int) Math.ceil(floatColorIndex);
                    float valPercent = 1.0f - (floatColorIndex - (float) Math.floor(floatColorIndex));
                    HSBColor outputColor = HueEntertainmentHelpers.blendColors(fixedColorArray.get(lowerColor), valPercent, fixedColorArray.get(upperColor), 1.0f - valPercent);
                    Color pheColor = HueEntertainmentHelpers.getPHEColor(outputColor, brightness * brightnessMult, null);
                    colours.put(identifier, pheColor);
                }
            }
        }
        this.renderedStates = colours;
    }

    /**
     * Maps the animation angle and a light's location to a cell of the shared Perlin matrix. The
     * sample point moves along a path of radius perlinOffsetDistance, with x following |cos a|
     * (the square root of cos squared) and y following cos a · sin a. Both are offset from the
     * matrix middle minus areaOffsetMultiplier, plus the light location scaled by
     * areaOffsetMultiplier.
     */
    private float getPerlinValue(double angle, double lightX, double lightY) {
        ArrayList<ArrayList<Float>> perlinMatrix = HueEntertainmentHelpers.getPerlinMatrix();

        int perlinRowCount = perlinMatrix.size();
        double startOffset = (double) perlinRowCount / 2.0D;
        double perlinOffset = startOffset - this.areaOffsetMultiplier;
        double modifiedAreaOffsetMultiplier = areaOffsetMultiplier;

        double angleRad = angle;
        // Casting truncates toward zero and nothing clamps the result, so light positions must
        // keep both indexes inside the matrix or get throws. Rows are indexed by xOff and columns
        // by yOff. Example in Perlin mode at angle 0 with N rows: xOff = 60 + N/2 − 3 + 3x and
        // yOff = N/2 − 3 + 3y.
        int xOff = (int) ((perlinOffsetDistance * Math.sqrt(Math.pow(Math.cos(angleRad), 2))) + perlinOffset + (lightX * modifiedAreaOffsetMultiplier));
        int yOff = (int) ((perlinOffsetDistance * Math.cos(angleRad) * Math.sin(angleRad)) + perlinOffset + (lightY * modifiedAreaOffsetMultiplier));

        float lightPerlin = (float) perlinMatrix.get(xOff).get(yOff);

        // keep the value in [0, 1) so it can be used as a color index
        if (lightPerlin > 0.9999999f)
            lightPerlin = 0.9999999f;
        if (lightPerlin < 0)
            lightPerlin = 0f;

        return lightPerlin;
    }

}
