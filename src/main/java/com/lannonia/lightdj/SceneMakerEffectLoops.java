/*
 * Runs the timed lighting loops of the scene maker. Each run method plays one effect for about the
 * effect's beat count. It paces its steps with PlayService sleeps and returns early once
 * effect.shouldStopRunning reports true. Most loops first pass their colors to
 * PlayService.checkAndPerformEntertainmentEffect and use the boolean it returns to skip or hand
 * over their direct bulb updates; bulbs are driven through MBLightService and panels through its
 * NanoleafConnectionManager. State kept between calls lets a loop tell a fresh start from a repeat
 * and resume a chase where the last run stopped: the name recorded by registerLastEffect, chase
 * indexes, toggles and iteration counters. Helpers such as get2RandomLights, setCycleStrobeLights,
 * performQuickFlash, performSoftStrobe and performSceneStarBaseEffectV2 serve several loops, so
 * the fields they touch are shared by those loops too.
 */
package com.lannonia.lightdj;

import com.elvishew.xlog.XLog;

import com.lannonia.lightdj.nanoleaf.NanoleafConnectionManager;
import com.lannonia.lightdj.nanoleaf.NanoleafConstants;
import com.lannonia.lightdj.nanoleaf.NanoleafController;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Holds its chase and iteration state in instance fields, so that state lasts only as long as the
 * caller keeps using the same instance. Several loops also read and write static counters on
 * HueEntertainmentHelpers and NanoleafHelpers, and those survive across instances.
 */
class SceneMakerEffectLoops {

    /**
     * Log tag passed to XLog for the sleep error and the random light retry messages.
     */
    private static String TAG = "SceneMakerLoops";
    /**
     * Timer that polls whether the party strobe should stop. resetPartyStrobeShouldStopTimer
     * creates it, and disablePartyStrobeCheckTimer invalidates it and sets it back to null, so
     * null means no poll is scheduled.
     */
    private MBTimer partyStrobeCheckTimer;
    /**
     * Effect that the party strobe timer callback checks. It is only assigned when
     * runPartyStrobeEffectLoop starts.
     */
    private Effect partyStrobeEffect;
    /**
     * Interval handed to the party strobe timer. resetPartyStrobeShouldStopTimer overwrites it
     * with the one-beat fade estimate before the timer is scheduled, so the initial 0.3 is
     * replaced on every run.
     */
    private float partyStrobeCheckTimerLimit = 0.3f;
    /**
     * Single-element list holding the off color. The TechnoStrobe and TrueStrobe loops send it to
     * the entertainment check on their dark steps, so no new list is built per step.
     */
    private ArrayList<HSBColor> heOff = new ArrayList<>(Collections.singletonList(HSBColor.getHsbOff()));
    /**
     * Bulb index flashed last by the fireworks loop. The next flash redraws until it picks a
     * different bulb, as long as more than one bulb exists.
     */
    private int lastLight = -1;
    /**
     * Indexes handed out recently by get2RandomLights. New random pairs avoid them, and the list
     * is cleared once it holds at least half the light count, so the same bulbs are not picked
     * twice in a row.
     */
    private ArrayList<Integer> lastRandomLights = new ArrayList<>();
    /**
     * Set to true by the timer callback when the party strobe effect is gone or must stop. The
     * party strobe loop tests it before each beat.
     */
    private boolean partyStrobeShouldStop = false;
    /**
     * Records effectString as the current effect and returns true only when it differs from the
     * previously recorded name. Loops use true to run one-time setup such as turning lights off or
     * resetting counters. Example: registering "Glow", "Glow", "Drip" in turn returns true, false,
     * true. Every loop shares the one recorded name, and so does performSoftStrobe, even when Big
     * Room Mix runs it on its own thread.
     */
    private Boolean registerLastEffect(final String effectString) {
        if (lastEffectString.equals(effectString)) {
            return false;
        }
        // Stored before returning, so a second call with the same name in the same run already
        // sees it as a repeat.
        lastEffectString = effectString;
        return true;
    }
    /**
     * Sleeps for roughly the given number of microseconds, rounded down to whole milliseconds,
     * with a floor of 1 ms. Example: 40 * 1000 sleeps 40 ms, 1500 sleeps 1 ms, and 500 also sleeps
     * 1 ms.
     */
    private void usleep(int micros) {

        // Integer division drops any remainder below one millisecond, so 60500 microseconds become
        // 60 ms.
        long ms = micros / 1000;

        try
        {
            // A zero or negative millisecond count goes to the else branch, so Thread.sleep never
            // receives a negative value.
            if (ms > 0) {
                Thread.sleep(ms);
            }
            else {
                Thread.sleep(1);
            }
        } catch (Throwable e)
        {
            // A failed or interrupted sleep is only logged, and the method returns at once, so the
            // pause can end up shorter than asked.
            XLog.tag(TAG).e("Error: Can't sleep.");
        }
    }
    /**
     * Maps index positions to light objects in the order the indexes are given. Indexes at or
     * beyond the list size are dropped without notice, so the result can be shorter than the index
     * array, or empty.
     */
    private ArrayList<MBLight> getLightsForIndexes(final ArrayList<MBLight> allLights, final int[] indexes) {
        ArrayList<MBLight> newLightArray = new ArrayList<>();
        // get2RandomLights returns zero, one or two indexes, so this loop runs at most twice for
        // the callers shown here.
        for (int index: indexes) {
            if (index < allLights.size()) {
                newLightArray.add(allLights.get(index));
            }
        }
        return newLightArray;
    }
    /**
     * Index of the bulb lit last in the cycle strobe chain. -1 means none, and the next step then
     * turns all bulbs off before lighting bulb 0.
     * Java passes this by value, so setCycleStrobeLights cannot change this field through its
     * argument. Only code that assigns the field itself can move it off -1.
     */
    private int lastLightIndex = -1;
    /**
     * Palette position for the panel-only branch of runMulticolorCycleStrobeEffectLoop. That
     * branch does a single step per call, so this field carries the position from one call to the
     * next; it is taken modulo the palette size where it is read.
     */
    private int nanoleafMultiColorStrobeIndex = 0;
    /**
     * Name last passed to registerLastEffect, compared by equals on the next call.
     */
    private String lastEffectString = "";

    /**
     * Position of the leading lit bulb in the Wave, Double Wave and Gradient Swagger chases.
     * Vortex resets it too. It is shared, so a loop that does not reset it on start continues from
     * the value another loop left behind.
     */
    private int upLightIndex = 0;
    /**
     * Position of the trailing bulb in the same chases. Starting values below zero match no bulb,
     * which delays the trailing wave by that many steps.
     */
    private int downLightIndex = -1;
    //set to true initially for single bulb cycle toggle
    private boolean singleBulbCycleToggle = true;

