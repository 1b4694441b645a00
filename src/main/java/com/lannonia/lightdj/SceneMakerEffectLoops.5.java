package com.lannonia.lightdj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Each loop plays one effect for the effect's beat count in fixed beat fractions. It checks for a
 * stop only at the start of each step, so a stop request takes effect after the current sleep. A
 * beat count of zero or less runs no steps.
 */
class SceneMakerEffectLoops {

    /**
     * Kept across calls, so a new 3-Pulse run resumes the 8-step cycle where the previous run
     * stopped instead of at step 0.
     */
    private int triPulseIteration = 0;
    /**
     * These three colors are used only by the America loop.
     */
    HSBColor red = new HSBColor(0);
    HSBColor white = new HSBColor(500);
    HSBColor blue = new HSBColor(250);
    /**
     * Kept across calls, so each America run continues the red, white, blue order from the last
     * color shown.
     */
    int americaIteration = 0;
    int confettiIteration = 0;
    int bloomsIteration = 0;
    int beatWaveIteration = 0;


    //// CAULDRON

    void runCauldronLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        // Runs before the first stop check, so it happens even when the effect is stopped at once.
        // Two steps per beat; colors are read again each step, so color changes show mid-run.
        registerLastEffect("Cauldron");

        for (int i = 0; i< effect.getBeatCount() *2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Cauldron, colors, true, null);

