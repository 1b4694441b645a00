package com.lannonia.lightdj;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Beat-synced effect loops. Every loop checks the effect's stop flag at the top of each step, and
 * a stop ends the loop at once. Colours are read again on every step, so a colour change on the
 * effect shows from the next step.
 */
class SceneMakerEffectLoops {
    /**
     * Java passes this by value, so setCycleStrobeLights cannot change this field through its
     * argument. Only code that assigns the field itself can move it off -1.
     */
    private int lastLightIndex = -1;
    /**
     * One shared single-colour list holding the off colour. It is handed to the entertainment call
     * on TechnoStrobe's off steps instead of building a new list each time.
     */
    private ArrayList<HSBColor> heOff = new ArrayList<>(Collections.singletonList(HSBColor.getHsbOff()));

    /**
     * Runs a 16-step pattern with four 0.25 sleeps per beat, so the sleeps add up to
     * getBeatCount(). For example, 8 beats give 32 steps, which is two full patterns. A beat count
     * of zero or less runs no steps.
     */
    void runDubstepLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("dubstep");
        ArrayList<MBLight> lightArray=lightService.getSortedLightArray(false);
        // Off steps reuse the value from the most recent colour step. Step 0 of each pattern is
        // always a colour step, so the initial false is never used by an off step.
        boolean entertainmentLockReleased = false;

        // i and counter rise together. The step within the 16-step pattern is counter % 16.
        for (int i=0, counter=0; i<effect.getBeatCount() * 4; i++, counter++){
            if (effect.shouldStopRunning()){
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            // Primary flashes on steps 0, 2, 8 and 10 and secondary on 4 and 12. The lights turn
            // off on 1, 3, 5, 9, 11 and 13. Steps 6, 7, 14 and 15 only sleep, so whatever was last
            // set stays on.
            switch (counter % 16) {
                case 0:
                case 2:
                case 8:
                case 10:
                    ArrayList<HSBColor> heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    // The entertainment effect runs before the light update because its result is
                    // passed on to setLightsToColor and to the following off steps.
                    entertainmentLockReleased = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, heColor, true, null);
                    lightService.setLightsToColor(lightArray, primaryColor, null, 0.0f, false, entertainmentLockReleased, true);
                    // Every branch sleeps the same 0.25, so the step count alone sets the loop's
                    // length.
                    playService.doFractionalSleep(0.25);
                    break;
                case 4:
                case 12:
                    heColor = new ArrayList<>(Collections.singletonList(secondaryColor));
                    entertainmentLockReleased = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, heColor, true, null);
                    lightService.setLightsToColor(lightArray, secondaryColor, null, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                case 1:
                case 3:
                case 5:
                case 9:
                case 11:
                case 13:
                    // The hue is taken from the primary colour, even when the step before showed
                    // the secondary colour.
                    lightService.setLightsOff(lightArray, primaryColor.hue, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                default:
                    playService.doFractionalSleep(0.25);
                    break;
            }
        }
    }

    /**
     * Same 16-step, 0.25-sleep layout as the dubstep loop, with a sparser pattern. Primary on 0,
     * primary with 0.1f in place of null on 2, primary on 6, secondary on 12. Every other step
     * only sleeps.
     */
    void runDAndBLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("dandb");
        ArrayList<MBLight> lightArray=lightService.getSortedLightArray(false);
        boolean entertainmentLockReleased = false;

        for (int i=0, counter=0; i<effect.getBeatCount() * 4; i++, counter++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            switch (counter%16) {
                case 0:
                    ArrayList<HSBColor> heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    entertainmentLockReleased = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, heColor, true, null);
                    lightService.setLightsToColor(lightArray, primaryColor, null, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                case 2:
                    // There is no entertainment call here, so this step uses the lock value
                    // returned on step 0.
                    lightService.setLightsToColor(lightArray, primaryColor, 0.1f, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                case 6:
                    heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    // Steps 6 and 12 use BeatPulse4, while step 0 uses BeatPulse1.
                    entertainmentLockReleased = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse4, heColor, true, null);
                    lightService.setLightsToColor(lightArray, primaryColor, null, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                case 12:
                    heColor = new ArrayList<>(Collections.singletonList(secondaryColor));
                    entertainmentLockReleased = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse4, heColor, true, null);
                    lightService.setLightsToColor(lightArray, secondaryColor, null, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                default:
                    playService.doFractionalSleep(0.25);
                    break;
            }
        }
    }

