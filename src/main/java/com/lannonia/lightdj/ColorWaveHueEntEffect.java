package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Point;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.AnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffectDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

// Our definition of an effect
public class ColorWaveHueEntEffect implements ColorAnimationEffectDelegate {
    /**
     * Copies the color list, so later changes to the caller's list don't reach this effect. If
     * lights for this bridge are already in the shared table, they are reused and the effect
     * starts rendering at once. Otherwise the lights are collected from getColor calls during the
     * first frames.
     */
    public ColorWaveHueEntEffect(LightDJApplication application, EffectType effect, ArrayList<HSBColor> colors, float brightness, double waveDirection, double wavelength, String bridgeId) {
        this.application = application;
        this.effect = effect;
        this.colors = new ArrayList<HSBColor>(colors);
        this.brightness = brightness;
        this.waveDirection = waveDirection;
        this.wavelength = wavelength;
        this.bridgeId = bridgeId;
        Hashtable<String, ArrayList<Light>> lightsTable = HueEntertainmentHelpers.getHueEntFoundLights();

        // See if we have this bridge and its lights
        if(lightsTable.containsKey(bridgeId)) {
            foundLights = lightsTable.get(bridgeId);
            lightsLoaded = true;
        }


        // Groove needs stuff to start at a different point
        if(effect == EffectType.GrooveWave)
            index = 20;
    }

    // Retrieve the color of each light for every frame
    @Override
    public com.philips.lighting.hue.sdk.wrapper.entertainment.Color getColor(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect, Light light) {
        // Grab the id of the light in the current lights list
        String id = light.getId();

        // If somehow the light has an invalid name, set the color to black
        if (id == null)
            return new com.philips.lighting.hue.sdk.wrapper.entertainment.Color(0, 0, 0);

        // Check to see if we've already gone over all the lights
        if(lightsLoaded) {

            // Return the color from the list if valid, otherwise black
            if(renderedStates.containsKey(id)) {
                return renderedStates.get(id);
            }
            else
                return new com.philips.lighting.hue.sdk.wrapper.entertainment.Color(0,0,0);
        }
        else {
            // If a light is found, add it to our list of found lights
            foundLights.add(light);
            // While no lights are loaded, each call adds the light and returns black. Every light
            // the SDK asks about before the next render call ends up in foundLights.
            return new com.philips.lighting.hue.sdk.wrapper.entertainment.Color(0,0,0);
        }
    }

    @Override
    public void renderUpdate(AnimationEffect effect) {

    }

    @Override
    public void render(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect) {
        // If we arent previously loaded but there are lights found now, save them to the hashtable and set status to true
        if(lightsLoaded == false && foundLights.size() > 0) {
            // The first render that sees any collected light marks the lights loaded and stores
            // them for this bridge. From then on getColor stops collecting, so lights first
            // reported after this point are not added.
            lightsLoaded = true;
            HueEntertainmentHelpers.setHueEntFoundLights(bridgeId, foundLights);
        }

        // If we are loaded, render the frame!
        if(lightsLoaded)
            prepareWaveLoop();
    }

    @Override
    public String getTypeName() {
        return "ColorWaveHueEntEffect";
    }


    /**
     * Multiplies the light service's master brightness when each frame is built.
     */
    float brightness = 1;
    private Hashtable<String, Color> renderedStates;  // Stores the generated color waves
    private EffectType effect = EffectType.Stop; // Effect to simulate
    private double waveDirection = 0; // Angle of the wave direction
    private ArrayList<Light> foundLights = new ArrayList<>();  // Lights found on first iteration
    private double wavelength = 2; // Number of waves to slice the gradient into
    private String bridgeId = "";
    private ArrayList<HueEntDistanceInfo> sortedLights;

    /**
     * Records which distance list sortedLights holds, so the lights are re-sorted only when
     * needed.
     */
    private final int UNSORTED = -1;
    private final int LINEAR = 0;
    private final int CENTROID = 1;
    private int currentSort = UNSORTED;
    /**
     * Used to turn the beat delay into a whole number of frames.
     */
    private final int refreshRate = 22; // Hue bridge refresh rate in ms
    private double lastWaveDirection = -1; // Last angle passed into the app
    /**
     * Frame counter within one cycle. It counts down from 0 for Vortex and up for the other
     * effects.
     */
    private int index = 0; // 'Oscillating' index variable
    private boolean lightsLoaded = false; // Have all the lights been found?
    ArrayList<HSBColor> colors; // Colors
    private boolean colorChangeToggle = false;
    /**
     * Recomputed on every linear sort. The centroid path keeps whatever value it had last, 2 at
     * first.
     */
    private double hueWaveGradientLineLength = 2;
    private double waveBuffer = .1; // Smooths out the edges of the wave boundaries
    LightDJApplication application;

