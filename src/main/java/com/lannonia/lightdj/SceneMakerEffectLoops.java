package com.lannonia.lightdj;

import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Each run*Loop blocks its thread with sleeps for about effect.getBeatCount() beats. Fields carry
 * state between calls, such as the last effect name, recent light picks and rotation counters.
 */
class SceneMakerEffectLoops {

    private static String TAG = "SceneMakerLoops";
    private MBTimer partyStrobeCheckTimer;
    private Effect partyStrobeEffect;
    private float partyStrobeCheckTimerLimit = 0.3f;
    private ArrayList<HSBColor> heOff = new ArrayList<>(Collections.singletonList(HSBColor.getHsbOff()));
    /**
     * Index of the last fireworks light, where -1 means none yet.
     */
    private int lastLight = -1;
    /**
     * Recent picks from get2RandomLights, excluded from the next draw.
     */
    private ArrayList<Integer> lastRandomLights = new ArrayList<>();
    private boolean partyStrobeShouldStop = false;
    /**
     * Returns true only when the name differs from the previously registered effect. Callers use
     * this as "first run since switching effects", so repeated runs of one effect skip their setup
     * step.
     */
    private Boolean registerLastEffect(final String effectString) {
        if (lastEffectString.equals(effectString)) {
            return false;
        }
        lastEffectString = effectString;
        return true;
    }
    /**
     * Integer division turns micros into ms. Anything under 1000 µs still sleeps 1 ms. An
     * interrupt or other failure is only logged, and the sleep ends early.
     */
    private void usleep(int micros) {

        long ms = micros / 1000;

        try
        {
            if (ms > 0) {
                Thread.sleep(ms);
            }
            else {
                Thread.sleep(1);
            }
        } catch (Throwable e)
        {
            XLog.tag(TAG).e("Error: Can't sleep.");
        }
    }
    /**
     * Indexes at or past the end of allLights are skipped, so the result can be shorter than
     * indexes.
     */
    private ArrayList<MBLight> getLightsForIndexes(final ArrayList<MBLight> allLights, final int[] indexes) {
        ArrayList<MBLight> newLightArray = new ArrayList<>();
        for (int index: indexes) {
            if (index < allLights.size()) {
                newLightArray.add(allLights.get(index));
            }
        }
        return newLightArray;
    }
    private int lastLightIndex = -1;
    private int nanoleafMultiColorStrobeIndex = 0;
    private String lastEffectString = "";

    private int upLightIndex = 0;
    private int downLightIndex = -1;
    private boolean singleBulbCycleToggle = true;

