package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Point;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.AnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffectDelegate;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Supplies per-light colors for a Hue entertainment effect. Each light gets colors[1], colors[0]
 * or a blend of the two, depending on its distance from a wave line that moves one step per
 * render. colors must hold at least two entries.
 */
public class TransitionWaveHueEntEffect implements ColorAnimationEffectDelegate {
    LightDJApplication application;

    private Hashtable<String, Color> renderedStates;

    float brightness = 1.0f;
    private EffectType effect = EffectType.Stop;
    private double waveDirection = 0f;
    private double wavelength = 2.0;
    ArrayList<HSBColor> colors;
    private ArrayList<HueEntDistanceInfo> sortedLights;
    private ArrayList<Light> foundLights = new ArrayList<>();
    private boolean lightsLoaded = false;
    private String bridgeId = "";
    private boolean lightsAreSorted = false;

    private int refreshRate = 22;

    private double lastWaveDirection = -1f;

    private int index = 0;
    private double hueWaveGradientLineLength = 2.0; // This is calculated based on the angle. 2 = default value for 0 or 180 degrees.
    private double waveBuffer = 0.75; // Relative length of the buffer between light waves
    private double yMin = -1f;
    private double yMax = 1f;
    private double xMin = -1f;
    private double xMax = 1f;

    public TransitionWaveHueEntEffect(LightDJApplication app, EffectType hueEffect, ArrayList<HSBColor> lightColors, float effectBrightness, double angle, double lineLength, String group) {
        application = app;

        effect = hueEffect;
        colors = lightColors;
        brightness = effectBrightness;
        waveDirection = angle;
        wavelength = lineLength;
        bridgeId = group;

        // Reuses lights stored earlier for this bridge id, so getColor does not have to collect
        // them again.
        Hashtable<String, ArrayList<Light>> existingLights = HueEntertainmentHelpers.getHueEntFoundLights();
        if (existingLights.containsKey(group)) {
            foundLights = existingLights.get(group);
            lightsLoaded = true;
        }
    }

    @Override
    public Color getColor(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect, Light light) {
        // Lights without an id are always dark.
        String identifier = light.getId();
        if (identifier == null) {
            return new Color(0, 0 ,0);
        }
        if (lightsLoaded) {
            // renderedStates holds the result of the last createWaveFrame; a light missing from it
            // is dark.
            if (renderedStates.containsKey(identifier)) {
                return renderedStates.get(identifier);
            } else {
                return new Color(0, 0 ,0);
            }
        } else {
            // Otherwise add light and return dark
            foundLights.add(light);
            return new Color(0, 0 ,0);
        }
    }

    @Override
    public void render(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect) {
        if (!lightsLoaded && foundLights.size() > 0) {
            // If we haven't loaded the lights yet and there are lights available, copy them over to the static representation so we can persist them across effects.
            lightsLoaded = true;
            HueEntertainmentHelpers.setHueEntFoundLights(bridgeId, foundLights);
        }
        if (lightsLoaded) {
            prepareWaveLoop();
        }
    }

    @Override
    public void renderUpdate(AnimationEffect animationEffect) {}

    @Override
    public String getTypeName() { return "TransitionWaveHueEntEffect"; }

    private void prepareWaveLoop() {
        // Distances are recomputed only on the first call and when waveDirection changes.
        if (!lightsAreSorted || lastWaveDirection != waveDirection) {
            // If direction has changed, resort
            sortedLights = sortLightsForWave(waveDirection, null);
        }

        // Cast truncates, e.g. a beat delay of 500 gives 500 / 22 = 22.7, so 22 frames.
        int framesPerBeat = (int)(PlayService.beatDelay / refreshRate);

        if (sortedLights.size() > 0) {
            createWaveFrame(colors, index, framesPerBeat, (float)wavelength);
            // index never resets, so the wave keeps moving; once it has passed every light, all
            // lights stay at colors[1].
            index += 1;
        }
        lastWaveDirection = waveDirection;
    }