    // Dimensions
    private double yMin = -1;
    private double yMax = 1;
    private double xMin = -1;
    private double xMax = 1;


    // Prepare the data for rendering
    private void prepareWaveLoop() {
        // User wants a centroid sort
        if(effect == EffectType.Vortex || effect == EffectType.Impact) {
            // Centroid distances don't depend on wave direction, so they are computed only once.
            if(currentSort != CENTROID)
                sortedLights = sortLightsForCentroid();
        }
        else {
            // Need to only resort if the direction has changed
            if(currentSort != LINEAR || lastWaveDirection != waveDirection)
                sortedLights = sortLightsForWave(waveDirection, null);
        }


        // Example: a beat delay of 500 ms with wavelength 2 gives framesPerWave = 22 (500 / 22
        // truncated), a cycle of 22 * 4 = 88 frames, firstFlashIndex = 1 * 22 - 1 = 21 and
        // secondFlashIndex = 3 * 22 + 1 = 67.
        double wavelengthMs = PlayService.beatDelay; // ms of each wavelength
        int framesPerWave = (int)(wavelengthMs / (double)refreshRate); // Compute the number of frames per wavelength
        int firstFlashIndex = ((int)(((wavelength * 2) / 4) * framesPerWave)) - 1;
        int secondFlashIndex = ((int)(3 * (wavelength * 2) / 4) * framesPerWave) + 1;


        // Protect against someone swiping so quickly that there's no lights
        if(sortedLights.size() > 0) {
            // The frame is built from the current index before the index advances.
            createWaveFrame(colors, index, framesPerWave, (float) wavelength);


            // Vortex runs the wave backwards
            if (effect == EffectType.Vortex) {
                // Reset the index once finished with a cycle
                if (--index <= (framesPerWave * (int) (wavelength * 2)) * -1)
                    index = 0;
            } else {
                // Take this time to increment our index - this acts like the frame number
                if (++index >= (framesPerWave * (int) (wavelength * 2)))
                    index = 0;
            }

            // Vortex counts its index down from 0, so its frame position is one cycle above it
            int framePosition = index < 0 ? index + framesPerWave * (int) (wavelength * 2) : index;
            // If we hit the index for the first flash, change the color
            if (firstFlashIndex == framePosition && !colorChangeToggle) {
                // The toggle makes the flashes alternate, so each random color index is repicked
                // at most once per cycle: index 1 first, then index 0.
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                colorChangeToggle = true;
            } else if (secondFlashIndex == framePosition && colorChangeToggle) {
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                colorChangeToggle = false;
            }
        }

        // Remembered so that the linear sort reruns only after the direction changes.
        lastWaveDirection = waveDirection;
    }

    // Find the starting point (the origin) for the wave. Then get the line perpendicular to
    // the wave direction line passing through the origin and calculate the distance between each light and this line.
    private ArrayList<HueEntDistanceInfo> sortLightsForWave(double angle, Point origin) {
        // Unlike the centroid path, this list is not sorted. It keeps the order of foundLights.
        ArrayList<HueEntDistanceInfo> sorted = new ArrayList<>();
        ArrayList<Light> lights = foundLights;
        double originX, originY;


        if(lights.size() > 0) {
            // Normalize the angle
            angle = HueEntertainmentHelpers.simplifyAngle(angle + 0 + (0));

            // Use the given origin, otherwise generate one for this angle
            if (origin != null) {
                originX = origin.getX();
                originY = origin.getY();
            } else {
                Point originPoint = HueEntertainmentHelpers.getOriginForWave(angle, xMin, xMax, yMin, yMax, waveBuffer);
                originX = originPoint.getX();
                originY = originPoint.getY();
            }

            // In this instance, the slope is zero - perturb it a little to prevent numbers being screwy
            if (angle == 180)
                angle = 1;
            else if (angle == 0)
                angle = 180 + 1;

            // Update the gradient line which is used to control the color waves
            double xLatus = (xMax - xMin); // Entire width of the sim window
            double yLatus = (yMax - yMin); // Entire height of the sim window
            // The angle is in degrees here. Earlier, 0 and 180 were shifted to 181 and 1 so that
            // tan is nonzero and perpendicularM stays finite.
            double angleAsRad = angle * Math.PI / 180;
            // Example: in the 2 x 2 box at 45 degrees, each term gives 1.414, so the length is
            // 1.414 + 1.414 + 0.1 = 2.93.
            hueWaveGradientLineLength = Math.abs(xLatus * Math.sin(angleAsRad)) + Math.abs(yLatus * Math.cos(angleAsRad)) + waveBuffer;

            // Find the slope of the perpendicular line, then find the intercept
            double perpendicularM = -1 / Math.tan(angleAsRad);
            // With b defined this way, -perpendicularM * x + y + b is zero on the line through the
            // origin point with slope perpendicularM.
            double b = (perpendicularM * originX) - originY;


            // We need to find the distance for every light to this line, so iterate over them
            for (Light light : lights) {
                String id = light.getId();
                Location v = light.getLocation();
                double n1 = v.getX();
                double n2 = v.getY();

                double len = Math.abs((-1 * perpendicularM * n1) + n2 + b) / Math.sqrt(Math.pow(perpendicularM, 2) + Math.pow(1, 2));
                sorted.add(new HueEntDistanceInfo(id, len));
            }
        }
        else
            hueWaveGradientLineLength = waveBuffer;

        // Marked LINEAR even when there are no lights, so an empty result isn't recomputed while
        // the direction stays the same.
        currentSort = LINEAR;
        return sorted;
    }