    // Picks two distinct random light indexes, avoiding the ones used recently
    private int[] get2RandomLights(final int lightCount) {
        // Fewer than three lights give fixed results. One light returns a single index.
        if (lightCount == 0) {
            return new int[]{};
        }
        else if (lightCount == 1) {
            return new int[]{0};
        }
        if (lightCount == 2) {
            return new int[]{0, 1};
        }

        int randomLight1;
        int randomLight2;

        // With 3 lights, excluding the last pair would leave a single free light, so no distinct
        // pair could be drawn. Instead this rotates through {0,1}, {1,2}, {2,0} using case3Toggle.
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

        randomLight1 = MBLightService.getRandom(0, lightCount - 1);
        randomLight2 = MBLightService.getRandom(0, lightCount - 1);

        // Gives up after 51 redraws, so the returned pair may repeat a recent light or even be the
        // same light twice.
        int fails = 0;
        while (randomLight1 == randomLight2 || lastRandomLights.contains(randomLight1) || lastRandomLights.contains(randomLight2)) {
            randomLight1 = MBLightService.getRandom(0, lightCount - 1);
            randomLight2 = MBLightService.getRandom(0, lightCount - 1);
            fails++;
            if (fails > 50) {
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
                break;
            }
        }

        // The history is cleared before adding once it holds half the light count. With 8 lights
        // it grows 0, 2, 4, then clears, so at most 4 of 8 are excluded when drawing. With 4
        // lights only the previous pair is excluded, which leaves exactly one free pair.
        if (lastRandomLights.size() >= lightCount / 2) {
            lastRandomLights.clear();
        }
        lastRandomLights.add(randomLight1);
        lastRandomLights.add(randomLight2);

        return new int[]{randomLight1, randomLight2};
    }
    /**
     * Rotation counter for the three-light case of get2RandomLights.
     */
    private int case3Toggle = 0;
    private int softStrobeLightIndex = 0;
    private boolean leftToRight = true;
    private int triPulseIteration = 0;
    HSBColor red = new HSBColor(0);
    HSBColor white = new HSBColor(500);
    HSBColor blue = new HSBColor(250);
    int americaIteration = 0;
    int confettiIteration = 0;
    int bloomsIteration = 0;
    int beatWaveIteration = 0;
    private int paletteDripIteration = 0;
    private int paletteGlowIteration = 0;
    private int paletteFlareIteration = 0;
    int colorIteration = 0;
    /* EFFECT LOOPS */
    void runBlackoutLoop(MBLightService lightService, PlayService playService, SceneMakerParameters params, Effect effect) {
        registerLastEffect("Blackout");
        for (int i = 0; i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning(true)) {
                return;
            }
            playService.blackoutLights(false);
            playService.doFractionalSleep(1.0);
        }
    }
    void runGlowEffectLoop(final MBLightService lightService, PlayService playService, final SceneMakerParameters params, final Effect effect) {

        boolean firstIteration = registerLastEffect("Glow");

        boolean performEntertainment = playService.willPerformEntertainmentEffects();
        ArrayList<MBLight> glowAllLights = lightService.getSortedLightArray(false);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        int selectedLightCount = glowAllLights.size();
        if (selectedLightCount == 0 && selectedNanoleafCount == 0 && !performEntertainment) {
            return;
        }

        if (firstIteration) {
            // On the first run after switching effects, all lights are turned off using the
            // secondary colour's hue.
            lightService.setLightsOff(glowAllLights, effect.getSecondaryColor().hue, 0.0f, false);
        }

        // Each pass spans four beats: two beats fading in, two fading out.
        for (int i = 0; i < effect.getBeatCount() / 4; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            // primaryColor holds the effect's secondary colour. Even passes use it and odd passes
            // use the effect's primary.
            HSBColor primaryColor = effect.getSecondaryColor();
            HSBColor secondaryColor = effect.getPrimaryColor();

            HSBColor currentColor = i % 2 == 0 ? primaryColor : secondaryColor;

            ArrayList<HSBColor> overrideColors = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            boolean seEntertainmentActions = playService.checkAndPerformEntertainmentEffect(EffectType.Glow, overrideColors, true, null);

            ArrayList<MBLight> tempLights = null;
            // tempLights is only set under this condition. The later uses test the same unchanged
            // values, so they never see null.
            if (selectedLightCount > 0 && !seEntertainmentActions) {
                tempLights = getLightsForIndexes(glowAllLights, get2RandomLights(selectedLightCount));
                lightService.setLightsToColor(tempLights, currentColor, 0.0f, 0.0f, false, false, true);
            }

            lightService.setLightsToColor(glowAllLights, currentColor, 0.0f, 0.0f, false, true, true);
            usleep(40 * 1000);
            if (effect.shouldStopRunning()) {
                return;
            }

            float glowInTime = playService.estimateFadeTime(2);

            if (selectedLightCount > 0 && !seEntertainmentActions) {
                lightService.setLightsToColor(tempLights, currentColor, null, glowInTime, false, false, true);
            }

            lightService.setLightsToColor(glowAllLights, currentColor, null, glowInTime, false, true, true);
            // The -40 matches the 40 ms pause taken above.
            playService.doSleep(2, -40);
            if (effect.shouldStopRunning()) {
                return;
            }

            float glowOutTime = playService.estimateFadeTime(2);
            if (selectedLightCount > 0 && !seEntertainmentActions) {
                lightService.setLightsToColor(tempLights, currentColor, 0.0f, glowOutTime, false, false, true);
            }

            lightService.setLightsToColor(glowAllLights, currentColor, 0.0f, glowOutTime, false, true, true);
            playService.doSleep(2);
            if (effect.shouldStopRunning()) {
                return;
            }

        }
    }
    void runSplitEffectLoop(final MBLightService lightService, final PlayService playService, final SceneMakerParameters params, final Effect effect) {

        boolean firstIteration = registerLastEffect("Split");
        boolean entertainmentEffects = playService.willPerformEntertainmentEffects();

        // Without entertainment effects, each half-step lasts two beats instead of one.
        int beatMultiplier = entertainmentEffects ? 1 : 2;

        ArrayList<MBLight> splitAllLights = lightService.getSortedLightArray(false);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        if (splitAllLights.size() == 0 && selectedNanoleafCount == 0 && !entertainmentEffects) {
            return;
        }

        HSBColor secondaryColor = effect.getSecondaryColor();
        HSBColor primaryColor = effect.getPrimaryColor();

        if (firstIteration) {
            // On the first run after switching effects, even-index lights start in primaryColor
            // and odd-index lights in secondaryColor.
            ArrayList<HSBColor> splitArray = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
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

        // Each pass makes four doSleep(beatMultiplier) calls, so it spans 4 * beatMultiplier
        // beats. For example, 16 beats without entertainment gives 16 / 8 = 2 passes of 8 beats.
        for (int i = 0; i < effect.getBeatCount() / (beatMultiplier * 4); i++) {

            float onTransitionTime = playService.estimateFadeTime(beatMultiplier);

            if (effect.shouldStopRunning()) {
                return;
            }

            // The colours swap roles on every pass. On even passes primaryColor holds the effect's
            // secondary colour.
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

            ArrayList<HSBColor> overrideEffectColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Split, overrideEffectColors, true, null);

            // Even-index lights fade off toward primaryColor, then snap to secondaryColor off,
            // then fade on in secondaryColor. Odd-index lights then do the same with the colours
            // reversed.
            if (!entertainmentEffects) {
                for (int j = 0; j < splitAllLights.size(); j += 2) {
                    lightService.setLightOff(splitAllLights.get(j), primaryColor, onTransitionTime);
                }
            }

            if (firstIteration) {
                // The first sleep is shortened by 40 ms to match the 40 ms pause after the initial
                // colour setup.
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
                    lightService.setLightOff(splitAllLights.get(j), secondaryColor, 0.0f);
                }
            }
            usleep(60 * 1000);
            if (effect.shouldStopRunning()) {
                return;
            }

            splitArray = new ArrayList<>(Arrays.asList(secondaryColor, primaryColor));
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, true, true);

            if (!entertainmentEffects) {
                onTransitionTime = playService.estimateFadeTime(beatMultiplier);
                for (int j = 0; j < splitAllLights.size(); j += 2) {
                    lightService.setLightToColor(splitAllLights.get(j), secondaryColor, null, onTransitionTime);
                }
            }

            // The -60 matches the 60 ms pause taken above.
            playService.doSleep(beatMultiplier, -60);
            if (effect.shouldStopRunning()) {
                return;
            }

            splitArray = new ArrayList<>(Arrays.asList(primaryColor, secondaryColor));
            lightService.getNanoleafConnectionManager().iterateNanoleafSplitEffect(splitArray, false, true);

            overrideEffectColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            playService.checkAndPerformEntertainmentEffect(EffectType.Split, overrideEffectColors, true, null);

            if (!entertainmentEffects) {
                for (int j = 1; j < splitAllLights.size(); j += 2) {
                    // Reuses the fade time computed above. It is only recomputed inside the
                    // non-entertainment branch, which is the only place it is used.
                    lightService.setLightOff(splitAllLights.get(j), secondaryColor, onTransitionTime);
                }
            }

            playService.doSleep(beatMultiplier);
            if (effect.shouldStopRunning()) {
                return;
            }

            if (!entertainmentEffects) {
                for (int j = 1; j < splitAllLights.size(); j += 2) {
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
    void runDripEffectLoop(final MBLightService lightService, PlayService playService, SceneMakerParameters params, final Effect effect) {

        boolean firstIteration = registerLastEffect("Drip");
        playService.estimateFadeTime(2);

        ArrayList<MBLight> dripAllLights = lightService.getSortedLightArray(false);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        int selectedLightCount = dripAllLights.size();
        if (selectedLightCount == 0 && selectedNanoleafCount == 0 && !playService.willPerformEntertainmentEffects()) {
            return;
        }

        if (firstIteration) {
            lightService.setLightsOff(dripAllLights, effect.getSecondaryColor().hue, 0.0f, false);
        }

        // Each pass spans two beats: a flash, then a two-beat fade out.
        for (int i = 0; i < effect.getBeatCount() / 2; i++) {

            if (effect.shouldStopRunning()) {
                return;
            }

            HSBColor primaryColor = effect.getSecondaryColor();
            HSBColor secondaryColor = effect.getPrimaryColor();

            HSBColor currentColor = i % 2 == 0 ? primaryColor : secondaryColor;

            ArrayList<HSBColor> overrideEffectColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            boolean skipServiceAdjustments = playService.checkAndPerformEntertainmentEffect(EffectType.Drip, overrideEffectColors, true, null);

            ArrayList<MBLight> tempLights = null;
            if (selectedLightCount > 0 && !skipServiceAdjustments) {
                tempLights = getLightsForIndexes(dripAllLights, get2RandomLights(selectedLightCount));
                lightService.setLightsToColor(tempLights, currentColor, null, 0.0f, false, false, true);
            }

            lightService.setLightsToColor(dripAllLights, currentColor, null, 0.0f, false, true, true);
            // 40 * 1500 µs is 60 ms, matching the -60 passed to doSleep below.
            usleep(40 * 1500);
            if (effect.shouldStopRunning()) {
                return;
            }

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
    void runFireworksEffectLoop(final MBLightService lightService, final PlayService playService, final SceneMakerParameters params, final Effect effect) {

        boolean firstIteration = registerLastEffect("Fireworks");

        ArrayList<MBLight> fireworksAllLights = lightService.getSortedLightArray(false);
        boolean performEntertainment = playService.willPerformEntertainmentEffects();
        // Total time budget in ms for the whole effect. Each flash and gap below is subtracted
        // from it.
        int effectDuration = (int)(playService.estimateFadeTime(effect.getBeatCount()) * 1000);
        int selectedNanoleafCount = lightService.getSelectedNanoleafs(false).size();
        int selectedLightCount = fireworksAllLights.size();
        // When there are no bulbs and no entertainment, Nanoleaf panels get one fireworks burst
        // per beat. With nothing selected at all, this waits one second and then returns instead
        // of returning at once.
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
                usleep(1 * 1000000);
            }
            return;
        }

        // Gap range in ms between flashes. A single light gets longer gaps, 150 to 750.
        int maxInterval = 500;
        int minInterval = 100;
        if (selectedLightCount == 1) {
            maxInterval = 750;
            minInterval = 150;
        }

        if (firstIteration) {
            lightService.setLightsOff(fireworksAllLights, effect.getSecondaryColor().hue, 0.0f, false);
        }

        while (effectDuration > 0) {

            HSBColor targetColor = null;
            int rand;

            if (effect.shouldStopRunning()) {
                return;
            }

            lightService.getNanoleafConnectionManager().performFireworksEffectOnNanoleaf(new ArrayList<>(Arrays.asList(effect.getPrimaryColor(), effect.getSecondaryColor())));

            ArrayList<HSBColor> overrideColors = new ArrayList<>(Arrays.asList(effect.getSecondaryColor(), effect.getPrimaryColor()));
            boolean seEntertainmentActions = playService.checkAndPerformEntertainmentEffect(EffectType.SceneMakerFirework, overrideColors, true, null);

            int lightCount = fireworksAllLights.size();
            int rand1 = 0;

            if (!seEntertainmentActions) {

                rand1 = MBLightService.getRandom(0, lightCount - 1);
                // Redraws so that two flashes in a row don't hit the same light, unless there is
                // only one light. lastLight persists across calls.
                while (lastLight == rand1 && lightCount != 1) {
                    rand1 = MBLightService.getRandom(0, lightCount - 1);
                }
                lastLight = rand1;

                rand = MBLightService.getRandom(1, 2);

                targetColor = rand == 1 ? effect.getSecondaryColor() : effect.getPrimaryColor();
                // Guards the index because lightCount can be 0 here when entertainment effects are
                // active.
                if (lightCount > 0 && rand1 < lightCount) {
                    lightService.setLightToColor(fireworksAllLights.get(rand1), targetColor, null, 0.0f);
                }
            }

            usleep(60 * 1000);
            effectDuration -= 60;

            if (lightCount > 0 && !seEntertainmentActions && rand1 < lightCount) {
                lightService.setLightOff(fireworksAllLights.get(rand1), targetColor, 0.8f);
            }

            // The last gap is clipped to the remaining budget. For example, with 300 ms left and a
            // 500 ms maximum, the gap is 300 and the budget reaches 0, ending the loop.
            rand = MBLightService.getRandom(minInterval, maxInterval);
            if (effectDuration < maxInterval) {
                rand = effectDuration;
            }
            effectDuration -= rand;
            if (effect.shouldStopRunning()) {
                return;
            }
            if (rand > 0) {
                usleep(rand * 1000);
            }
        }
    }
    /* PARTY STROBE STUFF */
    private void resetPartyStrobeShouldStopTimer(final float interval) {
        partyStrobeShouldStop = false;
        partyStrobeCheckTimerLimit = interval;
        this.disablePartyStrobeCheckTimer();
        partyStrobeCheckTimer = MBTimer.scheduledTimerWithTimeInterval(partyStrobeCheckTimerLimit, checkPartyStrobeShouldStopRunnable, null, true);
    }
    private final MBTimer.Runnable checkPartyStrobeShouldStopRunnable = new MBTimer.Runnable() {
        @Override
        public void run(final MBTimer timer, final Object[] params) {
            checkPartyStrobeShouldStop();
        }
    };
    /**
     * Runs on each timer tick. It sets the stop flag once the effect is gone or stopping, and
     * cancels its own timer.
     */
    private void checkPartyStrobeShouldStop() {
        // Reads the field once so that the null check and the call use the same reference.
        Effect partyStrobeEffect = this.partyStrobeEffect;
        if (partyStrobeEffect == null || partyStrobeEffect.shouldStopRunning()) {
            partyStrobeShouldStop = true;
            disablePartyStrobeCheckTimer();
        }
    }
    private void disablePartyStrobeCheckTimer() {
        // Copies the field so that the null check and invalidate act on the same timer before the
        // field is cleared.
        MBTimer partyStrobeCheckTimer = this.partyStrobeCheckTimer;
        if (partyStrobeCheckTimer != null) {
            partyStrobeCheckTimer.invalidate();
            this.partyStrobeCheckTimer = null;
        }
    }
    void runPartyStrobeEffectLoop(final MBLightService lightService, final PlayService playService, final SceneMakerParameters params, final Effect effect) {

        registerLastEffect("PartyStrobe");
        this.partyStrobeEffect = effect;
        this.resetPartyStrobeShouldStopTimer(playService.estimateFadeTime(1));

        // Ends on the timer's flag, the beat count, or a direct stop check.
        for (int i = 0; !partyStrobeShouldStop && i < effect.getBeatCount(); i++) {
            if (effect.shouldStopRunning()) {
                // Uses break rather than return so the timer and active effects below are always
                // stopped.
                break;
            }
            playService.getActiveEffectController().runActiveEffect(ActiveEffectType.PULSES, effect.getPrimaryColor());
            playService.doSleep(1);
        }

        // Cleanup runs on every exit path. The stop flag is left as it is until the next run
        // resets it.
        this.disablePartyStrobeCheckTimer();
        playService.stopActiveEffects();
    }
}
