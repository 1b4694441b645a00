package com.lannonia.lightdj;
import com.lannonia.lightdj.nanoleaf.NanoleafConstants;
import com.lannonia.lightdj.nanoleaf.NanoleafController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Beat-driven effect loops. The index fields persist between calls, so a loop that runs again
 * continues where it stopped. Each loop rechecks shouldStopRunning() between steps and returns as
 * soon as it is true.
 */
class SceneMakerEffectLoops {
    private int upLightIndex = 0;
    private int downLightIndex = -1;
    private boolean singleBulbCycleToggle = true;
    private int softStrobeLightIndex = 0;

    private void performQuickFlash(MBLightService ls, PlayService ps, ArrayList<MBLight> selectedLights, SceneMakerParameters sp, Effect effect) {
        float fadeTime = ps.estimateFadeTime(2);
        HSBColor secondaryColor = effect.getSecondaryColor();
        HSBColor flashColor = effect.getPrimaryColor();
        int selectedLightCount = selectedLights.size();

        ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
        boolean shouldPerformEntertainmentEffect = ps.checkAndPerformEntertainmentEffect(EffectType.QuickFlash, params, true, null);

        ArrayList<MBLight> randomLights = null;
        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            int[] lightIndexes = get2RandomLights(selectedLightCount);
            randomLights = getLightsForIndexes(selectedLights, lightIndexes);
            ls.setLightsToColor(randomLights, secondaryColor, null, fadeTime, true, false, true);
        }
        ls.setLightsToColor(null, secondaryColor, null, fadeTime, false, true, true);
        ps.doSleep(2, -100);

        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            ls.setLightsToColor(randomLights, flashColor, null, 0f, true, false, true);
        }
        ls.setLightsToColor(null, flashColor, null, 0f, false, true, false);
        usleep(100000);

        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            ls.setLightsToColor(randomLights, secondaryColor, null, 0f, true, false, true);
        }
        ls.setLightsToColor(null, secondaryColor, null, 0f, false, true, false);
        usleep(100000);

        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            ls.setLightsToColor(randomLights, secondaryColor, 0f, fadeTime, true, false, true);
        }
        ls.setLightsOff(null, secondaryColor.hue, fadeTime, false, true, true);
        ps.doSleep(2, -100);
    }

    /**
     * Alternates all selected lights between the two colours every 4 beats, starting from the
     * primary colour after a reset. The step count uses integer division, so 10 beats give 2 steps
     * and the last 2 beats are not played.
     */
    void runCrossFadeEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        boolean resetLights = registerLastEffect("Cross Fade");
        float fadeTime = ps.estimateFadeTime(4);

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        if (resetLights) {
            ls.setLightsToColor(selectedLights, effect.getPrimaryColor(), 0f, 0f, false, true, false);
        }

        for (int step = 1; step <= effect.getBeatCount() / 4; step++) {
            HSBColor secondaryColor = effect.getSecondaryColor();
            HSBColor primaryColor = effect.getPrimaryColor();

            HSBColor themeColor;
            // Because step starts at 1, odd steps fade to the secondary colour and the first step
            // moves away from the primary painted above.
            if ((step % 2) == 1) {
                themeColor = secondaryColor;
            } else {
                themeColor = primaryColor;
            }

            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(secondaryColor, primaryColor));
            boolean shouldPerformEntertainmentEffect = ps.checkAndPerformEntertainmentEffect(EffectType.CrossFade, params, true, null);

            if (themeColor.colorKey != 999) {
                ls.setLightsToColor(selectedLights, themeColor, null, fadeTime, false, shouldPerformEntertainmentEffect, true);
            } else {
                ls.setLightsOff(selectedLights, themeColor.hue, fadeTime, false, shouldPerformEntertainmentEffect, true);
            }
            ps.doSleep(4);

            // The fade is re-estimated after each sleep so that a tempo change affects the next
            // fade.
            fadeTime = ps.estimateFadeTime(4);
        }
    }

    /**
     * One step per beat: an up light and a down light walk through the sorted lights, and each
     * light takes its colour when a walker lands on it. Panels get a wave step on every beat
     * whether or not bulbs are driven.
     */
    void runWaveEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        boolean resetLights = registerLastEffect("Wave");
        float fadeTime = ps.estimateFadeTime(1);
        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();

        HSBColor secondaryColor = effect.getSecondaryColor();
        HSBColor primaryColor = effect.getPrimaryColor();

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);

        int selectedNanoleafCount = ls.getSelectedNanoleafs(false).size();
        int selectedLightCount = selectedLights.size();

        // With no bulbs, no panels and no entertainment effect, the method returns at once without
        // sleeping.
        if ((selectedLightCount > 0) || (selectedNanoleafCount > 0) || shouldPerformEntertainmentEffect) {

            // The indexes restart only when registerLastEffect returns true. Otherwise the fields
            // keep their position from the previous call and the wave carries on from there.
            if (resetLights) {
                upLightIndex = 0;
                // Starting at minus half the count, rounded up, delays the down light by that many
                // steps. With 5 lights, up starts at 0 and down at -3; down first reaches light 0
                // on the fourth step and then stays 3 positions behind up.
                downLightIndex = ((selectedLightCount + 1) / 2) * -1;
            }

            for (int step = 0; step < effect.getBeatCount() / 1; step++) {
                if (effect.shouldStopRunning()) {
                    return;
                }

                // The entertainment groove wave starts once every 8 beats, on steps 0, 8, 16 and
                // so on.
                if ((step % 8) == 0) {
                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ps.checkAndPerformEntertainmentEffect(EffectType.GrooveWave, params, true, null);
                }

                if (shouldPerformEntertainmentEffect || (selectedLightCount <= 0)) {
                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ls.getNanoleafConnectionManager().performWaveEffectOnNanoleaf(params);
                } else {
                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ls.getNanoleafConnectionManager().performWaveEffectOnNanoleaf(params);

                    for (int x = 0; x < selectedLightCount; x++) {
                        // If both indexes point at the same light, the up colour wins through the
                        // else-if.
                        if (selectedLightCount > 1) {
                            if (x == upLightIndex) {
                                int lightCount = selectedLights.size();
                                if (x < lightCount) {
                                    MBLight light = selectedLights.get(x);
                                    if (secondaryColor.colorKey != 999) {
                                        ls.setLightToColor(light, secondaryColor, null, fadeTime);
                                    } else {
                                        ls.setLightOff(light, primaryColor, fadeTime);
                                    }
                                }
                            } else if (x == downLightIndex) {
                                int lightCount = selectedLights.size();
                                if (x < lightCount) {
                                    MBLight light = selectedLights.get(x);
                                    if (primaryColor.colorKey != 999) {
                                        ls.setLightToColor(light, primaryColor, null, fadeTime);
                                    } else {
                                        ls.setLightOff(light, secondaryColor, fadeTime);
                                    }
                                }
                            }
                        } else {
                            // With a single light the toggle flips once per beat, so the bulb
                            // alternates between the two colours. The field keeps that phase
                            // between calls.
                            if (!singleBulbCycleToggle) {
                                int lightCount = selectedLights.size();
                                if (lightCount >= 1) {
                                    MBLight light = selectedLights.get(0);
                                    if (secondaryColor.colorKey != 999) {
                                        ls.setLightToColor(light, secondaryColor, null, fadeTime);
                                    } else {
                                        ls.setLightOff(light, primaryColor, fadeTime);
                                    }
                                }
                            } else {
                                int lightCount = selectedLights.size();
                                if (lightCount >= 1) {
                                    MBLight light = selectedLights.get(0);
                                    if (primaryColor.colorKey != 999) {
                                        ls.setLightToColor(light, primaryColor, null, fadeTime);
                                    } else {
                                        ls.setLightOff(light, secondaryColor, fadeTime);
                                    }
                                }
                            }

                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                    }

                    // Both indexes wrap to 0 at the light count. The >= test also resets an index
                    // that an earlier call with more lights left too large.
                    downLightIndex += 1;
                    if (downLightIndex >= selectedLightCount) {
                        downLightIndex = 0;
                    }

                    upLightIndex += 1;
                    if (upLightIndex >= selectedLightCount) {
                        upLightIndex = 0;
                    }
                }

                ps.doSleep(1);
            }
        }
    }

    /**
     * Each tick lasts half a beat. The first pass colours the lights one by one in the secondary
     * colour and the second pass repaints them in the primary. Without bulbs, or while an
     * entertainment effect runs, each tick only advances the panel and entertainment fill.
     */
    void runFillCycleEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        registerLastEffect("Mental");

        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        for (NanoleafController nanoleafController : ls.getSelectedNanoleafs(false)) {
            nanoleafController.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        // The loop counts half-beat ticks, so 16 beats give 32 ticks. With 3 lights, one secondary
        // pass plus one primary pass takes 6 ticks.
        int totalBeatCount = (int) (effect.getBeatCount() / 0.5);
        int globalLightIndex = 1;

        while (globalLightIndex <= totalBeatCount) {
            int lightCount = selectedLights.size();

            if (shouldPerformEntertainmentEffect || (lightCount <= 0)) {
                if (effect.shouldStopRunning()) {
                    return;
                }

                ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                ls.getNanoleafConnectionManager().iterateNanoleafFillCycle(params, NanoleafConstants.NanoleafFillDirection.LINEAR);

                // The entertainment fill receives the colours in the opposite order to the panel
                // fill.
                ArrayList<HSBColor> paramsSwapped = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
                ps.checkAndPerformEntertainmentEffect(EffectType.FillCycle, paramsSwapped, true, null);

                globalLightIndex++;

                ps.doFractionalSleep(0.5);
            } else {
                HSBColor secondaryColor = effect.getSecondaryColor();
                HSBColor primaryColor = effect.getPrimaryColor();

                for (int x = 0; x < lightCount; x++) {
                    if (globalLightIndex > totalBeatCount) {
                        return;
                    }
                    if (effect.shouldStopRunning()) {
                        return;
                    }

                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ls.getNanoleafConnectionManager().iterateNanoleafFillCycle(params, NanoleafConstants.NanoleafFillDirection.LINEAR);

                    if (x < lightCount) {
                        MBLight light = selectedLights.get(x);
                        if (secondaryColor.colorKey != 999) {
                            ls.setLightToColor(light, secondaryColor, null, 0f);
                        } else {
                            ls.setLightOff(light, primaryColor, 0f);
                        }
                    }
                    globalLightIndex++;

                    ps.doFractionalSleep(0.5);
                }

                for (int x = 0; x < lightCount; x++) {
                    if (effect.shouldStopRunning()) {
                        return;
                    }

                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ls.getNanoleafConnectionManager().iterateNanoleafFillCycle(params, NanoleafConstants.NanoleafFillDirection.LINEAR);

                    if (x < lightCount) {
                        MBLight light = selectedLights.get(x);
                        if (primaryColor.colorKey != 999) {
                            ls.setLightToColor(light, primaryColor, null, 0f);
                        } else {
                            ls.setLightOff(light, secondaryColor, 0f);
                        }
                    }
                    globalLightIndex++;

                    ps.doFractionalSleep(0.5);
                }
            }
        }
    }

    void runSoftStrobeEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        HSBColor colorToUse = null;
        int beatCount = effect.getBeatCount();
        int beatsPerEffect = 2;

        performSoftStrobe(ls, ps, effect, colorToUse, beatCount, beatsPerEffect, false);
    }

    private void performSoftStrobe(MBLightService ls, PlayService ps, Effect effect, HSBColor colorToUse, int beatCount, int beatsPerEffect, boolean excludeNanoleaf) {
        boolean resetLights = registerLastEffect("Soft Strobe");
        float fadeTime = ps.estimateFadeTime(beatsPerEffect);
        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        int lightCount = selectedLights.size();
        int selectedNanoleafCount = ls.getSelectedNanoleafs(false).size();
        // With 16 beats at 2 beats per step this gives 8 steps. A single light gets 4 steps of 4
        // beats each, which is still 16 beats.
        int loopCount = beatCount / beatsPerEffect;

        // A single light also waits out the off phase, so it runs half as many steps
        if (lightCount == 1) {
            loopCount = loopCount / 2;
        }

        HSBColor color;
        if (colorToUse != null) {
            color = colorToUse;
        } else {
            color = effect.getPrimaryColor();
        }

        // Bulbs are driven only when no entertainment effect runs. The panel-only branch below is
        // used when there are neither bulbs nor an entertainment effect.
        if ((lightCount > 0) || shouldPerformEntertainmentEffect) {
            if (resetLights) {
                if (!shouldPerformEntertainmentEffect) {
                    ls.setLightsToColor(selectedLights, color, null, fadeTime, true, false, true);
                }
            }

            for (int step = 1; step <= loopCount; step++) {
                if (effect.shouldStopRunning()) {
                    return;
                }

                HSBColor primaryColor = effect.getPrimaryColor();
                // Without a fixed colour, the strobe follows changes to the primary colour made
                // while it runs.
                if ((colorToUse == null) && (color.colorKey != primaryColor.colorKey)) {
                    color = primaryColor;
                }

                if (excludeNanoleaf == false) {
                    ls.getNanoleafConnectionManager().iterateNanoleafSoftStrobe(effect.getPrimaryColor());
                }
                ArrayList<HSBColor> params = new ArrayList<>();
                params.add(effect.getPrimaryColor());
                ps.checkAndPerformEntertainmentEffect(EffectType.SoftStrobe, params, true, null);
                float sleepFadeTime = ps.estimateFadeTime(beatsPerEffect);
                if (!shouldPerformEntertainmentEffect) {
                    // softStrobeLightIndex persists between calls, so it can exceed a smaller
                    // light list in this call. Without this reset, get() would throw
                    // IndexOutOfBoundsException.
                    if (softStrobeLightIndex >= lightCount) {
                        softStrobeLightIndex = 0;
                    }
                    // The light fades over the step's estimated time while the sleep below runs.
                    // After the sleep it is set back to the colour with no fade.
                    ls.setLightToColor(selectedLights.get(softStrobeLightIndex), color, 0f, sleepFadeTime);
                }

                ps.doSleep(beatsPerEffect);

                if (effect.shouldStopRunning()) {
                    return;
                }

                if (!shouldPerformEntertainmentEffect) {
                    ls.setLightToColor(selectedLights.get(softStrobeLightIndex), color, null, 0f);
                }

                if (lightCount == 1) {
                    ps.doSleep(beatsPerEffect);
                }

                softStrobeLightIndex += 1;
                if (softStrobeLightIndex >= lightCount) {
                    softStrobeLightIndex = 0;
                }
            }
        } else {
            if (selectedNanoleafCount > 0 && (excludeNanoleaf == false)) {
                for (int step = 1; step <= loopCount; step++) {
                    if (effect.shouldStopRunning()) {
                        return;
                    }

                    ArrayList<HSBColor> params = new ArrayList<>();
                    params.add(effect.getPrimaryColor());
                    ps.checkAndPerformEntertainmentEffect(EffectType.SoftStrobe, params, true, null);
                    ls.getNanoleafConnectionManager().iterateNanoleafSoftStrobe(effect.getPrimaryColor());
                    ps.doSleep(beatsPerEffect);
                }
            } else {
                // With nothing to drive, the call pauses once before returning.
                usleep(1000000);
            }
        }
    }

    /**
     * Runs beatCount / 4 steps, each spending 4 beats in performSceneStarBaseEffectV2. The
     * entertainment ascent starts on even steps, which is every 8 beats.
     */
    void runAscentEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        registerLastEffect("Ascent");

        for (int step = 0; step < effect.getBeatCount() / 4; step++) {
            ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            ls.getNanoleafConnectionManager().performAscentEffectOnNanoleaf(params);

            if ((step % 2) == 0) {
                ArrayList<HSBColor> paramsSwapped = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
                ps.checkAndPerformEntertainmentEffect(EffectType.Ascent, paramsSwapped, true, null);
            }

            // A false return means a stop was requested during the step.
            boolean shouldStop = !performSceneStarBaseEffectV2(ls, ps, effect, effect.getPrimaryColor(), effect.getSecondaryColor(), false);
            if (shouldStop) {
                return;
            }
        }
    }

    /**
     * Plays one 4-beat star step: the fan takes 2 beats, the inner pulse 1 and the fade-off 1.
     * Forward fans the outer lights in the secondary colour and then pulses the inner lights in
     * the primary. Reverse pulses the inner lights first in the secondary and then fans outward in
     * the primary. Returns false once the effect should stop.
     */
    private boolean performSceneStarBaseEffectV2(MBLightService ls, PlayService ps, Effect effect, HSBColor primaryColor, HSBColor secondaryColor, boolean isReverseEffect) {
        float estimatedFadeTime = ps.estimateFadeTime(1);
        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();
        int selectedLightCount = selectedLights.size();
        // With no bulbs, or while an entertainment effect runs, the step still sleeps the full 4
        // beats so the caller keeps its timing.
        if ((selectedLightCount <= 0) || shouldPerformEntertainmentEffect) {
            ps.doSleep(4);
            return !effect.shouldStopRunning();
        }

        // Lights up to outerLeftRangeMax form the left fan, lights from outerRightRangeMax on
        // form the right fan, and the lights in between are the inner group
        int outerLeftRangeMax = (selectedLightCount / 2) - 2;
        // Lights up to outerLeftRangeMax form the left fan and lights from outerRightRangeMax on
        // form the right fan. With 8 lights that is left 0..2, inner 3..4, right 5..7; with 9
        // lights it is left 0..2, inner 3..5, right 6..8. Both fans always get the same number of
        // lights, which performFan relies on.
        int outerRightRangeMax = (selectedLightCount % 2) == 0 ? 2 : 3;
        outerRightRangeMax += outerLeftRangeMax + 1;

        // Below 6 lights the bounds come from this table: 5 lights split 2/1/2, 4 split 1/2/1, 3
        // split 1/1/1, and 2 or fewer leave both fans empty with every light inner.
        if (selectedLightCount < 6) {
            switch (selectedLightCount) {
                case 5:
                    outerLeftRangeMax = 1;
                    outerRightRangeMax = 3;
                    break;
                case 4:
                    outerLeftRangeMax = 0;
                    outerRightRangeMax = 3;
                    break;
                case 3:
                    outerLeftRangeMax = 0;
                    outerRightRangeMax = 2;
                    break;
                case 2:
                    outerLeftRangeMax = -1;
                    outerRightRangeMax = 2;
                    break;
                default:
                    outerLeftRangeMax = -1;
                    outerRightRangeMax = 1;
            }
        }

        ArrayList<MBLight> outerLeftLights = new ArrayList<MBLight>();
        ArrayList<MBLight> outerRightLights = new ArrayList<MBLight>();
        ArrayList<MBLight> innerLights = new ArrayList<MBLight>();
        for (int lightIndex = 0; lightIndex < selectedLightCount; lightIndex++) {
            if (lightIndex <= outerLeftRangeMax) {
                outerLeftLights.add(selectedLights.get(lightIndex));
            } else if (lightIndex >= outerRightRangeMax) {
                outerRightLights.add(selectedLights.get(lightIndex));
            } else {
                innerLights.add(selectedLights.get(lightIndex));
            }
        }
        // The right fan is reversed so index i of both fans names a mirrored pair. With 8 lights
        // the pairs are (0,7), (1,6) and (2,5), outermost first.
        Collections.reverse(outerRightLights);

        if (isReverseEffect) {
            performInnerPulse(ls, innerLights, estimatedFadeTime, secondaryColor);
            ps.doSleep(1);

            if (effect.shouldStopRunning()) {
                return false;
            }

            // The fans are empty with 2 or fewer lights. The 2-beat sleep keeps the step as long
            // as a fan would take.
            if ((outerLeftLights.size() > 0) && (outerRightLights.size() > 0)) {
                performFan(ls, ps, outerLeftLights, outerRightLights, 2 * estimatedFadeTime, primaryColor, isReverseEffect);
            } else {
                ps.doSleep(2);
            }

            if (effect.shouldStopRunning()) {
                return false;
            }

            fadeOffSceneStarEffect(ls, innerLights, outerLeftLights, outerRightLights, estimatedFadeTime, secondaryColor, primaryColor, isReverseEffect);

        } else {
            if ((outerLeftLights.size() > 0) && (outerRightLights.size() > 0)) {
                performFan(ls, ps, outerLeftLights, outerRightLights, 2 * estimatedFadeTime, secondaryColor, isReverseEffect);
            } else {
                ps.doSleep(2);
            }

            if (effect.shouldStopRunning()) {
                return false;
            }

            performInnerPulse(ls, innerLights, estimatedFadeTime, primaryColor);
            ps.doSleep(1);

            if (effect.shouldStopRunning()) {
                return false;
            }

            fadeOffSceneStarEffect(ls, innerLights, outerLeftLights, outerRightLights, estimatedFadeTime, primaryColor, secondaryColor, isReverseEffect);
        }

        ps.doSleep(1);

        return !effect.shouldStopRunning();
    }

    private void fadeOffSceneStarEffect(MBLightService ls, ArrayList<MBLight> innerLights, ArrayList<MBLight> outerLeftLights, ArrayList<MBLight> outerRightLights, float estimatedFadeTime, HSBColor innerLightColor, HSBColor outerLightColor, boolean reverseEffect) {
        // Forward fades the inner lights over twice the estimate and the fans over one estimate;
        // reverse swaps the two.
        float multiplier = reverseEffect ? 1 : 2;
        float innerFadeTime = multiplier * estimatedFadeTime;
        for (int lightIndex = 0; lightIndex < innerLights.size(); lightIndex++) {
            ls.setLightOff(innerLights.get(lightIndex), innerLightColor, innerFadeTime);
        }
        multiplier = reverseEffect ? 2 : 1;
        estimatedFadeTime = multiplier * estimatedFadeTime;
        for (int lightIndex = 0; lightIndex < outerLeftLights.size(); lightIndex++) {
            ls.setLightOff(outerLeftLights.get(lightIndex), outerLightColor, estimatedFadeTime);
        }
        for (int lightIndex = 0; lightIndex < outerRightLights.size(); lightIndex++) {
            ls.setLightOff(outerRightLights.get(lightIndex), outerLightColor, estimatedFadeTime);
        }
    }

    private void performInnerPulse(MBLightService ls, ArrayList<MBLight> innerLights, float estimatedFadeTime, HSBColor innerLightColor) {
        for (int lightIndex = 0; lightIndex < innerLights.size(); lightIndex++) {
            ls.setLightToColor(innerLights.get(lightIndex), innerLightColor, null, estimatedFadeTime);
        }
    }

    /**
     * Lights one mirrored pair at a time. Forward runs from the outermost pair inward and reverse
     * from the innermost pair outward. It needs at least one left light and at least as many right
     * lights; both callers check that neither fan is empty.
     */
    private void performFan(MBLightService ls, PlayService ps, ArrayList<MBLight> outerLeftLights, ArrayList<MBLight> outerRightLights, float estimatedFadeTime, HSBColor outerLightColor, boolean reverseEffect) {
        // Callers pass twice the beat estimate, so halving gives each light a one-beat fade.
        estimatedFadeTime *= 0.5;
        int leftLightCount = outerLeftLights.size();
        // The per-pair sleeps add up to 2.0 whatever the count, so 3 pairs sleep 2/3 each. This
        // matches the doSleep(2) used when the fans are empty.
        float sleepFraction = 2.0F / leftLightCount;
        for (int lightIndex = 0; lightIndex < leftLightCount; lightIndex++) {
            if (reverseEffect) {
                int index = (leftLightCount - 1) - lightIndex;
                ls.setLightToColor(outerLeftLights.get(index), outerLightColor, null, estimatedFadeTime);
                ls.setLightToColor(outerRightLights.get(index), outerLightColor, null, estimatedFadeTime);
                ps.doFractionalSleep(sleepFraction);
            } else {
                ls.setLightToColor(outerLeftLights.get(lightIndex), outerLightColor, null, estimatedFadeTime);
                ls.setLightToColor(outerRightLights.get(lightIndex), outerLightColor, null, estimatedFadeTime);
                ps.doFractionalSleep(sleepFraction);
            }
        }
    }
}
