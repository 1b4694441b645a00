package com.lannonia.lightdj;
import com.lannonia.lightdj.nanoleaf.NanoleafConstants;
import com.lannonia.lightdj.nanoleaf.NanoleafController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Effect loops for bulbs, Nanoleaf panels and entertainment streaming. The fields keep state
 * between calls, so a later loop resumes where the previous one stopped.
 */
class SceneMakerEffectLoops {
    /**
     * Palette position for the Nanoleaf multicolor strobe. It advances once per call, so
     * successive calls step through the palette.
     */
    private int nanoleafMultiColorStrobeIndex = 0;

    /**
     * Index of the bulb lit last in the cycle strobe chain. -1 means none, and the next step then
     * turns all bulbs off before lighting bulb 0.
     */
    private int lastLightIndex = -1;

    //set to true initially for single bulb cycle toggle
    private boolean singleBulbCycleToggle = true;

    void runFlipEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Flip");
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        // Entertainment steps every 2 beats, otherwise every 4. With 16 beats that is 8 or 4
        // steps, and fewer beats than stepTime gives no steps.
        final int stepTime = ps.willPerformEntertainmentEffects() ? 2 : 4;

        if (lights.size() > 0 || nanoleafLights.size() > 0 || ps.willPerformEntertainmentEffects()) {
            for (int i = 0; i < (e.getBeatCount() / stepTime) && !e.shouldStopRunning(); i++) {
                final HSBColor secondary = e.getSecondaryColor();
                final HSBColor primary = e.getPrimaryColor();

                ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>();
                // Even steps send secondary then primary, odd steps swap them, so the split halves
                // trade colors on every step.
                if (i % 2 == 0) {
                    nanoleafColors.add(secondary);
                    nanoleafColors.add(primary);
                } else {
                    nanoleafColors.add(primary);
                    nanoleafColors.add(secondary);
                }

                // Zero fade gives a hard swap, unlike Blur, which fades over the step.
                float fadeTime = 0f;

                boolean bypassNanoleafs = ps.checkAndPerformEntertainmentEffect(EffectType.Flip, colors, true, null);

                ls.setLightsToSplitColors(lights, nanoleafColors, fadeTime, null, bypassNanoleafs, true);

                ps.doSleep(stepTime);

                // Checked again after the sleep so a stop request doesn't wait for the loop
                // condition.
                if (e.shouldStopRunning()) return;
            }
        }
    }

    void runBlurEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Blur");
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        boolean willPerformEntertainmentEffects = ps.willPerformEntertainmentEffects();

        final int stepTime = willPerformEntertainmentEffects ? 2 : 4;

        if (lights.size() > 0 || nanoleafLights.size() > 0 || willPerformEntertainmentEffects) {
            for (int i = 0; i < (e.getBeatCount() / stepTime) && !e.shouldStopRunning(); i++) {
                final HSBColor secondary = e.getSecondaryColor();
                final HSBColor primary = e.getPrimaryColor();

                ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>();
                if (i % 2 == 0) {
                    nanoleafColors.add(secondary);
                    nanoleafColors.add(primary);
                } else {
                    nanoleafColors.add(primary);
                    nanoleafColors.add(secondary);
                }

                boolean bypassNanoleafs = ps.checkAndPerformEntertainmentEffect(EffectType.Blur, colors, true, null);

                float fadeTime = ps.estimateFadeTime(stepTime);

                ls.setLightsToSplitColors(lights, nanoleafColors, fadeTime, null, bypassNanoleafs, true);

                ps.doSleep(stepTime);
            }
        }
    }

    void runGrowCycleEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        // The grow flag stays set on the effect after this call.
        e.setGrow(true);
        runCycleStrobeEffectLoop(ls, ps, params, e);
    }

    void runFadeCycleEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        e.setFade(true);
        runCycleStrobeEffectLoop(ls, ps, params, e);
    }

    void runCycleStrobeEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("CycleStrobe");
        boolean fade = e.getFade();
        int beatCount = e.getBeatCount();
        EffectType effectType = EffectType.StrobeCycle;
        double speedMultiplier = 1.0;
        int rate = 1;
        int growIncrements = 1;

        if (e.getGrow()) {
            effectType = EffectType.GrowCycle;
            growIncrements = 2;
            // Nanoleaf-only grow takes twice as many steps with half the sleep. 16 beats gives 32
            // steps of 0.5, the same length as 16 full steps.
            if (ls.isNanoleafOnly()) {
                beatCount *= 2;
                speedMultiplier = 0.5;
            } else if (ps.willPerformEntertainmentEffects()) {
                rate = 2;
            }
        }
        else if (fade) effectType = EffectType.FadeCycle;

        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        for (NanoleafController nc : nanoleafLights) {
            // Panels are ordered by angle so the strobe runs across them in a line.
            nc.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        int maxIterations = (int)(beatCount / speedMultiplier);

        //each grow step is spread over growIncrements sub-steps
        maxIterations = (maxIterations / growIncrements) * rate;
        for (int i = 0; i < maxIterations; i++) {
            if (e.shouldStopRunning()) return;

            HSBColor color = e.getPrimaryColor();
            ArrayList<HSBColor> nanoleafColors = new ArrayList<>();

            nanoleafColors.add(color);
            ps.checkAndPerformEntertainmentEffect(effectType, nanoleafColors, true, null);

            // The returned index is kept in the field so the next step and the next call continue
            // the chain.
            lastLightIndex = setCycleStrobeLights(ls, ps, lights, nanoleafColors, lastLightIndex, fade, growIncrements, speedMultiplier, effectType, false);

            ps.doFractionalSleep(speedMultiplier);
        }
    }

    void runMulticolorCycleStrobeEffectLoop(final MBLightService ls, final PlayService ps, SceneMakerParameters params, final Effect e) {
        registerLastEffect("CycleStrobe");
        boolean fade = e.getFade();
        EffectType effectType = EffectType.StrobeCycle;
        double speedMultiplier = 0.5f;
        int rate = 4;
        int growIncrements = 1;

        if (e.getGrow()) {
            effectType = EffectType.GrowCycle;
            rate = 2;
            growIncrements = 2;
        }
        else if (e.getFade()) effectType = EffectType.FadeCycle;

        ArrayList<MBLight> lights = ls.getSortedLightArray(false);

        ArrayList<HSBColor> colors = e.getPalette().getColors();

        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        for (NanoleafController nc : nanoleafLights) {
            nc.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        // Bypass is decided once, with the whole palette, before any step runs.
        boolean bypassNanoleafs = ps.checkAndPerformEntertainmentEffect(EffectType.MatrixCycle, colors, true, null);

        if (!bypassNanoleafs) {
            int maxEffectBeats = 32;
            if (params != null) {
                // Without params the loop runs 32 beats.
                maxEffectBeats = e.getBeatCount();
            }
            // Example: 32 beats at rate 4 gives (16 * 4) / 2 = 32, then / 0.5 = 64 steps. Grow at
            // rate 2 gives 16, then 32 steps.
            int totalIterations = (((maxEffectBeats / 2) * rate) / 2);
            int maxIterations = (int)(totalIterations / speedMultiplier);

            for (int i = 0; i < maxIterations; i++) {
                if (e.shouldStopRunning()) return;

                // This needs a non-empty palette, because i % colors.size() divides by the palette
                // size.
                HSBColor color = colors.get(i % colors.size());
                ArrayList<HSBColor> cycleColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                lastLightIndex = setCycleStrobeLights(ls, ps, lights, cycleColors, lastLightIndex, fade, growIncrements, 0.5, effectType, false);

                ps.doFractionalSleep(0.5);
            }
        } else {
            //send one strobe step to the nanoleafs with the next palette color
            int size = colors.size();
            // An empty palette sends nothing and skips the sleep.
            if (size > 0) {
                HSBColor color = colors.get(this.nanoleafMultiColorStrobeIndex % size);
                float fadeTime = fade ? 0.3f : 0.0f;
                ArrayList<HSBColor> cycleColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(cycleColors, fadeTime, effectType);
                this.nanoleafMultiColorStrobeIndex++;
                ps.doFractionalSleep(0.5);
            }
        }
    }

    /**
     * Only colors.get(0) drives the bulbs. Returns the bulb now lit, or 0 after a wrap. Returns -1
     * when no bulb was lit, which makes the next call start over with all bulbs off.
     */
    private int setCycleStrobeLights(final MBLightService ls, final PlayService ps, ArrayList<MBLight> lights, ArrayList<HSBColor> colors, int lastLightIndex, boolean fade, int growIncrements, double speedMultiplier, EffectType effectType, boolean bypassNanoleafs) {
        HSBColor color = colors.get(0);
        float fadeTime = fade ? 0.3f : 0.0f;
        float bipolarBrightness = ls.getMasterBrightness();
        // With 2 increments each sub-step adds half of master brightness: 0.5, then 1.0, each
        // times master.
        if (growIncrements > 1) bipolarBrightness = 1.0f / growIncrements;

        int lightCount = lights != null ? lights.size() : 0;

        //drive the bulbs directly only when there are lights and no entertainment effects
        if (lightCount > 0 && !ps.willPerformEntertainmentEffects() && !bypassNanoleafs) {
            if (lastLightIndex == -1) {
                //upon entering, turn all bulbs off
                ls.setLightsOff(lights, color.hue, 0.0f, true);
            }
            int nextLightIndex = lastLightIndex + 1;
            // An index more than one past the end, for example after the light list shrank, draws
            // nothing and returns -1, which restarts the chain.
            if (nextLightIndex >= lightCount) {
                //wrap around: turn off the last light and ramp up the first
                if (nextLightIndex == lightCount) {
                    if (lightCount > 1) {
                        ls.setLightOff(lights.get(lightCount-1), color, fadeTime);
                        // This compares references, so only the object getHsbOff returns counts as
                        // off. An off color lights nothing and returns -1.
                        if (color != HSBColor.getHsbOff()) {
                            for (int j = 1; j <= growIncrements; j++) {
                                ls.setLightToColor(lights.get(0), color, j * bipolarBrightness * ls.getMasterBrightness(), fadeTime);
                                ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                                ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(nanoleafColors, fadeTime, effectType);
                                // There is no sleep after the last sub-step. The caller's sleep
                                // ends the step.
                                if (j < growIncrements) ps.doFractionalSleep(speedMultiplier);
                            }
                            return 0;
                        }
                    } else {
                        if (growIncrements > 1) {
                            //take growIncrements+1 in order to get to full brightness
                            growIncrements += 1;
                            // Example: 2 increments become 3 steps of 1/3 each, reaching 1/3, 2/3
                            // and 3/3 of master.
                            bipolarBrightness = 1.0f / growIncrements;
                        }
                        //handle single bulb case by toggling ON and OFF on every iteration
                        if (!singleBulbCycleToggle) {
                            // The off step falls through to return -1, so the next call turns all
                            // bulbs off and lights bulb 0 again.
                            ls.setLightOff(lights.get(0), color, fadeTime);
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                        else if (color != HSBColor.getHsbOff()) {
                            for (int j = 0; j <= (growIncrements - 1); j++) {
                                ls.setLightToColor(lights.get(0), color, (j+1) * bipolarBrightness * ls.getMasterBrightness(), fadeTime);
                                ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                                ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(nanoleafColors, fadeTime, effectType);
                                if (j < growIncrements - 1) ps.doFractionalSleep(speedMultiplier);
                            }
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                            return 0;
                        }
                    }
                }
            } else {
                //turn off the previous light and ramp up the next
                if (lastLightIndex >= 0) ls.setLightOff(lights.get(lastLightIndex), color, fadeTime);
                if (color != HSBColor.getHsbOff()) {
                    for (int j = 1; j <= growIncrements; j++) {
                        ls.setLightToColor(lights.get(nextLightIndex), color, j * bipolarBrightness * ls.getMasterBrightness(), fadeTime);
                        ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                        ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(nanoleafColors, fadeTime, effectType);
                        if (j < growIncrements) ps.doFractionalSleep(speedMultiplier);
                    }
                    lastLightIndex = nextLightIndex;
                    return lastLightIndex;
                }
            }
        } else {
            // With entertainment, no bulbs, or bypass, the whole color list goes to the Nanoleaf
            // strobe and -1 is returned.
            ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(colors, fadeTime, effectType);
        }
        return -1;
    }

    /**
     * Colors are taken per light, cycling through the array. Hue is in degrees and saturation and
     * brightness run up to 65535.
     */
    private void setSwirlLights(final MBLightService ls, ArrayList<MBLight> lights, int tick, float hueChange, float fadeTime, HSBColor[] colors) {
        for (int i = 0; i < lights.size(); i++) {
            if (PlayService.abortCurrentActivity) return;

            int h = colors[i % colors.length].hue;
            int s = 65535;
            int b;

            //hues -1 and 501 rotate the hue, any other hue keeps its hue and rotates the brightness
            if (h != -1 && h != 501) {
                // Example: tick 1, light 2, hueChange 90 gives b = 3 * 90 / 360 * 65535 = 49151.
                // Values wrap below 65535.
                b = (int)((tick + i) * hueChange / 360.0f * 65535.0f);
                while (b >= 65535) b = b - 65535;
            } else {
                // Example: tick 1, light 2, hueChange 90 gives h = 270, wrapped below 360.
                h = (int)((tick + i) * hueChange);
                while (h >= 360) h = h - 360;
                b = 65535;
            }
            //hue 500 gets no saturation
            if (h == 500) s = 0;
            HSBColor hb = new HSBColor(h, s, b);
            ls.setLightToColor(lights.get(i), hb, null, fadeTime);
        }
    }

    void runSwirlEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Swirl");
        int skipBeatCount = 4;
        float fadeTime = ps.estimateFadeTime(skipBeatCount);
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        if (lights.size() > 0 || nanoleafLights.size() > 0 || ps.willPerformEntertainmentEffects()) {
            int i = 0;
            // Each step covers 4 beats, so 16 beats gives 4 steps.
            while (i < (e.getBeatCount() / skipBeatCount)) {
                if (e.shouldStopRunning()) return;

                final HSBColor primary = e.getPrimaryColor();

                // The Nanoleaf swirl is sent on every step, before and regardless of the bypass
                // result.
                ls.getNanoleafConnectionManager().performSwirlEffectOnNanoleaf(primary);

                ArrayList<HSBColor> colors = new ArrayList<HSBColor>();
                colors.add(primary);

                boolean bypassNanoleafs = ps.checkAndPerformEntertainmentEffect(EffectType.Swirl, colors, true, null);

                if (!bypassNanoleafs) {
                    HSBColor[] swirlColors = new HSBColor[]{ primary };
                    // The tick runs 0 to 3, and with 90 per tick four steps cover a full 360.
                    setSwirlLights(ls, lights, i % skipBeatCount, 90, fadeTime, swirlColors);
                }

                for (int j = 0; j < skipBeatCount; j++) {
                    // Sleeping one beat at a time lets a stop take effect within a beat.
                    ps.doSleep(1);
                    if (e.shouldStopRunning()) return;
                }

                i++;
            }
        }
    }

    void runBigRoomMixEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Big Room Mix");
        // One mix per 16 beats. 40 beats gives 2 mixes, and the remainder is dropped.
        int loopCount = e.getBeatCount() / 16;
        for (int i = 0; i < loopCount; i++) {
            performBigRoomMix(ls, ps, params, e);
            if (e.shouldStopRunning()) return;
        }
    }

    private void performBigRoomMix(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        float fadeTime = ps.estimateFadeTime(1);

        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleaves = ls.getSelectedNanoleafs(false);
        if (lights.size() > 0 || nanoleaves.size() > 0 || ps.willPerformEntertainmentEffects()) {
            HSBColor primary = e.getPrimaryColor();
            HSBColor secondary = e.getSecondaryColor();

            performQuickFlash(ls, ps, lights, params, e);
            if (e.shouldStopRunning(false, false)) return;

            int lightCount = lights.size();
            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(primary, 0.0, 1.5, 0.0f);
                    ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                    ps.checkAndPerformEntertainmentEffect(EffectType.BigRoomWave, colors, true, null);
                } else if (i == 2) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(secondary, 90.0, 1.5, 0.0f);
                }
                for (int k = 0; k < lightCount && !e.shouldStopRunning(); k++) {
                    // Lights are lit in groups by k % 4, one group per beat: 0, 4, 8 on the first
                    // beat, 1, 5, 9 on the next, and so on.
                    if (k % 4 == i) {
                        if (!ps.willPerformEntertainmentEffects() && k < lightCount) {
                            ls.setLightToColor(lights.get(k), primary, null, fadeTime);
                        }
                    }
                }

                ps.doSleep(1);
            }
            if (e.shouldStopRunning(false, false)) return;
            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(primary, 270.0, 1.5, 0.0f);
                    ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                    boolean bypassNanoleafs = ps.checkAndPerformEntertainmentEffect(EffectType.BigRoomWave, colors, true, null);
                    if (!bypassNanoleafs && lightCount > 0) {
                        final HSBColor finalPrimary = primary;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                performSoftStrobe(ls, ps, e, finalPrimary, 4, 1, true);
                            }
                        };
                        // The soft strobe runs on its own thread so this loop keeps its one-beat
                        // sleeps. Both run at the same time.
                        new Thread(r).start();
                    }
                } else if (i == 1) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(HSBColor.getHsbOff(), 0.0, 1.5, 0.0f);
                } else if (i == 2) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(HSBColor.getHsbOff(), 0.0, 0.5, 0.0f);
                }
                ps.doSleep(1);
            }
            if (e.shouldStopRunning(false, false)) return;

            //reverse colors for split effect
            ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getPrimaryColor(), e.getSecondaryColor()));

            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
                    // The four steps pass the flag pairs (true,false), (true,true), (false,true),
                    // (false,false).
                    ls.getNanoleafConnectionManager().iterateNanoleafSplitEffect(colors, true, false);
                    ps.checkAndPerformEntertainmentEffect(EffectType.Flip, colors, true, null);
                } else if (i == 1) {
                    ls.getNanoleafConnectionManager().iterateNanoleafSplitEffect(colors, true, true);
                    ps.checkAndPerformEntertainmentEffect(EffectType.Flip, colors, true, null);
                } else if (i == 2) {
                    ls.getNanoleafConnectionManager().iterateNanoleafSplitEffect(colors, false, true);
                    ps.checkAndPerformEntertainmentEffect(EffectType.Flip, colors, true, null);
                } else {
                    ls.getNanoleafConnectionManager().iterateNanoleafSplitEffect(colors, false, false);
                    ps.checkAndPerformEntertainmentEffect(EffectType.Flip, colors, true, null);
                }
                for (int j = 0; j < lightCount && !e.shouldStopRunning(); j++) {
                    if (j % 4 == i) {
                        if (!ps.willPerformEntertainmentEffects() && j < lightCount) {
                            ls.setLightOff(lights.get(j), primary, fadeTime);
                        }
                    }
                }
                if (i == 3) {
                    //wait for the fade before turning all lights off, then shorten the beat sleep by that delay
                    int fadeDelay = (int)(fadeTime * 800.0);
                    usleep(fadeDelay);
                    if (!ps.willPerformEntertainmentEffects()) ls.setLightsOff(lights, secondary.hue, 0.0f, true, false, false);
                    ps.doSleep(1, fadeDelay * -1);
                } else {
                    ps.doSleep(1);
                }
            }
        }
    }

    void runQuickFlashEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        Boolean effectChanged = registerLastEffect("Quick Flash");
        int quickFlashBeatCount = 4;
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        // Lights are blanked only when switching in from another effect, so repeated Quick Flash
        // runs don't go dark between them.
        if (effectChanged) ls.setLightsOff(lights, e.getPrimaryColor().hue, 0.0f, false, ps.willPerformEntertainmentEffects(), false);
        // Runs beatCount / 4 flashes, for example 16 beats gives 4.
        for (int i = 1; i <= (e.getBeatCount() / quickFlashBeatCount); i++) {
            performQuickFlash(ls, ps, lights, params, e);
            if (e.shouldStopRunning()) return;
        }
    }

}