    /**
     * Returns each light's distance from a line through the wave origin, in foundLights order;
     * nothing is sorted. As side effects it updates hueWaveGradientLineLength and sets
     * lightsAreSorted.
     */
    private ArrayList<HueEntDistanceInfo> sortLightsForWave(double angle, Point startingCoordinate) {
        ArrayList<HueEntDistanceInfo> distances = new ArrayList<>();
        ArrayList<Light> lights = foundLights;

        if (lights.size() > 0) {
            // Determine the equation for a line at the angle of the incoming wave
            double threshold = 0.0;
            // threshold is 0, so the angle reaches simplifyAngle unchanged.
            double simplifiedAngle = HueEntertainmentHelpers.simplifyAngle((angle + threshold));
            // We need our starting point so we can create a line for the angle.
            // If a startingCoordinate was passed in, we use that value instead.
            double startingX = 0;
            double startingY = 0;
            if (startingCoordinate != null) {
                startingX = startingCoordinate.getX();
                startingY = startingCoordinate.getY();
            } else {
                Point startingPoint = HueEntertainmentHelpers.getOriginForWave(simplifiedAngle, xMin, xMax, yMin, yMax, waveBuffer);
                startingX = startingPoint.getX();
                startingY = startingPoint.getY();
            }
            // Tuck any inaccurate 180s back inside the range, otherwise the math for this function returns NaN
            if (simplifiedAngle == 180) { simplifiedAngle = 1;} else if (simplifiedAngle == 0) { simplifiedAngle = 180 + 1;}
            double xLength = xMax - xMin;
            double yLength = yMax - yMin;
            double radians = (simplifiedAngle * Math.PI) / 180;
            // Update our line length based on the outer dimensions of the sphere for any given angle.
            // This way we never stop animating a wave until it's finished.
            double gradientLineLength = (Math.abs(xLength * Math.sin(radians)) + Math.abs(yLength * Math.cos(radians)));
            hueWaveGradientLineLength = gradientLineLength + waveBuffer;

            // Slope of the line perpendicular to the wave angle
            double direction = -1;
            // tan is 0 at 0 and 180 degrees; the remap above keeps it non-zero so 1 / tan stays
            // finite.
            double tanOfAngle = Math.tan(radians);
            // y = mx + b
            // We're looking to calculate the shortest distance from the x,y to the line representative of the incoming wave angle
            double slope = direction * 1 / tanOfAngle;
            // Stored as m*x0 - y0, the negative of b. With A = -m and B = 1, the line -m*x + y + C
            // = 0 passes through (startingX, startingY).
            double equationIntercept = (slope * startingX) - startingY;

            // Iterate over the lights
            for (Light light : lights) {
                String lightId = light.getId();
                Location pos = light.getLocation();

                // y = mx + b
                // Ax + By + C = 0
                // y + mx - b = 0
                double coefA = slope * -1;
                double coefB = 1;
                // Full equation should be: y = mx - b
                // So this comes out to:
                double coefC = equationIntercept;
                // We're looking to calculate the distance from the line
                // of a single light:
                // Distance should always be a positive
                double numerator = Math.abs((coefA * pos.getX()) + (coefB * pos.getY()) + coefC);
                // Point-to-line distance: |Ax + By + C| / sqrt(A^2 + B^2).
                double denominator = Math.sqrt( Math.pow(coefA, 2) + Math.pow(coefB, 2));
                double distance = numerator / denominator;
                distances.add(new HueEntDistanceInfo(lightId, distance));
            }
        } else {
            // With no lights the list is empty and prepareWaveLoop draws no frame.
            hueWaveGradientLineLength = waveBuffer;
        }

        // Set boolean so we don't re-sort unless the wave angle changes
        lightsAreSorted = true;
        return distances;
    }


