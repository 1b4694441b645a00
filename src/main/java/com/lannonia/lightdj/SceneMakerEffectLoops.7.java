package com.lannonia.lightdj;

import java.util.ArrayList;
import java.util.Collections;

class SceneMakerEffectLoops {

    /**
     * Single shared list holding the off color, reused by every off step of the true strobe
     * instead of building a new list each time.
     */
    private ArrayList<HSBColor> heOff = new ArrayList<HSBColor>(){{ add(HSBColor.getHsbOff()); }};
    /**
     * Four steps per beat over a 16-step pattern, so one full pattern spans 4 beats. Every step
     * sleeps a quarter beat, so a run lasts the effect's beat count in beats unless it is stopped.
     */
    void runDubstepStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        registerLastEffect("DubstepStrobe");

        // 4 iterations per beat (one per quarter beat)
        int totalIterations = effect.getBeatCount() * 4;
        // Always equal to i, since it is only incremented once at the end of each pass.
        int inlineIteration = 0;

        for (int i = 0; i < totalIterations; i++) {

            if (effect.shouldStopRunning(true))
                return;
            
            // Get the primary and secondary colors
            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            
            // Get the modulus
            int mod = inlineIteration % 16;           
            // Steps 0, 2, 8 and 10 flash the primary color and steps 4 and 12 flash the secondary
            // color. All other steps only wait. Any step number left out of every case does
            // nothing and does not sleep, which would shorten the run.
            switch (mod) {
                // sleep for X beat
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                    // Wait-only steps still sleep a quarter beat so the pattern stays locked to
                    // the beat.
                    ps.doFractionalSleep(.25);
                    break;

                // primary
                case 0:
                case 2:
                case 8:
                case 10:
                    // The primary color is read again on every step, so a color change made during
                    // the run shows up on the next flash.
                    ArrayList<HSBColor> darkColors = new ArrayList<HSBColor>(){{ add(primaryColor); }};
                    ps.checkAndPerformEntertainmentEffect(EffectType.DubstepStrobe, darkColors, false, null);
                    ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(darkColors, 0.0f, EffectType.StrobeCycle);
                    ps.doFractionalSleep(.25);
                    break;

                // secondary
                case 4:
                case 12:
                    ArrayList<HSBColor> lightColors = new ArrayList<HSBColor>(){{ add(secondaryColor); }};
                    ps.checkAndPerformEntertainmentEffect(EffectType.DubstepStrobe, lightColors, false, null);
                    ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(lightColors, 0.0f, EffectType.StrobeCycle);
                    ps.doFractionalSleep(.25);
                    break;
            }
            
            ++inlineIteration;
        }
    }

    /**
     * Same 16-step, quarter-beat timing as the dubstep strobe. The primary color flashes at steps
     * 0 and 6, the lights go off at step 2, and the secondary color flashes at step 12.
     */
    void runDAndBStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        registerLastEffect("DAndBStrobe");

        // 4 iterations per beat (one per quarter beat)
        int totalIterations = effect.getBeatCount() * 4;
        int inlineIteration = 0;

        for (int i = 0; i < totalIterations; i++) {
            
            if (effect.shouldStopRunning(true))
                return;
            
            // Get the primary and secondary colors
            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            
            // Get the modulus
            int mod = inlineIteration % 16;
            switch (mod) {
                // sleep for X beat
                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                    ps.doFractionalSleep(.25);
                    break;
    
                // primary
                case 0:
                    ArrayList<HSBColor> darkColors = new ArrayList<HSBColor>(){{ add(primaryColor); }};
                    ps.checkAndPerformEntertainmentEffect(EffectType.DAndBStrobe, darkColors, false, null);
                    ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(darkColors, 0.0f, EffectType.StrobeCycle);
                    ps.doFractionalSleep(.25);
                    break;

                // off
                case 2:
                    // Uses the primary hue for the off call, so step 2 blacks out the lights
                    // between the two primary flashes.
                    ls.setLightsOff(null, primaryColor.hue, 0.f, false, true, true);
                    ps.doFractionalSleep(.25);
                    break;
                // primary
                case 6:
                    ArrayList<HSBColor> lightColors = new ArrayList<HSBColor>(){{ add(primaryColor); }};
                    ps.checkAndPerformEntertainmentEffect(EffectType.DAndBStrobe, lightColors, false, null);
                    ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(lightColors, 0.0f, EffectType.StrobeCycle);
                    ps.doFractionalSleep(.25);
                    break;
                // secondary
                case 12:
                    ArrayList<HSBColor> secondaryLightColors = new ArrayList<HSBColor>(){{ add(secondaryColor); }};
                    ps.checkAndPerformEntertainmentEffect(EffectType.DAndBStrobe, secondaryLightColors, false, null);
                    ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(secondaryLightColors, 0.0f, EffectType.StrobeCycle);
                    ps.doFractionalSleep(.25);
                    break;
            }
            
            ++inlineIteration;
        }
    }
    
    
    // Turns on all lights for an iteration, then off for an iteration
    void runTrueStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        registerLastEffect("TrueStrobe");

        // strobe for the effect's beat count, 50ms per iteration
        int iterationCount =(int)(PlayService.beatDelay / 1000.0 * effect.getBeatCount() / 0.05);
        // The first primary color seeds the on list. It is rebuilt below only when the effect
        // hands back a different color object.
        HSBColor onColor = effect.getPrimaryColor();
        ArrayList<HSBColor> onArray = new ArrayList<>(Collections.singletonList(onColor));

        for (int i = 0; i < iterationCount; i++) {

            if (effect.shouldStopRunning(true))
                return;

            HSBColor primaryColor = effect.getPrimaryColor();
            // This compares references, not color values. An equal color in a new object still
            // rebuilds the list, which is harmless.
            if (primaryColor != onColor)
                onArray = new ArrayList<HSBColor>() {{ add(primaryColor); }};
            // Even steps turn the lights on and odd steps turn them off, starting with on.
            int mod = i % 2;
            switch (mod) {
                case 1: // turn off
                    // do entertainment effects
                    ps.checkAndPerformEntertainmentEffect(EffectType.TrueStrobe, heOff, false, null);
                    // do the strobing
                    ls.setLightsOff(null, primaryColor.hue, 0.f, false, true, false);
                    // sleep
                    ps.doPureSleep(.05);
                    // A fixed 0.05 sleep rather than a beat fraction, which matches the 50ms step
                    // used to compute iterationCount.
                    break;
                case 0: //turn on
                    // do entertainment effect
                    ps.checkAndPerformEntertainmentEffect(EffectType.TrueStrobe, onArray, false, null);
                    // do the strobing
                    ls.setLightsToColor(null, primaryColor, null, 0.f, false, true, false);
                    // sleep
                    ps.doPureSleep(.05);
                    break;
            }
            
            // Remembered so the next pass can tell whether the primary color object changed.
            onColor = primaryColor;
        }
    }

    // strobe with a palette
    void runPaletteTrueStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Eight steps per beat, each sleeping an eighth of a beat, so a run lasts the effect's
        // beat count in beats.
        registerLastEffect("PaletteTrueStrobe");

        // total iterations
        int iterations = effect.getBeatCount() * 8;

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Get the palette
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            int paletteSize = paletteColors.size();

            // Get this color
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(i, paletteSize));

            int mod = i % 2;
            switch (mod) {
                // The entertainment effect still gets the full palette on off steps. Only the
                // nanoleaf output goes dark.
                case 1: // turn off
                    // do entertainment effects
                    ps.checkAndPerformEntertainmentEffect(EffectType.PaletteTrueStrobe, paletteColors, false, null);
                    // do the strobing
                    ls.setNanoleafsOff(0.f, false);
                    // sleep
                    ps.doFractionalSleep(.125);
                    break;
                case 0: //turn on
                    // do entertainment effect
                    ps.checkAndPerformEntertainmentEffect(EffectType.PaletteTrueStrobe, paletteColors, false, null);
                    // do the strobing
                    ls.setNanoleafsToColor(paletteColor, null, 0.f, false);
                    // sleep
                    ps.doFractionalSleep(.125);
                    break;
            }
        }
    }

    // Steps through the palette once per iteration, flashing each color and fading it out.
    private int paletteDripIteration = 0;
    /**
     * The resume counter is cleared only when registerLastEffect returns true. Otherwise repeated
     * runs continue from the next palette color instead of restarting at the first one.
     */
    void runPaletteDripLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        if (registerLastEffect("PaletteDrip"))
            paletteDripIteration = 0;
        // Integer division gives one drip per two beats. One beat gives no drips, and 5 beats give
        // 2.
        int iterations = effect.getBeatCount() / 2;
        
        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning())
                 return;

            // Perform
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            int paletteSize = paletteColors.size();
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(paletteDripIteration, paletteSize));

            // Do entertainment effect, using the palette
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteDrip, paletteColors, true, null);
            
            // Set the color
            ls.setNanoleafsToColor(paletteColor, null, 0.f, true);

            // Drip for 80ms on (more if entertainment effect)
            int millis = 80;
            // The on time doubles to 160ms when entertainment effects run.
            if (ps.willPerformEntertainmentEffects())
                millis = 80 * 2;
            // A raw sleep, so the abort flag is checked right after it. The break skips the
            // fade-out and the counter increment.
            usleep(millis * 1000);
            if (PlayService.abortCurrentActivity)
                break;

            // Fade out
            float estimate = ps.estimateFadeTime(2.0);
            ls.setNanoleafsToColor(paletteColor, 0.f, estimate, false);

            // millis is passed negated, so the offset tracks whichever on time was used above.
            ps.doSleep(2, millis * -1);
            
            ++paletteDripIteration;
        }
    }

    // Steps through the palette once per iteration, fading each color in and back out.
    private int paletteGlowIteration = 0;
    /**
     * Like the drip, the palette position survives across runs unless registerLastEffect returns
     * true. Each iteration covers two doSleep(2, ...) waits.
     */
    void runPaletteGlowLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        if (registerLastEffect("PaletteGlow"))
            paletteGlowIteration = 0;
        int iterations = effect.getBeatCount() / 2;
        
        // Do loop
        for (int i = 0; i < iterations; i++) {

           // Leaving the loop with break still ends the method, because nothing follows the loop.
           if (effect.shouldStopRunning())
                break;

            // Perform
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            int paletteSize = paletteColors.size();
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(paletteGlowIteration, paletteSize));
            // The entertainment effect gets only the current color, not the whole palette.
            ArrayList<HSBColor> eColors = new ArrayList<HSBColor>(){{ add(paletteColor); }};

            // Do entertainment effect, using this color
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteGlow, eColors, true, null);
            
            // The nanoleafs start dark so the fade-in starts from off.
            ls.setNanoleafsOff(0.f, false);
          
            usleep(80 * 1000);
            if (PlayService.abortCurrentActivity)
                return;

            // Fade in
            ls.setNanoleafsToColor(paletteColor, null, ps.estimateFadeTime(2.0), false);
            ps.doSleep(2, -80); // skip forward to do performings

            // Do entertainment effect again
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteGlow, eColors, true, null);

            usleep(80 * 1000);
            if (PlayService.abortCurrentActivity)
                return;

            // Fade to off
            float estimate = ps.estimateFadeTime(2.0);
            ls.setNanoleafsToColor(paletteColor, 0.f, estimate, false);
            ps.doSleep(2, -80); // skip forward to do performings
            
            ++paletteGlowIteration;
        }
    }

    // Steps through the palette once per iteration, turning off and then fading the color in.
    private int paletteFlareIteration = 0;
    /**
     * Each iteration goes dark for 80ms, then fades the next palette color in over about two
     * beats. The palette position carries across runs unless registerLastEffect returns true.
     */
    void runPaletteFlareLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        if (registerLastEffect("PaletteFlare"))
            paletteFlareIteration = 0;
        // Integer division gives one flare per two beats. An odd beat count drops its last beat.
        int iterations = effect.getBeatCount() / 2;
        
        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning())
                return;

            // Perform
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            int paletteSize = paletteColors.size();
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(paletteFlareIteration, paletteSize));

            // Do entertainment effect, using the palette
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteFlare, paletteColors, true, null);
            
            ls.setNanoleafsOff(0.f, false);

            // drip + off
            usleep(80 * 1000);
            if (PlayService.abortCurrentActivity)
                return;

            // Fade in
            ls.setNanoleafsToColor(paletteColor, null, ps.estimateFadeTime(2.0), true);
            ps.doSleep(2, -80); // skip forward to do performings

            ++paletteFlareIteration;
        }
    }


    // Iterate a snake (or fill) effect to all nanoleafs
    void runSnakeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect, boolean fill)
    {
        // One snake step per beat. The fill flag is passed straight through to the nanoleaf
        // manager.
        registerLastEffect("Snake");
        int iterations = effect.getBeatCount();
        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning())
                return;

            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ls.getNanoleafConnectionManager().iterateSnakeEffect(palette, fill);

            // sleep
            ps.doFractionalSleep(1.f);
        }
    }
    
    // Run a loop of ThreeStageStrobe.
    void runThreeStageStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // All three-stage and five-stage loops share the static
        // NanoleafHelpers.threeStageIteration counter. It is reset only when registerLastEffect
        // returns true, so back-to-back runs continue the stage sequence.
        if (registerLastEffect("ThreeStageStrobe"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.ThreeStageStrobe, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.ThreeStageStrobe);

            // Incremented after the iterate call, so each step sees the counter value from before
            // this pass.
            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }
    
    // Run a loop of ThreeStageFade.
    void runThreeStageFadeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("ThreeStageFade"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.ThreeStageFade, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.ThreeStageFade);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }
    
    // Run a loop of FiveStageStrobe.
    void runFiveStageStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Five-stage strobe resets and advances the same counter as the three-stage loops.
        if (registerLastEffect("FiveStageStrobe"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.FiveStageStrobe, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.FiveStageStrobe);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }
    
    // Run a loop of FiveStageFade.
    void runFiveStageFadeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("FiveStageFade"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.FiveStageFade, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.FiveStageFade);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }


    // Run a loop of ThreeStageFlare.
    void runThreeStageFlareLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("ThreeStageFlare"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.ThreeStageFlare, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.ThreeStageFlare);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }

    // Run a loop of ThreeStageGlow.
    void runThreeStageGlowLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("ThreeStageGlow"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.ThreeStageGlow, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.ThreeStageGlow);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }

    // Run a loop of ThreeStageFill.
    void runThreeStageFillLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("ThreeStageFill"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.ThreeStageFill, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.ThreeStageFill);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }

    // Run a loop of FiveStageFlare.
    void runFiveStageFlareLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("FiveStageFlare"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.FiveStageFlare, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.FiveStageFlare);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }

    // Run a loop of FiveStageGlow.
    void runFiveStageGlowLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("FiveStageGlow"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.FiveStageGlow, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.FiveStageGlow);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }

    // Run a loop of FiveStageFill.
    void runFiveStageFillLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Shares the same static counter as the other stage loops.
        if (registerLastEffect("FiveStageFill"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            ps.checkAndPerformEntertainmentEffect(EffectType.FiveStageFill, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.FiveStageFill);

            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }

    /**
     * Two passes per beat, each followed by a half-beat sleep.
     */
    void runNorthernLightsLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        registerLastEffect("NorthernLights");

        // runs twice per beat
        int iterations = effect.getBeatCount() * 2;

        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning())
                return;

            // Get colors from effect
            ArrayList<HSBColor> colors = effect.getPalette().getColors();

            // If any color is random, use the rainbow palette instead
            for (HSBColor hsb : colors) {
                // A single random entry replaces the whole palette with the rainbow palette. The
                // break stops the scan once colors has been swapped.
                if (hsb.random) {
                    colors = Content.rainbowPalette.getColors();
                    break;
                }
            }

            // Do entertainment effect, using these colors
            ps.checkAndPerformEntertainmentEffect(EffectType.NorthernLights, colors, true, null);

            // Do northern lights
            ls.getNanoleafConnectionManager().performNorthernLightsOnNanoleaf(colors);

            ps.doFractionalSleep(.5f);
        }
    }

    /**
     * Same half-beat timing and rainbow substitution as the northern lights loop.
     */
    void runPerlinLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        registerLastEffect("Perlin");

        // runs twice per beat
        int iterations = effect.getBeatCount() * 2;

        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning())
                return;

            // Get colors from effect
            ArrayList<HSBColor> colors = effect.getPalette().getColors();

            // If any color is random, use the rainbow palette instead
            for (HSBColor hsb : colors) {
                // A single random entry replaces the whole palette with the rainbow palette.
                if (hsb.random) {
                    colors = Content.rainbowPalette.getColors();
                    break;
                }
            }

            // Do entertainment effect
            ps.checkAndPerformEntertainmentEffect(EffectType.Perlin, colors, true, null);

            // Do perlin
            ls.getNanoleafConnectionManager().performPerlinOnNanoleaf(colors);
            ps.doFractionalSleep(.5f);
        }
    }
    
    // Palette strobe driven by the active effect controller
    void runPalettePartyStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect) {
        // Four pulses per beat, each followed by a quarter-beat sleep.
        registerLastEffect("PalettePartyStrobe");

        int iterations = 4 * effect.getBeatCount();
        for (int i = 0; i < iterations; i++) {

            // The active effect controller is stopped on an early stop as well as at normal
            // completion, so it is never left running once this method returns.
            if (effect.shouldStopRunning(true)) {
                ps.getActiveEffectController().stopController();
                return;
            }

            // Get the palette
            ArrayList<HSBColor> colors = effect.getPalette().getColors();

            // Do entertainment effects
            ps.checkAndPerformEntertainmentEffect(EffectType.PalettePartyStrobe, colors, false, null);
           
            // perform pulses
            ps.getActiveEffectController().runActiveEffect(ActiveEffectType.PULSES, colors, true);
            
            // wait
            ps.doFractionalSleep(0.25);
        }
        
        // Stop the active effect controller
        ps.getActiveEffectController().stopController();
    }
}
