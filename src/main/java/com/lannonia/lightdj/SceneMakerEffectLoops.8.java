package com.lannonia.lightdj;
import com.lannonia.lightdj.nanoleaf.NanoleafConstants;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class SceneMakerEffectLoops {
    /**
     * Persists between calls to runPaletteSplitLoop and is reset only when a different effect was
     * last registered, so repeated runs continue through the palette instead of restarting at the
     * first color.
     */
    int colorIteration = 0;

    void runFillFromInsideLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("FillFromInside");

        // Two half-beat steps per beat. The stop check runs before each step, so a stop takes
        // effect within half a beat.
        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning()) return;

            ArrayList<HSBColor> colors = effect.getColors();

            lightService.getNanoleafConnectionManager()
                    .iterateNanoleafFillCycle(colors, NanoleafConstants.NanoleafFillDirection.RADIAL_FROM_INSIDE);
            playService.doFractionalSleep(0.5);
        }
    }

    void runFillFromOutsideLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("FillFromOutside");

        for (int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) return;

            ArrayList<HSBColor> colors = effect.getColors();
            lightService.getNanoleafConnectionManager()
                    .iterateNanoleafFillCycle(colors, NanoleafConstants.NanoleafFillDirection.RADIAL_FROM_OUTSIDE);
            playService.doFractionalSleep(0.5);
        }
    }

    void runBeaconLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("Beacon");

        for (int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) return;

            // Only the local reference is replaced when a random entry is found. The effect's
            // palette is left as it is.
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            // A random color in the palette switches the whole beacon to the rainbow palette
            for (HSBColor color : colors) {
                if (color.random) {
                    colors = Content.rainbowPalette.getColors();
                    break;
                }
            }
            playService.checkAndPerformEntertainmentEffect(EffectType.Beacon, colors, true, null);

            lightService.getNanoleafConnectionManager().performRotationOnNanoleaf(colors, 30.0);
            playService.doFractionalSleep(0.5);
        }
    }

    void runPaletteSplitLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        boolean isNewEffect = registerLastEffect("PaletteSplit");

        if (isNewEffect) colorIteration = 0;

        // With entertainment effects running, each step lasts one beat; otherwise each step lasts
        // two beats and there are half as many steps. For example, 8 beats gives 8 one-beat steps
        // or 4 two-beat steps. The division rounds down, so 7 beats with a multiplier of 2 gives 3
        // steps.
        int beatMultiplier = playService.willPerformEntertainmentEffects() ? 1 : 2;

        for (int i = 0; i < effect.getBeatCount() / beatMultiplier; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.PaletteSplit, colors, false, null);

            HSBColor colorOne, colorTwo;

            // Odd steps swap the pair, so the two halves trade colors on every step.
            if (i % 2 == 0) {
                // colorIteration grows without bound, and trueMod folds it into the palette range.
                // The palette must hold at least one color for get to succeed; with exactly one
                // color, colorOne and colorTwo are the same.
                colorOne = colors.get(HueEntertainmentHelpers.trueMod(colorIteration, colors.size()));
                colorTwo = colors.get(HueEntertainmentHelpers.trueMod(colorIteration + 1, colors.size()));
            } else {
                colorOne = colors.get(HueEntertainmentHelpers.trueMod(colorIteration + 1, colors.size()));
                colorTwo = colors.get(HueEntertainmentHelpers.trueMod(colorIteration, colors.size()));
            }

            switch (i % 4) {
                case 0:
                    // On the first step of a new effect the split is sent once with both flags
                    // true, then again 40000 later with the real flags. The first sleep below is
                    // passed -40 to make up for that extra pause.
                    if (isNewEffect) {
                        ArrayList<HSBColor> resetColors = new ArrayList<>(Arrays.asList(colorTwo, colorOne));
                        lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(resetColors, true, true);

                        usleep(40000);
                    }
                    ArrayList<HSBColor> newColors = new ArrayList<>(Arrays.asList(colorTwo, colorOne));
                    lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(newColors, true, false);
                    break;
                case 1:
                    ArrayList<HSBColor> secondColors = new ArrayList<>(Arrays.asList(colorOne, colorTwo));
                    lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(secondColors, true, true);

                    break;
                case 2:
                    ArrayList<HSBColor> thirdColors = new ArrayList<>(Arrays.asList(colorTwo, colorOne));
                    lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(thirdColors, false, true);
                    break;
                case 3:
                    ArrayList<HSBColor> fourthColors = new ArrayList<>(Arrays.asList(colorOne, colorTwo));
                    lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(fourthColors, true, true);
                    // Moves to the next color pair only after a full four-step cycle. A palette of
                    // 3 therefore repeats its pairs every 12 steps.
                    colorIteration += 1;
                    break;
            }
            if (isNewEffect) {
                isNewEffect = false;
                playService.doSleep(beatMultiplier, -40);
            } else {
                playService.doSleep(beatMultiplier);
            }
        }
    }

    void runThreeStageStrobeModLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        boolean isNewEffect = registerLastEffect("ThreeStageStrobeMod");

        if (isNewEffect) {
            // These counters are static and shared by all three ThreeStage loops, so they are
            // reset only on a change of effect. The color counter advances only on the two palette
            // steps of each four, and the other counter advances on every step. After 8 steps they
            // are 4 and 8.
            NanoleafHelpers.threeStageColorModIteration = 0;
            NanoleafHelpers.threeStageModIteration = 0;
        }

        // Built once per call and used on steps 2 and 3 of every four.
        ArrayList<HSBColor> offColors = new ArrayList<>(Collections.singletonList(HSBColor.getHsbOff()));

        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning(true)) return;

            // Palette colors on the first two of every four half-beats, off on the other two
            ArrayList<HSBColor> colors;
            switch (i%4) {
                case 0:
                case 1:
                    colors = effect.getPalette().getColors();
                    break;
                default:
                    colors = offColors;
            }

            playService.checkAndPerformEntertainmentEffect(EffectType.ThreeStageStrobeMod, colors, false, null);

            lightService.getNanoleafConnectionManager().iterateThreeStageEffect(
                    colors, EffectType.ThreeStageStrobeMod);

            if (((i % 4) == 0) || ((i % 4) == 1)) NanoleafHelpers.threeStageColorModIteration += 1;

            NanoleafHelpers.threeStageModIteration += 1;
            playService.doFractionalSleep(0.5);
        }
    }

    void runThreeStageFadeModLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        boolean isNewEffect = registerLastEffect("ThreeStageFadeMod");

        if (isNewEffect) {
            NanoleafHelpers.threeStageColorModIteration = 0;
            NanoleafHelpers.threeStageModIteration = 0;
        }

        ArrayList<HSBColor> offColors = new ArrayList<>(Collections.singletonList(HSBColor.getHsbOff()));

        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors;
            switch (i%4) {
                case 0:
                case 1:
                    colors = effect.getPalette().getColors();
                    break;
                default: colors = offColors;
            }

            playService.checkAndPerformEntertainmentEffect(EffectType.ThreeStageFadeMod, colors, false, null);

            lightService.getNanoleafConnectionManager().iterateThreeStageEffect(
                    colors, EffectType.ThreeStageFadeMod);

            if (((i % 4) == 0) || ((i % 4) == 1)) NanoleafHelpers.threeStageColorModIteration += 1;

            NanoleafHelpers.threeStageModIteration += 1;
            playService.doFractionalSleep(0.5);
        }
    }

    void runThreeStageFlareModLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        boolean isNewEffect = registerLastEffect("ThreeStageFlareMod");

        if (isNewEffect) {
            NanoleafHelpers.threeStageColorModIteration = 0;
            NanoleafHelpers.threeStageModIteration = 0;
        }

        ArrayList<HSBColor> offColors = new ArrayList<>(Collections.singletonList(HSBColor.getHsbOff()));

        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors;
            switch (i%4) {
                case 0:
                case 1:
                    colors = effect.getPalette().getColors();
                    break;
                default: colors = offColors;
            }

            playService.checkAndPerformEntertainmentEffect(EffectType.ThreeStageFlareMod, colors, false, null);

            lightService.getNanoleafConnectionManager().iterateThreeStageEffect(
                    colors, EffectType.ThreeStageFlareMod);

            if (((i % 4) == 0) || ((i % 4) == 1)) NanoleafHelpers.threeStageColorModIteration += 1;

            NanoleafHelpers.threeStageModIteration += 1;
            playService.doFractionalSleep(0.5);
        }
    }

    void runDoubleFillStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("DoubleFillStrobe");

        // Four quarter-beat steps per beat. Steps 0 and 2 flash and steps 1 and 3 go off, giving
        // two flashes per beat. The color index i / 4 is the beat number wrapped to the palette:
        // with 3 colors, i = 13 is beat 3 and uses color 0.
        int stepCount = effect.getBeatCount() * 4;
        for (int i = 0; i < stepCount; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getPalette().getColors();

            playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFillStrobe, colors, false, null);

            int modI = HueEntertainmentHelpers.trueMod(i, 4);
            HSBColor color = colors.get(HueEntertainmentHelpers.trueMod(i / 4, colors.size()));

            if ((modI == 0) || (modI == 2)) {
                lightService.setNanoleafsToColor(color, null, 0F, true);
            } else {
                lightService.setNanoleafsOff(0F, true);
            }
            playService.doFractionalSleep(0.25);
        }
    }

    void runRotatingHalfsLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("RotatingHalfs");

        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) return;

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.RotatingHalfs, colors, true, null);
            // One step per beat. This loop drives only the entertainment effect and sends nothing
            // to the Nanoleafs.
            playService.doFractionalSleep(1);
        }
    }

    void runPopcornLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        boolean isNewEffect = registerLastEffect("Popcorn");

        ArrayList<HSBColor> colors = effect.getColors();

        // A new effect first sets every Nanoleaf to the first color, which requires a non-empty
        // color list, and the pops then land on that background.
        if (isNewEffect) {
            lightService.setNanoleafsToColor(colors.get(0), null, 0F, false);
        }

        for(int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> popcornColors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.Popcorn, popcornColors, false, null);
            lightService.getNanoleafConnectionManager().iteratePopcornEffect(popcornColors);
            playService.doFractionalSleep(0.5);
        }
    }

    void runDoubleScatterStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("DoubleScatterStrobe");

        for (int i = 0; i < effect.getBeatCount() * 4; i++) {
            if (effect.shouldStopRunning(true)) return;
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.DoubleScatterStrobe, colors, false, null);

            int modI = i % 4;
            if ((modI == 0) || (modI == 2)) {
                // Same timing and color choice as the fill strobe, but each flash goes through the
                // cycle strobe with a single color.
                HSBColor color = colors.get(HueEntertainmentHelpers.trueMod(i / 4, colors.size()));
                ArrayList<HSBColor> newColors = new ArrayList<>(Collections.singletonList(color));
                lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(
                        newColors, 0f, EffectType.DoubleScatterStrobe);
            } else {
                lightService.setNanoleafsOff(0F, false);
            }
            playService.doFractionalSleep(0.25);
        }
    }

    void runDoubleStrobeCycleLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("DoubleStrobeCycle");

        for (int i = 0; i < effect.getBeatCount() * 4; i++) {
            if (effect.shouldStopRunning(true)) return;
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.DoubleStrobeCycle, colors, false, null);

            int modI = i % 4;
            if ((modI == 0) || (modI == 2)) {
                HSBColor color = colors.get(HueEntertainmentHelpers.trueMod(i / 4, colors.size()));
                ArrayList<HSBColor> newColors = new ArrayList<>(Collections.singletonList(color));
                lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(newColors, 0f, EffectType.DoubleStrobeCycle);
            } else {
                lightService.setNanoleafsOff(0F, false);
            }
            playService.doFractionalSleep(0.25);
        }
    }

    void runBrtSinStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("BrtSinStrobe");

        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BrtSinStrobe, colors, false, null);

            lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(
                    colors, 0f, EffectType.BrtSinStrobe);
            playService.doFractionalSleep(0.5);
        }
    }

    void runBrtSinScatterLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("BrtSinScatter");

        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BrtSinScatter, colors, false, null);

            lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(
                    colors, 0f, EffectType.BrtSinScatter);
            playService.doFractionalSleep(0.5);
        }
    }

    void runSMStudioLightLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect, RecordedEffectType note, boolean everyBeat) {
        registerLastEffect("SMStudioLight");

        int sleepCount = Content.getStudioBeatSMLength(note);

        // Either fire on every beat, or once per studio effect length
        int actualSleepCount0 = everyBeat ? 1 : sleepCount;
        // In the per-beat case there is one spike per beat with a one-beat sleep. Otherwise the
        // count is rounded up: 8 beats with a length of 3 gives 3 spikes and 9 beats of sleep. The
        // length must be positive for this division.
        int actualSleepCount1 = everyBeat ? effect.getBeatCount() : (int) Math.ceil((double) effect.getBeatCount() / sleepCount);

        for (int i = 0; i < actualSleepCount1; i++) {
            if (effect.shouldStopRunning(true)) return;
            HSBColor hsbColor = effect.getPrimaryColor();
            // A null primary color skips the spike, but the sleep still runs, so the loop keeps
            // its timing.
            if (hsbColor != null) {
                // Both helpers pick a new color for index 0 before each spike, so consecutive
                // spikes can differ.
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                NanoleafHelpers.pickNewRandomColorForIndex(0);
                playService.getActiveEffectController().getAePlayer().playRandomStudioSpike(hsbColor, note, RecordEffectsMode.SINGLE, null, false);
            }

            playService.doSleep(actualSleepCount0);
        }
    }

    void runSMStudioFillLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect, RecordedEffectType note) {
        registerLastEffect("SMStudioFill");

        int sleepCount = Content.getStudioBeatSMLength(note);
        int tempSleepCount = (int) Math.ceil((double) effect.getBeatCount() / sleepCount);

        for (int i = 0; i < tempSleepCount; i++) {
            if (effect.shouldStopRunning(true)) return;
            HSBColor color = effect.getPrimaryColor();

            if (color != null) {
                playService.getActiveEffectController().getAePlayer().playRandomStudioSpike(color, note, RecordEffectsMode.SINGLE, Area.Predefine.All, true);
                // Flash the Nanoleafs, then fade them out over the effect length without blocking the loop
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        float fadeTime = playService.estimateFadeTime(sleepCount);
                        lightService.setNanoleafsToColor(color, null, 0F, true);
                        usleep(80000);
                        lightService.setNanoleafsOff(fadeTime, true);
                    }
                };
                // A new thread is started for every spike, and none of them is joined.
                Thread thread = new Thread(runnable);
                thread.start();

                // This sleep is inside the null check, so when the color is null an iteration
                // returns immediately and the remaining iterations pass without waiting.
                playService.doSleep(sleepCount);
            }
        }
    }

    void runTwoCornersLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("TwoCorners");

        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) return;

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.TwoCorners, colors, true, null);
            playService.doFractionalSleep(1);
        }
    }

    void runThreeStrobeAndFadeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("ThreeStrobeAndFade");

        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getColors();
            // Eight-beat cycle. Beats 0 to 3 run the stage numbered by trueModI, and beats 4 to 7
            // only wait. Every branch sleeps one beat, so the total time matches the beat count.
            int trueModI = HueEntertainmentHelpers.trueMod(i, 8);
            switch (trueModI) {
                case 0:
                case 1:
                case 2:
                case 3:
                    playService.checkAndPerformEntertainmentEffect(EffectType.ThreeStrobeAndFade, colors, false, null);
                    lightService.getNanoleafConnectionManager().iterateThreeStrobeAndFadeEffect(
                            colors, trueModI);
                    playService.doFractionalSleep(1);
                    break;
                default:
                    playService.doFractionalSleep(1);
            }


        }
    }

    void runFlareAndBreakLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        boolean isNewEffect = registerLastEffect("FlareAndBreak");

        if (isNewEffect) {
            // A new effect starts from dark, so the first flare is not mixed with what earlier
            // effects left on the panels.
            lightService.setNanoleafsOff(0f, false);
        }

        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            // Four-beat cycle. Only beats 0 and 3 act, receiving stage 0 or 3, and beats 1 and 2
            // rest for one beat each.
            int trueModI = HueEntertainmentHelpers.trueMod(i, 4);

            switch (trueModI) {
                case 0:
                case 3:
                    playService.checkAndPerformEntertainmentEffect(EffectType.FlareAndBreak, colors, false, null);
                    lightService.getNanoleafConnectionManager().iterateFlareAndBreakEffect(
                            colors, trueModI);
                    playService.doFractionalSleep(1);
                    break;
                default:
                    playService.doFractionalSleep(1);
            }
        }
    }
}