    /**
     * One Nanoleaf call per beat, with a sleep of 1 after each.
     */
    void runZinLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Zin");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performZinOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(1);
        }
    }

    void runZoutLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Zout");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performZoutOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(1);
        }
    }

    void runScanLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Scan");
        // Integer division gives one iteration per four beats, each followed by a sleep of 4. For
        // example, 6 beats run one iteration and sleep 4, and a beat count under 4 runs nothing.
        // The Pong, Rivers and Rainfall loops share this shape.
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performScanOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(4);
        }
    }

    void runPongLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Pong");
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performPongOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(4);
        }
    }

    void runRiversLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Rivers");
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performRiversOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(4);
        }
    }

    void runRainfallLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Rainfall");
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performRainOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(4);
        }
    }

    /**
     * The palette is read again on each beat, and the same list goes to both the entertainment
     * call and the Nanoleaf call. The Trail and Fill loops share this shape. These loops and the
     * ones below call shouldStopRunning(true), while the loops above call it with no argument.
     */
    void runPaletteStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("PaletteStrobe");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.PaletteStrobe, colors, false, null);
            lightService.getNanoleafConnectionManager().performPaletteStrobeOnNanoleaf(colors);
            playService.doFractionalSleep(1);
        }
    }

    void runPaletteTrailLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("PaletteTrail");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.PaletteTrail, colors, false, null);
            lightService.getNanoleafConnectionManager().performPaletteTrailOnNanoleaf(colors);
            playService.doFractionalSleep(1);
        }
    }

    void runPaletteFillLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("PaletteFill");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.PaletteFill, colors, false, null);
            lightService.getNanoleafConnectionManager().performPaletteFillOnNanoleaf(colors);
            playService.doFractionalSleep(1);
        }
    }

    /**
     * Beat-rate cycle loop: one setCycleStrobeLights call and a sleep of 1 per beat. The Fade and
     * Scatter variants below differ only in the effect type and the boolean passed, which is true
     * for the Fade variants.
     */
    void runBLStrobeCycleLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("BLStrobeCycle");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLStrobeCycle, colors, false, null);
            // The entertainment call for the beat comes before the light cycle.
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 1, 1, EffectType.BLStrobeCycle, true);
            playService.doFractionalSleep(1);
        }
    }

    void runBLGrowCycleLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        // The grow and hue iterations are reset only when registerLastEffect returns true.
        // Otherwise the counters are left as they are.
        if (registerLastEffect("BLGrowCycle")) {
            HueEntertainmentHelpers.setGrowIteration(0);
            HueEntertainmentHelpers.resetAllHueIterations();
        }
        // Grow variants run two steps per beat with a 0.5 sleep, so the sleeps still add up to
        // getBeatCount(). For example, 4 beats give 8 steps. These loops pass 2 to
        // setCycleStrobeLights where the one-step-per-beat loops pass 1.
        for (int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLGrowCycle, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 2, 1, EffectType.BLGrowCycle, true);
            playService.doFractionalSleep(0.5);
        }
    }

    void runBLFadeCycleLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("BLFadeCycle");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLFadeCycle, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, true, 1, 1, EffectType.BLFadeCycle, true);
            playService.doFractionalSleep(1);
        }
    }

    void runScatterFillLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("ScatterFill");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.ScatterFill, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 1, 1, EffectType.ScatterFill, true);
            playService.doFractionalSleep(1);
        }
    }

    void runScatterFadeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("ScatterFade");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.ScatterFade, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, true, 1, 1, EffectType.ScatterFade, true);
            playService.doFractionalSleep(1);
        }
    }

    void runScatterGrowLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        // Same conditional reset of the grow and hue iterations as BLGrowCycle.
        if (registerLastEffect("ScatterGrow")) {
            HueEntertainmentHelpers.setGrowIteration(0);
            HueEntertainmentHelpers.resetAllHueIterations();
        }
        for (int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.ScatterGrow, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 2, 1, EffectType.ScatterGrow, true);
            playService.doFractionalSleep(0.5);
        }
    }

    void runBLScatterFadeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("BLScatterFade");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLScatterFade, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, true, 1, 1, EffectType.BLScatterFade, true);
            playService.doFractionalSleep(1);
        }
    }

    void runBLScatterStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("BLScatterStrobe");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLScatterStrobe, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 1, 1, EffectType.BLScatterStrobe, true);
            playService.doFractionalSleep(1);
        }
    }

    void runBLScatterGrowLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        // Same conditional reset of the grow and hue iterations as the other grow loops.
        if (registerLastEffect("BLScatterGrow")) {
            HueEntertainmentHelpers.setGrowIteration(0);
            HueEntertainmentHelpers.resetAllHueIterations();
        }
        for (int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLScatterGrow, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 2, 1, EffectType.BLScatterGrow, true);
            playService.doFractionalSleep(0.5);
        }
    }

    /**
     * Strobe pattern over 16 quarter steps. Primary on 0 and 8, secondary on 4, 12 and 14. The
     * other steps only sleep. The Nanoleaf call always uses StrobeCycle as its effect type, while
     * the entertainment call uses HouseStrobe.
     */
    void runHouseStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("HouseStrobe");
        for (int i=0, counter=0; i<effect.getBeatCount() * 4; i++, counter++){
            if (effect.shouldStopRunning(true)){
                return;
            }
            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            switch (counter%16) {
                case 0:
                case 8:
                    ArrayList<HSBColor> heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    // The entertainment call's return value is ignored here. The Nanoleaf strobe
                    // runs no matter what it returns.
                    playService.checkAndPerformEntertainmentEffect(EffectType.HouseStrobe, heColor, false, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(heColor, 0f, EffectType.StrobeCycle);
                    playService.doFractionalSleep(0.25);
                    break;
                case 4:
                case 12:
                case 14:
                    heColor = new ArrayList<>(Collections.singletonList(secondaryColor));
                    playService.checkAndPerformEntertainmentEffect(EffectType.HouseStrobe, heColor, false, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(heColor, 0f, EffectType.StrobeCycle);
                    playService.doFractionalSleep(0.25);
                    break;
                default:
                    playService.doFractionalSleep(0.25);
                    break;
            }

        }
    }

    /**
     * Primary on steps 0, 3 and 6 and secondary on 10 and 12, so the first half of each pattern
     * has three uneven flashes.
     */
    void runElectroStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect){
        registerLastEffect("ElectroStrobe");
        for (int i=0, counter=0; i<effect.getBeatCount() * 4; i++, counter++){
            if (effect.shouldStopRunning(true)){
                return;
            }
            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            switch (counter%16) {
                case 0:
                case 3:
                case 6:
                    ArrayList<HSBColor> heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    playService.checkAndPerformEntertainmentEffect(EffectType.ElectroStrobe, heColor, false, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(heColor, 0f, EffectType.StrobeCycle);
                    playService.doFractionalSleep(0.25);
                    break;
                case 10:
                case 12:
                    heColor = new ArrayList<>(Collections.singletonList(secondaryColor));
                    playService.checkAndPerformEntertainmentEffect(EffectType.ElectroStrobe, heColor, false, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(heColor, 0.0f, EffectType.StrobeCycle);
                    playService.doFractionalSleep(0.25);
                    break;
                default:
                    playService.doFractionalSleep(0.25);
                    break;
            }
        }
    }

    /**
     * Primary on 0 and 8 and secondary on 4 and 12. Off on 2, 6, 10 and 14, halfway between
     * flashes. Odd steps only sleep.
     */
    void runTechnoStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("TechnoStrobe");
        for (int i=0, counter=0; i<effect.getBeatCount() * 4; i++, counter++){
            if (effect.shouldStopRunning(true)){
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            switch (counter%16) {
                case 0:
                case 8:
                    ArrayList<HSBColor> heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    playService.checkAndPerformEntertainmentEffect(EffectType.TechnoStrobe, heColor, false, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(heColor, 0f, EffectType.StrobeCycle);
                    playService.doFractionalSleep(0.25);
                    break;
                case 4:
                case 12:
                    heColor = new ArrayList<>(Collections.singletonList(secondaryColor));
                    playService.checkAndPerformEntertainmentEffect(EffectType.TechnoStrobe, heColor, false, null);
                    lightService.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(heColor, 0f, EffectType.StrobeCycle);
                    playService.doFractionalSleep(0.25);
                    break;
                case 2:
                case 6:
                case 10:
                case 14:
                    // The shared off list goes to the entertainment effect so that the
                    // entertainment lights go dark on the same step as the lights below.
                    playService.checkAndPerformEntertainmentEffect(EffectType.TechnoStrobe, heOff, false, null);
                    // Unlike dubstep, this passes null in place of a light array and a fixed true
                    // in place of a returned lock flag.
                    lightService.setLightsOff(null, primaryColor.hue, 0.0f, false, true, true);
                    playService.doFractionalSleep(0.25);
                    break;
                default:
                    playService.doFractionalSleep(0.25);
                    break;
            }

        }
    }
}