    /**
     * Example: index 11 with 22 frames and a line length of 2.75 puts the wave at 1.375. Lights
     * nearer than that get colors[1], those within the next 0.75 are blended, and lights farther
     * away keep colors[0].
     */
    private void createWaveFrame(ArrayList<HSBColor> colors, int index, int frames, float lineLength) {
        Hashtable<String, Color> states = new Hashtable<>();
        int loops = sortedLights.size();

        // The wave's location is the percentage of our last frame divided by the total length of the gradientLineLength
        double waveLocation = (index / (double) frames) * hueWaveGradientLineLength;

        MBLightService service = application.getLightService();

        // Without a light service an empty map is stored, so every light turns dark.
        if (service != null) {
            float vol = service.getMasterBrightness() * brightness;

            for (int i = 0; i < loops; i++) {

                HueEntDistanceInfo info = sortedLights.get(i);
                String identifier = info.getIdentifier();
                double distance = info.getDistance();
                HSBColor lightColor;

                // Based on the distance from the line, determine if the light should be at this wave's frame
                // Anything before the wave's frame is light color 2.
                // Anything ahead of the frame is color 1.
                // Anything in the line width is a blend between the colors
                double lightLineStart = waveLocation;
                double lightLineEnd = waveLocation + waveBuffer;

                if (distance < lightLineStart) {
                    // Light is before the wave line, so get the ending color
                    lightColor = colors.get(1);
                } else if (distance >= lightLineStart && distance < lightLineEnd) {
                    // Light is currently in the wave line, so get a blend between the initial and ending color
                    HSBColor startColor = colors.get(0);
                    HSBColor endColor = colors.get(1);

                    // Note: this is linear maths; so at the very edge of the wave, the start color will take over
                    float scale = (float) ((distance - lightLineStart) / (lightLineEnd - lightLineStart));
                    if (scale > 1) { scale = 1;}
                    float traversed = scale;
                    float remaining = 1 - scale;

                    lightColor = blendColors(startColor, traversed, endColor, remaining);
                } else {
                    // Light is after the wave line, so get the starting color
                    lightColor = colors.get(0);
                }
                Color newColor = HueEntertainmentHelpers.getPHEColor(lightColor, vol, null);
                states.put(identifier, newColor);
            }
        }

        renderedStates = states;
    }

    /**
     * Weights are normalised by their sum. If one weight is 0 the other color is returned as is,
     * skipping the RGB/HSV round trip. If both are 0 the ratios are NaN and c2 is returned.
     */
    private HSBColor blendColors(HSBColor c1, float scale1, HSBColor c2, float scale2) {
        float totalScale = scale1 + scale2;

        float m1 = scale1 / totalScale;
        float m2 = scale2 / totalScale;

        if (m1 > 0 && m2 > 0) {
            // Get RGB colors
            RGBColorDouble color1 = c1.getRGBDouble(null);
            RGBColorDouble color2 = c2.getRGBDouble(null);

            // RGBToHSV takes 0-255 channels, so the mixed values are scaled by 255.
            int red = (int)((m1 * color1.getRed() + m2 * color2.getRed()) * 255.0);
            int green = (int)((m1 * color1.getGreen() + m2 * color2.getGreen()) * 255.0);
            int blue = (int)((m1 * color1.getBlue() + m2 * color2.getBlue()) * 255.0);

            float[] hsv = new float[3];
            android.graphics.Color.RGBToHSV(red, green, blue, hsv);

            // Hue stays in degrees (0-360); saturation and value go from 0-1 to 0-65535, e.g.
            // {120, 0.5, 1} becomes (120, 32767, 65535).
            int hue = (int)hsv[0];
            int saturation = (int)(hsv[1] * 65535);
            // This local shadows the brightness field.
            int brightness = (int)(hsv[2] * 65535);

            return new HSBColor(hue, saturation, brightness);
        } else if (!(m1 > 0)) {
            return c2;
        } else {
            return c1;
        }
    }
}