            playService.doFractionalSleep(2.0/4.0);
        }
    }



    //// FRONTBACK

    void runFrontBackLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        registerLastEffect("FrontBack");

        for (int i = 0; i< effect.getBeatCount() *2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.FrontBack, colors, true, null);

            playService.doFractionalSleep(2.0/4.0);
        }
    }



    //// CIRCUIT

    void runCircuitLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        // Four quarter-beat steps per beat.
        registerLastEffect("Circuit");

        for (int i = 0; i< effect.getBeatCount() *4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Circuit, colors, true, null);

            playService.doFractionalSleep(1.0/4.0);
        }
    }



    //// EXPLODE

    void runExplodeLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        // One Nanoleaf explode per beat, using only the primary color.
        registerLastEffect("Explode");

        for (int i = 0; i< effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor color = effect.getPrimaryColor();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            nanoleafConnectionManager.performExplodeEffectOnNanoleaf(color);
            playService.doFractionalSleep(1.0);
        }
    }



    //// HIGHLIGHT

    void runHighlightLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Highlight");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor color = effect.getPrimaryColor();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            nanoleafConnectionManager.performHighlightEffectOnNanoleaf(color);
            // Each step sleeps 0.55 of a beat, so a run takes 1.1 times the beat count, e.g. 8
            // beats gives 16 steps lasting 8.8 beats.
            playService.doFractionalSleep(1.1/2.0);
        }
    }



    //// LIGHTNING

    void runLightningLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Lightning");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor color = effect.getPrimaryColor();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            nanoleafConnectionManager.performLightningEffectOnNanoleaf(color);
            playService.doFractionalSleep(1.0/2.0);
        }
    }



    //// 3-PULSE

    void run3PulseLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("3Pulse");

        // Starts false on every call even though triPulseIteration persists, so a run that resumes
        // on a dim or off step passes false until the next pulse step sets it.
        boolean entertainmentEffectTriggered = false;

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor color = effect.getPrimaryColor();
            // Steps 6 and 7 match no case and so neither sleep nor send anything; the 1.5-beat
            // sleep in case 5 covers their time, so one 8-step cycle lasts 5 × 0.5 + 1.5 = 4
            // beats.
            switch(triPulseIteration%8) {
                case 0: case 2: case 4:
                    ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(effect.getPrimaryColor()));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.TriPulse, colors, true, null);
                    // The trigger result decides how the lights are set alongside the
                    // entertainment effect; dim and off steps reuse the value from the most recent
                    // pulse.
                    lightService.setLightsToColor(lightService.getSortedLightArray(false), color, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/2.0);
                    break;
                case 1: case 3:
                    // Brightness 0.1 dims the lights between pulses instead of turning them off.
                    lightService.setLightsToColor(lightService.getSortedLightArray(false), color, 0.1F, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/2.0);
                    break;
                case 5:
                    lightService.setLightsOff(lightService.getSortedLightArray(false), color.hue, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.5);
            }
            triPulseIteration++;
        }
    }



    //// AMERICA

    void runAmericaLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("America");

        HSBColor primaryColor = effect.getPrimaryColor();

        if ((Content.getActivePalette() == null) && (primaryColor.colorKey != 502)) {
            // Without an active palette, force the primary color to key 502
            effect.getPrimaryColor().colorKey = 502;
            effect.getPrimaryColor().hue = 502;
        }

        // Integer division: a beat count of 1 runs no steps, and an odd count drops its last beat.
        for (int i = 0; i < effect.getBeatCount()/2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            lightService.getNanoleafConnectionManager().performAmericaEffectOnNanoleaf();

            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(red));
            boolean entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.America, colors, true, null);

            // The red, white, blue cycle only advances when the entertainment effect did not run,
            // so it pauses rather than skipping colors while that effect is active.
            if (!entertainmentEffectTriggered) {
                ArrayList<MBLight> lightsArray = lightService.getSortedLightArray(false);

                switch(americaIteration%3) {
                    case 0: //RED
                        lightService.setLightsToColor(lightsArray, red, null, 0, true, false, true);
                        break;
                    case 1: //WHITE
                        lightService.setLightsToColor(lightsArray, white, null, 0, true, false, true);
                        break;
                    case 2: //BLUE
                        lightService.setLightsToColor(lightsArray, blue, null, 0, true, false, true);
                        break;
                }
                americaIteration++;
            }

            // The light count is read again on every step, so the step length follows lights added
            // or removed during the run.
            if (lightService.getSortedLightArray(false).size() > 20) {
                playService.doFractionalSleep(4.0);
            } else {
                playService.doFractionalSleep(2.0);
            }
        }
    }



    //// SKETCH

    void runSketchLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        // Four quarter-beat steps per beat, using only the primary color.
        registerLastEffect("sketch");

        for (int i = 0; i< effect.getBeatCount() *4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(effect.getPrimaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Sketch, colors, true, null);

            playService.doFractionalSleep(1.0/4.0);
        }
    }



    //// SCATTER STROBE

    void runScatterStrobeLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("scatterStrobe");

        for (int i = 0; i< effect.getBeatCount() *4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(effect.getPrimaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.ScatterStrobe, colors, true, null);

            playService.doFractionalSleep(1.0/4.0);
        }
    }



    //// DO-SI-DO

    void runDoSiDoLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Do-Si-Do");

        for (int i = 0; i< effect.getBeatCount() *2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.DoSiDo, colors, true, null);

            playService.doFractionalSleep(2.0/4.0);
        }
    }



    //// DOUBLE DRIP

    void runDoubleDripLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        // One step per beat.
        registerLastEffect("Double Drip");

        for (int i = 0; i< effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.DoubleDrip, colors, true, null);

            playService.doFractionalSleep(1.0);
        }
    }



    //// CONFETTI

    void runConfettiLoop(MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Confetti");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            // Alternates colors every half beat; the effect must supply at least two colors, or
            // get(1) throws.
            if (confettiIteration%2 == 0) {
                nanoleafConnectionManager.performConfettiOnNanoleaf(colors.get(0));
            } else {
                nanoleafConnectionManager.performConfettiOnNanoleaf(colors.get(1));
            }

            confettiIteration++;

            playService.doFractionalSleep(1.0/2.0);
        }
    }



    //// BLOOM

    void runBloomsLoop(MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Blooms");

        for (int i = 0; i< effect.getBeatCount() *2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            // Alternates colors every half beat; the effect must supply at least two colors, or
            // get(1) throws.
            if (bloomsIteration%2 == 0) {
                nanoleafConnectionManager.performBloomsOnNanoleaf(colors.get(0));
            } else {
                nanoleafConnectionManager.performBloomsOnNanoleaf(colors.get(1));
            }

            bloomsIteration++;

            playService.doFractionalSleep(1.0/2.0);
        }
    }



    //// BEAT WAVE

    void runBeatWaveLoop(MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Beat Wave");

        for (int i = 0; i< effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            // Four beats on the first color, then four on the second; the effect must supply at
            // least two colors, or get(1) throws.
            if (beatWaveIteration%8 < 4) {
                nanoleafConnectionManager.performBeatWaveOnNanoleaf(colors.get(0));
            } else {
                nanoleafConnectionManager.performBeatWaveOnNanoleaf(colors.get(1));
            }

            beatWaveIteration++;

            playService.doFractionalSleep(1.0);
        }
    }



    //// ROTATION

    void runRotationLoop(MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        registerLastEffect("Rotation");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            // Both the entertainment effect and the Nanoleaf rotation are sent on every step; the
            // trigger result is ignored.
            playService.checkAndPerformEntertainmentEffect(EffectType.Rotation, colors, true, null);
            nanoleafConnectionManager.performRotationOnNanoleaf(colors, null);

            playService.doFractionalSleep(1.0/2.0);
        }
    }



    //// TRANCE

    void runTranceLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        registerLastEffect("trance");

        ArrayList<MBLight> sortedLightArray = lightService.getSortedLightArray(false);

        // Steps last 2 beats, or 4 with more than 20 lights; dividing the beat count by the same
        // value keeps the run length, e.g. 16 beats with 24 lights gives 4 steps of 4 beats.
        // Integer division drops any remainder.
        int beatDuration = 2;
        if (sortedLightArray.size() > 20) {
            beatDuration = 4;
        }
        // The light list is read once before the loop, so the step length and target lights stay
        // fixed for the whole run.
        for (int i = 0; i< effect.getBeatCount() / beatDuration; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            // The shared counter is incremented before it is read, so a counter at 0 shows the
            // secondary color on the first step; the phase also carries over between runs.
            HueEntertainmentHelpers.tranceIteration++;

            ArrayList<HSBColor> currentColors = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            boolean entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.Trance, currentColors, true, null);

            switch (HueEntertainmentHelpers.tranceIteration%2) {
                case 0:
                    lightService.setLightsToColor(sortedLightArray, primaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    break;
                case 1:
                    lightService.setLightsToColor(sortedLightArray, secondaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    break;
            }

            playService.doFractionalSleep(1.0 * beatDuration);
        }
    }




    //// HOUSE

    void runHouseLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        registerLastEffect("house");
        ArrayList<MBLight> sortedLightArray = lightService.getSortedLightArray(false);

        // Local and reset to 0 on every call, so the 16-step pattern always starts at the
        // beginning of the run, unlike the 3-Pulse and America counters.
        int iteration = 0;
        // Off steps reuse the result of the last pulse; it is false until the first pulse on step
        // 0.
        boolean entertainmentEffectTriggered = false;
        for (int i = 0; i< effect.getBeatCount() *4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            // Sixteen quarter-beat steps make one 4-beat bar: primary at steps 0 and 8, secondary
            // at 4, 12 and 14, off at 1, 5, 9, 13 and 15; the other steps hold the current state.
            switch (iteration % 16) {
                case 0:
                case 8:
                    ArrayList<HSBColor> primaryColorArray = new ArrayList<>(Collections.singletonList(primaryColor));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, primaryColorArray, true, null);
                    lightService.setLightsToColor(sortedLightArray, primaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                case 1:
                case 5:
                case 9:
                case 13:
                case 15:
                    lightService.setLightsOff(sortedLightArray, primaryColor.hue, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                case 4:
                case 12:
                case 14:
                    ArrayList<HSBColor> secondaryColorArray = new ArrayList<>(Collections.singletonList(secondaryColor));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, secondaryColorArray, true, null);
                    lightService.setLightsToColor(sortedLightArray, secondaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                // Every branch sleeps a quarter beat, so the run always lasts the beat count no
                // matter which steps act.
                default:
                    playService.doFractionalSleep(1.0/4.0);
            }
            iteration++;
        }
    }



    //// ELECTRO

    void runElectroLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        registerLastEffect("electro");
        ArrayList<MBLight> sortedLightArray = lightService.getSortedLightArray(false);

        int iteration = 0;
        boolean entertainmentEffectTriggered = false;
        for (int i = 0; i< effect.getBeatCount() *4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            // Sixteen quarter-beat steps make one 4-beat bar: primary at steps 0, 3 and 6,
            // secondary at 10 and 12, off at 1, 4, 7, 11 and 13; the other steps hold.
            switch (iteration % 16) {
                case 0:
                case 3:
                case 6:
                    ArrayList<HSBColor> primaryColorArray = new ArrayList<>(Collections.singletonList(primaryColor));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, primaryColorArray, true, null);
                    lightService.setLightsToColor(sortedLightArray, primaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                case 1:
                case 4:
                case 7:
                case 11:
                case 13:
                    lightService.setLightsOff(sortedLightArray, primaryColor.hue, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                case 10:
                case 12:
                    ArrayList<HSBColor> secondaryColorArray = new ArrayList<>(Collections.singletonList(secondaryColor));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, secondaryColorArray, true, null);
                    lightService.setLightsToColor(sortedLightArray, secondaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                default:
                    playService.doFractionalSleep(1.0/4.0);
            }
            iteration++;
        }
    }



    //// TECHNO

    void runTechnoLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        registerLastEffect("techno");
        ArrayList<MBLight> sortedLightArray = lightService.getSortedLightArray(false);

        int iteration = 0;
        boolean entertainmentEffectTriggered = false;
        for (int i = 0; i< effect.getBeatCount() * 4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            // Sixteen quarter-beat steps make one 4-beat bar: primary at steps 0 and 8, secondary
            // at 4 and 12, off at 1, 5, 9 and 13; the other steps hold.
            switch (iteration % 16) {
                case 0:
                case 8:
                    ArrayList<HSBColor> primaryColorArray = new ArrayList<>(Collections.singletonList(primaryColor));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, primaryColorArray, true, null);
                    lightService.setLightsToColor(sortedLightArray, primaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                case 1:
                case 5:
                case 9:
                case 13:
                    lightService.setLightsOff(sortedLightArray, primaryColor.hue, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                case 4:
                case 12:
                    ArrayList<HSBColor> secondaryColorArray = new ArrayList<>(Collections.singletonList(secondaryColor));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, secondaryColorArray, true, null);
                    lightService.setLightsToColor(sortedLightArray, secondaryColor, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/4.0);
                    break;
                default:
                    playService.doFractionalSleep(1.0/4.0);
            }
            iteration++;
        }
    }
}