    // Sort by the lights distance from the centroid ('0', '0') to get the center
    private ArrayList<HueEntDistanceInfo> sortLightsForCentroid() {
        ArrayList<HueEntDistanceInfo> sorted = new ArrayList<>();
        ArrayList<Light> lights = foundLights;

        // Compute the distance for every light
        for(Light light : lights)
        {
            String id = light.getId();

            Location v = light.getLocation();
            double oppositeLegX = v.getX() - 0;
            double oppositeLegY = v.getY() - 0;
            double length = Math.sqrt((oppositeLegX * oppositeLegX) + (oppositeLegY * oppositeLegY));

            // Add the distance and current point to the array
            sorted.add(new HueEntDistanceInfo(id, length));
        }

        // Ordered by HueEntDistanceInfo's natural ordering.
        Collections.sort(sorted);
        currentSort = CENTROID;
        return sorted;
    }




    // Creates the frame for the given wave, using a combination of the supplied array of colors.
    private void createWaveFrame(final ArrayList<HSBColor> colors, int index, int totalFrames, float parts)
    {
        // The new frame is filled in fully before it replaces renderedStates, so getColor reads
        // either the previous table or the finished one.
        Hashtable<String, Color> lightState = new Hashtable<>();
        int count = sortedLights.size();

        // The bulk of our computation lies in determining the phase of this current frame. We use the total length of our
        // line to determine where all the lights should be and transform that to sine to get the current light values.
        // Our result is a sine wave whose:
        //   Amplitude represents the brightness of that light.
        //   Period represents the length of a single wavelength (a unit of color)
        //   Phase represents the animation of this wave, point at which we are currently rendering
        double phase = ((double)index / (double)totalFrames) * hueWaveGradientLineLength;

        // With no light service or no colors, the table stays empty and every light renders black.
        MBLightService lightService = application.getLightService();

        // Make sure we have valid stuf to start
        if(lightService != null && colors.size() > 0) {
            float maxBrightness = (lightService.getMasterBrightness() * brightness);

            // Used to determine if this light's state should be a 1 or 0, based on the sine wave value
            double lightBoundary;

            // Example: with line length 2.1, dist 0, phase 0 and parts 2, sin(pi / 2) = 1 gives
            // full brightness in colors[0].
            for (int i = 0; i < count; i++) {
                HueEntDistanceInfo currentLight = sortedLights.get(i);

                String lightName = currentLight.getIdentifier();
                double dist = currentLight.getDistance();

                // Represents a wave: the light's position along the gradient line plus the phase,
                // scaled to the line length and multiplied by pi / parts to look up its point on the sine wave.
                lightBoundary = Math.sin((((hueWaveGradientLineLength - dist) + phase) / hueWaveGradientLineLength) * Math.PI / parts);

                // A negative sine value selects colors[1]. The list must therefore hold at least
                // two colors once the wave goes negative.
                int colorIndex = 0;

                // Negative sine waves represent a change in color - we detect this based off of the negative amplitude
                if (lightBoundary < 0)
                    colorIndex = 1;


                // Abs value denotes brightness at the portion of the wave
                float newBrightness = (float) (maxBrightness * Math.abs(lightBoundary));


                HSBColor newColor = colors.get(colorIndex);

                // If a color is random, pick it
                if(newColor.random)
                    newColor = HueEntertainmentHelpers.getRandomColor(colorIndex);

                Color hueEntColor = HueEntertainmentHelpers.getPHEColor(newColor, newBrightness, null);
                lightState.put(lightName, hueEntColor);
            }
        }

        // One way or the other, store the final table
        renderedStates = lightState;
    }
}
