/*
 * Drives light effects in two ways: a background loop that keeps firing random effect spikes while
 * parameters are set, and single studio spikes fired one note at a time. updateZoneParameters sets
 * or changes the shared parameters object and starts the loop thread if it is not running. stop()
 * clears the parameters, which ends the loop after its current pass. Each pass picks a color,
 * tries a Hue entertainment effect through PlayService, falls back to per-light spikes, then
 * sleeps for a time derived from the light count and the effect. Light indexes are picked against
 * recent-choice histories held in static lists that every instance shares.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.os.SystemClock;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class ActiveEffectsPlayer {

    private static String TAG = "ActiveEffectsPlayer";

    /**
     * Cast from the Context given to the constructor, so that context must be the
     * LightDJApplication instance or construction throws ClassCastException.
     */
    private final LightDJApplication application;

    /**
     * Shared between the calling thread and the loop thread. The loop reads it at the top of every
     * pass, and null means the loop should end.
     */
    private ActiveEffectsParameters parameters;
    /**
     * Guards against starting a second loop thread. It is set before the thread starts and cleared
     * when the loop exits.
     */
    private boolean loopRunning = false;

    /**
     * Returned by the pickers when there are no lights. The pickers hand out this shared instance,
     * so callers must not modify it.
     */
    private static final ArrayList<Integer> EMPTY_ARRAY_LIST = new ArrayList<>();
    /**
     * Returned by the pickers when there is exactly one light. It is given its single 0 in the
     * constructor.
     */
    private static final ArrayList<Integer> SINGLE_ZERO_ARRAY_LIST = new ArrayList<>(1);
    /**
     * Recent picks of getRandomLightSet, oldest first. It is trimmed to fewer than lightCount
     * entries and cleared when the effect loop ends.
     */
    private static ArrayList<Integer> lastRandomLightSet = new ArrayList<>();
    /**
     * Most recent getRandomLightSet pick, starting as [0]. COMBO studio spikes replay it instead
     * of drawing a new light.
     */
    private static ArrayList<Integer> lastChosenLight = new ArrayList<>(Arrays.asList(0));
    /**
     * Recent picks shared by both studio pickers, so single-note and THREEX spikes avoid each
     * other's recent lights.
     */
    private static ArrayList<Integer> lastStudioRandomLights = new ArrayList<>();
    private static ArrayList<Integer> lastStudioChosenLight = new ArrayList<>();

    /**
     * Five-index run produced by the latest THREEX pick when there are more than five lights.
     */
    ArrayList<Integer> lastThreeXChosenLights = new ArrayList<>();



    ActiveEffectsPlayer(Context ctx) {
        application = (LightDJApplication)ctx;

        // The static list is filled only by the first instance. The size check stops later
        // instances from adding a second 0.
        if(SINGLE_ZERO_ARRAY_LIST.size() < 1) {
            SINGLE_ZERO_ARRAY_LIST.add(0);
        }
    }

    private void runInstructions(ActiveEffectsParameters parameters) {
        this.parameters = parameters;

        runActiveEffectLoop();
    }

    /**
     * If parameters already exist, they are changed in place so a running loop picks up the new
     * colors and effect on its next pass without a restart. The loop is restarted only when it has
     * ended while parameters remain.
     */
    void updateZoneParameters(ArrayList<HSBColor> colors, ActiveEffectType effect, boolean skipHue) {
        ActiveEffectsParameters current = parameters;
        if(current != null) {
            current.setColors(colors);
            current.setEffect(effect);
            current.setSkipHue(skipHue);

            if(!loopRunning) {
                runInstructions(current);
            }
        }
        else {
            runInstructions(new ActiveEffectsParameters(effect, colors, skipHue));
        }

    }

    public void stop() {
        // The loop's while condition sees null on its next check and exits. Spike threads that are
        // already running still finish.
        parameters = null;
    }

    /**
     * Any type not tested below, and the default, maps to MatrixFirework. MIX never yields
     * MatrixSplotch.
     */
    private EffectType translateActiveEffectToHueEffect(ActiveEffectType activeEffect) {
        EffectType effect = EffectType.MatrixFirework;

        if(activeEffect == ActiveEffectType.FIREWORKS) {
            effect = EffectType.MatrixFirework;
        }
        else if(activeEffect == ActiveEffectType.FLASHES) {
            effect = EffectType.MatrixFlash;
        }
        else if(activeEffect == ActiveEffectType.PULSES) {
            effect = EffectType.MatrixPulse;
        }
        else if(activeEffect == ActiveEffectType.SPLOTCHES) {
            effect = EffectType.MatrixSplotch;
        }
        else if(activeEffect == ActiveEffectType.MIX) {
            // A draw below 3 picks a firework, 3 to 5 picks a pulse, and anything higher picks a
            // flash.
            int rand = MBLightService.getRandom(0, 9);
            if(rand < 3) {
                effect = EffectType.MatrixFirework;
            }
            else if(rand < 6) {
                effect = EffectType.MatrixPulse;
            }
            else {
                effect = EffectType.MatrixFlash;
            }

        }

        return effect;
    }

    /**
     * loopRunning turns true when the thread is started and false when the thread ends, so a loop that is
     * already running is reused instead of a second thread being started.
     */
    private void runActiveEffectLoop() {

        // wrap in loop so that when a new effect object is passed into parameters it can adapt to the new data

        if(!loopRunning) {

            // Fetched once, so the loop thread keeps using these service references for its whole
            // life.
            MBLightService lightService = application.getLightService();
            PlayService playService = application.getPlayService();

            Runnable task = new Runnable() {

                // stagger nanoleaf spikes a bit
                int nanoleafSpikeIndex = 0;
                // Recomputed each pass from the fade time in the combined lights-plus-nanoleaf
                // branch. It is never below 1, so the modulo never divides by zero.
                int nanoleafSpikeDivisor = 1;

                public void run() {

                    ActiveEffectsParameters current;
                    // Reads the field once per pass into a local, so a concurrent stop() cannot
                    // null it partway through the pass.
                    while((current = parameters) != null) {
                        loopRunning = true;

                        ActiveEffectType effect = current.getEffect();
                        ArrayList<HSBColor> colors = current.getColors();
                        boolean skipHue = current.isSkipHue();

                        // Picks one color for this whole pass, chosen by random index from the
                        // current palette.
                        HSBColor color = colors.get(MBLightService.getRandom(0, colors.size() - 1));

                        ArrayList<MBLightGroup> selectedEntGroups = lightService.getSelectedEntGroups(false);
                        ArrayList<MBLight> lights = lightService.getSortedLightArray(false);
                        int lightCount = 0;
                        // The count used for timing comes from the selected entertainment groups
                        // when there are any. The spike itself still targets the full sorted light
                        // array.
                        if(selectedEntGroups.size() > 0) {
                            for(MBLightGroup grp : selectedEntGroups) {
                                lightCount += grp.getGroupSize();
                            }
                        }
                        else {
                            lightCount = lights.size();
                        }

                        int nanoleafCount = lightService.getSelectedNanoleafs(false).size();

                        boolean bypassHue = false;
                        // For example, divisor 2 makes passes 0, 2, 4 drive Hue lights, while
                        // passes 1, 3, 5 bypass them.
                        if(nanoleafSpikeIndex % nanoleafSpikeDivisor == 0) {
                            bypassHue = false;
                        }
                        else {
                            bypassHue = true;
                        }

                        boolean playedHue = false;
                        if(!skipHue) {
                            ArrayList<HSBColor> colorList = new ArrayList<>(Collections.singletonList(color));
                            EffectType hueEffect = translateActiveEffectToHueEffect(effect);

                            // Only the single chosen color is sent. If the entertainment effect is
                            // not performed, the individual-light fallback spike below runs
                            // instead.
                            playedHue = playService.checkAndPerformEntertainmentEffect(hueEffect, colorList, true, null);
                            if(!playedHue) {
                                playRandomSpike(lightService, lights, color, effect, 0.0f, bypassHue);
                            }
                        }

                        // When Hue was skipped or already handled by the entertainment effect,
                        // nanoleafs are still spiked, with bypassHue true so no individual Hue
                        // light is touched.
                        if(nanoleafCount > 0 && (skipHue || playedHue)) {
                            playRandomSpike(lightService, lights, color, effect, 0.0f, true);
                        }

                        int sleep;

                        if(lightCount > 0 && nanoleafCount > 0) {

                            float fadeOutTimeMS;

                            // Fade time shrinks as lights are added: 1 light gives 200, 2 to 6
                            // lights give 100-(n-2)*10 (so 4 gives 80), and more than 6 give 50.
                            if(lightCount == 1) {
                                fadeOutTimeMS = 200;
                            }
                            else if(lightCount <= 6) {
                                // 6 -> 100ms
                                // 5 -> 90ms
                                // 4 -> 80ms
                                // 3 -> 70ms
                                // 2 -> 60ms

                                fadeOutTimeMS = 100 - ((int)((float)(lightCount - 2) * 10));
                            } else {
                                fadeOutTimeMS = 50;
                            }

                            // Truncated ratio clamped to 1. For example, a fade of 200 gives 0.25,
                            // which truncates to 0 and is clamped to 1, while a fade of 50 gives
                            // exactly 1.
                            if((nanoleafSpikeDivisor = (int)((float)50/fadeOutTimeMS)) < 1) nanoleafSpikeDivisor = 1;
                            nanoleafSpikeIndex++;

                            float sleepMultiplier = 600;

                            if(effect == ActiveEffectType.FLASHES) { sleepMultiplier = 1000; }
                            else if(effect == ActiveEffectType.FIREWORKS) { sleepMultiplier = 1200;}
                            else if (effect == ActiveEffectType.PULSES) { if(playedHue) sleepMultiplier = 100; else sleepMultiplier = 1500;}
                            // The base gap is divided by a fixed 9 here rather than by the light
                            // count. For example, FLASHES with 4 lights gives 1000/9=111 plus 80,
                            // so 191 ms.
                            sleep = ((int)(sleepMultiplier / 9));

                            sleep += fadeOutTimeMS;

                            // Per-effect minimum gaps. For example, PULSES played through Hue with
                            // 8 lights gives 100/9=11 plus 50, so 61, which is raised to 100.
                            if(effect == ActiveEffectType.FLASHES) { if(sleep<135) sleep=135;}
                            else if(effect == ActiveEffectType.FIREWORKS) { if(sleep<150) sleep=150;}
                            else if (effect == ActiveEffectType.PULSES) { if(sleep<100) sleep=100;}

                            sleep(sleep);
                        }
                        else if(lightCount > 0) {

                            float fadeOutTimeMS;

                            if(lightCount == 1) {
                                fadeOutTimeMS = 200;
                            }
                            else if(lightCount <= 6) {

                                fadeOutTimeMS = 100 - ((int)((float)(lightCount - 2) * 10));
                            } else {
                                fadeOutTimeMS = 50;
                            }

                            float sleepMultiplier = 600;

                            if(effect == ActiveEffectType.FLASHES) { sleepMultiplier = 1000; }
                            else if(effect == ActiveEffectType.FIREWORKS) { sleepMultiplier = 1200;}
                            else if (effect == ActiveEffectType.PULSES) { if(playedHue) sleepMultiplier = 100; else sleepMultiplier = 1500;}
                            // Hue-only timing divides by the light count, so more lights means
                            // shorter gaps. For example, FIREWORKS with 3 lights gives 1200/3=400
                            // plus 70, so 470 ms.
                            sleep = ((int)(sleepMultiplier / lightCount));

                            sleep += fadeOutTimeMS;

                            if(effect == ActiveEffectType.FLASHES) { if(sleep<135) sleep=135;}
                            else if(effect == ActiveEffectType.FIREWORKS) { if(sleep<150) sleep=150;}
                            else if (effect == ActiveEffectType.PULSES) { if(sleep<100) sleep=100;}

                            sleep(sleep);
                        }
                        else if(nanoleafCount > 0) {

                            // Nanoleaf-only timing uses a fixed fade of 50 and a divisor of 9.
                            // PULSES uses 1500 whether or not Hue played, so FIREWORKS gives
                            // 133+50=183 ms.
                            float fadeOutTimeMS = 50;

                            float sleepMultiplier = 600;

                            if(effect == ActiveEffectType.FLASHES) { sleepMultiplier = 1000; }
                            else if(effect == ActiveEffectType.FIREWORKS) { sleepMultiplier = 1200;}
                            else if (effect == ActiveEffectType.PULSES) { sleepMultiplier = 1500;}
                            sleep = ((int)(sleepMultiplier / 9));

                            sleep += fadeOutTimeMS;

                            if(effect == ActiveEffectType.FLASHES) { if(sleep<135) sleep=135;}
                            else if(effect == ActiveEffectType.FIREWORKS) { if(sleep<150) sleep=150;}
                            else if (effect == ActiveEffectType.PULSES) { if(sleep<100) sleep=100;}

                            sleep(sleep);
                        }
                        else {
                            // no lights to play at
                            sleep(1000);
                        }
                    }

                    // Clearing the flag lets the next updateZoneParameters start a fresh thread.
                    // Clearing the history lets the next session pick any light.
                    loopRunning = false;
                    lastRandomLightSet.clear();
                }
            };

            // Set before start() so that a second call arriving before the thread runs does not
            // start another thread.
            loopRunning = true;
            new Thread(task).start();
        }
    }

    /**
     * Fires one effect on one randomly chosen light from the full sorted array. When Hue is
     * bypassed or there are no lights, a placeholder [0] keeps the loop running once with a null
     * light, so only nanoleafs are driven.
     */
    private void playRandomSpike(MBLightService lightService,
                                 ArrayList<MBLight> lights,
                                 HSBColor color,
                                 ActiveEffectType effect,
                                 float fadeOutTime, boolean bypassHue) {
        int lightCount = lights.size();
        int nanoleafCount = lightService.getSelectedNanoleafs(false).size();

        if(lightCount > 0 || nanoleafCount > 0) {

            ArrayList<Integer> randomLightSet;

            if((lightCount > 0) && !bypassHue) {
                randomLightSet = getRandomLightSet(lightCount);
            }
            else {
                randomLightSet = new ArrayList<>();
                randomLightSet.add(0);
            }

            for(int i=0; i<randomLightSet.size(); i++) {
                int lightIndex = randomLightSet.get(i);

                // Runs when the index is valid for the light list or when nanoleafs exist. In the
                // second case the light may stay null.
                if(lightIndex < lightCount || nanoleafCount > 0) {
                    MBLight light = null;
                    // The light is resolved only when Hue is not bypassed. A null light makes
                    // performComboEffect drive nanoleafs alone.
                    if(lightCount > 0 && !bypassHue) {
                        light = lights.get(lightIndex);
                    }
                    if(effect == ActiveEffectType.FIREWORKS) {
                        performFireworksEffect(lightService, light, color, fadeOutTime);
                    } else if (effect == ActiveEffectType.SPLOTCHES) {
                        performSplotchEffect(lightService, light, color, fadeOutTime);
                    } else if(effect == ActiveEffectType.FLASHES) {
                        performFlashEffect(lightService, light, color, fadeOutTime);
                    } else if (effect == ActiveEffectType.PULSES) {
                        performPulseEffect(lightService, light, color, fadeOutTime);
                    } else if(effect == ActiveEffectType.MIX) {
                        // This is a separate draw from the one in
                        // translateActiveEffectToHueEffect, so the fallback effect is chosen again
                        // on its own.
                        int rand = MBLightService.getRandom(0, 9);
                        if(rand < 3) {
                            performFireworksEffect(lightService, light, color, fadeOutTime);
                        }
                        else if (rand < 6) {
                            performPulseEffect(lightService, light, color, fadeOutTime);
                        }
                        else {
                            performFlashEffect(lightService, light, color, fadeOutTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * The fourth argument lands in performComboEffect's final-brightness slot, so the light ends
     * at that fraction of master brightness. The loop passes 0. The light goes full instantly,
     * holds 600 ms, then fades with value 0.4.
     */
    static void performFireworksEffect(MBLightService lightService, MBLight light, HSBColor whiteColor, float fadeOutTime) {
        performComboEffect(lightService,
                light, whiteColor,
                0,
                0.4f,
                1.0f,
                fadeOutTime,
                600);
    }

    /**
     * Same shape as fireworks, but with a fade value of 2 and a 200 ms hold. The fourth argument
     * again sets the final brightness.
     */
    static void performSplotchEffect(MBLightService lightService, MBLight light, HSBColor whiteColor, float fadeOutTime) {
        performComboEffect(lightService,
                light, whiteColor,
                0,
                2,
                1.0f,
                fadeOutTime,
                200);
    }

    /**
     * Shortest fade of the presets, 0.1, with a 200 ms hold. The fourth argument sets the final
     * brightness.
     */
    static void performFlashEffect(MBLightService lightService, MBLight light, HSBColor whiteColor, float fadeOutTime) {
        performComboEffect(lightService,
                light, whiteColor,
                0,
                0.1f,
                1.0f,
                fadeOutTime,
                200);
    }

    /**
     * A fade value of 0 and the longest hold, 800 ms. The fourth argument sets the final
     * brightness.
     */
    static void performPulseEffect(MBLightService lightService, MBLight light, HSBColor whiteColor, float fadeOutTime) {
        performComboEffect(lightService,
                light, whiteColor,
                0,
                0,
                1.0f,
                fadeOutTime,
                800);
    }

    /**
     * Runs on its own new thread so the caller is never blocked by delayMS. Nanoleafs always get
     * the combo effect. A non-null light is first set to pBrightness times master brightness, then
     * after delayMS set to brightness times master with fadeOutTime.
     */
    private static void performComboEffect(final MBLightService lightService,
                                          final MBLight light,
                                          final HSBColor color,
                                          final float fadeInTime, final float fadeOutTime,
                                          final float pBrightness, final float brightness,
                                          final int delayMS) {

            Runnable task = new Runnable() {
                public void run() {

                    lightService.performComboEffectOnSelectedNanoleafs(color, fadeInTime, fadeOutTime, delayMS);

                    if (light != null) {
                        lightService.setLightToColor(light, color, pBrightness * lightService.getMasterBrightness(), fadeInTime);

                        SystemClock.sleep(delayMS);

                        lightService.setLightToColor(light, color, brightness * lightService.getMasterBrightness(), fadeOutTime);
                    }


                }
            };

            new Thread(task).start();
    }


    // Picks a random light while avoiding the lights chosen most recently,
    // so that with few lights the spikes don't keep hitting the same one.

    static ArrayList<Integer> getRandomLightSet(int lightCount) {
        int randomLight;


        if(lightCount == 1) {
            return SINGLE_ZERO_ARRAY_LIST;
        }
        else if(lightCount == 0) {
            return EMPTY_ARRAY_LIST;
        }
        else {
            randomLight = MBLightService.getRandom(0, lightCount-1);
        }

        int tryCount = 0;
        // Gives up after 51 draws and keeps the last draw even if it was recently used.
        while (lastRandomLightSet.contains(randomLight)) {
            randomLight = MBLightService.getRandom(0, lightCount-1);
            tryCount++;
            if(tryCount > 50) {
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                break;
            }
        }

        // remember the chosen light
        lastRandomLightSet.add(randomLight);
        while(lastRandomLightSet.size() >= lightCount) {
            lastRandomLightSet.remove(0);
        }

        // A fresh list is stored so COMBO studio spikes can replay this exact pick later.
        lastChosenLight = new ArrayList<>(Collections.singletonList(randomLight));

        return lastChosenLight;

    }

    /**
     * Lets the next pick choose any index, with no recent lights excluded.
     */
    static void clearRandomLightSet() {
        lastRandomLightSet.clear();
    }

    /**
     * A non-positive delay still sleeps 1 ms so the loop yields. An interruption is logged and
     * swallowed, and the caller carries on.
     */
    private static void sleep(int ms) {
        try{
            if(ms > 0) {
                Thread.sleep(ms);
            }
            else {
                Thread.sleep(1);
            }

        }
        catch(Throwable ignored) {
            XLog.tag(TAG).e("Error: Can't sleep.");
        }
    }

    /**
     * Same retry scheme as getRandomLightSet, but with its own history. With more than 4 lights,
     * the history keeps lightCount/2 entries, so with 10 lights the next pick avoids the 5 most
     * recent. With 4 or fewer it keeps lightCount-1.
     */
    static ArrayList<Integer> getStudioRandomLightSet(int lightCount) {
        int randomLight;


        if(lightCount == 1) {
            return SINGLE_ZERO_ARRAY_LIST;
        }
        else if(lightCount == 0) {
            return EMPTY_ARRAY_LIST;
        }
        else {
            randomLight = MBLightService.getRandom(0, lightCount-1);
        }

        int tryCount = 0;
        while (lastStudioRandomLights.contains(randomLight)) {
            randomLight = MBLightService.getRandom(0, lightCount-1);
            tryCount++;
            if(tryCount > 50) {
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                break;
            }
        }

        // remember the chosen light
        lastStudioRandomLights.add(randomLight);
        if(lightCount > 4) {
            while (lastStudioRandomLights.size() > (lightCount/2)) {
                lastStudioRandomLights.remove(0);
            }
        }
        else {
            while (lastStudioRandomLights.size() >= lightCount) {
                lastStudioRandomLights.remove(0);
            }

        }

        lastStudioChosenLight = new ArrayList<>(Collections.singletonList(randomLight));

        return lastStudioChosenLight;

    }

    /**
     * With 5 or fewer lights, returns every index in the current direction without touching the
     * history. Otherwise it picks a start using the shared studio history and returns a run of
     * five consecutive indexes.
     */
    private List<Integer> getStudioRandomTripleLightSet(int lightCount) {
        int randomLight;

        if(directionToggle) {
            if(lightCount == 0) {
                return EMPTY_ARRAY_LIST;
            }
            else if(lightCount == 1) {
                return SINGLE_ZERO_ARRAY_LIST;
            }
            else if(lightCount == 2) {
                return Arrays.asList(0, 1);
            }
            else if(lightCount == 3) {
                return Arrays.asList(0, 1, 2);
            }
            else if(lightCount == 4) {
                return Arrays.asList(0, 1, 2, 3);
            }
            else if(lightCount == 5) {
                return Arrays.asList(0, 1, 2, 3, 4);
            }
        }
        else {
            if(lightCount == 0) {
                return EMPTY_ARRAY_LIST;
            }
            else if(lightCount == 1) {
                return SINGLE_ZERO_ARRAY_LIST;
            }
            else if(lightCount == 2) {
                return Arrays.asList(1, 0);
            }
            else if(lightCount == 3) {
                return Arrays.asList(2, 1, 0);
            }
            else if(lightCount == 4) {
                return Arrays.asList(3, 2, 1, 0);
            }
            else if(lightCount == 5) {
                return Arrays.asList(4, 3, 2, 1, 0);
            }
        }

        // Reached only with more than five lights, so the trim below always uses the lightCount/2
        // rule.
        randomLight = MBLightService.getRandom(0, lightCount-1);

        int tryCount = 0;
        while (lastStudioRandomLights.contains(randomLight)) {
            randomLight = MBLightService.getRandom(0, lightCount-1);
            tryCount++;
            if(tryCount > 50) {
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                break;
            }
        }

        // remember the chosen light
        lastStudioRandomLights.add(randomLight);
        if(lightCount >= 4) {
            while (lastStudioRandomLights.size() > (lightCount/2)) {
                lastStudioRandomLights.remove(0);
            }
        }
        else {
            while (lastStudioRandomLights.size() >= lightCount) {
                lastStudioRandomLights.remove(0);
            }

        }

        ArrayList<Integer> returnLightList = new ArrayList<>();

        // five consecutive lights from the chosen one in the current direction, wrapping around
        if(directionToggle) {
            // Forward run that wraps to 0. For example, 8 lights starting at 6 gives 6, 7, 0, 1,
            // 2.
            for(int i=randomLight;i<lightCount;i++) {
                returnLightList.add(i);
                if(returnLightList.size() >= 5) break;
            }

            int extraLightCounter = 0;
            while(returnLightList.size() < 5) {
                returnLightList.add(extraLightCounter);
                extraLightCounter++;
            }
        }
        else {
            // Backward run that wraps to the last index. For example, 8 lights starting at 1 gives
            // 1, 0, 7, 6, 5.
            for(int i=randomLight;i>=0;i--) {
                returnLightList.add(i);
                if(returnLightList.size() >= 5) break;
            }

            int extraLightCounter = lightCount-1;
            while(returnLightList.size() < 5) {
                returnLightList.add(extraLightCounter);
                extraLightCounter--;
            }
        }

        lastThreeXChosenLights = returnLightList;

        return lastThreeXChosenLights;

    }

    /**
     * Starts false, so THREEX runs go in descending order until the first toggle.
     */
    boolean directionToggle = false;

    void switchDirection() {
        toggleDirection();
        comboBroken();
    }

    /**
     * Draws a new getRandomLightSet pick and discards the result. What matters is the side effect:
     * lastChosenLight changes, so later COMBO spikes move to a new light.
     */
    void comboBroken() {
            MBLightService lightService = application.getLightService();
            int lightCount = lightService.getSortedLightArray(false).size();
            int nanoleafCount = lightService.getSelectedNanoleafs(false).size();

            if(lightCount > 0 || nanoleafCount > 0) {
                getRandomLightSet(lightCount);
            }
    }

    void toggleDirection() {
        directionToggle = !directionToggle;

        PlayService playService = application.getPlayService();
        if(playService.willPerformEntertainmentEffects()) {
            // Tells the entertainment side about the direction change, sending an empty color
            // list.
            playService.checkAndPerformEntertainmentEffect(EffectType.ToggleDirection, new ArrayList<HSBColor>(), false, null);
        }
    }



    /**
     * When entertainment effects will play, a studio effect mapped from note and mode is sent and
     * no individual lights are spiked. Otherwise lights are chosen by mode. In both cases,
     * nanoleafs are handled afterwards unless splitLights is set.
     */
    void playRandomStudioSpike(HSBColor color, RecordedEffectType effect, RecordEffectsMode mode, Area entGroupOverride, boolean splitLights) {
        MBLightService lightService = application.getLightService();
        PlayService playService = application.getPlayService();

        ArrayList<MBLight> allLights = lightService.getSortedLightArray(false);

        int numLights = allLights.size();
        List<Integer> chosenLightIndexes;

        int numberOfNanoleafs = lightService.getSelectedNanoleafs(false).size();

        if(playService.willPerformEntertainmentEffects()) {

            EffectType hueEffectType = translateNoteToHueEntEffect(effect, mode);
            ArrayList<HSBColor> colorList = new ArrayList<>(Collections.singletonList(color));

            playService.checkAndPerformEntertainmentEffect(hueEffectType, colorList, false, entGroupOverride);
        }
        else if(numLights > 0) {

            final List<Integer> lightSet;
            final float fadeOutTimeMS = Content.getStudioBeatFadeTime(application, effect);

            if(mode == RecordEffectsMode.THREEX) {
                chosenLightIndexes = getStudioRandomTripleLightSet(numLights);
                lightSet = chosenLightIndexes;
            }
            else if(mode == RecordEffectsMode.COMBO) {
                // COMBO reuses the last getRandomLightSet pick, so a combo keeps hitting one light
                // until comboBroken draws another.
                chosenLightIndexes = lastChosenLight;
                lightSet = chosenLightIndexes;
            }
            else {
                chosenLightIndexes = getStudioRandomLightSet(numLights);
                lightSet = chosenLightIndexes;
            }


            final ArrayList<MBLight> lights = allLights;
            final HSBColor color1 = color;
            final int numNanoleafs = numberOfNanoleafs;

            Runnable task = new Runnable() {
                public void run() {

                    for(int lightIndex : lightSet) {

                        int tempLightIndex = lightIndex;

                        MBLight light = lights.get(tempLightIndex);
                        if(light != null || numNanoleafs > 0) {
                            // Lights go to full brightness, then after a 100 s hold drop to 0.1 of
                            // master with the studio fade time. Each call starts its own thread,
                            // and each call also runs the nanoleaf combo effect.
                            ActiveEffectsPlayer.performComboEffect(lightService,
                                    light, color1,
                                    0,
                                    fadeOutTimeMS,
                                    1.0f,
                                    0.1f,
                                    100000);
                        }
                    }
                }
            };

            new Thread(task).start();

        }

        if(numberOfNanoleafs > 0 && !splitLights) {

            int nanoleafTransitionTime = Content.getStudioBeatNanoleafTransitionLength(application, effect);
            int pulseIndex = 0;

            // Note number picks the pulse index 1 to 5. Any other note uses 3.
            switch(effect) {
                case NOTE1: pulseIndex = 1; break;
                case NOTE2: pulseIndex = 2; break;
                case NOTE3: pulseIndex = 3; break;
                case NOTE4: pulseIndex = 4; break;
                case NOTE5: pulseIndex = 5; break;
                default: pulseIndex = 3; break;
            }

            if(mode == RecordEffectsMode.THREEX) {
                comboIndex = 0;
                lightService.getNanoleafConnectionManager()
                        .performStudio5xOnNanoleaf(color, 5, nanoleafTransitionTime);
            }
            else if(mode == RecordEffectsMode.COMBO) {
                // Consecutive COMBO notes count 1, 2, 3 and so on. Any THREEX or other-mode spike
                // resets the count to 0.
                comboIndex++;

                lightService.getNanoleafConnectionManager()
                        .performStudioPulseOnNanoleaf(color, pulseIndex, nanoleafTransitionTime, comboIndex);
            }
            else {
                comboIndex = 0;

                lightService.getNanoleafConnectionManager()
                        .performStudioPulseOnNanoleaf(color, pulseIndex, nanoleafTransitionTime, comboIndex);
            }


        }

    }

    private int comboIndex = 0;

    /**
     * The mode selects the effect family (5x, C or N) and the note selects its member. Notes
     * outside NOTE1 to NOTE5 map to ComboBreak.
     */
    private EffectType translateNoteToHueEntEffect(RecordedEffectType effect, RecordEffectsMode mode) {
        if(mode == RecordEffectsMode.THREEX) {
            switch(effect) {
                case NOTE1: return EffectType.Studio5x1;
                case NOTE2: return EffectType.Studio5x2;
                case NOTE3: return EffectType.Studio5x3;
                case NOTE4: return EffectType.Studio5x4;
                case NOTE5: return EffectType.Studio5x5;
                default: return EffectType.ComboBreak;
            }
        }
        else if(mode == RecordEffectsMode.COMBO) {
            switch(effect) {
                case NOTE1: return EffectType.StudioC1;
                case NOTE2: return EffectType.StudioC2;
                case NOTE3: return EffectType.StudioC3;
                case NOTE4: return EffectType.StudioC4;
                case NOTE5: return EffectType.StudioC5;
                default: return EffectType.ComboBreak;
            }
        }
        else {
            switch(effect) {
                case NOTE1: return EffectType.StudioN1;
                case NOTE2: return EffectType.StudioN2;
                case NOTE3: return EffectType.StudioN3;
                case NOTE4: return EffectType.StudioN4;
                case NOTE5: return EffectType.StudioN5;
                default: return EffectType.ComboBreak;
            }
        }

    }

}