    // Picks two distinct random light indexes, avoiding the ones used recently
    private int[] get2RandomLights(final int lightCount) {
        if (lightCount == 0) {
            return new int[]{};
        }
        else if (lightCount == 1) {
            // A single light returns only index 0, so callers get a one-element array rather than
            // a pair.
            return new int[]{0};
        }
        // With exactly two lights there is no choice left, so both are always returned.
        if (lightCount == 2) {
            return new int[]{0, 1};
        }

        int randomLight1;
        int randomLight2;

        // Three lights rotate through {0,1}, {1,2} and {2,0} on successive calls, driven by
        // case3Toggle modulo 3, so every bulb appears in two of every three calls.
        if (lightCount == 3) {

            int index = case3Toggle % 3;
            case3Toggle++;

            if (index == 0) {
                return new int[]{0, 1};
            }
            if (index == 2) {
                return new int[]{2, 0};
            }
            if (index == 1) {
                return new int[]{1, 2};
            }
            return new int[]{};
        }

        // First draw for four or more lights. Each index comes from MBLightService.getRandom over
        // 0 to lightCount - 1.
        randomLight1 = MBLightService.getRandom(0, lightCount - 1);
        randomLight2 = MBLightService.getRandom(0, lightCount - 1);

        int fails = 0;
        // Redraws both indexes until they differ and neither is in lastRandomLights. Example with
        // 5 lights and recent list {1, 3}: only pairs drawn from {0, 2, 4} are accepted. The check
        // uses the list as it was before this call clears or extends it.
        while (randomLight1 == randomLight2 || lastRandomLights.contains(randomLight1) || lastRandomLights.contains(randomLight2)) {
            randomLight1 = MBLightService.getRandom(0, lightCount - 1);
            randomLight2 = MBLightService.getRandom(0, lightCount - 1);
            fails++;
            // After 51 draws the loop gives up and keeps the last pair, even if it repeats an
            // index or reuses a recent one. This bounds the time spent when few or no acceptable
            // pairs exist.
            if (fails > 50) {
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                break;
            }
        }

        // The list is cleared once it holds at least half the light count, before the new pair is
        // added. Example with 10 lights: the size goes 2, 4, 6, then at the next call 6 >= 5
        // clears it and it returns to 2. At most 6 of the 10 bulbs are excluded at once.
        if (lastRandomLights.size() >= lightCount / 2) {
            lastRandomLights.clear();
        }
        lastRandomLights.add(randomLight1);
        lastRandomLights.add(randomLight2);

        // Returned in draw order. Callers use the two indexes only as a set of bulbs to light.
        return new int[]{randomLight1, randomLight2};
    }
    /**
     * Call counter for the three-light rotation in get2RandomLights. It is never reset, so the
     * rotation continues across effects.
     */
    private int case3Toggle = 0;
    /**
     * Next bulb to dim in performSoftStrobe. It persists across runs and across the Big Room Mix
     * background thread, and it is wrapped to 0 before use whenever it is past the current light
     * count.
     */
    private int softStrobeLightIndex = 0;
    /**
     * Direction of the bouncing chase in Double Wave and Gradient Swagger. Each of those loops
     * sets it back to true when it starts as a new effect.
     */
    private boolean leftToRight = true;
    /**
     * Position in the eight-step 3-Pulse pattern. It is never reset, so a new 3-Pulse run picks up
     * mid-pattern where the last run ended.
     */
    private int triPulseIteration = 0;
    /**
     * Fixed colors that runAmericaLoop cycles through in the order red, white, blue, built from
     * color keys 0, 500 and 250. The red one is also the color list passed to the America
     * entertainment check on every step.
     */
    HSBColor red = new HSBColor(0);
    HSBColor white = new HSBColor(500);
    HSBColor blue = new HSBColor(250);
    /**
     * Position in the America red, white, blue cycle. It only advances on steps where the bulbs
     * were set directly, not when the entertainment effect took over.
     */
    int americaIteration = 0;
    /**
     * Counters that alternate the Confetti, Blooms and Beat Wave color picks. None is reset on a
     * new run, so each run resumes the alternation where the previous one ended.
     */
    int confettiIteration = 0;
    int bloomsIteration = 0;
    int beatWaveIteration = 0;
    // Steps through the palette once per iteration, flashing each color and fading it out.
    private int paletteDripIteration = 0;
    // Steps through the palette once per iteration, fading each color in and back out.
    private int paletteGlowIteration = 0;
    // Steps through the palette once per iteration, turning off and then fading the color in.
    private int paletteFlareIteration = 0;
    /**
     * Palette offset for runPaletteSplitLoop. It is reset when that loop starts as a new effect
     * and advanced by one after every fourth step.
     */
    int colorIteration = 0;
    /* EFFECT LOOPS */
    void runBlackoutLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        // Registers "Blackout" only so the next loop sees the effect change; the return value is
        // not needed here. Each beat blacks out the lights and sleeps one beat, returning as soon
        // as the stop check fires.
        registerLastEffect("Blackout");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            playService.blackoutLights(false);
            playService.doFractionalSleep(1.0);
        }
    }
    /**
     * Plays one glow cycle every four beats. The lights snap to the color at zero brightness, fade
     * up over two beats, then fade back to zero over two beats. Cycles alternate between the
     * effect's secondary color (even cycles) and its primary color (odd cycles).
     */
    void runGlowEffectLoop(final MBLightService lightService, PlayService playService, final SceneMakerParameters params, final Effect effect) {

        // True only when a different loop ran last. The lights are then switched off once so the
        // first glow starts from dark instead of from the previous effect's colors.
        boolean firstIteration = registerLastEffect("Glow");

        boolean performEntertainment = playService.willPerformEntertainmentEffects();
        ArrayList<MBLight> glowAllLights = lightService.getSortedLightArray(false);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        int selectedLightCount = glowAllLights.size();
        // Nothing to drive: no bulbs, no panels and no entertainment. The loop returns at once
        // without sleeping.
        if (selectedLightCount == 0 && selectedNanoleafCount == 0 && !performEntertainment) {
            return;
        }

        if (firstIteration) {
            lightService.setLightsOff(glowAllLights, effect.getSecondaryColor().hue, 0.0f, false);
        }

        // Integer division by four. Sixteen beats give 4 cycles, and fewer than four beats give
        // none, so the method then returns without sleeping.
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            // The local names are swapped relative to the effect. primaryColor holds the effect's
            // secondary color, so cycle 0 glows in the secondary color.
            HSBColor primaryColor = effect.getSecondaryColor();
            HSBColor secondaryColor = effect.getPrimaryColor();

            HSBColor currentColor = i % 2 == 0 ? primaryColor : secondaryColor;

            ArrayList<HSBColor> overrideColors = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            // Offers both colors to the entertainment system. A true result skips the extra random
            // pair below, while the full-light update still runs with its own flags.
            boolean seEntertainmentActions = playService.checkAndPerformEntertainmentEffect(EffectType.Glow, overrideColors, true, null);

            ArrayList<MBLight> tempLights = null;
            if (selectedLightCount > 0 && !seEntertainmentActions) {
                // Two random bulbs are set to the color at zero brightness before the call for all
                // lights. They go through the same three stages with different service flags each
                // time.
                tempLights = getLightsForIndexes(glowAllLights, get2RandomLights(selectedLightCount));
                lightService.setLightsToColor(tempLights, currentColor, 0.0f, 0.0f, false, false, true);
            }

            lightService.setLightsToColor(glowAllLights, currentColor, 0.0f, 0.0f, false, true, true);
            // 40 ms pause between the snap and the fade-in. The following doSleep(2, -40)
            // subtracts those 40 ms, so the fade-in stage still spans two beats.
            usleep(40 * 1000);
            if (effect.shouldStopRunning()) {
                return;
            }

            // The fade length is estimated right before each stage, so a tempo change during the
            // loop affects the next stage.
            float glowInTime = playService.estimateFadeTime(2);

            if (selectedLightCount > 0 && !seEntertainmentActions) {
                // A null brightness leaves the color's own brightness in place; only the fade time
                // is set for the fade-in.
                lightService.setLightsToColor(tempLights, currentColor, null, glowInTime, false, false, true);
            }

            lightService.setLightsToColor(glowAllLights, currentColor, null, glowInTime, false, true, true);
            playService.doSleep(2, -40);
            if (effect.shouldStopRunning()) {
                return;
            }

            // Fade-out uses a zero brightness with a fresh two-beat estimate, taking the bulbs
            // back to dark for the next cycle.
            float glowOutTime = playService.estimateFadeTime(2);
            if (selectedLightCount > 0 && !seEntertainmentActions) {
                lightService.setLightsToColor(tempLights, currentColor, 0.0f, glowOutTime, false, false, true);
            }

            lightService.setLightsToColor(glowAllLights, currentColor, 0.0f, glowOutTime, false, true, true);
            // Full two-beat sleep. The cycle totals 40 ms + (2 beats - 40 ms) + 2 beats = 4 beats.
            playService.doSleep(2);
            if (effect.shouldStopRunning()) {
                return;
            }

        }
    }
    /**
     * Alternates two colors between even-index and odd-index bulbs. Each pass has four phases of
     * beatMultiplier beats: even bulbs fade off, even bulbs come back in the other color, then odd
     * bulbs do the same. Without entertainment a phase is 2 beats, so 16 beats give 16 / (2 * 4) =
     * 2 passes.
     */
    void runSplitEffectLoop(final MBLightService lightService, final PlayService playService, final SceneMakerParameters params, final Effect effect) {

        boolean firstIteration = registerLastEffect("Split");
        boolean entertainmentEffects = playService.willPerformEntertainmentEffects();

        // Entertainment effects run at one beat per phase, direct bulb control at two. This also
        // sets the pass count below.
        int beatMultiplier = entertainmentEffects ? 1 : 2;

        ArrayList<MBLight> splitAllLights = lightService.getSortedLightArray(false);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        if (splitAllLights.size() == 0 && selectedNanoleafCount == 0 && !entertainmentEffects) {
            return;
        }

        HSBColor secondaryColor = effect.getSecondaryColor();
        HSBColor primaryColor = effect.getPrimaryColor();

        // On a fresh start the panels are reset to the split. Even bulbs are set to the primary
        // color and odd bulbs to the secondary color instantly, then the loop waits 40 ms for the
        // commands to land.
        if (firstIteration) {
            ArrayList<HSBColor> splitArray = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            // The two trailing booleans select the panel split step. This call uses true, true,
            // the same pair used later to bring a half back on.
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, true, true);
            if (!entertainmentEffects) {
                int lightCount = splitAllLights.size();
                for (int i = 0; i < splitAllLights.size(); i += 2) {
                    if (i < lightCount) {
                        lightService.setLightToColor(splitAllLights.get(i), primaryColor, null, 0.0f);
                    }
                }
                for (int i = 1; i < splitAllLights.size(); i += 2) {
                    if (i < lightCount) {
                        lightService.setLightToColor(splitAllLights.get(i), secondaryColor, null, 0.0f);
                    }
                }
            }
            usleep(40 * 1000);
        }

        // Four phases of beatMultiplier beats per pass. Leftover beats that do not fill a whole
        // pass are not played.
        for (int i = 0; i < effect.getBeatCount() / (beatMultiplier * 4); i++) {

            // Fade length of one phase, used for the even bulbs fading off in this pass.
            float onTransitionTime = playService.estimateFadeTime(beatMultiplier);

            if (effect.shouldStopRunning()) {
                return;
            }

            // Even passes swap the roles so the two halves trade colors from pass to pass. Odd
            // passes restore the effect's own order.
            if (i % 2 == 0) {
                primaryColor = effect.getSecondaryColor();
                secondaryColor = effect.getPrimaryColor();
            }
            else if (i % 2 == 1) {
                primaryColor = effect.getPrimaryColor();
                secondaryColor = effect.getSecondaryColor();
            }

            ArrayList<HSBColor> splitArray = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, true, false);

            // The entertainment check always gets (secondary, primary) no matter which way the
            // pass swapped the bulb colors.
            ArrayList<HSBColor> overrideEffectColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Split, overrideEffectColors, true, null);

            if (!entertainmentEffects) {
                for (int j = 0; j < splitAllLights.size(); j += 2) {
                    // Even bulbs fade off over a full phase, starting from the color set at the
                    // end of the previous pass.
                    lightService.setLightOff(splitAllLights.get(j), primaryColor, onTransitionTime);
                }
            }

            // Only the first pass after a fresh start subtracts the 40 ms already spent waiting
            // after setup, so that pass keeps its beat length.
            if (firstIteration) {
                playService.doSleep(beatMultiplier, -40);
                firstIteration = false;
            }
            else {
                playService.doSleep(beatMultiplier);
            }
            if (effect.shouldStopRunning()) {
                return;
            }

            if (!entertainmentEffects) {
                for (int j = 0; j < splitAllLights.size(); j += 2) {
                    // Hard off with no fade, followed by a 60 ms gap before the even bulbs are
                    // switched back on.
                    lightService.setLightOff(splitAllLights.get(j), secondaryColor, 0.0f);
                }
            }
            // The 60 ms here is matched by the -60 in the next doSleep, keeping this phase at
            // beatMultiplier beats.
            usleep(60 * 1000);
            if (effect.shouldStopRunning()) {
                return;
            }

            splitArray = new ArrayList<>(Arrays.asList(secondaryColor, primaryColor));
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, true, true);

            if (!entertainmentEffects) {
                // The estimate is refreshed only on the bulb path. The new value is also used by
                // the odd-bulb fade-off and fade-on below.
                onTransitionTime = playService.estimateFadeTime(beatMultiplier);
                for (int j = 0; j < splitAllLights.size(); j += 2) {
                    // Even bulbs fade up into the secondary color, which is the opposite of the
                    // color they faded out from.
                    lightService.setLightToColor(splitAllLights.get(j), secondaryColor, null, onTransitionTime);
                }
            }

            playService.doSleep(beatMultiplier, -60);
            if (effect.shouldStopRunning()) {
                return;
            }

            splitArray = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, false, true);

            overrideEffectColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Split, overrideEffectColors, true, null);

            // Third phase: the odd bulbs now fade off, mirroring the even bulbs' first phase.
            if (!entertainmentEffects) {
                for (int j = 1; j < splitAllLights.size(); j += 2) {
                    lightService.setLightOff(splitAllLights.get(j), secondaryColor, onTransitionTime);
                }
            }

            playService.doSleep(beatMultiplier);
            if (effect.shouldStopRunning()) {
                return;
            }

            if (!entertainmentEffects) {
                for (int j = 1; j < splitAllLights.size(); j += 2) {
                    // Odd bulbs go hard off before coming back in the primary color, again with a
                    // 60 ms gap matched by the next doSleep.
                    lightService.setLightOff(splitAllLights.get(j), primaryColor, 0.0f);
                }
            }
            usleep(60 * 1000);
            if (effect.shouldStopRunning()) {
                return;
            }

            splitArray = new ArrayList<>(Arrays.asList(secondaryColor, primaryColor));
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, true, true);

            if (!entertainmentEffects) {
                for (int j = 1; j < splitAllLights.size(); j += 2) {
                    lightService.setLightToColor(splitAllLights.get(j), primaryColor, null, onTransitionTime);
                }
            }

            playService.doSleep(beatMultiplier, -60);
            if (effect.shouldStopRunning()) {
                return;
            }

        }
    }
    /**
     * Every two beats the lights flash to the color at once, hold 60 ms, then fade to zero
     * brightness over two beats. Passes alternate between the effect's secondary color (even
     * passes) and its primary color (odd passes).
     */
    void runDripEffectLoop(final MBLightService lightService, PlayService playService, SceneMakerParameters params, final Effect effect) {

        // On a fresh start the lights are switched off first, so the first drip starts from dark.
        boolean firstIteration = registerLastEffect("Drip");
        playService.estimateFadeTime(2);

        ArrayList<MBLight> dripAllLights = lightService.getSortedLightArray(false);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        int selectedLightCount = dripAllLights.size();
        // Returns at once when there are no bulbs, no panels and no entertainment to drive.
        if (selectedLightCount == 0 && selectedNanoleafCount == 0 && !playService.willPerformEntertainmentEffects()) {
            return;
        }

        if (firstIteration) {
            lightService.setLightsOff(dripAllLights, effect.getSecondaryColor().hue, 0.0f, false);
        }

        // One drip per two beats; an odd leftover beat is not played.
        for (int i = 0; i < effect.getBeatCount() / 2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            // As in Glow, the local names are swapped, so pass 0 uses the effect's secondary
            // color.
            HSBColor primaryColor = effect.getSecondaryColor();
            HSBColor secondaryColor = effect.getPrimaryColor();

            HSBColor currentColor = i % 2 == 0 ? primaryColor : secondaryColor;

            ArrayList<HSBColor> overrideEffectColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            // When the entertainment system handles the step, the extra random pair is skipped and
            // the full-light calls carry the flag.
            boolean skipServiceAdjustments = playService.checkAndPerformEntertainmentEffect(EffectType.Drip, overrideEffectColors, true, null);

            ArrayList<MBLight> tempLights = null;
            if (selectedLightCount > 0 && !skipServiceAdjustments) {
                tempLights = getLightsForIndexes(dripAllLights, get2RandomLights(selectedLightCount));
                lightService.setLightsToColor(tempLights, currentColor, null, 0.0f, false, false, true);
            }

            lightService.setLightsToColor(dripAllLights, currentColor, null, 0.0f, false, true, true);
            // 40 * 1500 microseconds = 60 ms hold at full color. The following doSleep(2, -60)
            // subtracts it so a pass stays two beats long.
            usleep(40 * 1500);
            if (effect.shouldStopRunning()) {
                return;
            }

            // Fresh two-beat estimate so the fade-out ends about when the next drip starts.
            float fadeOutTime = playService.estimateFadeTime(2);
            if (selectedLightCount > 0 && !skipServiceAdjustments) {
                lightService.setLightsToColor(tempLights, currentColor, 0.0f, fadeOutTime, false, false, true);
            }

            lightService.setLightsToColor(dripAllLights, currentColor, 0.0f, fadeOutTime, false, true, true);
            playService.doSleep(2, -60);
            if (effect.shouldStopRunning()) {
                return;
            }
        }
    }
    /**
     * Flashes one random bulb at a time in the primary or secondary color and lets it fade, with
     * random gaps. It runs until a time budget, equal to the estimated length of the effect's
     * beats, is used up.
     */
    void runFireworksEffectLoop(final MBLightService lightService, final PlayService playService, final SceneMakerParameters params, final Effect effect) {

        boolean firstIteration = registerLastEffect("Fireworks");

        ArrayList<MBLight> fireworksAllLights = lightService.getSortedLightArray(false);
        boolean performEntertainment = playService.willPerformEntertainmentEffects();
        // estimateFadeTime for the whole beat count, times 1000. The loop below subtracts
        // milliseconds from this budget, so it treats the estimate as seconds.
        int effectDuration = (int)(playService.estimateFadeTime(effect.getBeatCount()) * 1000);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        int selectedLightCount = fireworksAllLights.size();
        // No bulbs and no entertainment. Panels, if present, get one fireworks step per beat;
        // otherwise the method sleeps one second. It returns in both cases.
        if (selectedLightCount == 0 && !performEntertainment) {
            if (selectedNanoleafCount > 0) {
                int beatCount = effect.getBeatCount();
                for (int beat = 0; beat < beatCount; beat++) {
                    if (effect.shouldStopRunning()) {
                        return;
                    }
                    lightService.getNanoleafConnectionManager().performFireworksEffectOnNanoleaf(effect.getColors());
                    playService.doSleep(1);
                }
            }
            else {
                // 1 * 1000000 microseconds, a one-second sleep, so a caller that repeats this loop
                // with nothing to drive does not spin.
                usleep(1 * 1000000);
            }
            return;
        }

        // Range in milliseconds for the random gap after each flash. A single bulb gets 150 to 750
        // ms, which spaces out its repeated flashes.
        int maxInterval = 500;
        int minInterval = 100;
        if (selectedLightCount == 1) {
            maxInterval = 750;
            minInterval = 150;
        }

        // Fresh start switches every bulb off so flashes stand out against dark.
        if (firstIteration) {
            lightService.setLightsOff(fireworksAllLights, effect.getSecondaryColor().hue, 0.0f, false);
        }

        // Each pass spends 60 ms on the flash plus a random gap, both taken from effectDuration,
        // until it reaches zero or less.
        while (effectDuration > 0) {

            HSBColor targetColor = null;
            int rand;

            if (effect.shouldStopRunning()) {
                return;
            }

            // Panels get their own fireworks step with both colors on every pass, whatever happens
            // with the bulbs.
            lightService.getNanoleafConnectionManager().performFireworksEffectOnNanoleaf(new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor())));

            ArrayList<HSBColor> overrideColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            boolean seEntertainmentActions = playService.checkAndPerformEntertainmentEffect(EffectType.SceneMakerFirework, overrideColors, true, null);

            int lightCount = fireworksAllLights.size();
            int rand1 = 0;

            // When the entertainment system took the step, no bulb is chosen: rand1 stays 0 and
            // targetColor stays null, and the later turn-off is skipped too.
            if (!seEntertainmentActions) {

                rand1 = MBLightService.getRandom(0, lightCount - 1);
                // Redraws while the pick repeats the last bulb. The lightCount > 1 guard keeps a
                // single bulb from looping forever.
                while (lastLight == rand1 && lightCount > 1) {
                    rand1 = MBLightService.getRandom(0, lightCount - 1);
                }
                lastLight = rand1;

                // Coin flip between 1 and 2: 1 picks the secondary color, 2 the primary color.
                rand = MBLightService.getRandom(1, 2);

                targetColor = rand == 1 ? effect.getSecondaryColor() : effect.getPrimaryColor();
                // Guards the list access, since the index came from a random draw.
                if (lightCount > 0 && rand1 < lightCount) {
                    lightService.setLightToColor(fireworksAllLights.get(rand1), targetColor, null, 0.0f);
                }
            }

            usleep(60 * 1000);
            // The 60 ms flash is charged to the budget before the gap is drawn.
            effectDuration -= 60;

            if (lightCount > 0 && !seEntertainmentActions && rand1 < lightCount) {
                // The flashed bulb fades off over 0.8 while the gap sleep runs.
                lightService.setLightOff(fireworksAllLights.get(rand1), targetColor, 0.8f);
            }

            rand = MBLightService.getRandom(minInterval, maxInterval);
            // The last gap is cut to whatever budget remains. Example: 350 ms left with a 500 ms
            // maximum gives a final 350 ms sleep and a budget of 0, which ends the loop.
            if (effectDuration < maxInterval) {
                rand = effectDuration;
            }
            effectDuration -= rand;
            if (effect.shouldStopRunning()) {
                return;
            }
            // A zero or negative remainder skips the sleep and the loop ends on its next check.
            if (rand > 0) {
                usleep(rand * 1000);
            }
        }
    }
    /* PARTY STROBE STUFF */
    private void resetPartyStrobeShouldStopTimer(final float interval) {
        // Clears the stop flag, stores the poll interval and replaces any existing timer. The old
        // one is invalidated before the new one is scheduled, so only one timer polls the effect
        // at a time.
        partyStrobeShouldStop = false;
        partyStrobeCheckTimerLimit = interval;
        this.disablePartyStrobeCheckTimer();
        partyStrobeCheckTimer = MBTimer.scheduledTimerWithTimeInterval(partyStrobeCheckTimerLimit, checkPartyStrobeShouldStopRunnable, null, true);
    }
    /**
     * Callback given to the timer. Each run only forwards to checkPartyStrobeShouldStop.
     */
    private final MBTimer.Runnable checkPartyStrobeShouldStopRunnable = new MBTimer.Runnable() {
        @Override
        public void run(final MBTimer timer, final Object[] params) {
            checkPartyStrobeShouldStop();
        }
    };
    /**
     * Sets the stop flag and cancels the timer when the watched effect is missing or reports it
     * should stop. The loop sees the flag before its next beat.
     */
    private void checkPartyStrobeShouldStop() {
        // Read once into a local so the null test and the stop query act on the same object.
        Effect partyStrobeEffect = this.partyStrobeEffect;
        if (partyStrobeEffect == null || partyStrobeEffect.shouldStopRunning()) {
            partyStrobeShouldStop = true;
            disablePartyStrobeCheckTimer();
        }
    }
    private void disablePartyStrobeCheckTimer() {
        // Reads the field once so the null check and invalidate act on the same timer. The field
        // is then set to null so a second call does nothing.
        MBTimer partyStrobeCheckTimer = this.partyStrobeCheckTimer;
        if (partyStrobeCheckTimer != null) {
            partyStrobeCheckTimer.invalidate();
            this.partyStrobeCheckTimer = null;
        }
    }
    /**
     * Fires the active effect controller's PULSES effect once per beat in the primary color. A
     * timer polls the effect's stop state at roughly one-beat intervals. After the loop ends, for
     * any reason, the timer is cancelled and active effects are stopped.
     */
    void runPartyStrobeEffectLoop(final MBLightService lightService, final PlayService playService, final SceneMakerParameters params, final Effect effect) {

        registerLastEffect("PartyStrobe");
        // Must be set before the timer starts, since the callback reads it.
        this.partyStrobeEffect = effect;
        // The one-beat fade estimate becomes the poll interval, so a stop is noticed at most about
        // a beat late.
        this.resetPartyStrobeShouldStopTimer(playService.estimateFadeTime(1));

        // Both the timer's flag and a direct stop check end the loop before the next pulse.
        for (int i = 0; !partyStrobeShouldStop && i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                break;
            }
            playService.getActiveEffectController().runActiveEffect(ActiveEffectType.PULSES, effect.getPrimaryColor());
            playService.doSleep(1);
        }

        // Runs after a break as well as after all beats, so the timer never outlives the loop and
        // the pulses are always stopped.
        this.disablePartyStrobeCheckTimer();
        playService.stopActiveEffects();
    }


    /**
     * Every stepTime beats the lights jump, with no fade, to a two-color split whose order swaps
     * each step. stepTime is 2 with entertainment and 4 otherwise, so 16 beats without
     * entertainment give 4 steps.
     */
    void runFlipEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Flip");
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        // Entertainment effects get shorter two-beat steps.
        final int stepTime = ps.willPerformEntertainmentEffects() ? 2 : 4;

        // Skips the whole loop when there is nothing to drive, without sleeping.
        if (lights.size() > 0 || nanoleafLights.size() > 0 || ps.willPerformEntertainmentEffects()) {
            // The stop state is checked in the loop condition as well as after each sleep.
            for (int i = 0; i < (e.getBeatCount() / stepTime) && !e.shouldStopRunning(); i++) {
                final HSBColor secondary = e.getSecondaryColor();
                final HSBColor primary = e.getPrimaryColor();

                ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>();
                // Even steps put the secondary color first, odd steps the primary, which swaps the
                // halves on every step.
                if (i % 2 == 0) {
                    nanoleafColors.add(secondary);
                    nanoleafColors.add(primary);
                } else {
                    nanoleafColors.add(primary);
                    nanoleafColors.add(secondary);
                }

                float fadeTime = 0f;

                // The entertainment check always receives (secondary, primary). Its result tells
                // setLightsToSplitColors whether to leave the bulbs alone.
                boolean bypassBulbs = ps.checkAndPerformEntertainmentEffect(EffectType.Flip, colors, true, null);

                ls.setLightsToSplitColors(lights, nanoleafColors, fadeTime, null, bypassBulbs, true);

                ps.doSleep(stepTime);

                if (e.shouldStopRunning()) return;
            }
        }
    }

    /**
     * Same split as Flip, but each change fades over the whole step instead of jumping. Without
     * entertainment a step is four beats, so 16 beats give 4 slow crossfades between the two split
     * orders.
     */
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

                boolean bypassBulbs = ps.checkAndPerformEntertainmentEffect(EffectType.Blur, colors, true, null);

                // The estimate is taken for the full step, so each fade ends about when the next
                // step begins.
                float fadeTime = ps.estimateFadeTime(stepTime);

                ls.setLightsToSplitColors(lights, nanoleafColors, fadeTime, null, bypassBulbs, true);

                ps.doSleep(stepTime);
            }
        }
    }

    /**
     * Sets the grow flag on the effect object and runs the cycle strobe with it. The flag stays
     * set on that Effect after this call.
     */
    void runGrowCycleEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        e.setGrow(true);
        runCycleStrobeEffectLoop(ls, ps, params, e);
    }

    /**
     * Sets the fade flag on the effect object, so each cycle step fades over 0.3 instead of
     * switching instantly, then runs the shared cycle strobe.
     */
    void runFadeCycleEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        e.setFade(true);
        runCycleStrobeEffectLoop(ls, ps, params, e);
    }

    /**
     * Chases the primary color along the sorted bulbs, one bulb per step, through
     * setCycleStrobeLights. It keeps lastLightIndex so the chase continues where the previous run
     * stopped. The grow and fade flags choose the effect type, how many brightness sub-steps each
     * bulb gets, and the pacing.
     */
    void runCycleStrobeEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("CycleStrobe");
        boolean fade = e.getFade();
        int beatCount = e.getBeatCount();
        EffectType effectType = EffectType.StrobeCycle;
        double speedMultiplier = 1.0;
        int rate = 1;
        int growIncrements = 1;

        // Grow mode lights each bulb in two brightness sub-steps. With panels only, the beat count
        // is doubled and steps sleep half a beat, giving twice the resolution in the same time.
        // With entertainment, rate 2 keeps the step count at the beat count.
        if (e.getGrow()) {
            effectType = EffectType.GrowCycle;
            growIncrements = 2;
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

        // Panels are sorted by angle in linear mode before the chase, so the cycle moves across
        // them in a straight line.
        for (NanoleafController nc : nanoleafLights) {
            nc.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        // Steps = beatCount / speedMultiplier / growIncrements * rate. Plain 16 beats: 16 one-beat
        // steps. Grow on bulbs: 16 / 2 = 8 steps, each 2 beats long because of the sleep inside
        // the ramp. Grow with panels only: 32 / 0.5 / 2 = 32 half-beat steps.
        int maxIterations = (int)(beatCount / speedMultiplier);

        //each grow step is spread over growIncrements sub-steps
        maxIterations = (maxIterations / growIncrements) * rate;
        for (int i = 0; i < maxIterations; i++) {
            if (e.shouldStopRunning()) return;

            HSBColor color = e.getPrimaryColor();
            ArrayList<HSBColor> nanoleafColors = new ArrayList<>();

            nanoleafColors.add(color);
            ps.checkAndPerformEntertainmentEffect(effectType, nanoleafColors, true, null);

            // The returned index becomes the starting point of the next step. A return of -1 makes
            // the next call start with all bulbs off.
            lastLightIndex = setCycleStrobeLights(ls, ps, lights, nanoleafColors, lastLightIndex, fade, growIncrements, speedMultiplier, effectType, false);

            // Sleep after the step. In grow mode the helper already slept between sub-steps, so
            // one bulb's ramp totals growIncrements * speedMultiplier beats.
            ps.doFractionalSleep(speedMultiplier);
        }
    }

    /**
     * Cycle strobe that walks the palette, one color per half-beat step. When the entertainment
     * system takes the effect, only one panel strobe step is made per call instead.
     */
    void runMulticolorCycleStrobeEffectLoop(final MBLightService ls, final PlayService ps, SceneMakerParameters params, final Effect e) {
        registerLastEffect("CycleStrobe");
        boolean fade = e.getFade();
        EffectType effectType = EffectType.StrobeCycle;
        // Every step is half a beat; rate 4 and, in grow mode, rate 2 scale the step count to
        // match.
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

        // Checked once up front with the whole palette. A true result means the entertainment
        // system handles the bulbs for the whole call.
        boolean bypassBulbs = ps.checkAndPerformEntertainmentEffect(EffectType.MatrixCycle, colors, true, null);

        if (!bypassBulbs) {
            int maxEffectBeats = 32;
            // Without scene parameters the length is a fixed 32 beats instead of the effect's own
            // count.
            if (params != null) {
                maxEffectBeats = e.getBeatCount();
            }
            // Example: 32 beats at rate 4 gives 16 * (4 / 2) = 32, then / 0.5 = 64 steps. Grow at
            // rate 2 gives 16, then 32 steps.
            int totalIterations = ((maxEffectBeats / 2) * (rate / 2));
            int maxIterations = (int)(totalIterations / speedMultiplier);

            for (int i = 0; i < maxIterations; i++) {
                if (e.shouldStopRunning()) return;

                // The palette must not be empty, since its size is used as the modulus. Steps
                // cycle through the colors in order.
                HSBColor color = colors.get(i % colors.size());
                ArrayList<HSBColor> cycleColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                // One step of the shared chase with this palette color. The chase position is
                // stored back into lastLightIndex.
                lastLightIndex = setCycleStrobeLights(ls, ps, lights, cycleColors, lastLightIndex, fade, growIncrements, 0.5, effectType, false);

                ps.doFractionalSleep(0.5);
            }
        } else {
            //send one strobe step to the nanoleafs with the next palette color
            int size = colors.size();
            if (size > 0) {
                HSBColor color = colors.get(this.nanoleafMultiColorStrobeIndex % size);
                // Fade mode gives the panels a 0.3 transition; otherwise the switch is instant.
                float fadeTime = fade ? 0.3f : 0.0f;
                ArrayList<HSBColor> cycleColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(cycleColors, fadeTime, effectType);
                // Advanced once per call, so repeated calls step through the palette in order.
                this.nanoleafMultiColorStrobeIndex++;
                ps.doFractionalSleep(0.5);
            }
        }
    }

    /**
     * Makes one step of the bulb chase and returns the new last-lit index. It returns 0 after
     * wrapping to the first bulb, the advanced index after a normal step, and -1 when no bulb was
     * left lit. -1 is returned when there are no bulbs, entertainment is active, bulbs are
     * bypassed, the color is the off instance, or a single bulb took its off turn. Each brightness
     * sub-step also sends one panel strobe step.
     */
    private int setCycleStrobeLights(final MBLightService ls, final PlayService ps, ArrayList<MBLight> lights, ArrayList<HSBColor> colors, int lastLightIndex, boolean fade, int growIncrements, double speedMultiplier, EffectType effectType, boolean bypassBulbs) {
        HSBColor color = colors.get(0);
        float fadeTime = fade ? 0.3f : 0.0f;
        // Each sub-step's brightness is j * bipolarBrightness * masterBrightness. With
        // growIncrements 2 and master 0.8, the ramp goes 0.5 * 0.8 = 0.4, then 1.0 * 0.8 = 0.8.
        // With growIncrements 1 it is master * master, for example 0.64.
        float bipolarBrightness = ls.getMasterBrightness();
        if (growIncrements > 1) bipolarBrightness = 1.0f / growIncrements;

        // A null light list counts as zero lights. The BL and Scatter loops rely on this to go
        // straight to the panel branch.
        int lightCount = lights != null ? lights.size() : 0;

        //drive the bulbs directly only when there are lights and no entertainment effects
        if (lightCount > 0 && !ps.willPerformEntertainmentEffects() && !bypassBulbs) {
            // -1 marks a fresh chase: every bulb is switched off first so only the chased bulb is
            // lit.
            if (lastLightIndex == -1) {
                //upon entering, turn all bulbs off
                ls.setLightsOff(lights, color.hue, 0.0f, true);
            }
            int nextLightIndex = lastLightIndex + 1;
            // Past the last bulb, so the chase wraps back to bulb 0.
            if (nextLightIndex >= lightCount) {
                //wrap around: turn off the last light and ramp up the first
                if (nextLightIndex == lightCount) {
                    if (lightCount > 1) {
                        ls.setLightOff(lights.get(lightCount-1), color, fadeTime);
                        // The color check is by object identity with the instance getHsbOff
                        // returns. An off color skips the ramp and falls through to -1.
                        if (color != HSBColor.getHsbOff()) {
                            // The ramp sleeps speedMultiplier beats between sub-steps but not
                            // after the last one, leaving the final sleep to the calling loop.
                            for (int j = 1; j <= growIncrements; j++) {
                                ls.setLightToColor(lights.get(0), color, j * bipolarBrightness * ls.getMasterBrightness(), fadeTime);
                                ArrayList<HSBColor> nanoleafColors = new ArrayList<HSBColor>(Collections.singletonList(color));
                                ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(nanoleafColors, fadeTime, effectType);
                                if (j < growIncrements) ps.doFractionalSleep(speedMultiplier);
                            }
                            return 0;
                        }
                    } else {
                        // With one bulb there is nothing to move to, so the bulb alternates
                        // between on and off turns using the shared toggle.
                        if (growIncrements > 1) {
                            //take growIncrements+1 in order to get to full brightness
                            growIncrements += 1;
                            bipolarBrightness = 1.0f / growIncrements;
                        }
                        //handle single bulb case by toggling ON and OFF on every iteration
                        if (!singleBulbCycleToggle) {
                            ls.setLightOff(lights.get(0), color, fadeTime);
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                        else if (color != HSBColor.getHsbOff()) {
                            // Same ramp as the multi-bulb case, with j shifted by one. Example
                            // with grow: growIncrements becomes 3, so brightness goes 1/3, 2/3,
                            // then 1 times the master factor squared.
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
                    // The advanced index is only stored once the bulb has actually been lit. An
                    // off color leaves the method to return -1 instead.
                    lastLightIndex = nextLightIndex;
                    return lastLightIndex;
                }
            }
        } else {
            // Panel-only path: the whole color list goes to the panel strobe with the fade time.
            // lastLightIndex is not touched here.
            ls.getNanoleafConnectionManager().iterateNanoleafCycleStrobe(colors, fadeTime, effectType);
        }
        return -1;
    }

    /**
     * Sets each bulb from the tick and its own position, so the pattern shifts by one bulb per
     * tick. Hues -1 and 501 turn the step into a hue rotation at full brightness; any other hue
     * keeps its hue and rotates the brightness instead.
     */
    private void setSwirlLights(final MBLightService ls, ArrayList<MBLight> lights, int tick, float hueChange, float fadeTime, HSBColor[] colors) {
        for (int i = 0; i < lights.size(); i++) {
            // Checked before every bulb so a global abort stops a long bulb list partway through.
            if (PlayService.abortCurrentActivity) return;

            int h = colors[i % colors.length].hue;
            int s = 65535;
            int b;

            //hues -1 and 501 rotate the hue, any other hue keeps its hue and rotates the brightness
            if (h != -1 && h != 501) {
                // Brightness = (tick + i) * hueChange / 360 of full scale. Example: tick 1, bulb
                // 2, hueChange 90 gives 270 / 360 = 0.75, about 49151. At exactly 360 degrees the
                // value hits 65535 and wraps to 0.
                b = (int)((tick + i) * hueChange / 360.0f * 65535.0f);
                while (b >= 65535) b = b - 65535;
            } else {
                // Hue rotation in degrees. Example: tick 1, bulb 2 and 90 per step give 270;
                // values of 360 and above wrap.
                h = (int)((tick + i) * hueChange);
                while (h >= 360) h = h - 360;
                b = 65535;
            }
            //colour key 500 (white) gets no saturation
            if (colors[i % colors.length].colorKey == 500) s = 0;
            // Saturation stays full except for white, where it is 0.
            HSBColor hb = new HSBColor(h, s, b);
            ls.setLightToColor(lights.get(i), hb, null, fadeTime);
        }
    }

    /**
     * Every four beats the panels get a swirl step and the bulbs get a swirl pattern in the
     * primary color. The pattern's tick is the step count modulo 4, so it repeats every 16 beats.
     */
    void runSwirlEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Swirl");
        int skipBeatCount = 4;
        // Estimated once before the loop, so a tempo change mid-effect does not change the swirl
        // fade.
        float fadeTime = ps.estimateFadeTime(skipBeatCount);
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleafLights = ls.getSelectedNanoleafs(false);

        if (lights.size() > 0 || nanoleafLights.size() > 0 || ps.willPerformEntertainmentEffects()) {
            int i = 0;
            while (i < (e.getBeatCount() / skipBeatCount)) {
                if (e.shouldStopRunning()) return;

                final HSBColor primary = e.getPrimaryColor();

                ls.getNanoleafConnectionManager().performSwirlEffectOnNanoleaf(primary);

                ArrayList<HSBColor> colors = new ArrayList<HSBColor>();
                colors.add(primary);

                boolean bypassBulbs = ps.checkAndPerformEntertainmentEffect(EffectType.Swirl, colors, true, null);

                if (!bypassBulbs) {
                    HSBColor[] swirlColors = new HSBColor[]{ primary };
                    // hueChange is 90 degrees per position, so four ticks make one full turn of
                    // hue or brightness.
                    setSwirlLights(ls, lights, i % skipBeatCount, 90, fadeTime, swirlColors);
                }

                // Sleeps one beat at a time with a stop check after each, so a stop takes effect
                // within a beat instead of after four.
                for (int j = 0; j < skipBeatCount; j++) {
                    ps.doSleep(1);
                    if (e.shouldStopRunning()) return;
                }

                i++;
            }
        }
    }

    /**
     * Plays one 16-beat Big Room Mix per 16 beats of the effect; a remainder under 16 beats is not
     * played. The stop check runs after each mix.
     */
    void runBigRoomMixEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        registerLastEffect("Big Room Mix");
        int loopCount = e.getBeatCount() / 16;
        for (int i = 0; i < loopCount; i++) {
            performBigRoomMix(ls, ps, params, e);
            if (e.shouldStopRunning()) return;
        }
    }

    /**
     * One 16-beat sequence: a four-beat quick flash, four beats of staggered fill in the primary
     * color, four beats with a background soft strobe and panel wipes to off, then four beats of
     * staggered fade-off.
     */
    private void performBigRoomMix(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        float fadeTime = ps.estimateFadeTime(1);

        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        ArrayList<NanoleafController> nanoleaves = ls.getSelectedNanoleafs(false);
        if (lights.size() > 0 || nanoleaves.size() > 0 || ps.willPerformEntertainmentEffects()) {
            HSBColor primary = e.getPrimaryColor();
            HSBColor secondary = e.getSecondaryColor();

            performQuickFlash(ls, ps, lights, params, e);
            // Stop checks in this sequence use the two-argument form of shouldStopRunning.
            if (e.shouldStopRunning(false, false)) return;

            int lightCount = lights.size();
            // Beat i lights every bulb whose index modulo 4 equals i. Example with 6 bulbs: beat 0
            // lights 0 and 4, beat 1 lights 1 and 5, beat 2 lights 2, and beat 3 lights 3.
            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
                    // Panel wave fills in the primary color at beat 0 and in the secondary color
                    // at 90 degrees at beat 2.
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(primary, 0.0, 1.5, 0.0f);
                    ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                    ps.checkAndPerformEntertainmentEffect(EffectType.BigRoomWave, colors, true, null);
                } else if (i == 2) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(secondary, 90.0, 1.5, 0.0f);
                }
                for (int k = 0; k < lightCount && !e.shouldStopRunning(); k++) {
                    if (k % 4 == i) {
                        // Bulbs are skipped whenever entertainment effects are on, whatever the
                        // check above returned.
                        if (!ps.willPerformEntertainmentEffects() && k < lightCount) {
                            ls.setLightToColor(lights.get(k), primary, null, fadeTime);
                        }
                    }
                }

                ps.doSleep(1);
            }
            if (e.shouldStopRunning(false, false)) return;
            // Second four beats: the bulbs run a soft strobe on a separate thread while this
            // thread times the panel wipes.
            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(primary, 270.0, 1.5, 0.0f);
                    ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getSecondaryColor(), e.getPrimaryColor()));
                    boolean bypassBulbs = ps.checkAndPerformEntertainmentEffect(EffectType.BigRoomWave, colors, true, null);
                    // The soft strobe runs for 4 beats at 1 beat per step and skips panels.
                    // performSoftStrobe also registers "Soft Strobe" as the last effect from that
                    // thread and moves the shared softStrobeLightIndex.
                    if (!bypassBulbs && lightCount > 0) {
                        final HSBColor finalPrimary = primary;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                performSoftStrobe(ls, ps, e, finalPrimary, 4, 1, true);
                            }
                        };
                        // The thread is started and not joined. It runs alongside the next four
                        // beat sleeps, and its timing relies on its own sleeps matching them.
                        new Thread(r).start();
                    }
                } else if (i == 1) {
                    // The panels wipe to off at beat 1 and again at beat 2, with the shorter
                    // second parameter, 0.5, on the second wipe.
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(HSBColor.getHsbOff(), 0.0, 1.5, 0.0f);
                } else if (i == 2) {
                    ls.getNanoleafConnectionManager().performWaveFillOnNanoleaf(HSBColor.getHsbOff(), 0.0, 0.5, 0.0f);
                }
                ps.doSleep(1);
            }
            if (e.shouldStopRunning(false, false)) return;

            //reverse colors for split effect
            ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(e.getPrimaryColor(), e.getSecondaryColor()));

            // Last four beats: panel split steps on each beat with the entertainment Flip. Bulb
            // group i modulo 4 fades off on beat i.
            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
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
                    usleep(fadeDelay * 1000);
                    if (!ps.willPerformEntertainmentEffects()) ls.setLightsOff(lights, secondary.hue, 0.0f, true, false, false);
                    ps.doSleep(1, fadeDelay * -1);
                } else {
                    ps.doSleep(1);
                }
            }
        }
    }

    /**
     * On an effect change every bulb is switched off first. Then one four-beat quick flash is
     * played per four beats of the effect.
     */
    void runQuickFlashEffectLoop(final MBLightService ls, final PlayService ps, final SceneMakerParameters params, final Effect e) {
        Boolean effectChanged = registerLastEffect("Quick Flash");
        int quickFlashBeatCount = 4;
        ArrayList<MBLight> lights = ls.getSortedLightArray(false);
        if (effectChanged) ls.setLightsOff(lights, e.getPrimaryColor().hue, 0.0f, false, ps.willPerformEntertainmentEffects(), false);
        // Runs from 1 to beatCount / 4 inclusive, so 16 beats give 4 flashes and fewer than 4
        // beats give none.
        for (int i = 1; i <= (e.getBeatCount() / quickFlashBeatCount); i++) {
            performQuickFlash(ls, ps, lights, params, e);
            if (e.shouldStopRunning()) return;
        }
    }



    /**
     * One four-beat flash. A random bulb pair and the other lights fade to the secondary color
     * over two beats. The primary color then flashes for 100 ms, the secondary color returns for
     * 100 ms, and everything fades to zero brightness over the next two beats.
     */
    private void performQuickFlash(MBLightService ls, PlayService ps, ArrayList<MBLight> selectedLights, SceneMakerParameters sp, Effect effect) {
        float fadeTime = ps.estimateFadeTime(2);
        HSBColor secondaryColor = effect.getSecondaryColor();
        HSBColor flashColor = effect.getPrimaryColor();
        int selectedLightCount = selectedLights.size();

        ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
        // When the entertainment system performs the step, the random-pair updates are skipped.
        // The calls with a null light list still run.
        boolean shouldPerformEntertainmentEffect = ps.checkAndPerformEntertainmentEffect(EffectType.QuickFlash, params, true, null);

        ArrayList<MBLight> randomLights = null;
        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            int[] lightIndexes = get2RandomLights(selectedLightCount);
            randomLights = getLightsForIndexes(selectedLights, lightIndexes);
            // A random pair is picked once per flash and reused for all four updates, so the same
            // two bulbs flash together.
            ls.setLightsToColor(randomLights, secondaryColor, null, fadeTime, true, false, true);
        }
        ls.setLightsToColor(null, secondaryColor, null, fadeTime, false, true, true);
        // Two beats minus the 100 ms of flash that follows. The two 100 ms pauses and both -100
        // offsets make the flash total exactly four beats.
        ps.doSleep(2, -100);

        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            ls.setLightsToColor(randomLights, flashColor, null, 0f, true, false, true);
        }
        // Instant switch to the flash color, held by the 100 ms sleep below.
        ls.setLightsToColor(null, flashColor, null, 0f, false, true, false);
        usleep(100000);

        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            ls.setLightsToColor(randomLights, secondaryColor, null, 0f, true, false, true);
        }
        ls.setLightsToColor(null, secondaryColor, null, 0f, false, true, false);
        usleep(100000);

        if ((selectedLightCount > 0) && !shouldPerformEntertainmentEffect) {
            // Fade to zero brightness over two beats, the dark half of the flash.
            ls.setLightsToColor(randomLights, secondaryColor, 0f, fadeTime, true, false, true);
        }
        ls.setLightsOff(null, secondaryColor.hue, fadeTime, false, true, true);
        ps.doSleep(2, -100);
    }

    /**
     * Crossfades all bulbs between the two colors every four beats, starting with the secondary
     * color. On an effect change the bulbs first jump to the primary color at zero brightness.
     */
    void runCrossFadeEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        boolean resetLights = registerLastEffect("Cross Fade");
        float fadeTime = ps.estimateFadeTime(4);

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        if (resetLights) {
            ls.setLightsToColor(selectedLights, effect.getPrimaryColor(), 0f, 0f, false, true, false);
        }

        // Step 1 is odd and picks the secondary color; even steps pick the primary color. 16 beats
        // give 4 crossfades.
        for (int step = 1; step <= effect.getBeatCount() / 4; step++) {
            HSBColor secondaryColor = effect.getSecondaryColor();
            HSBColor primaryColor = effect.getPrimaryColor();

            HSBColor themeColor;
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

            // Color key 999 is sent as an off command with its hue instead of a color change.
            if (themeColor.colorKey != 999) {
                ls.setLightsToColor(selectedLights, themeColor, null, fadeTime, false, shouldPerformEntertainmentEffect, true);
            } else {
                ls.setLightsOff(selectedLights, themeColor.hue, fadeTime, false, shouldPerformEntertainmentEffect, true);
            }
            ps.doSleep(4);

            // Re-estimated after each four-beat step so the next crossfade follows the current
            // tempo.
            fadeTime = ps.estimateFadeTime(4);
        }
    }

    /**
     * Two waves chase along the bulbs, one beat per step. The leading index sets a bulb to the
     * secondary color and the trailing index, about half the bulbs behind, sets one to the primary
     * color. Panels get a wave step every beat and the entertainment effect every eight beats.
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

        if ((selectedLightCount > 0) || (selectedNanoleafCount > 0) || shouldPerformEntertainmentEffect) {

            // The indexes are only reset on an effect change, so back-to-back runs of Wave
            // continue the chase.
            if (resetLights) {
                upLightIndex = 0;
                // The trailing wave starts (n + 1) / 2 steps behind. Example with 5 bulbs: down
                // starts at -3, so it reaches bulb 0 on the fourth step while up is at bulb 3.
                downLightIndex = ((selectedLightCount + 1) / 2) * -1;
            }

            for (int step = 0; step < effect.getBeatCount() / 1; step++) {
                if (effect.shouldStopRunning()) {
                    return;
                }

                // The entertainment effect is triggered on beats 0, 8, 16 and so on, not on every
                // step.
                if ((step % 8) == 0) {
                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ps.checkAndPerformEntertainmentEffect(EffectType.GrooveWave, params, true, null);
                }

                // With entertainment or without bulbs only the panels are driven, and the chase
                // indexes do not move.
                if (shouldPerformEntertainmentEffect || (selectedLightCount <= 0)) {
                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ls.getNanoleafConnectionManager().performWaveEffectOnNanoleaf(params);
                } else {
                    ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                    ls.getNanoleafConnectionManager().performWaveEffectOnNanoleaf(params);

                    for (int x = 0; x < selectedLightCount; x++) {
                        // With two or more bulbs the two indexes choose which bulbs change; every
                        // other bulb keeps its color from earlier steps.
                        if (selectedLightCount > 1) {
                            if (x == upLightIndex) {
                                int lightCount = selectedLights.size();
                                if (x < lightCount) {
                                    MBLight light = selectedLights.get(x);
                                    // Color key 999 turns the bulb off, with the other color
                                    // passed along, instead of setting the color.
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
                            // A single bulb alternates between the secondary and primary colors
                            // each step using the shared toggle.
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

                    // Both indexes advance one bulb per beat and wrap to 0 at the light count. A
                    // negative trailing index climbs toward 0 first.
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
     * Fills the bulbs one by one with the secondary color, then refills them with the primary
     * color, one bulb per half beat. Panels get a linear fill step on every half beat. The effect
     * is registered as "Mental".
     */
    void runFillCycleEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        registerLastEffect("Mental");

        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        for (NanoleafController nanoleafController : ls.getSelectedNanoleafs(false)) {
            nanoleafController.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        // Total half-beat steps. Example: 8 beats with 4 bulbs give 16 steps: four secondary, four
        // primary, four secondary, four primary.
        int totalBeatCount = (int) (effect.getBeatCount() / 0.5);
        // Counts steps from 1 across both passes, so the fill can end partway through a pass.
        int globalLightIndex = 1;

        while (globalLightIndex <= totalBeatCount) {
            int lightCount = selectedLights.size();

            // With entertainment or without bulbs, each half beat sends only a panel step and the
            // entertainment effect.
            if (shouldPerformEntertainmentEffect || (lightCount <= 0)) {
                if (effect.shouldStopRunning()) {
                    return;
                }

                ArrayList<HSBColor> params = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
                ls.getNanoleafConnectionManager().iterateNanoleafFillCycle(params, NanoleafConstants.NanoleafFillDirection.LINEAR);

                ArrayList<HSBColor> paramsSwapped = new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
                // The entertainment check gets the colors in (primary, secondary) order, unlike
                // the panel call above.
                ps.checkAndPerformEntertainmentEffect(EffectType.FillCycle, paramsSwapped, true, null);

                globalLightIndex++;

                ps.doFractionalSleep(0.5);
            } else {
                HSBColor secondaryColor = effect.getSecondaryColor();
                HSBColor primaryColor = effect.getPrimaryColor();

                for (int x = 0; x < lightCount; x++) {
                    // Stops mid-pass once the step budget is spent, so the effect does not overrun
                    // its beats.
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
                        // Color key 999 turns the bulb off instead of setting the color.
                        if (secondaryColor.colorKey != 999) {
                            ls.setLightToColor(light, secondaryColor, null, 0f);
                        } else {
                            ls.setLightOff(light, primaryColor, 0f);
                        }
                    }
                    globalLightIndex++;

                    ps.doFractionalSleep(0.5);
                }

                // Second pass: the same bulbs in the same order, now in the primary color.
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

    /**
     * Soft strobe in the effect's current primary color at two beats per step, with panels
     * included.
     */
    void runSoftStrobeEffectLoop(MBLightService ls, PlayService ps, SceneMakerParameters sp, Effect effect) {
        HSBColor colorToUse = null;
        int beatCount = effect.getBeatCount();
        int beatsPerEffect = 2;

        // A null color makes performSoftStrobe follow the effect's primary color as it changes.
        performSoftStrobe(ls, ps, effect, colorToUse, beatCount, beatsPerEffect, false);
    }

    /**
     * Dims one bulb at a time. The current bulb fades to zero brightness over beatsPerEffect
     * beats, snaps back to the color, and the next bulb follows. Panels get a soft strobe step
     * each time unless excluded. Runs once per beatsPerEffect beats.
     */
    private void performSoftStrobe(MBLightService ls, PlayService ps, Effect effect, HSBColor colorToUse, int beatCount, int beatsPerEffect, boolean excludeNanoleaf) {
        // Registers "Soft Strobe", which also happens when Big Room Mix calls this from its own
        // thread.
        boolean resetLights = registerLastEffect("Soft Strobe");
        float fadeTime = ps.estimateFadeTime(beatsPerEffect);
        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();

        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        int lightCount = selectedLights.size();
        int selectedNanoleafCount = ls.getSelectedNanoleafs(false).size();
        // Example: 16 beats at 2 beats per step give 8 steps, or 4 steps of 4 beats for a single
        // bulb.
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

        if ((lightCount > 0) || shouldPerformEntertainmentEffect) {
            // On an effect change all bulbs are set to the color first, so each step dims a bulb
            // that is already lit.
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
                // Only without a fixed color: the color follows the effect's primary color
                // whenever its key changes.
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
                    // The shared index may be left over from a run with more bulbs, so it is
                    // wrapped before use.
                    if (softStrobeLightIndex >= lightCount) {
                        softStrobeLightIndex = 0;
                    }
                    // Zero brightness over the step's fade time: the bulb dims out during the
                    // sleep that follows.
                    ls.setLightToColor(selectedLights.get(softStrobeLightIndex), color, 0f, sleepFadeTime);
                }

                ps.doSleep(beatsPerEffect);

                if (effect.shouldStopRunning()) {
                    return;
                }

                if (!shouldPerformEntertainmentEffect) {
                    // Instant return to the color, with no brightness override, before moving to
                    // the next bulb.
                    ls.setLightToColor(selectedLights.get(softStrobeLightIndex), color, null, 0f);
                }

                // A single bulb waits another step so its dark moment and its return are spaced
                // out. The halved step count keeps the total length.
                if (lightCount == 1) {
                    ps.doSleep(beatsPerEffect);
                }

                softStrobeLightIndex += 1;
                if (softStrobeLightIndex >= lightCount) {
                    softStrobeLightIndex = 0;
                }
            }
        } else {
            // No bulbs and no entertainment. Panels run alone for the same step count, or, with
            // none to drive or panels excluded, the method sleeps one second.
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
                usleep(1000000);
            }
        }
    }

    /**
     * Every four beats the panels get an ascent step and the bulbs play the forward fan pattern:
     * the outer bulbs fan inward in the secondary color, then the inner bulbs pulse in the primary
     * color. The entertainment check runs on even steps only.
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

            // The helper returns false once the effect should stop, which ends the loop.
            boolean shouldStop = !performSceneStarBaseEffectV2(ls, ps, effect, effect.getPrimaryColor(), effect.getSecondaryColor(), false);
            if (shouldStop) {
                return;
            }
        }
    }

    /**
     * Plays one four-beat fan and pulse on the bulbs and returns whether the effect may keep
     * running. Forward: fan 2 beats, inner pulse 1 beat, fade-off then 1 beat. Reverse: pulse 1
     * beat, fan 2 beats, fade-off then 1 beat. The bulbs are split into a left fan, a right fan
     * taken from the far end, and an inner group between them.
     */
    private boolean performSceneStarBaseEffectV2(MBLightService ls, PlayService ps, Effect effect, HSBColor primaryColor, HSBColor secondaryColor, boolean isReverseEffect) {
        float estimatedFadeTime = ps.estimateFadeTime(1);
        ArrayList<MBLight> selectedLights = ls.getSortedLightArray(false);
        boolean shouldPerformEntertainmentEffect = ps.willPerformEntertainmentEffects();
        int selectedLightCount = selectedLights.size();
        // No bulbs or entertainment active: the full four beats are slept so callers keep their
        // timing.
        if ((selectedLightCount <= 0) || shouldPerformEntertainmentEffect) {
            ps.doSleep(4);
            return !effect.shouldStopRunning();
        }

        // Lights up to outerLeftRangeMax form the left fan, lights from outerRightRangeMax on
        // form the right fan, and the lights in between are the inner group
        int outerLeftRangeMax = (selectedLightCount / 2) - 2;
        // Example with 8 bulbs: the left range ends at 8 / 2 - 2 = 2 and the right range starts at
        // 2 + 2 + 1 = 5. Left is 0 to 2, inner 3 and 4, right 5 to 7. With 9 bulbs the right range
        // starts at 3 + 3 = 6, so inner is 3 to 5. Both fans always end up the same size.
        int outerRightRangeMax = (selectedLightCount % 2) == 0 ? 2 : 3;
        outerRightRangeMax += outerLeftRangeMax + 1;

        // Fewer than six bulbs use fixed splits. Five give left {0}..{1}, inner {2}, right {3, 4}.
        // Two bulbs, or one, put every bulb in the inner group.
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
        // Reversed so that position k of the right fan mirrors position k of the left fan from the
        // other end. Example with 8 bulbs: pairs are 0 with 7, 1 with 6, 2 with 5.
        Collections.reverse(outerRightLights);

        if (isReverseEffect) {
            performInnerPulse(ls, innerLights, estimatedFadeTime, secondaryColor);
            ps.doSleep(1);

            if (effect.shouldStopRunning()) {
                return false;
            }

            // The fan needs bulbs on both sides. Otherwise its two beats are slept so the step
            // stays four beats.
            if ((outerLeftLights.size() > 0) && (outerRightLights.size() > 0)) {
                performFan(ls, ps, outerLeftLights, outerRightLights, 2 * estimatedFadeTime, primaryColor, isReverseEffect);
            } else {
                ps.doSleep(2);
            }

            if (effect.shouldStopRunning()) {
                return false;
            }

            // In reverse mode the inner bulbs were lit with the secondary color, so the color
            // arguments are swapped to match.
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

        // Final beat while the fade-off runs.
        ps.doSleep(1);

        return !effect.shouldStopRunning();
    }

    private void fadeOffSceneStarEffect(MBLightService ls, ArrayList<MBLight> innerLights, ArrayList<MBLight> outerLeftLights, ArrayList<MBLight> outerRightLights, float estimatedFadeTime, HSBColor innerLightColor, HSBColor outerLightColor, boolean reverseEffect) {
        // Forward mode fades the inner bulbs over twice the estimate and the fans over one;
        // reverse mode swaps the two. Example with a 0.5 estimate, forward: inner 1.0, fans 0.5.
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

    /**
     * Sends the color to every inner bulb with the given fade and returns without sleeping. The
     * caller times the beat.
     */
    private void performInnerPulse(MBLightService ls, ArrayList<MBLight> innerLights, float estimatedFadeTime, HSBColor innerLightColor) {
        for (int lightIndex = 0; lightIndex < innerLights.size(); lightIndex++) {
            ls.setLightToColor(innerLights.get(lightIndex), innerLightColor, null, estimatedFadeTime);
        }
    }

    /**
     * Lights the fan pairs one by one, from the outer edge inward in forward mode or from the
     * center outward in reverse. It sleeps 2 / pairs beats after each pair so the whole fan spans
     * two beats. Example with 3 pairs: 2/3 beat each.
     */
    private void performFan(MBLightService ls, PlayService ps, ArrayList<MBLight> outerLeftLights, ArrayList<MBLight> outerRightLights, float estimatedFadeTime, HSBColor outerLightColor, boolean reverseEffect) {
        // The caller passes twice the one-beat estimate; halving it gives each pair a one-beat
        // fade.
        estimatedFadeTime *= 0.5;
        int leftLightCount = outerLeftLights.size();
        float sleepFraction = 2.0F / leftLightCount;
        for (int lightIndex = 0; lightIndex < leftLightCount; lightIndex++) {
            if (reverseEffect) {
                // Reverse mode starts at the innermost pair; the same index works for both lists
                // because they are the same length.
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

    /**
     * Every four beats the panels get an impact step and the bulbs play the reverse fan pattern:
     * the inner bulbs pulse in the secondary color, then the outer bulbs fan outward in the
     * primary color. The entertainment check runs on even steps only.
     */
    void runImpactEffectLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        registerLastEffect("Impact");
        for (int i = 0; i < (effect.getBeatCount() / 4); i++)
        {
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
     * Every four beats the bulbs play the reverse fan pattern, all in one color: the primary color
     * on odd steps and the secondary color on even steps. Panels and the entertainment check get
     * both colors on every step.
     */
    void runVortexEffectLoopV2(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        registerLastEffect("Vortex");
        // Resets the shared chase indexes to their start values for any chase loop that uses them
        // next without resetting them itself.
        upLightIndex = 0;
        downLightIndex = -1;

        for (int i = 1; i <= (effect.getBeatCount() / 4); i++)
        {
            ArrayList<HSBColor> colors = new ArrayList<HSBColor>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            lightService.getNanoleafConnectionManager().performVortexEffectOnNanoleaf(colors);
            ArrayList<HSBColor> augmentedColors = new ArrayList<HSBColor>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Vortex, augmentedColors, true, null);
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
     * Two waves bounce back and forth across the bulbs, one bulb per half beat: the leading index
     * sets the secondary color and the trailing index, about half the bulbs behind, sets the
     * primary color. Panels get a wave fill every two beats, alternating direction every four
     * beats.
     */
    void runDoubleWaveEffectLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        boolean shouldInitialize = registerLastEffect("Double Wave");

        double adjustedBeatFreq = 0.5f;

        // Fade length for half a beat, so each bulb finishes changing before the wave moves on.
        float timeToExecute = playService.estimateFadeTime(adjustedBeatFreq);

        boolean shouldPerformEntertainmentEffect = playService.willPerformEntertainmentEffects();

        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);

        int lightCount = lights.size();

        ArrayList<NanoleafController> selectedNanoleafs = lightService.getSelectedNanoleafs(false);

        int nanoleafCount = selectedNanoleafs.size();

        // Counts one virtual bulb under entertainment so the guard below lets the loop run. The
        // bulb section is still skipped because entertainment is active.
        if (shouldPerformEntertainmentEffect && (lightCount == 0))
            lightCount = 1;

        if ((lightCount > 0) || (nanoleafCount > 0) || shouldPerformEntertainmentEffect)
        {
            if (shouldInitialize)
            {
                // Reset only on an effect change, so consecutive Double Wave runs continue the
                // bounce.
                upLightIndex = 0;
                downLightIndex = ((lightCount + 1) / 2) * -1;
                leftToRight = true;
            }

            int beatCount = 32;
            // Without scene parameters the length is a fixed 32 beats.
            if (sceneMakerParameters != null)
            {
                beatCount = effect.getBeatCount();
            }

            // Two steps per beat, for example 32 steps for 16 beats.
            int iMax = (int) (beatCount / 0.5f);
            for (int i = 0; i < iMax; i++)
            {
                if (effect.shouldStopRunning())
                    return;
                HSBColor secondaryColor = effect.getSecondaryColor();
                HSBColor primaryColor = effect.getPrimaryColor();

                // Sixteen half-beat steps make an eight-beat cycle. Panel fills happen at steps 0,
                // 4, 8 and 12; fills at 0 and 4 use direction 0 and fills at 8 and 12 use 180. The
                // entertainment check runs at steps 0 and 8.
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
                                    // Color key 999 turns the bulb off instead, as in the other
                                    // chases.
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
                            // A single bulb alternates between the secondary and primary colors
                            // each step with the shared toggle.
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
                            singleBulbCycleToggle = !singleBulbCycleToggle;
                        }
                    }

                    // Left to right, both indexes climb. Once the trailing one passes the end, the
                    // sweep turns around with up at the last bulb and down (n + 1) / 2 further on.
                    // Example with 4 bulbs: each sweep lasts 6 half-beat steps, ending with up at
                    // 6 and down at 4, or up at -3 and down at -1.
                    if (leftToRight)
                    {
                        downLightIndex++;
                        upLightIndex++;
                        if (downLightIndex >= lightCount)
                        {
                            leftToRight = false;
                            upLightIndex = lightCount - 1;
                            downLightIndex = ((lightCount + 1) / 2) + upLightIndex;
                        }
                    }
                    else
                    {
                        downLightIndex--;
                        upLightIndex--;
                        // The sweep back ends once the trailing index drops below 0, and the
                        // left-to-right start values are restored.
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

                // Half-beat sleep on every step, including steps where only the panels or
                // entertainment acted.
                playService.doFractionalSleep(adjustedBeatFreq);
            }
        }


    }


    /**
     * Runs four passes over the bulbs, one bulb per half beat. The primary color fills forward,
     * then the bulbs turn off backward; after a full blackout the secondary color fills backward
     * and the bulbs turn off forward, followed by another blackout. Panels get a double fill step
     * on every half beat, and i counts steps against the total.
     */
    void runDoubleFillEffectLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        registerLastEffect("Double Fill");

        boolean shouldPerformEntertainmentEffects = playService.willPerformEntertainmentEffects();
        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);
        ArrayList<NanoleafController> selectedNanoleafs = lightService.getSelectedNanoleafs(false);

        int nanoleafCount = selectedNanoleafs.size();

        for (NanoleafController nanoleaf : selectedNanoleafs)
        {
            nanoleaf.sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        float adjustedBeatFreq = 0.5f;
        int beatCount = effect.getBeatCount();

        // Total half-beat steps, for example 32 for 16 beats. Every pass checks i so the effect
        // stops exactly at its length, even mid-pass.
        int beatIterator = (int) (beatCount / adjustedBeatFreq);
        int i = 1;

        while (i <= beatIterator)
        {
            int lightCount = lights.size();

            // Under entertainment without bulbs, four virtual positions give each pass four
            // entertainment and panel steps.
            if (shouldPerformEntertainmentEffects && (lightCount == 0))
                lightCount = 4;

            if ((lightCount > 0) || shouldPerformEntertainmentEffects)
            {
                HSBColor primaryColor = effect.getPrimaryColor();
                HSBColor secondaryColor = effect.getSecondaryColor();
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
                    // When the entertainment system takes the step, the bulb is left alone, but
                    // the panel step and sleep still happen.
                    if (!entertainmentEffectPerformed)
                    {
                        // get light, but make sure it doesn't cause an out of bounds error
                        lightCount = lights.size();
                        // The light list may be shorter than lightCount when the count was the
                        // virtual 4, so the index is checked before use.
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
                    // The last step of the backward pass sleeps 100 ms short to make room for the
                    // 100 ms pause after the blackout below.
                    if (j == 0)
                        playService.doFractionalSleep(adjustedBeatFreq, -100);
                    else
                        playService.doFractionalSleep(adjustedBeatFreq);
                    if (effect.shouldStopRunning())
                        return;
                }
                // Full blackout with no fade between the two halves of the cycle. It is skipped
                // under entertainment.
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
                            // Color key 999 turns the bulb off instead of setting the secondary
                            // color.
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
                    // The last forward-off step is also 100 ms short, balancing the 100 ms pause
                    // after the second blackout.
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
                // No bulbs and no entertainment. Panels advance one half-beat step per loop; with
                // no panels the method returns at once.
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
                else
                    return;
            }
        }
    }


    // creates an array of unique color objects with the appropriate colors based on the count needed.
    // used by the swagger color palette/effect.
    private ArrayList<HSBColor> computeSwaggerColorArray(MBLightService lightService, HSBColor primaryColor, HSBColor secondaryColor, int lightCount)
    {

        // Random colors are replaced by a freshly selected color each time the array is built, so
        // each bounce of the swagger can get new endpoints. The effect's own colors are left
        // untouched.
        if (primaryColor.random)
            primaryColor = new HSBColor(lightService.selectNewColor(false));
        if (secondaryColor.random)
            secondaryColor = new HSBColor(lightService.selectNewColor(false));

        // Returns one color per bulb, for the chase to index by bulb position. Zero bulbs, or a
        // color pair that fits none of the branches below, leave the list empty.
        ArrayList<HSBColor> swaggerColors = new ArrayList<HSBColor>();

        if (lightCount > 1)
        {
            // Both colors are regular hues (key below 360), so hue, saturation and brightness are
            // interpolated linearly in integer steps.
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

                    // Wraps hue into 0 to 359 after the step is added.
                    while (h > 359)
                    {
                        h -= 360;
                    }

                    while (h < 0)
                    {
                        h += 360;
                    }

                    int s = primaryColor.sat + (s_inc * i);

                    // Saturation and brightness are wrapped back into 0 to 65535 in the same way
                    // as the hue.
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
                        HSBColor color = new HSBColor(secondaryColor.hue, s_inc * i, secondaryColor.brt);
                        swaggerColors.add(color);
                    }
                } else
                {
                    // AKA secondaryColor is WHITE, mke gradient from primary to white

                    // loop through, and create the correct color based on the saturation increments
                    for (int i = 0; i < lightCount; i++)
                    {
                        HSBColor color = new HSBColor(primaryColor.hue, 65535 - (s_inc * i), primaryColor.brt);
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
            // A single bulb just gets the primary color object itself.
            swaggerColors.add(primaryColor);
        }

        return swaggerColors;
    }


    // run a loop that handles gradient swaggers based on a color gradient between beats
    void runGradientSwaggerLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneMakerParameters, Effect effect)
    {
        // Fresh starts reset the bounce. Repeats continue it with the existing indexes and
        // direction.
        boolean shouldInitialize = registerLastEffect("Swagger");

        // 1.  get lights, compute swagger color array

        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);
        boolean shouldPerformEntertainmentEffects = playService.willPerformEntertainmentEffects();
        // Half-beat steps, so 16 beats give 32 steps on the bulb path.
        int iterationCount = (int) (effect.getBeatCount() / 0.5f);

        int lightCount = lights.size();

        // The gradient chase needs bulbs and no entertainment. Otherwise the loop below only sends
        // entertainment and panel steps once per beat.
        if ((lightCount > 0) && !shouldPerformEntertainmentEffects)
        {
            // Built once per run and rebuilt at the end of each bounce, so random colors change
            // once per bounce rather than every step.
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

                // The bulb at the up index gets its gradient color with a 0.1 fade, and the bulb
                // at the down index fades off over 0.3. Example with 4 bulbs: a full bounce takes
                // 8 half-beat steps, ending with up at -1 and down at 0 before the reset.
                if (leftToRight)
                {
                    for (int j = lightCount - 1; j >= 0; j--)
                    {
                        if (effect.shouldStopRunning())
                            return;

                        // With several bulbs only the two indexed bulbs change each step, and the
                        // inner loop's direction only sets the order of the updates.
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
                            // A single bulb gets its one gradient color on every step, and the
                            // shared toggle still flips.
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
                    downLightIndex++;
                    upLightIndex++;
                    // The turn happens once the trailing index reaches the second-to-last bulb.
                    // The sweep back then starts with up on the last bulb and down one past it.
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

                    // The bounce ends when the trailing index reaches 0. Indexes and direction go
                    // back to the start and the gradient is recomputed.
                    if (downLightIndex <= 0)
                    {
                        upLightIndex = 0;
                        downLightIndex = -1;
                        leftToRight = true;
                        swaggerColors = computeSwaggerColorArray(lightService, effect.getPrimaryColor(), effect.getSecondaryColor(), lightCount);
                    }
                }

                // Half-beat sleep after every step.
                playService.doFractionalSleep(0.5f);

                if (effect.shouldStopRunning())
                    return;
            }
        }
        else
        {
            // Entertainment or no bulbs: one beat per step, with the entertainment effect every
            // four beats and a panel swagger step every beat.
            int beatCount = effect.getBeatCount();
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



    //// CAULDRON

    void runCauldronLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        // Entertainment-only loop: two half-beat steps per beat, each sending both colors to the
        // Cauldron entertainment effect, with no direct bulb or panel control.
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
        // Entertainment-only loop like Cauldron: half-beat steps, both colors, for twice the beat
        // count.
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
        // Entertainment-only loop at quarter-beat resolution: four steps per beat with both colors
        // sent to the Circuit effect.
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

        // Panel-only loop: one explode step in the primary color per beat, with the panel manager
        // fetched fresh each step.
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

        // Panel-only loop: two highlight steps per beat. Each sleeps 1.1 / 2 = 0.55 beat, so 8
        // beats give 16 steps spanning 8.8 beats.
        registerLastEffect("Highlight");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor color = effect.getPrimaryColor();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            nanoleafConnectionManager.performHighlightEffectOnNanoleaf(color);
            playService.doFractionalSleep(1.1/2.0);
        }
    }



    //// LIGHTNING

    void runLightningLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        // Panel-only loop: a lightning step in the primary color every half beat.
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

        // Plays an eight-step pattern. Steps 0, 2 and 4 pulse at full color for half a beat with
        // the entertainment check, steps 1 and 3 dim to 0.1 brightness for half a beat, step 5
        // goes dark for 1.5 beats, and steps 6 and 7 do nothing and do not sleep. One pattern is 4
        // beats, so 16 beats (32 loop passes) cover 4 patterns when the shared counter starts at a
        // pattern boundary.
        registerLastEffect("3Pulse");

        // Holds the latest entertainment result so the dim and off steps, which do not query it,
        // pass the same flag to the lights.
        boolean entertainmentEffectTriggered = false;

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor color = effect.getPrimaryColor();
            switch(triPulseIteration%8) {
                case 0: case 2: case 4:
                    ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(effect.getPrimaryColor()));
                    entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.TriPulse, colors, true, null);
                    lightService.setLightsToColor(lightService.getSortedLightArray(false), color, null, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/2.0);
                    break;
                case 1: case 3:
                    lightService.setLightsToColor(lightService.getSortedLightArray(false), color, 0.1F, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.0/2.0);
                    break;
                case 5:
                    lightService.setLightsOff(lightService.getSortedLightArray(false), color.hue, 0, false, entertainmentEffectTriggered, true);
                    playService.doFractionalSleep(1.5);
            }
            // Shared pattern position. It is never reset, so the next run continues mid-pattern.
            triPulseIteration++;
        }
    }



    //// AMERICA

    void runAmericaLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        // Cycles every bulb through red, white and blue on each step while panels run their
        // America effect. Steps last two beats, or four with more than 20 bulbs; the step count
        // stays beatCount / 2 either way.
        registerLastEffect("America");

        HSBColor primaryColor = effect.getPrimaryColor();

        // Without an active palette the effect's primary color object itself is changed to key
        // 502. The change lasts beyond this run on that object.
        if ((Content.getActivePalette() == null) && (primaryColor.colorKey != 502)) {
            // Without an active palette, force the primary color to key 502
            effect.getPrimaryColor().colorKey = 502;
            effect.getPrimaryColor().hue = 502;
        }

        for (int i = 0; i < effect.getBeatCount()/2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            lightService.getNanoleafConnectionManager().performAmericaEffectOnNanoleaf();

            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(red));
            // The red color list is sent on every step, whichever color the bulbs take.
            boolean entertainmentEffectTriggered = playService.checkAndPerformEntertainmentEffect(EffectType.America, colors, true, null);

            if (!entertainmentEffectTriggered) {
                ArrayList<MBLight> lightsArray = lightService.getSortedLightArray(false);

                switch(americaIteration%3) {
                    case 0: //RED
                        // Instant switch for all bulbs to the step's color; the three cases follow
                        // americaIteration modulo 3.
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

            // Counted again each step. Example: 16 beats gives 8 steps, which are 2 beats each
            // with up to 20 bulbs and 4 beats each above 20.
            if (lightService.getSortedLightArray(false).size() > 20) {
                playService.doFractionalSleep(4.0);
            } else {
                playService.doFractionalSleep(2.0);
            }
        }
    }



    //// SKETCH

    void runSketchLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {

        // Entertainment-only loop: four quarter-beat steps per beat sending the primary color to
        // the Sketch effect.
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

        // Entertainment-only loop with the same quarter-beat timing as Sketch, for the
        // ScatterStrobe effect.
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

        // Entertainment-only loop: half-beat steps with both colors, twice per beat.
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

        // Entertainment-only loop: one Double Drip step with both colors per beat.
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

        // Panel-only loop: half-beat confetti steps alternating between the first and second
        // effect colors. The effect must supply at least two colors.
        registerLastEffect("Confetti");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            // The parity comes from the shared counter, so a new run can start with either color.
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

        // Panel-only loop like Confetti: half-beat bloom steps alternating the first two effect
        // colors through a shared counter.
        registerLastEffect("Blooms");

        for (int i = 0; i< effect.getBeatCount() *2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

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

        // Panel-only loop: one beat wave per beat, four beats with the first color and then four
        // with the second, tracked by a shared counter.
        registerLastEffect("Beat Wave");

        for (int i = 0; i< effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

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

        // Half-beat steps that send all effect colors both to the Rotation entertainment effect
        // and to the panel rotation, with a null second argument.
        registerLastEffect("Rotation");

        for (int i = 0; i< effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            NanoleafConnectionManager nanoleafConnectionManager = lightService.getNanoleafConnectionManager();

            playService.checkAndPerformEntertainmentEffect(EffectType.Rotation, colors, true, null);
            nanoleafConnectionManager.performRotationOnNanoleaf(colors, null);

            playService.doFractionalSleep(1.0/2.0);
        }
    }



    //// TRANCE

    void runTranceLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        // Switches every bulb between the primary and secondary colors on each step, instantly.
        // Steps last 2 beats, or 4 with more than 20 bulbs; the step count divides by the same
        // value, so the total stays at the beat count (16 beats give 8 or 4 steps).
        registerLastEffect("trance");

        ArrayList<MBLight> sortedLightArray = lightService.getSortedLightArray(false);

        int beatDuration = 2;
        if (sortedLightArray.size() > 20) {
            beatDuration = 4;
        }
        for (int i = 0; i< effect.getBeatCount() / beatDuration; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            // The static counter is incremented before use, so its parity after the increment
            // picks the color. Other code that changes this counter also changes which color comes
            // next.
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
        // Plays a 16-step quarter-beat pattern, four beats long. The primary color pulses on steps
        // 0 and 8 and the secondary color on 4, 12 and 14; the lights go off on 1, 5, 9, 13 and
        // 15, and the remaining steps hold the current state.
        registerLastEffect("house");
        ArrayList<MBLight> sortedLightArray = lightService.getSortedLightArray(false);

        // Local step counter starting at 0 each run, so the pattern always begins on its first
        // pulse.
        int iteration = 0;
        boolean entertainmentEffectTriggered = false;
        for (int i = 0; i< effect.getBeatCount() *4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();

            switch (iteration % 16) {
                case 0:
                case 8:
                    ArrayList<HSBColor> primaryColorArray = new ArrayList<>(Collections.singletonList(primaryColor));
                    // Only the pulse steps query the entertainment system. The off steps reuse the
                    // last result.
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
                default:
                    playService.doFractionalSleep(1.0/4.0);
            }
            iteration++;
        }
    }



    //// ELECTRO

    void runElectroLoop (MBLightService lightService, PlayService playService, SceneMakerParameters parameters, Effect effect) {
        // Same quarter-beat structure as House with a different pattern. The primary color pulses
        // on steps 0, 3 and 6 and the secondary color on 10 and 12; the lights go off on 1, 4, 7,
        // 11 and 13, and other steps hold.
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
        // Quarter-beat pattern over 16 steps. The primary color pulses on 0 and 8 and the
        // secondary color on 4 and 12; the lights go off on 1, 5, 9 and 13, and other steps hold.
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


    /**
     * Quarter-beat pattern over 16 steps. The primary color pulses on 0, 2, 8 and 10 and the
     * secondary color on 4 and 12; the lights go off on 1, 3, 5, 9, 11 and 13, and other steps
     * hold.
     */
    void runDubstepLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("dubstep");
        ArrayList<MBLight> lightArray=lightService.getSortedLightArray(false);
        // The last entertainment result, passed along to the off steps that do not query it
        // themselves.
        boolean entertainmentLockReleased = false;

        for (int i=0, counter=0; i<effect.getBeatCount() * 4; i++, counter++){
            if (effect.shouldStopRunning()){
                return;
            }

            HSBColor primaryColor = effect.getPrimaryColor();
            HSBColor secondaryColor = effect.getSecondaryColor();
            switch (counter % 16) {
                case 0:
                case 2:
                case 8:
                case 10:
                    ArrayList<HSBColor> heColor = new ArrayList<>(Collections.singletonList(primaryColor));
                    entertainmentLockReleased = playService.checkAndPerformEntertainmentEffect(EffectType.BeatPulse1, heColor, true, null);
                    lightService.setLightsToColor(lightArray, primaryColor, null, 0.0f, false, entertainmentLockReleased, true);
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
     * Quarter-beat pattern over 16 steps with no off steps. A primary pulse on 0 uses BeatPulse1,
     * step 2 dims the primary color to 0.1 brightness, and step 6 pulses the primary color and
     * step 12 the secondary color with BeatPulse4.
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
                    lightService.setLightsToColor(lightArray, primaryColor, 0.1f, 0.0f, false, entertainmentLockReleased, true);
                    playService.doFractionalSleep(0.25);
                    break;
                case 6:
                    heColor = new ArrayList<>(Collections.singletonList(primaryColor));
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
     * Panel-only loop: one Zin step with all effect colors per beat.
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

    /**
     * Panel-only loop: one Zout step per beat, mirroring Zin.
     */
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

    /**
     * Panel-only loop: one scan step per four beats, so 16 beats give 4 scans and fewer than 4
     * beats give none.
     */
    void runScanLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Scan");
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {
            if (effect.shouldStopRunning()) {
                return;
            }
            lightService.getNanoleafConnectionManager().performScanOnNanoleaf(effect.getColors());
            playService.doFractionalSleep(4);
        }
    }

    /**
     * Panel-only loop at one pong step per four beats.
     */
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

    /**
     * Panel-only loop at one rivers step per four beats.
     */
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

    /**
     * Panel-only loop at one rain step per four beats.
     */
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
     * Per beat, sends the palette to the PaletteStrobe entertainment effect and to the panels. The
     * stop check uses the one-argument form of shouldStopRunning.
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

    /**
     * Per-beat palette trail on entertainment and panels, with the same structure as
     * PaletteStrobe.
     */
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

    /**
     * Per-beat palette fill on entertainment and panels, with the same structure as PaletteStrobe.
     */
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
     * Per beat, sends the colors to the entertainment effect and makes one panel cycle strobe
     * step. A null light list and bypass true send every call to the panel branch of
     * setCycleStrobeLights, and the returned index is not stored, so lastLightIndex stays as it
     * is.
     */
    void runBLStrobeCycleLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("BLStrobeCycle");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.BLStrobeCycle, colors, false, null);
            setCycleStrobeLights(lightService, playService, null, colors, lastLightIndex, false, 1, 1, EffectType.BLStrobeCycle, true);
            playService.doFractionalSleep(1);
        }
    }

    void runBLGrowCycleLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        // A fresh start resets the grow stage and every iteration counter on
        // HueEntertainmentHelpers, so the grow starts from its first stage.
        if (registerLastEffect("BLGrowCycle")) {
            HueEntertainmentHelpers.setGrowIteration(0);
            HueEntertainmentHelpers.resetAllHueIterations();
        }
        // Two half-beat steps per beat. In the panel branch only the colors, the fade flag and the
        // effect type reach the panel call, so the growIncrements of 2 has no effect there.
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

    /**
     * Like BLStrobeCycle but with the fade flag set, so each panel step fades over 0.3.
     */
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

    /**
     * Per-beat scatter fill: entertainment plus one instant panel cycle step through the panel
     * branch of setCycleStrobeLights.
     */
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

    /**
     * Per-beat scatter fade: like ScatterFill but with a 0.3 fade on each panel step.
     */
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

    /**
     * Half-beat scatter grow. A fresh start resets the shared grow stage and iteration counters
     * first.
     */
    void runScatterGrowLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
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

    /**
     * Per-beat fade variant of the BL scatter loops, through the panel branch with a 0.3 fade.
     */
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

    /**
     * Per-beat instant variant of the BL scatter loops.
     */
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

    /**
     * Half-beat grow variant of the BL scatter loops, resetting the shared grow counters on a
     * fresh start.
     */
    void runBLScatterGrowLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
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
     * Quarter-beat pattern over 16 steps that drives entertainment and instant panel strobe steps
     * only. The primary color fires on 0 and 8 and the secondary color on 4, 12 and 14; other
     * steps just sleep.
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
     * Quarter-beat pattern over 16 steps for entertainment and panels. The primary color fires on
     * 0, 3 and 6 and the secondary color on 10 and 12.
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
     * Quarter-beat pattern over 16 steps. The primary color fires on 0 and 8 and the secondary
     * color on 4 and 12; steps 2, 6, 10 and 14 send the off color to entertainment and turn the
     * lights off.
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
                    playService.checkAndPerformEntertainmentEffect(EffectType.TechnoStrobe, heOff, false, null);
                    // A null light list with these flags; no bulb list is passed on these off
                    // steps.
                    lightService.setLightsOff(null, primaryColor.hue, 0.0f, false, true, true);
                    playService.doFractionalSleep(0.25);
                    break;
                default:
                    playService.doFractionalSleep(0.25);
                    break;
            }

        }
    }


    void runDubstepStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Quarter-beat pattern over 16 steps on entertainment and panels. The primary color fires
        // on 0, 2, 8 and 10 and the secondary color on 4 and 12; the rest only sleep.
        registerLastEffect("DubstepStrobe");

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
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                    ps.doFractionalSleep(.25);
                    break;

                // primary
                case 0:
                case 2:
                case 8:
                case 10:
                    // The double-brace form builds an anonymous ArrayList subclass holding just
                    // the primary color, read from the effectively final local.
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

    void runDAndBStrobeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Quarter-beat pattern over 16 steps. The primary color fires on 0 and 6, the lights turn
        // off with no fade on 2, and the secondary color fires on 12; other steps only sleep.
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
        // Alternates full on and full off every 50 ms for the effect's length. Even passes light
        // everything in the primary color and odd passes turn it off, each also notifying the
        // TrueStrobe entertainment effect.
        registerLastEffect("TrueStrobe");

        // strobe for the effect's beat count, 50ms per iteration
        int iterationCount =(int)(PlayService.beatDelay / 1000.0 * effect.getBeatCount() / 0.05);
        HSBColor onColor = effect.getPrimaryColor();
        ArrayList<HSBColor> onArray = new ArrayList<>(Collections.singletonList(onColor));

        for (int i = 0; i < iterationCount; i++) {

            if (effect.shouldStopRunning(true))
                return;

            HSBColor primaryColor = effect.getPrimaryColor();
            // The list sent to entertainment is rebuilt only when the primary color object
            // changes, compared by identity.
            if (primaryColor != onColor)
                onArray = new ArrayList<HSBColor>() {{ add(primaryColor); }};
            int mod = i % 2;
            switch (mod) {
                case 1: // turn off
                    // do entertainment effects
                    ps.checkAndPerformEntertainmentEffect(EffectType.TrueStrobe, heOff, false, null);
                    // do the strobing
                    ls.setLightsOff(null, primaryColor.hue, 0.f, false, true, false);
                    // sleep
                    ps.doPureSleep(.05);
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
        // Eight steps per beat on the panels only. Even steps show a palette color and odd steps
        // are off, each held for an eighth of a beat; the whole palette goes to entertainment on
        // every step.
        registerLastEffect("PaletteTrueStrobe");

        // total iterations
        int iterations = effect.getBeatCount() * 8;

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Get the palette
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            // The palette is read each step, so a palette change takes effect at once.
            int paletteSize = paletteColors.size();

            // Get this color
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(i, paletteSize));

            int mod = i % 2;
            switch (mod) {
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

    void runPaletteDripLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // On a fresh start the drip begins at the first palette color; a repeat continues through
        // the palette.
        if (registerLastEffect("PaletteDrip"))
            paletteDripIteration = 0;
        // One drip per two beats.
        int iterations = effect.getBeatCount() / 2;
        
        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning())
                 return;

            // Perform
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            int paletteSize = paletteColors.size();
            // Palette position comes from the drip counter, not the loop index, so repeats pick up
            // where the last run stopped.
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(paletteDripIteration, paletteSize));

            // Do entertainment effect, using the palette
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteDrip, paletteColors, true, null);
            
            // Set the color
            ls.setNanoleafsToColor(paletteColor, null, 0.f, true);

            // Drip for 80ms on (more if entertainment effect)
            int millis = 80;
            // The hold is doubled to 160 ms when entertainment effects are active.
            if (ps.willPerformEntertainmentEffects())
                millis = 80 * 2;
            usleep(millis * 1000);
            // Checked right after the hold so a global abort ends the loop before the fade is
            // sent.
            if (PlayService.abortCurrentActivity)
                break;

            // Fade out
            float estimate = ps.estimateFadeTime(2.0);
            // Zero brightness over a two-beat estimate: the panels fade out while the loop sleeps.
            ls.setNanoleafsToColor(paletteColor, 0.f, estimate, false);

            // Two beats minus the hold, so each drip lasts two beats in total.
            ps.doSleep(2, millis * -1);
            
            ++paletteDripIteration;
        }
    }

    void runPaletteGlowLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // A fresh start begins at the first palette color; a repeat continues from the saved
        // position.
        if (registerLastEffect("PaletteGlow"))
            paletteGlowIteration = 0;
        int iterations = effect.getBeatCount() / 2;
        
        // Do loop
        for (int i = 0; i < iterations; i++) {

           if (effect.shouldStopRunning())
                break;

            // Perform
            ArrayList<HSBColor> paletteColors = effect.getPalette().getColors();
            int paletteSize = paletteColors.size();
            HSBColor paletteColor = paletteColors.get(HueEntertainmentHelpers.trueMod(paletteGlowIteration, paletteSize));
            // Only the current color is sent to entertainment, once before the fade-in and once
            // before the fade-out.
            ArrayList<HSBColor> eColors = new ArrayList<HSBColor>(){{ add(paletteColor); }};

            // Do entertainment effect, using this color
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteGlow, eColors, true, null);
            
            // Panels go off instantly before each glow so the fade-in starts from dark.
            ls.setNanoleafsOff(0.f, false);
          
            usleep(80 * 1000);
            if (PlayService.abortCurrentActivity)
                return;

            // Fade in
            ls.setNanoleafsToColor(paletteColor, null, ps.estimateFadeTime(2.0), false);
            // Each half of the glow is an 80 ms pause plus two beats minus 80 ms, so one pass
            // spans four beats.
            ps.doSleep(2, -80); // skip forward to do performings

            // Do entertainment effect again
            ps.checkAndPerformEntertainmentEffect(EffectType.PaletteGlow, eColors, true, null);

            usleep(80 * 1000);
            if (PlayService.abortCurrentActivity)
                return;

            // Fade to off
            float estimate = ps.estimateFadeTime(2.0);
            // Zero brightness over two beats brings the panels back to dark.
            ls.setNanoleafsToColor(paletteColor, 0.f, estimate, false);
            ps.doSleep(2, -80); // skip forward to do performings
            
            ++paletteGlowIteration;
        }
    }

    void runPaletteFlareLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // A fresh start begins at the first palette color; a repeat continues.
        if (registerLastEffect("PaletteFlare"))
            paletteFlareIteration = 0;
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
            
            // Instant off, an 80 ms pause, then a two-beat fade-in to the palette color. Each pass
            // lasts two beats.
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
        // Panel-only loop: one snake step per beat with the palette. The fill flag passed in
        // selects the fill variant in the panel manager.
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
        // A fresh start resets the shared panel stage counter. Every Three and Five Stage loop
        // below uses this same counter.
        if (registerLastEffect("ThreeStageStrobe"))
            NanoleafHelpers.threeStageIteration = 0;
        int iterations = effect.getBeatCount(); // iterate 1 time per beat

        // Do loop
        for (int i = 0; i < iterations; i++) {

            if (effect.shouldStopRunning(true))
                return;

            // Do entertainment effect, using the palette
            ArrayList<HSBColor> palette = effect.getPalette().getColors();
            // The palette is sent to entertainment on every beat, followed by a panel stage step
            // of the same type.
            ps.checkAndPerformEntertainmentEffect(EffectType.ThreeStageStrobe, palette, false, null);

            // Iterate
            ls.getNanoleafConnectionManager().iterateThreeStageEffect(palette, EffectType.ThreeStageStrobe);

            // Incremented after the panel call, so the first step of a fresh run sees stage 0.
            ++NanoleafHelpers.threeStageIteration;

            ps.doFractionalSleep(1.f);
        }
    }
    
    // Run a loop of ThreeStageFade.
    void runThreeStageFadeLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Same structure as ThreeStageStrobe with the ThreeStageFade type, and the same shared
        // stage counter.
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
        // Uses the same three-stage panel call and the same counter as the Three Stage loops; only
        // the effect type differs.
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
        // Five-stage fade: one step per beat through the shared stage counter, reset on a fresh
        // start.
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
        // Three-stage flare: one step per beat, shared stage counter.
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
        // Three-stage glow: one step per beat, shared stage counter.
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
        // Three-stage fill: one step per beat, shared stage counter.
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
        // Five-stage flare: one step per beat, shared stage counter.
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
        // Five-stage glow: one step per beat, shared stage counter.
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
        // Five-stage fill: one step per beat, shared stage counter.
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

    void runNorthernLightsLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Half-beat steps sending palette colors to entertainment and to the panels' northern
        // lights. A single random color in the palette switches the whole step to the rainbow
        // palette.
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
                if (hsb.random) {
                    // The palette is checked again every step, so the choice between palette and
                    // rainbow can change mid-effect.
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

    void runPerlinLoop(MBLightService ls, PlayService ps, SceneMakerParameters params, Effect effect)
    {
        // Same structure as Northern Lights, with the Perlin entertainment effect and the panel
        // Perlin call.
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
        // Quarter-beat palette pulses through the active effect controller, with the palette also
        // sent to entertainment. The controller is stopped on both exits, after a stop and after
        // the last step.
        registerLastEffect("PalettePartyStrobe");

        int iterations = 4 * effect.getBeatCount();
        for (int i = 0; i < iterations; i++) {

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


    /**
     * Panel-only loop: half-beat fill steps moving radially from the inside out.
     */
    void runFillFromInsideLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("FillFromInside");

        for (int i = 0; i < effect.getBeatCount()*2; i++) {
            if (effect.shouldStopRunning()) return;

            ArrayList<HSBColor> colors = effect.getColors();

            lightService.getNanoleafConnectionManager()
                    .iterateNanoleafFillCycle(colors, NanoleafConstants.NanoleafFillDirection.RADIAL_FROM_INSIDE);
            playService.doFractionalSleep(0.5);
        }
    }

    /**
     * Panel-only loop: half-beat fill steps moving radially from the outside in.
     */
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

    /**
     * Half-beat steps sending the palette, or the rainbow palette when any palette color is
     * random, to entertainment and to a panel rotation with 30.0 as its second argument.
     */
    void runBeaconLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("Beacon");

        for (int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning()) return;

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
        // Panel split through the palette, one step every beatMultiplier beats. The step index
        // modulo 4 picks which split call runs, and every fourth step moves the color pair one
        // palette position along.
        boolean isNewEffect = registerLastEffect("PaletteSplit");

        // A fresh start goes back to the first palette pair; a repeat continues from
        // colorIteration.
        if (isNewEffect) colorIteration = 0;

        // One beat per step with entertainment and two without, matching the Split loop.
        int beatMultiplier = playService.willPerformEntertainmentEffects() ? 1 : 2;

        for (int i = 0; i < effect.getBeatCount() / beatMultiplier; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.PaletteSplit, colors, false, null);

            HSBColor colorOne, colorTwo;

            // Odd steps swap which palette entry is colorOne, on top of the order each case below
            // uses.
            if (i % 2 == 0) {
                colorOne = colors.get(HueEntertainmentHelpers.trueMod(colorIteration, colors.size()));
                colorTwo = colors.get(HueEntertainmentHelpers.trueMod(colorIteration + 1, colors.size()));
            } else {
                colorOne = colors.get(HueEntertainmentHelpers.trueMod(colorIteration + 1, colors.size()));
                colorTwo = colors.get(HueEntertainmentHelpers.trueMod(colorIteration, colors.size()));
            }

            switch (i % 4) {
                case 0:
                    // Only the very first step of a fresh run resets the split and waits 40 ms;
                    // the -40 on the sleep below makes up for it.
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
                    // The pair moves one palette position after the fourth step of each group.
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
        // A fresh start resets both the color counter and the step counter shared by the Mod
        // loops.
        boolean isNewEffect = registerLastEffect("ThreeStageStrobeMod");

        if (isNewEffect) {
            NanoleafHelpers.threeStageColorModIteration = 0;
            NanoleafHelpers.threeStageModIteration = 0;
        }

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

            // The color counter only advances on the two palette steps of each group of four, so
            // the off steps do not skip palette colors.
            if (((i % 4) == 0) || ((i % 4) == 1)) NanoleafHelpers.threeStageColorModIteration += 1;

            // The step counter advances on every half beat, off steps included.
            NanoleafHelpers.threeStageModIteration += 1;
            playService.doFractionalSleep(0.5);
        }
    }

    void runThreeStageFadeModLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        // Same half-beat on/off structure as ThreeStageStrobeMod, with the fade type and the same
        // shared counters.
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
        // Same structure again with the flare type, sharing the Mod counters.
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
        // Quarter-beat strobe on the panels. Steps 0 and 2 of each beat show a palette color and
        // steps 1 and 3 are off; the color advances by one palette entry per beat, since its index
        // is i / 4.
        registerLastEffect("DoubleFillStrobe");

        int stepCount = effect.getBeatCount() * 4;
        for (int i = 0; i < stepCount; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getPalette().getColors();

            playService.checkAndPerformEntertainmentEffect(EffectType.DoubleFillStrobe, colors, false, null);

            int modI = HueEntertainmentHelpers.trueMod(i, 4);
            // i / 4 is the beat number, so both lit steps in a beat use the same color.
            HSBColor color = colors.get(HueEntertainmentHelpers.trueMod(i / 4, colors.size()));

            if ((modI == 0) || (modI == 2)) {
                lightService.setNanoleafsToColor(color, null, 0F, true);
            } else {
                lightService.setNanoleafsOff(0F, true);
            }
            playService.doFractionalSleep(0.25);
        }
    }

    /**
     * Entertainment-only loop: one RotatingHalfs step with the effect colors per beat.
     */
    void runRotatingHalfsLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        registerLastEffect("RotatingHalfs");

        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) return;

            ArrayList<HSBColor> colors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.RotatingHalfs, colors, true, null);
            playService.doFractionalSleep(1);
        }
    }

    void runPopcornLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        // On a fresh start the panels are set at once to the first effect color as the base the
        // popcorn steps play on.
        boolean isNewEffect = registerLastEffect("Popcorn");

        ArrayList<HSBColor> colors = effect.getColors();

        if (isNewEffect) {
            lightService.setNanoleafsToColor(colors.get(0), null, 0F, false);
        }

        // Half-beat popcorn steps sending the effect colors to entertainment and to the panels.
        for(int i = 0; i < effect.getBeatCount() * 2; i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> popcornColors = effect.getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.Popcorn, popcornColors, false, null);
            lightService.getNanoleafConnectionManager().iteratePopcornEffect(popcornColors);
            playService.doFractionalSleep(0.5);
        }
    }

    void runDoubleScatterStrobeLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect) {
        // Quarter-beat panel strobe. The cycle strobe fires on the first and third quarter of each
        // beat with that beat's palette color, and the panels are off on the other two quarters.
        registerLastEffect("DoubleScatterStrobe");

        for (int i = 0; i < effect.getBeatCount() * 4; i++) {
            if (effect.shouldStopRunning(true)) return;
            ArrayList<HSBColor> colors = effect.getPalette().getColors();
            playService.checkAndPerformEntertainmentEffect(EffectType.DoubleScatterStrobe, colors, false, null);

            int modI = i % 4;
            if ((modI == 0) || (modI == 2)) {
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
        // Same quarter-beat on/off structure as DoubleScatterStrobe, with the DoubleStrobeCycle
        // type for the panel strobe.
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
        // Half-beat instant panel strobe steps with all effect colors and the BrtSinStrobe type.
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
        // Half-beat panel steps like BrtSinStrobe, with the BrtSinScatter type.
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

    /**
     * Plays a random studio spike in the primary color, either once per beat or once per studio
     * length of the note. Before each spike the random color for index 0 is repicked on both the
     * entertainment and panel helpers.
     */
    void runSMStudioLightLoop(MBLightService lightService, PlayService playService, SceneMakerParameters sceneParameters, Effect effect, RecordedEffectType note, boolean everyBeat) {
        registerLastEffect("SMStudioLight");

        // Studio length of the note in beats, which sets both the step count and the sleep when
        // not firing on every beat.
        int sleepCount = Content.getStudioBeatSMLength(note);

        // Either fire on every beat, or once per studio effect length
        int actualSleepCount0 = everyBeat ? 1 : sleepCount;
        // Without everyBeat the step count is rounded up. Example: 10 beats at a length of 4 give
        // 3 steps of 4 beats, 12 beats in total.
        int actualSleepCount1 = everyBeat ? effect.getBeatCount() : (int) Math.ceil((double) effect.getBeatCount() / sleepCount);

        for (int i = 0; i < actualSleepCount1; i++) {
            if (effect.shouldStopRunning(true)) return;
            HSBColor hsbColor = effect.getPrimaryColor();
            if (hsbColor != null) {
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                NanoleafHelpers.pickNewRandomColorForIndex(0);
                playService.getActiveEffectController().getAePlayer().playRandomStudioSpike(hsbColor, note, RecordEffectsMode.SINGLE, null, false);
            }

            playService.doSleep(actualSleepCount0);
        }
    }

    /**
     * Plays a studio spike over all areas every studio length, while a background thread flashes
     * the panels in the color and fades them off over that length. The step count is rounded up as
     * in the light loop, so 10 beats at length 4 give 3 steps.
     */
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
                // Each step starts a new thread that is not joined. The flash, its 80 ms hold and
                // the fade run alongside this loop's sleep.
                Thread thread = new Thread(runnable);
                thread.start();
            }

            // The sleep runs even when the color is null, so the loop keeps its timing.
            playService.doSleep(sleepCount);
        }
    }

    /**
     * Entertainment-only loop: one TwoCorners step with the effect colors per beat.
     */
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
        // Eight-beat cycle on entertainment and panels. Beats 0 to 3 each play one stage, with the
        // beat's position passed to the panel call; beats 4 to 7 only sleep.
        registerLastEffect("ThreeStrobeAndFade");

        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getColors();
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
        // On a fresh start the panels are switched off first so the flare starts from dark.
        boolean isNewEffect = registerLastEffect("FlareAndBreak");

        if (isNewEffect) {
            lightService.setNanoleafsOff(0f, false);
        }

        // Four-beat cycle that acts on beats 0 and 3, passing that position to the panel call, and
        // rests on beats 1 and 2.
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) return;

            ArrayList<HSBColor> colors = effect.getPalette().getColors();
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
