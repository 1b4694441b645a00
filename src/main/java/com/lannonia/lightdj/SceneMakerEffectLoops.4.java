package com.lannonia.lightdj;

import com.lannonia.lightdj.nanoleaf.NanoleafConstants;
import com.lannonia.lightdj.nanoleaf.NanoleafController;

import java.util.ArrayList;
import java.util.Arrays;

class SceneMakerEffectLoops
{
    void runImpactEffectLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        registerLastEffect("Impact");
        // One pass covers four beats; integer division means fewer than 4 beats runs no pass. The
        // entertainment effect fires on every other pass. A false result from the base effect ends
        // the loop at once.
        for (int i = 0; i < (effect.getBeatCount() / 4); i++)
        {
            // Colors are reread on each pass, so a change to the effect shows on the next pass.
            ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            lightService.getNanoleafConnectionManager().performImpactEffectOnNanoleaf(colors);

            if (i % 2 == 0) {

                ArrayList<HSBColor> impactEffectColors = new ArrayList<HSBColor>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
                playService.checkAndPerformEntertainmentEffect(EffectType.Impact, impactEffectColors, true, null);
            }
            if (!performSceneStarBaseEffectV2(lightService, playService, effect, effect.getPrimaryColor(), effect.getSecondaryColor(), true))
                return;
        }
    }

    /**
     * Sweep positions shared by the Vortex, Double Wave and Swagger loops. They persist between
     * calls, and each loop resets them to its own starting offsets.
     */
    private int upLightIndex = 0;
    private int downLightIndex = -1;


    void runVortexEffectLoopV2(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        registerLastEffect("Vortex");
        // Reset on every call, unlike the Double Wave and Swagger loops, which keep an ongoing
        // sweep.
        upLightIndex = 0;
        downLightIndex = -1;

        for (int i = 1; i <= (effect.getBeatCount() / 4); i++)
        {
            ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            lightService.getNanoleafConnectionManager().performVortexEffectOnNanoleaf(colors);
            ArrayList<HSBColor> augmentedColors = new ArrayList<HSBColor>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Vortex, augmentedColors, true, null);
            // The counter starts at 1, so odd passes, including the first, flash primary and even
            // passes flash secondary.
            if ((i % 2) == 1)
            {
                HSBColor primaryColor = effect.getPrimaryColor();
                if (!performSceneStarBaseEffectV2(lightService, playService, effect, primaryColor, primaryColor, true))
                    return;
            }
            else
            {
                HSBColor secondaryColor = effect.getSecondaryColor();
                if (!performSceneStarBaseEffectV2(lightService, playService, effect, secondaryColor, secondaryColor, true))
                    return;
            }
        }
    }

    /**
     * These persist between calls and are shared by the Double Wave and Swagger loops.
     */
    private boolean singleBulbCycleToggle = true;
    private boolean leftToRight = true;


    void runDoubleWaveEffectLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        boolean shouldInitialize = registerLastEffect("Double Wave");

        double adjustedBeatFreq = 0.5f;

        float timeToExecute = playService.estimateFadeTime(adjustedBeatFreq);

        boolean shouldPerformEntertainmentEffect = playService.willPerformEntertainmentEffects();

        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);

        int lightCount = lights.size();

        ArrayList<NanoleafController> selectedNanoleafs = lightService.getSelectedNanoleafs(false);

        int nanoleafCount = selectedNanoleafs.size();

        // This only changes the starting downLightIndex, to -1 instead of 0. The physical light
        // loop below is skipped whenever entertainment effects run.
        if (shouldPerformEntertainmentEffect && (lightCount == 0))
            lightCount = 1;

        if ((lightCount > 0) || (nanoleafCount > 0) || shouldPerformEntertainmentEffect)
        {
            // Indices reset only when registerLastEffect returns true. Otherwise the sweep
            // continues from the shared fields where the previous run left them.
            if (shouldInitialize)
            {
                upLightIndex = 0;
                // downLightIndex starts half the strip, rounded up, behind upLightIndex, so the
                // two bands chase each other. With 5 lights it is -3, so the primary band reaches
                // light 0 three steps after the secondary band.
                downLightIndex = ((lightCount + 1) / 2) * -1;
                leftToRight = true;
            }

            int beatCount = 32;
            if (sceneMakerParameters != null)
            {
                beatCount = effect.getBeatCount();
            }

            // Steps are half beats, so 32 beats give 64 steps. beatCount stays at 32 only when
            // sceneMakerParameters is null; otherwise the effect's own count is used.
            int iMax = (int) (beatCount / 0.5f);
            for (int i = 0; i < iMax; i++)
            {
                if (effect.shouldStopRunning())
                    return;
                HSBColor secondaryColor = effect.getSecondaryColor();
                HSBColor primaryColor = effect.getPrimaryColor();

                // The cycle is 16 steps (8 beats). The Nanoleaf wave fires every 4 steps,
                // alternating secondary and primary and moving from direction 0 to 180. The
                // entertainment effect fires only on steps 0 and 8.
                int beatNumber = i % 16;

                if (beatNumber == 0)
                {
                    lightService.getNanoleafConnectionManager().performWaveFillOnNanoleaf(secondaryColor, 0, 1.0, .3f);
                    ArrayList<HSBColor> doubleWaveEffectColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    playService.checkAndPerformEntertainmentEffect(EffectType.DoubleWave, doubleWaveEffectColors, true, null);
                }
                else if (beatNumber == 4)
                {
                    lightService.getNanoleafConnectionManager().performWaveFillOnNanoleaf(primaryColor, 0, 1.0, .3f);
                }
                else if (beatNumber == 8)
                {
                    lightService.getNanoleafConnectionManager().performWaveFillOnNanoleaf(secondaryColor, 180, 1.0, .3f);
                    ArrayList<HSBColor> doubleWaveEffectColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    playService.checkAndPerformEntertainmentEffect(EffectType.DoubleWave, doubleWaveEffectColors, true, null);
                }
                else if (beatNumber == 12)
                {
                    lightService.getNanoleafConnectionManager().performWaveFillOnNanoleaf(primaryColor, 180, 1.0, .3f);
                }

                if (!shouldPerformEntertainmentEffect && (lightCount > 0))
                {
                    for (int j = 0; j < lightCount; j++)
                    {
                        if (lightCount > 1)
                        {
                            if (j == upLightIndex)
                            {
                                if (j < lightCount)
                                {
                                    MBLight light = lights.get(j);
                                    // colorKey 999 is handled as off: the light is turned off and
                                    // the other color is passed along.
                                    if (secondaryColor.colorKey != 999)
                                        lightService.setLightToColor(light, secondaryColor, null, timeToExecute);
                                    else
                                        lightService.setLightOff(light, primaryColor, timeToExecute);
                                }
                            }
                            else if (j == downLightIndex)
                            {
                                if (j < lightCount)
                                {
                                    MBLight light = lights.get(j);
                                    if (primaryColor.colorKey != 999)
                                        lightService.setLightToColor(light, primaryColor, null, timeToExecute);
                                    else
                                        lightService.setLightOff(light, secondaryColor, timeToExecute);
                                }
                            }
                        }
                        else
                        {
                            // A single bulb has no sweep, so it alternates secondary and primary
                            // on each half-beat step.
                            if (!singleBulbCycleToggle)
                            {
                                lightCount = lights.size();
                                if (j < lightCount)
                                {
                                    MBLight light = lights.get(0);
                                    if (secondaryColor.colorKey != 999)
                                        lightService.setLightToColor(light, secondaryColor, null, timeToExecute);
                                    else
                                        lightService.setLightOff(light, primaryColor, timeToExecute);
                                }
                            }
                            else
                            {
                                lightCount = lights.size();
                                if (lightCount >= 1)
                                {
                                    MBLight light = lights.get(0);
                                    if (primaryColor.colorKey != 999)
                                        lightService.setLightToColor(light, primaryColor, null, timeToExecute);
                                    else
                                        lightService.setLightOff(light, secondaryColor, timeToExecute);
                                }
                            }
                            // The toggle is a field, so the alternation carries over between runs
                            // and is shared with the swagger loop.
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                    }

                    if (leftToRight)
                    {
                        downLightIndex++;
                        upLightIndex++;
                        if (downLightIndex >= lightCount)
                        {
                            leftToRight = false;
                            upLightIndex = lightCount - 1;
                            // On reversal upLightIndex moves to the last light and downLightIndex
                            // to half a strip beyond it, so the pair keeps its spacing on the way
                            // back. With 5 lights: up 4, down 3 + 4 = 7. Both then count down, and
                            // an index outside 0..lightCount-1 simply matches no light.
                            downLightIndex = ((lightCount + 1) / 2) + upLightIndex;
                        }
                    }
                    else
                    {
                        downLightIndex--;
                        upLightIndex--;
                        if (downLightIndex < 0)
                        {
                            upLightIndex = 0;
                            downLightIndex = ((lightCount + 1) / 2) * -1;
                            leftToRight = true;
                        }
                    }
                    if (effect.shouldStopRunning())
                        return;

                }

                playService.doFractionalSleep(adjustedBeatFreq);
            }
        }


    }


    void runDoubleFillEffectLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        registerLastEffect("Double Fill");

        boolean shouldPerformEntertainmentEffects = playService.willPerformEntertainmentEffects();
        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);
        ArrayList<NanoleafController> selectedNanoleafs = lightService.getSelectedNanoleafs(false);

        int nanoleafCount = selectedNanoleafs.size();

        for (NanoleafController nanoleaf : selectedNanoleafs)
        {
            // Panels are sorted once, before any step, so every later iterateNanoleafDoubleFill
            // call sees the same LINEAR order.
            nanoleaf.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        float adjustedBeatFreq = 0.5f;
        int beatCount = effect.getBeatCount();

        // Steps are half beats, so beatIterator is twice the beat count (16 beats give 32 steps).
        // i counts steps across all four sweeps. Each step exits once i passes beatIterator, so
        // the effect can end in the middle of a sweep.
        int beatIterator = (int) (beatCount / adjustedBeatFreq);
        int i = 1;

        while (i <= beatIterator)
        {
            int lightCount = lights.size();

            if (shouldPerformEntertainmentEffects && (lightCount == 0))
                lightCount = 4;

            if ((lightCount > 0) || shouldPerformEntertainmentEffects)
            {
                HSBColor primaryColor = effect.getPrimaryColor();
                HSBColor secondaryColor = effect.getSecondaryColor();
                // Cycle order: fill forward with primary, clear backward, blank all, pause; then
                // fill backward with secondary, clear forward, blank all, pause. Colors are reread
                // on every step, so changes take effect mid-sweep.
                for (int j = 0; j < lightCount; j++)
                {
                    primaryColor = effect.getPrimaryColor();
                    secondaryColor = effect.getSecondaryColor();
                    if (i > beatIterator)
                        return;
                    if (effect.shouldStopRunning())
                        return;

                    ArrayList<HSBColor> doubleFillColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    boolean entertainmentEffectPerformed = playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFill, doubleFillColors, true, null);
                    // When no entertainment effect ran, lightCount is reset below to the real list
                    // size. If the list is empty, this also cuts the four virtual positions short
                    // and ends the sweep.
                    if (!entertainmentEffectPerformed)
                    {
                        // get light, but make sure it doesn't cause an out of bounds error
                        lightCount = lights.size();
                        if (j < lightCount)
                        {
                            MBLight light = lights.get(j);
                            if (secondaryColor.colorKey != 999)
                                lightService.setLightToColor(light, primaryColor, null, 0.1f);
                            else
                                lightService.setLightOff(light, secondaryColor, 0.1f);
                        }
                    }
                    lightService.getNanoleafConnectionManager().iterateNanoleafDoubleFill(effect.getColors());
                    i++;
                    playService.doFractionalSleep(adjustedBeatFreq);
                    if (effect.shouldStopRunning())
                        return;
                }
                for (int j = lightCount - 1; j >= 0; j--)
                {
                    primaryColor = effect.getPrimaryColor();
                    secondaryColor = effect.getSecondaryColor();
                    if (i > beatIterator)
                        return;
                    if (effect.shouldStopRunning())
                        return;

                    ArrayList<HSBColor> doubleFillColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    boolean entertainmentEffectPerformed = playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFill, doubleFillColors, true, null);
                    if (!entertainmentEffectPerformed)
                    {
                        // get light, but make sure it doesn't cause an out of bounds error
                        lightCount = lights.size();
                        if (j < lightCount)
                        {
                            MBLight light = lights.get(j);
                            lightService.setLightOff(light, primaryColor, 0.1f);
                        }
                    }
                    lightService.getNanoleafConnectionManager().iterateNanoleafDoubleFill(effect.getColors());
                    i++;
                    // Only the last step of each clearing sweep uses the -100 variant of the
                    // sleep. It comes right before all lights are blanked and the pause runs.
                    if (j == 0)
                        playService.doFractionalSleep(adjustedBeatFreq, -100);
                    else
                        playService.doFractionalSleep(adjustedBeatFreq);
                    if (effect.shouldStopRunning())
                        return;
                }
                // Blanks every light at once with a 0.0 fade, using the current hue. This is
                // skipped when entertainment effects run.
                if (!shouldPerformEntertainmentEffects)
                    lightService.setLightsOff(lights, secondaryColor.hue, 0.0f, true);
                usleep(100000);
                for (int j = lightCount - 1; j >= 0; j--)
                {
                    primaryColor = effect.getPrimaryColor();
                    secondaryColor = effect.getSecondaryColor();
                    if (i > beatIterator)
                        return;
                    if (effect.shouldStopRunning())
                        return;

                    ArrayList<HSBColor> doubleFillColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    boolean entertainmentEffectPerformed = playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFill, doubleFillColors, true, null);
                    if (!entertainmentEffectPerformed)
                    {
                        // get light, but make sure it doesn't cause an out of bounds error
                        if (j < lights.size())
                        {
                            MBLight light = lights.get(j);
                            if (primaryColor.colorKey != 999)
                                lightService.setLightToColor(light, secondaryColor, null, .1f);
                            else
                                lightService.setLightOff(light, primaryColor, .1f);
                        }
                    }
                    lightService.getNanoleafConnectionManager().iterateNanoleafDoubleFill(effect.getColors());
                    i++;
                    playService.doFractionalSleep(adjustedBeatFreq);
                    if (effect.shouldStopRunning())
                        return;
                }
                for (int j = 0; j < lightCount; j++)
                {
                    primaryColor = effect.getPrimaryColor();
                    secondaryColor = effect.getSecondaryColor();
                    if (i > beatIterator)
                        return;
                    if (effect.shouldStopRunning())
                        return;

                    ArrayList<HSBColor> doubleFillColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    boolean entertainmentEffectPerformed = playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFill, doubleFillColors, true, null);
                    if (!entertainmentEffectPerformed)
                    {
                        // get light, but make sure it doesn't cause an out of bounds error
                        lightCount = lights.size();
                        if (j < lightCount)
                        {
                            MBLight light = lights.get(j);
                            lightService.setLightOff(light, secondaryColor, .1f);
                        }
                    }
                    lightService.getNanoleafConnectionManager().iterateNanoleafDoubleFill(effect.getColors());
                    i++;
                    if (j == lightCount - 1)
                        playService.doFractionalSleep(adjustedBeatFreq, -100);
                    else
                        playService.doFractionalSleep(adjustedBeatFreq);
                    if (effect.shouldStopRunning())
                        return;
                }
                if (!shouldPerformEntertainmentEffects)
                    lightService.setLightsOff(lights, primaryColor.hue, 0.0f, true);
                usleep(100000);
            }
            else
            {
                // With no lights and no entertainment, i advances only when Nanoleafs are
                // selected. Each such step costs one half beat.
                if (nanoleafCount > 0)
                {
                    if (effect.shouldStopRunning())
                        return;

                    ArrayList<HSBColor> doubleFillColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFill, doubleFillColors, true, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafDoubleFill(effect.getColors());
                    i++;
                    playService.doFractionalSleep(adjustedBeatFreq);
                }
            }
        }
    }


    // creates an array of unique color objects with the appropriate colors based on the count needed.
    // used by the swagger color palette/effect.
    private ArrayList<HSBColor> computeSwaggerColorArray(MBLightService lightService, HSBColor primaryColor, HSBColor secondaryColor, int lightCount)
    {

        // Random endpoints are replaced by a freshly selected color on every call. Recomputing the
        // array therefore changes the gradient.
        if (primaryColor.random)
            primaryColor = new HSBColor(lightService.selectNewColor(false));
        if (secondaryColor.random)
            secondaryColor = new HSBColor(lightService.selectNewColor(false));

        ArrayList<HSBColor> swaggerColors = new ArrayList<HSBColor>();

        // A lightCount of 0 or less returns an empty list. So does any pairing no branch matches,
        // such as a colorKey that is neither below 360, nor 500, nor 999.
        if (lightCount > 1)
        {
            if ((primaryColor.colorKey < 360) && (secondaryColor.colorKey < 360))
            {
                // a gradient of all colors, both primary and secondary colors are regular colors as opposed to COW or WHITE

                // start off by computing the deltas of hue, sat, and brightness between the two endpoint colors
                int dh = secondaryColor.hue - primaryColor.hue;
                int ds = secondaryColor.sat - primaryColor.sat;
                int db = secondaryColor.brt - primaryColor.brt;

                // figure out the increment to get from one color to the next based on the deltas
                int h_inc = dh / (lightCount - 1);
                int s_inc = ds / (lightCount - 1);
                int b_inc = db / (lightCount - 1);

                // loop through, and create the correct color based on the increments
                for (int i = 0; i < lightCount; i++)
                {
                    int h = primaryColor.hue + (h_inc * i);

                    while (h > 359)
                    {
                        h -= 360;
                    }

                    while (h < 0)
                    {
                        h += 360;
                    }

                    int s = primaryColor.sat + (s_inc * i);

                    // Saturation and brightness wrap by 65535, not 65536, so 65536 becomes 1.
                    while (s > 65535)
                    {
                        s -= 65535;
                    }

                    while (s < 0)
                    {
                        s += 65535;
                    }

                    int b = primaryColor.brt + (b_inc * i);

                    while (b > 65535)
                    {
                        b -= 65535;
                    }

                    while (b < 0)
                    {
                        b += 65535;
                    }

                    HSBColor color = new HSBColor(h, s, b);
                    swaggerColors.add(color);
                }
            }
            else if ((primaryColor.colorKey == 500) && (secondaryColor.colorKey == 500))
            {
                // a gradient of all whites

                // loop through, and create the correct color based on the increments
                for (int i = 0; i < lightCount; i++)
                {
                    HSBColor color = new HSBColor(500);
                    swaggerColors.add(color);
                }
            }
            else if ((primaryColor.colorKey == 999) && (secondaryColor.colorKey == 999))
            {
                // a gradient of all black or missing

                // loop through, and create the correct color based on the increments
                for (int i = 0; i < lightCount; i++)
                {
                    HSBColor color = new HSBColor(999);
                    swaggerColors.add(color);
                }
            } else if (((primaryColor.colorKey == 500) && (secondaryColor.colorKey < 360))
                    || ((secondaryColor.colorKey == 500) && (primaryColor.colorKey < 360)))
            {
                // a gradient of one color and white

                // figure out the increment to get from one color to the next based on the deltas
                int s_inc = 65535 / lightCount;

                if (primaryColor.colorKey == 500)
                {
                    // AKA primaryColor is WHITE, so make gradient secondary to white

                    // loop through, and create the correct color based on the saturation increments
                    for (int i = 0; i < lightCount; i++)
                    {
                        HSBColor color = new HSBColor(secondaryColor.hue, s_inc * i, 0);
                        swaggerColors.add(color);
                    }
                } else
                {
                    // AKA secondaryColor is WHITE, mke gradient from primary to white

                    // loop through, and create the correct color based on the saturation increments
                    for (int i = 0; i < lightCount; i++)
                    {
                        // This mirrors the white-primary case, falling from full saturation toward
                        // white. With 4 lights the values are 65535, 49152, 32769, 16386.
                        HSBColor color = new HSBColor(primaryColor.hue, 65535 - (s_inc * i), 0);
                        swaggerColors.add(color);
                    }
                }
            }
            else if (((primaryColor.colorKey == 999) && (secondaryColor.colorKey != 999)) ||
                    ((secondaryColor.colorKey == 999) && (primaryColor.colorKey != 999)))
            {
                // a gradient of one color and off/undefined

                if (primaryColor.colorKey == 999)
                {
                    // loop through, and create the correct color based on the increments
                    for (int i = 0; i < lightCount; i++)
                    {
                        // One side is off, so there is no gradient: every light gets the other
                        // color's key.
                        HSBColor color = new HSBColor(secondaryColor.colorKey);
                        swaggerColors.add(color);
                    }
                } else
                {
                    // loop through, and create the correct color based on the increments
                    for (int i = 0; i < lightCount; i++)
                    {
                        HSBColor color = new HSBColor(primaryColor.colorKey);
                        swaggerColors.add(color);
                    }
                }
            }
        }
        else if (lightCount == 1)
        {
            // A single light gets primaryColor itself, after any random replacement, not a new
            // object.
            swaggerColors.add(primaryColor);
        }

        return swaggerColors;
    }


    // run a loop that handles gradient swaggers based on a color gradient between beats
    void runGradientSwaggerLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        boolean shouldInitialize = registerLastEffect("Swagger");

        // 1.  get lights, compute swagger color array

        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);
        boolean shouldPerformEntertainmentEffects = playService.willPerformEntertainmentEffects();
        // Half-beat steps: twice the beat count.
        int iterationCount = (int) (effect.getBeatCount() / 0.5f);

        int lightCount = lights.size();

        // The physical sweep runs only with lights and no entertainment effects. Otherwise the
        // branch below steps whole beats.
        if ((lightCount > 0) && !shouldPerformEntertainmentEffects)
        {
            // Built once and reused across the sweep. It is recomputed only when a full round trip
            // ends, so random colors change once per round trip.
            ArrayList<HSBColor> swaggerColors = computeSwaggerColorArray(lightService, effect.getPrimaryColor(), effect.getSecondaryColor(), lightCount);

            if (shouldInitialize)
            {
                upLightIndex = 0;
                downLightIndex = -1;
                leftToRight = true;
            }

            // 2.  loop through the lights and adjust their colors from left to right, or vice versa

            for (int i = 1; i <= iterationCount; i++)
            {
                lightService.getNanoleafConnectionManager().performSwaggerEffectOnNanoleaf(effect.getColors());

                if (leftToRight)
                {
                    // upLightIndex gets its gradient color fast (0.1). downLightIndex, one step
                    // behind, fades off more slowly (0.3).
                    for (int j = lightCount - 1; j >= 0; j--)
                    {
                        if (effect.shouldStopRunning())
                            return;

                        if (lightCount > 1)
                        {
                            if (j < lightCount)
                            {
                                MBLight light = lights.get(j);
                                if (j == upLightIndex)
                                    lightService.setLightToColor(light, swaggerColors.get(j), null, 0.1f);
                                else if (j == downLightIndex)
                                    lightService.setLightOff(light, swaggerColors.get(j), 0.3f);
                            }
                        }
                        else
                        {
                            lightCount = lights.size();
                            if (lightCount >= 1)
                            {
                                MBLight light = lights.get(0);
                                // Both toggle branches set the same color; the toggle still flips
                                // on every pass.
                                if (!singleBulbCycleToggle)
                                    lightService.setLightToColor(light, swaggerColors.get(j), null, 0.1f);
                                else
                                    lightService.setLightToColor(light, swaggerColors.get(j), null, 0.1f);
                            }
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                    }
                    downLightIndex++;
                    upLightIndex++;
                    // With 5 lights the pair goes (0,-1), (1,0) and on to (5,4). The reversal then
                    // sets up 4 and down 5, so the trailing light stays behind in the new
                    // direction.
                    if (downLightIndex >= lightCount - 1)
                    {
                        leftToRight = false;
                        upLightIndex = lightCount - 1;
                        downLightIndex = lightCount;
                    }
                }
                else
                {
                    for (int j = 0; j < lightCount; j++)
                    {
                        if (effect.shouldStopRunning())
                            return;

                        if (lightCount > 1)
                        {
                            lightCount = lights.size();
                            if (j < lightCount)
                            {
                                MBLight light = lights.get(j);
                                if (j == upLightIndex)
                                    lightService.setLightToColor(light, swaggerColors.get(j), null, 0.1f);
                                else if (j == downLightIndex)
                                    lightService.setLightOff(light, swaggerColors.get(j), 0.3f);
                            }
                        }
                        else
                        {
                            lightCount = lights.size();
                            if (lightCount >= 1)
                            {
                                MBLight light = lights.get(0);
                                if (!singleBulbCycleToggle)
                                    lightService.setLightToColor(light, swaggerColors.get(j), null, 0.1f);
                                else
                                    lightService.setLightToColor(light, swaggerColors.get(j), null, 0.1f);
                            }
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                    }

                    downLightIndex--;
                    upLightIndex--;

                    // From (4,5) with 5 lights, the last lit step is up 0, down 1. The decrement
                    // then reaches down 0, which resets to (0,-1) and recomputes the colors.
                    if (downLightIndex <= 0)
                    {
                        upLightIndex = 0;
                        downLightIndex = -1;
                        leftToRight = true;
                        swaggerColors = computeSwaggerColorArray(lightService, effect.getPrimaryColor(), effect.getSecondaryColor(), lightCount);
                    }
                }

                playService.doFractionalSleep(0.5f);

                if (effect.shouldStopRunning())
                    return;
            }
        }
        else
        {
            int beatCount = effect.getBeatCount();
            // Whole-beat steps: the Nanoleaf effect runs every beat and the entertainment effect
            // every fourth beat.
            for (int i = 0; i < beatCount; i++)
            {
                if (effect.shouldStopRunning())
                    return;

                if (effect.shouldStopRunning())
                    return;

                if ((i % 4) == 0)
                {
                    ArrayList<HSBColor> swaggerColors = new ArrayList<HSBColor>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    playService.checkAndPerformEntertainmentEffect(EffectType.Swagger, swaggerColors, true, null);
                }

                lightService.getNanoleafConnectionManager().performSwaggerEffectOnNanoleaf(effect.getColors());
                playService.doFractionalSleep(1.0f);
            }
        }
    }

}
