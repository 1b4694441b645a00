/*
 * Turns beat-driven steps of a chosen light effect into per-light colors for the Hue Entertainment
 * SDK. Lights come either from the per-bridge cache in HueEntertainmentHelpers at construction, or
 * one at a time through getColor until the first render that has at least one light; they are then
 * sorted around the origin, and an index into that sorted list addresses each light. Each
 * performIteration call queues target states for the current step and advances the shared
 * per-bridge iteration counter. Each render releases ready queue entries into lightStates, steps
 * their brightness or color toward the targets, and publishes a new color table that getColor
 * serves.
 */
package com.lannonia.lightdj;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.AnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffectDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * Implements the SDK's color animation delegate, so the SDK calls getColor, render and
 * renderUpdate on this object.
 */
public class MultiIterationHueEntEffect implements ColorAnimationEffectDelegate {
    /**
     * Tag for every XLog message written from render.
     */
    private static String TAG = "MultiIterationHueEntEffect";

    private LightDJApplication application;
    /**
     * Effect that render animates and that doIterationEffect compares against an incoming effect
     * to decide whether to restart its step counter; while null, render only logs "No effect".
     */
    private EffectType currentEffect;
    /**
     * Stays null until the first doIterationEffect call finishes, which forces a counter reset and
     * an in-sync Popcorn start on that first step.
     */
    private EffectType lastEffect;
    /**
     * Palette used for the first iteration that render runs once lights finish loading.
     */
    private ArrayList<HSBColor> colors;
    /**
     * Lights in the order they were reported; stage lists are built from positions in this list,
     * and the same positions are looked up in sortedLights.
     */
    private ArrayList<Light> foundLights = new ArrayList<Light>();
    /**
     * Radially sorted light info; every index-based addToLightQueue call resolves its index
     * against this list.
     */
    private ArrayList<HueEntDistanceAngleInfo> sortedLights = new ArrayList<HueEntDistanceAngleInfo>();
    /**
     * Becomes Radial after sortLightsRadially runs; the constructor and render sort only while it
     * is something else.
     */
    private HueEntCurrentLightSort currentSort = HueEntCurrentLightSort.Unsorted;
    /**
     * Live animated state per light id, replaced by queue entries as they become due.
     */
    private Hashtable<String, MultiIterationEffectLightState> lightStates = new Hashtable<String, MultiIterationEffectLightState>();
    /**
     * Colors for the latest frame keyed by light id; createIteratorFrame swaps in a new table, and
     * getColor reads it.
     */
    private Hashtable<String, Color> renderedStates = new Hashtable<String, Color>();
    /**
     * Pending states in the order they were queued; an entry with a negative tick is held back for
     * that many renders.
     */
    private ArrayList<MultiIterationEffectLightState> lightStateQueue = new ArrayList<MultiIterationEffectLightState>();
    /**
     * Brightness every light starts at before its first queued state arrives.
     */
    private float minLightLevel = 0;
    private float baselineBrightness = 0;
    private boolean lightsLoaded = false;
    /**
     * Black color that getColor returns while lights are still being gathered.
     */
    private Color pheOff = new Color(0, 0, 0);
    /**
     * Index into sortedLights of the light most recently picked by the scatter, strobe and grow
     * effects; passed to getUniqueRandoms and reused by effects that repeat a light.
     */
    private Integer lastChosenLight = null;
    /**
     * Dark color used as the unlit background and as the fade target.
     */
    private final HSBColor off = HSBColor.getHsbOff();
    /**
     * Key for both the shared found-light cache and the shared master iteration counter.
     */
    private String bridgeId = "";
    /**
     * Three lists of light indices, grouped by the index's remainder modulo 3; null until
     * recalculateStagingArrays runs.
     */
    private List<List<Integer>> threeStageArrays = null;
    /**
     * Five lists of light indices, grouped by remainder modulo 5; null until
     * recalculateStagingArrays runs.
     */
    private List<List<Integer>> fiveStageArrays = null;
    /**
     * Incremented once per ScatterFill step.
     */
    private int fillCount = 0;
    /**
     * Order in which ScatterFill lights its lights; redrawn with getUniqueRandoms over indices 0
     * to totalLights-1.
     */
    private ArrayList<Integer> scatterFillArray = new ArrayList<Integer>();
    private HSBColor offWhite = new HSBColor(250, 0, 65534);

    /**
     * Lights already cached for the bridge are adopted at once: each one gets an off state, the
     * stage lists are rebuilt, the lights are sorted, and the first iteration runs. With no cache
     * entry, lightsLoaded stays false and getColor gathers lights as the SDK reports them.
     */
    MultiIterationHueEntEffect(LightDJApplication application, ArrayList<HSBColor> colors, EffectType effect, String hueEntBridgeId) {
        this.application = application;
        baselineBrightness = minLightLevel;
        this.currentEffect = effect;
        this.colors = colors;
        bridgeId = hueEntBridgeId;

        // Load up any lights that are already found.
        Hashtable<String, ArrayList<Light>> existingFoundLights = HueEntertainmentHelpers.getHueEntFoundLights();
        // Without a cache entry for this bridge, nothing below runs and loading is left to
        // getColor and render.
        if (existingFoundLights.containsKey(bridgeId)) {
            // Takes the list stored under bridgeId as this instance's foundLights, so lights later
            // appended through getColor would go into that same list object.
            foundLights = existingFoundLights.get(bridgeId);
            if (foundLights != null) {
                for (int i = 0, length = foundLights.size(); i < length; i++) {
                    Light light = foundLights.get(i);
                    EffectType currentType = currentEffect;
                    // With no effect given, each initial state is still tagged with PaletteStrobe.
                    if (currentType == null) currentType = EffectType.PaletteStrobe;

                    MultiIterationEffectLightState lightState = new MultiIterationEffectLightState(off, minLightLevel, currentType);
                    lightStates.put(light.getId(), lightState);
                }
            }

            // Recalc staging arrays.
            recalculateStagingArrays();

            // From here on, getColor serves renderedStates rather than collecting lights.
            lightsLoaded = true;

            // currentSort still holds its initial Unsorted value at this point, so the sort always
            // runs here.
            if (currentSort != HueEntCurrentLightSort.Radial) {
                sortedLights = sortLightsRadially();
            }

            // Perform an iteration.
            if (effect != null) {
                // Because lastEffect is still null, this first step resets the master counter for
                // the effects that reset, and makes Popcorn start in sync.
                performIteration(effect, colors);
            }
        }
    }

    /**
     * Serves the SDK's per-light color request: before loading it records the light and returns
     * black, and after loading it returns the color from the last built frame. If the same light
     * is reported twice before loading, it is appended to foundLights twice but keeps a single
     * lightStates entry.
     */
    @Override
    public Color getColor(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect, Light light) {
        String lightId = light.getId();
        // A light without an id is neither recorded nor animated; it is always given black.
        if (lightId == null) {
            return new Color(0,0,0);
        }

        if (lightsLoaded) {
            // A loaded light with no entry in the current frame, for example before the first
            // frame is built, is shown black.
            if (renderedStates.containsKey(lightId)) {
                return renderedStates.get(lightId);
            } else {
                return new Color(0,0,0);
            }
        } else {
            // Lights are still being collected.
            foundLights.add(light);
            EffectType currentType = currentEffect;
            if (currentType == null) currentType = EffectType.PaletteStrobe;

            // Recalc staging arrays.
            recalculateStagingArrays();

            MultiIterationEffectLightState lightState = new MultiIterationEffectLightState(off, minLightLevel, currentType);
            lightStates.put(lightId, lightState);

            // Gathered lights stay dark until render sees lights and marks loading done.
            return pheOff;
        }
    }

    /**
     * Rebuilds both stage groupings from scratch: each light index i goes into list trueMod(i, 3)
     * of three and list trueMod(i, 5) of five. With seven lights and ordinary remainders, the
     * three-stage lists are {0,3,6}, {1,4}, {2,5} and the five-stage lists are {0,5}, {1,6}, {2},
     * {3}, {4}. The stage effects then light one list at a time.
     */
    private void recalculateStagingArrays() {
        threeStageArrays = new ArrayList<List<Integer>>(3);
        threeStageArrays.add(new ArrayList<Integer>());
        threeStageArrays.add(new ArrayList<Integer>());
        threeStageArrays.add(new ArrayList<Integer>());

        fiveStageArrays = new ArrayList<List<Integer>>(5);
        fiveStageArrays.add(new ArrayList<Integer>());
        fiveStageArrays.add(new ArrayList<Integer>());
        fiveStageArrays.add(new ArrayList<Integer>());
        fiveStageArrays.add(new ArrayList<Integer>());
        fiveStageArrays.add(new ArrayList<Integer>());

        for (int i = 0; i < foundLights.size(); i++) {
            int mod3 = HueEntertainmentHelpers.trueMod(i, 3);
            int mod5 = HueEntertainmentHelpers.trueMod(i, 5);

            threeStageArrays.get(mod3).add(i);
            fiveStageArrays.get(mod5).add(i);
        }
    }

    /**
     * Left empty; all per-frame work happens in render.
     */
    @Override
    public void renderUpdate(AnimationEffect animationEffect) {

    }

    /**
     * On the first call after at least one light was gathered, it finishes loading: it caches the
     * list for this bridge, sorts the lights and runs the first iteration. On every call once
     * loaded, it releases queued states and builds a new frame. While no light has been reported,
     * it does nothing.
     */
    @Override
    public void render(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect) {
        if(! lightsLoaded && foundLights.size() > 0) {
            lightsLoaded = true;
            // Caching the list lets later instances for the same bridge load their lights directly
            // in the constructor.
            HueEntertainmentHelpers.setHueEntFoundLights(bridgeId, foundLights);
            if (currentSort != HueEntCurrentLightSort.Radial) {
                sortedLights = sortLightsRadially();
            }

            // Without both an effect and a palette, no states are queued, and lights keep their
            // initial off state.
            if (currentEffect != null && colors != null) {
                performIteration(currentEffect, colors);
            }
        }

        if (lightsLoaded) {
            if (currentEffect != null) {
                if (sortedLights.size() > 0) {
                    // Only effects that the helpers report as iterator-managed are animated; for
                    // any other effect renderedStates keeps its last frame.
                    if (HueEntertainmentHelpers.isIteratorManagedEffect(currentEffect)) {
                        // Effect is iterator managed..
                        processIteratorChangeQueue();
                        createIteratorFrame();
                    } else {
                        // error, not iterator effect.
                        XLog.tag(TAG).e("Error: Not iterator an effect");
                    }
                } else {
                    XLog.tag(TAG).d("No sorted lights.");
                }
            } else {
                XLog.tag(TAG).d("No effect.");
            }
        }
    }

    /**
     * Index-based overloads turn a position in sortedLights into a light id; an index at or past
     * the end is dropped without error. Single-color forms use the same color and brightness for
     * start and target, and every form without a tick uses tick 0. The forms without colorId pass
     * -1.
     */
    private void addToLightQueue(int lightTableIndex, EffectType effectType, HSBColor currentColor, Float currentBrightness, double durationBeats) {
        if (lightTableIndex < sortedLights.size()) {
            addToLightQueue(sortedLights.get(lightTableIndex).getIdentifier(),effectType,currentColor,currentColor,currentBrightness,currentBrightness,durationBeats,0, -1);
        }
    }

    private void addToLightQueue(int lightTableIndex, EffectType effectType, HSBColor currentColor, Float currentBrightness, double durationBeats, int colorId) {
        if (lightTableIndex < sortedLights.size()) {
            addToLightQueue(sortedLights.get(lightTableIndex).getIdentifier(),effectType,currentColor,currentColor,currentBrightness,currentBrightness,durationBeats,0, colorId);
        }
    }

    /**
     * With a duration of 0, createIteratorFrame never steps brightness, so the light holds
     * currentBrightness and targetBrightness is never reached.
     */
    private void addToLightQueue(int lightTableIndex, EffectType effectType, HSBColor currentColor, HSBColor targetColor, Float currentBrightness, Float targetBrightness, double durationBeats) {
        if (lightTableIndex < sortedLights.size()) {
            addToLightQueue(sortedLights.get(lightTableIndex).getIdentifier(),effectType,currentColor,targetColor,currentBrightness,targetBrightness,durationBeats,0, -1);
        }
    }

    private void addToLightQueue(int lightTableIndex, EffectType effectType, HSBColor currentColor, HSBColor targetColor, Float currentBrightness, Float targetBrightness, double durationBeats, int colorId) {
        if (lightTableIndex < sortedLights.size()) {
            addToLightQueue(sortedLights.get(lightTableIndex).getIdentifier(),effectType,currentColor,targetColor,currentBrightness,targetBrightness,durationBeats,0, colorId);
        }
    }

    private void addToLightQueue(int lightTableIndex, EffectType effectType, HSBColor currentColor, HSBColor targetColor, Float currentBrightness, Float targetBrightness, double durationBeats, int tick, int colorId) {
        if (lightTableIndex < sortedLights.size()) {
            addToLightQueue(sortedLights.get(lightTableIndex).getIdentifier(),effectType,currentColor,targetColor,currentBrightness,targetBrightness,durationBeats,tick, colorId);
        }
    }

    /**
     * Every queued state goes through here; it is appended, so states for the same light added
     * later in one iteration are applied after earlier ones.
     */
    private void addToLightQueue(String lightId, EffectType effectType, HSBColor currentColor, HSBColor targetColor, Float currentBrightness, Float targetBrightness, double durationBeats, int tick, int colorId) {
        MultiIterationEffectLightState stateInfo = new MultiIterationEffectLightState(lightId, tick, effectType, currentColor, targetColor, currentBrightness, targetBrightness, durationBeats, colorId);
        lightStateQueue.add(stateInfo);
    }

    /**
     * Runs one step of the given effect against the given palette; each call advances the
     * per-bridge counter by one.
     */
    void performIteration(EffectType effect, ArrayList<HSBColor> palette) {
        doIterationEffect(effect, palette);
    }

    /**
     * Reads the shared step counter, may reset it on an effect change, queues states for each
     * light by effect, then stores counter+1 and records the effect. Effect cases that index
     * palette entry 1 need a palette of at least two colors.
     */
    private void doIterationEffect(EffectType effect, ArrayList<HSBColor> palette) {
        // Queues the light state changes for one iteration of the effect.

        int totalLights = sortedLights.size();

        // The counter is shared per bridge through HueEntertainmentHelpers rather than held in
        // this object.
        int iterationCount = HueEntertainmentHelpers.getMasterHueIteration(bridgeId);

        boolean forceStartingInSync = false;

        // currentEffect still holds the previous effect here; the constructor sets it to the
        // starting effect, so the first call sees no change and relies on lastEffect being null.
        if (currentEffect != null) {
            switch (effect) {
                case ScatterFill:
                case PaletteSplit:
                case DoubleFillStrobe:
                case FlareAndBreak:
                case ThreeStrobeAndFade:
                case PaletteGlow:
                case PaletteDrip:
                case PaletteFlare:
                case PaletteTrueStrobe:
                case ThreeStageStrobe:
                case ThreeStageFade:
                case FiveStageStrobe:
                case FiveStageFade:
                case ThreeStageFlare:
                case ThreeStageGlow:
                case ThreeStageFill:
                case FiveStageFlare:
                case FiveStageGlow:
                case FiveStageFill:
                case ThreeStageFadeMod:
                case ThreeStageFlareMod:
                case ThreeStageStrobeMod:
                    // These effects restart at step 0 when the effect changes or on the very first
                    // step, so their cycles begin at their first phase.
                    if (currentEffect != effect || lastEffect == null) {
                        // Effect changed, so reset iteration to 0.
                        HueEntertainmentHelpers.setMasterHueIteration(bridgeId, 0);
                        iterationCount = 0;
                    }
                    break;
                case Popcorn:
                    // Popcorn keeps its counter but queues every light in sync on the step where
                    // it becomes the active effect.
                    forceStartingInSync = currentEffect != effect;
                    break;
            }
            // forceStartingInSync is read only in the Popcorn case.
            if (lastEffect == null) {
                forceStartingInSync = true;
            }
        }

        switch (effect) {
            case ScatterFill: {
                if (totalLights > 0) {
                    // A new set of target indices is drawn at the start of each full pass, and
                    // whenever the light count no longer matches the drawn set.
                    if (iterationCount % totalLights == 0 || scatterFillArray.size() != totalLights) {
                        scatterFillArray = HueEntertainmentHelpers.getUniqueRandoms(totalLights, 0, totalLights - 1);
                    }

                    int targetIndex = scatterFillArray.get(iterationCount % totalLights);
                    // Alternates 0 and 1 every full pass, so the palette needs two entries once
                    // the step count reaches totalLights.
                    int colorIndex = (iterationCount / totalLights) % 2;
                    HSBColor targetColor = palette.get(colorIndex);

                    // Only the chosen light is queued, so lights filled on earlier steps keep
                    // their state and the set grows over a pass.
                    for (int i=0; i<totalLights; i++) {
                        if (i == targetIndex) {
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(targetIndex);
                            // Zero duration holds the light at full brightness; the light's own
                            // index is passed as colorId.
                            addToLightQueue(i, effect, targetColor, 1.0f, 0, targetIndex);
                        }
                    }

                    fillCount++;
                    lastChosenLight = targetIndex;
                }
                break;
            }
            case PaletteSplit: {
                if (totalLights > 0) {
                    // Runs a four-step cycle: even lights rise, then odd lights rise, then even
                    // lights fall, then odd lights fall, each over one beat. The color advances
                    // every four steps; for example, step 5 is phase 1 using palette entry
                    // trueMod(1, palette size).
                    int offset = 3;

                    int iteration = HueEntertainmentHelpers.trueMod(iterationCount,offset+1);
                    int mod = (int)(iterationCount / (offset+1));
                    int colorModulo = HueEntertainmentHelpers.trueMod(mod, palette.size());
                    HSBColor currentColor = palette.get(colorModulo);
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);

                    switch(iteration) {
                        case 0: {
                            for (int i = 0; i < totalLights; i++) {
                                if ((i % 2) == 0) {
                                    // The target color off is never blended in, because only the
                                    // Popcorn and BL fade effects use color interpolation;
                                    // brightness alone goes from 0 to 1.
                                    addToLightQueue(i, effect, currentColor, off, 0.0f, 1.0f, 1, colorModulo);
                                }
                            }
                            break;
                        }
                        case 1: {
                            for (int i = 0; i < totalLights; i++) {
                                if ((i % 2) == 1) {
                                    addToLightQueue(i, effect, currentColor, off, 0.0f, 1.0f, 1, colorModulo);
                                }
                            }
                            break;
                        }
                        case 2: {
                            for (int i = 0; i < totalLights; i++) {
                                if ((i % 2) == 0) {
                                    addToLightQueue(i, effect, currentColor, off, 1.0f, 0.0f, 1, colorModulo);
                                }
                            }
                            break;
                        }
                        case 3: {
                            for (int i = 0; i < totalLights; i++) {
                                if ((i % 2) == 1) {
                                    addToLightQueue(i, effect, currentColor, off, 1.0f, 0.0f, 1, colorModulo);
                                }
                            }
                            break;
                        }
                    }
                }

                break;
            }
            case DoubleFillStrobe: {
                if (totalLights > 0) {
                    // Steps 0 and 2 of each group of four set every light to the color at full
                    // brightness, and steps 1 and 3 turn them all off. The color advances once per
                    // group of four.
                    int iteration = HueEntertainmentHelpers.trueMod(iterationCount,4);
                    int mod = iterationCount / 4;
                    int colorModulo = HueEntertainmentHelpers.trueMod(mod, palette.size());
                    HSBColor currentColor = palette.get(colorModulo);
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);

                    for (int i = 0; i < totalLights; i++) {
                        if (iteration == 0 || iteration == 2) {
                            addToLightQueue(i, effect, currentColor, currentColor, 1.0f, 1.0f, 0.5, colorModulo);
                        } else {
                            addToLightQueue(i, effect, off, off, 0.0f, 0.0f, 0.5, colorModulo);
                        }
                    }
                }

                break;
            }
            case BLFadeCycle:
            case ScatterFade:
            case BLScatterFade: {
                // Picks a light in turn (step mod light count) or, for the scatter variants, at
                // random. The chosen light starts from palette color 0 at full brightness, and the
                // others are set to the fade color.
                if (totalLights > 0) {
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(0);

                    int cycleLight = iterationCount % totalLights;
                    int selectedLight = cycleLight;
                    // attempt scatter
                    if (effect == EffectType.ScatterFade || effect == EffectType.BLScatterFade) {
                        // If no random index comes back, the in-turn light is kept.
                        ArrayList<Integer> scatterRandoms = HueEntertainmentHelpers.getUniqueRandoms(1, 0, totalLights - 1, lastChosenLight);
                        if (scatterRandoms.size() > 0) {
                            // rand number obtained, set
                            selectedLight = scatterRandoms.get(0);
                        }
                    }

                    HSBColor fadeColor = off;

                    int directionType = -1;
                    // ScatterFade is animated by brightness, so its chosen light dims from 1 to 0
                    // over one beat. BLFadeCycle and BLScatterFade are animated by color,
                    // crossfading from palette 0 to palette 1 instead.
                    if (effect == EffectType.ScatterFade) {
                        fadeColor = off;
                        directionType = -1;
                    } else {
                        fadeColor = palette.get(1);
                        // The background color is repicked each time the in-turn cycle returns to
                        // light 0.
                        if (cycleLight == 0) {
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                        }
                        directionType = 1;
                    }

                    for (int i = 0; i < totalLights; i++) {
                        if (i == selectedLight) {
                            HSBColor fromColor = palette.get(0);
                            HSBColor toColor = fadeColor;
                            addToLightQueue(i, effect, fromColor, toColor, 1.0f, 0.0f, 1, 0);
                        } else {
                            // This call resolves to the six-argument overload, so 0.0f is the
                            // duration and directionType becomes colorId, holding the light at
                            // full brightness.
                            addToLightQueue(i, effect, fadeColor, 1.0f, 0.0f, directionType);
                        }
                    }

                    lastChosenLight = selectedLight;
                }

                break;
            }
            case ScatterGrow:
            case BLGrowCycle:
            case BLScatterGrow: {
                if (totalLights > 0) {
                    // A separate grow counter kept in the helpers alternates two phases: phase 0
                    // repicks the color and, for the scatter variants, picks a new random light;
                    // phase 1 stays on the last chosen light.
                    int growIteration = HueEntertainmentHelpers.getGrowIteration();
                    int iterationType = growIteration % 2;

                    if (iterationType == 0) {
                        // Pick a new target color.
                        HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                    }

                    // get light/target
                    int targetLight = iterationCount / 2 % totalLights;
                    if (effect == EffectType.ScatterGrow || effect == EffectType.BLScatterGrow) {
                        // attempt a scatter
                        if (iterationType == 1) {
                            if (lastChosenLight != null) {
                                targetLight = lastChosenLight;
                            }
                        } else {
                            ArrayList<Integer> scatterRandoms = HueEntertainmentHelpers.getUniqueRandoms(1, 0, totalLights-1, lastChosenLight);
                            if (scatterRandoms.size() > 0) {
                                targetLight = scatterRandoms.get(0);
                            }
                        }
                    }

                    // Set percentage/light targets.
                    HSBColor growColor = off;
                    if (effect == EffectType.ScatterGrow) {
                        growColor = off;
                    } else {
                        // BLGrowCycle and BLScatterGrow use palette entry 1 as the background and
                        // repick it every 2 × totalLights steps.
                        growColor = palette.get(1); // background uses the second color
                        if (iterationCount % (totalLights*2) == 0) {
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                        }
                    }

                    // set all lights to state
                    for (int i=0; i<totalLights; i++) {
                        if (i == targetLight) {
                            HSBColor fromColor = palette.get(0);
                            HSBColor toColor = growColor;
                            float startBrightness = 1.0f;
                            float endBrightness = 0.0f;
                            // Phase 0 shows the target at half brightness and phase 1 at full;
                            // with zero duration the end brightness of 0 is never stepped toward.
                            if (iterationType == 0) {
                                startBrightness = 0.5f;
                                endBrightness = 0.0f;
                            }
                            addToLightQueue(i, effect, fromColor, toColor, startBrightness, endBrightness, 0);
                        } else {
                            // Resolves to the six-argument overload: zero duration, with 1 as the
                            // colorId.
                            addToLightQueue(i, effect, growColor, 1.0f, 0.0f, 1);
                        }
                    }

                    // The incremented value is written back so the next call flips the phase.
                    growIteration++;
                    HueEntertainmentHelpers.setGrowIteration(growIteration);
                    lastChosenLight = targetLight;
                }

                break;
            }
            case FlareAndBreak: {
                if (totalLights > 0) {
                    // The first of each pair of steps raises every light from 0 to 1 over three
                    // beats. The second fades them out in shuffled order, with the palette color
                    // advancing every two steps.
                    int iteration = HueEntertainmentHelpers.trueMod(iterationCount,2);
                    int colorModulo = HueEntertainmentHelpers.trueMod(iterationCount/2,palette.size());
                    HSBColor currentColor = palette.get(colorModulo);
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);
                    switch (iteration) {
                        case 0: {
                            for (int i=0; i<totalLights; i++) {
                                addToLightQueue(i, effect, currentColor, currentColor, 0.0f, 1.0f, 3, colorModulo);
                            }
                            break;
                        }
                        case 1: {
                            // Get a shuffled list of every light index.
                            int[] shuffleArray = new int[totalLights];
                            for (int j=0; j<totalLights; j++) {
                                shuffleArray[j] = j;
                            }
                            shuffleArray(shuffleArray);

                            PlayService playService = application.getPlayService();
                            float beatTime = playService.estimateFadeTime(1);
                            // Negative ticks delay each light's fade.
                            beatTime = ((float)-1.0 * beatTime * 4.0f) * 10.0f;

                            // The spread is divided evenly across lights; with -20 and 4 lights,
                            // the ticks come out as 0, -5, -10 and -15.
                            float colAmount = beatTime / (float)totalLights;

                            for (int j=0; j<totalLights; j++) {
                                // Light j in shuffled order waits about j × |colAmount| renders,
                                // then fades from 1 to 0 with a duration of 0.1 beat.
                                addToLightQueue(shuffleArray[j], effect, currentColor, off, 1.0f, 0.0f, 0.1f, (int)((float)j * colAmount), colorModulo);
                            }
                            break;
                        }
                    }

                }
                break;
            }
            case ThreeStrobeAndFade: {
                if (totalLights > 0) {
                    // A four-step cycle: steps 0 to 2 flash one three-stage list each in palette
                    // color 0, dimming over one beat. Step 3 flashes every light in palette color
                    // 1, dimming over six beats.
                    int iteration = HueEntertainmentHelpers.trueMod(iterationCount,4);
                    switch(iteration) {
                        case 0:
                        case 1:
                        case 2: {
                            HSBColor currentColor = palette.get(0);
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                            List<Integer> stage = threeStageArrays.get(iteration);

                            for(int i=0; i<stage.size(); i++) {
                                addToLightQueue(stage.get(i), effect, currentColor, off, 1.0f, 0.0f, 1, 0);
                            }
                            break;
                        }
                        case 3: {
                            HSBColor currentColor = palette.get(1);
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                            for (int i=0; i<totalLights; i++) {
                                addToLightQueue(i, effect, currentColor, off, 1.0f, 0.0f, 6, 1);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case ThreeStageStrobe:
            case ThreeStageFade:
            case ThreeStageFlare:
            case ThreeStageGlow:
            case ThreeStageFill:
            case FiveStageStrobe:
            case FiveStageFade:
            case FiveStageFlare:
            case FiveStageGlow:
            case FiveStageFill: {
                if (totalLights > 0) {
                    int paletteSize = palette.size();
                    // The color steps through the palette once per iteration.
                    HSBColor selectedColor = palette.get(HueEntertainmentHelpers.trueMod(iterationCount, paletteSize));

                    int count = 3;

                    switch (effect) {
                        case FiveStageFade:
                        case FiveStageStrobe:
                        case FiveStageFlare:
                        case FiveStageGlow:
                        case FiveStageFill: {
                            count = 5;
                            break;
                        }
                    }

                    // Selects which of the 3 or 5 stage lists is active on this step; for example,
                    // FiveStageFill at step 7 has active stage 2.
                    int iteration2 = HueEntertainmentHelpers.trueMod(iterationCount, count);

                    // loop
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(iteration2);

                    for( int l=0; l < count; l++) {
                        List<Integer> wedgeIndex = null;
                        switch(effect) {
                            case ThreeStageStrobe:
                            case ThreeStageFade:
                            case ThreeStageFlare:
                            case ThreeStageGlow:
                            case ThreeStageFill:
                                wedgeIndex = threeStageArrays.get(l);
                                break;
                            case FiveStageStrobe:
                            case FiveStageFade:
                            case FiveStageFlare:
                            case FiveStageGlow:
                            case FiveStageFill:
                                wedgeIndex = fiveStageArrays.get(l);
                                break;
                        }

                        // Fill lights stage lists 0 through the active one and turns off the rest.
                        // Lit lists are requeued every step, so all of them take on the current
                        // color.
                        if (effect == EffectType.ThreeStageFill || effect == EffectType.FiveStageFill) {
                            // Fill lights every stage up to the current one; later stages go off.
                            if (l <= iteration2) {
                                double fadeTime = 1;
                                HSBColor generalColor = selectedColor;
                                HSBColor lightColor = generalColor;
                                float startBrightness = 1.0f;
                                float targetBrightness = 1.0f;
                                if (effect == EffectType.ThreeStageFade || effect == EffectType.FiveStageFade) {
                                    lightColor = off;
                                    targetBrightness = 0;
                                    startBrightness = 1.0f;
                                }
                                if (effect == EffectType.ThreeStageFlare || effect == EffectType.ThreeStageGlow || effect == EffectType.FiveStageFlare || effect == EffectType.FiveStageGlow) {
                                    startBrightness = 0;
                                }

                                if (effect == EffectType.ThreeStageFill || effect == EffectType.FiveStageFill) {
                                    // Zero duration holds the fill lights at full brightness for
                                    // the whole step.
                                    fadeTime = 0;
                                }

                                for( int i = 0; i < wedgeIndex.size(); i++ ) {
                                    int lightIndex = wedgeIndex.get(i);
                                    addToLightQueue(lightIndex, effect, generalColor, lightColor, startBrightness, targetBrightness, fadeTime, iteration2);
                                }
                            } else {
                                for( int i = 0; i < wedgeIndex.size(); i++ ) {
                                    int lightIndex = wedgeIndex.get(i);

                                    // Off color with zero duration: the light stays dark until a
                                    // later step fills it.
                                    addToLightQueue(lightIndex, effect, off, off, 1.0f, 0.0f, 0, 0);
                                }
                            }
                        } else if (l == iteration2) {
                            double fadeTime = 1;
                            HSBColor generalColor = selectedColor;
                            HSBColor lightColor = generalColor;
                            float startBrightness = 1.0f;
                            float targetBrightness = 1.0f;
                            if (effect == EffectType.ThreeStageFade || effect == EffectType.FiveStageFade) {
                                lightColor = off;
                                targetBrightness = 0;
                                startBrightness = 1.0f;
                            }
                            if (effect == EffectType.ThreeStageFlare || effect == EffectType.ThreeStageGlow || effect == EffectType.FiveStageFlare || effect == EffectType.FiveStageGlow) {
                                startBrightness = 0;
                            }
                            for( int i = 0; i < wedgeIndex.size(); i++ ) {
                                int lightIndex = wedgeIndex.get(i);
                                addToLightQueue(lightIndex, effect, generalColor, lightColor, startBrightness, targetBrightness, fadeTime, iteration2);
                            }
                        } else {
                            // For Glow, the list just before the active one, wrapping around,
                            // fades the previous step's palette color out over the beat while the
                            // active list rises. For example, ThreeStageGlow at step 4 has active
                            // list 1, list 0 fading palette color 3 mod size, and list 2 off.
                            if (effect == EffectType.ThreeStageGlow || effect == EffectType.FiveStageGlow) {
                                // glow fades out the previous palette color over one beat.
                                int glowOverBeatFadeTime = 1;
                                int prevColorIndex = HueEntertainmentHelpers.trueMod(iterationCount - 1,paletteSize);
                                HSBColor prevColor = palette.get(prevColorIndex);
                                int glowOverBeatIndex = HueEntertainmentHelpers.trueMod(iteration2 - 1, count);
                                for (int i = 0; i < wedgeIndex.size(); i++) {
                                    int lightIndex = wedgeIndex.get(i);
                                    if (l == glowOverBeatIndex) {
                                        // this fader needs to do a fade over the entire beat.
                                        addToLightQueue(lightIndex, effect, prevColor, off, 1.0f, 0.0f, glowOverBeatFadeTime, prevColorIndex);
                                    } else {
                                        addToLightQueue(lightIndex, effect, off, off, 1.0f, 0.0f, 0, 0);
                                    }
                                }
                            } else {
                                for (int i = 0; i < wedgeIndex.size(); i++) {
                                    int lightIndex = wedgeIndex.get(i);
                                    addToLightQueue(lightIndex, effect, off, off, 1.0f, 0.0f, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case ThreeStageFadeMod:
            case ThreeStageFlareMod:
            case ThreeStageStrobeMod: {
                if (totalLights > 0) {
                    // These effects step by the separate threeStageModIteration counter, so the
                    // master counter's reset on effect change does not affect them.
                    HSBColor selectedColor = palette.get(HueEntertainmentHelpers.trueMod(HueEntertainmentHelpers.threeStageModIteration,palette.size()));
                    int iteration2 = HueEntertainmentHelpers.trueMod(HueEntertainmentHelpers.threeStageModIteration, 3);

                    // loop
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(iteration2);
                    for( int l=0; l<3; l++ ) {
                        List<Integer> wedgeIndex = threeStageArrays.get(l);
                        // When the selected palette entry is off, the active list is also turned
                        // off, so this step is dark.
                        if( l == iteration2 && !selectedColor.off ) {
                            for( int i=0; i<wedgeIndex.size(); i++ ) {
                                int lightIndex = wedgeIndex.get(i);
                                HSBColor generalColor = selectedColor;
                                HSBColor targetColor = generalColor;
                                float endBrightness = 1.0f;
                                // Fade dims from 1 to 0 and Flare rises from 0 to 1, each over
                                // half a beat; Strobe holds at full brightness.
                                if( effect == EffectType.ThreeStageFadeMod ) {
                                    targetColor = off;
                                    endBrightness = 0.0f;
                                }

                                float startBrightness = 1.0f;
                                if( effect == EffectType.ThreeStageFlareMod ) {
                                    startBrightness = 0.0f;
                                }

                                addToLightQueue(lightIndex, effect, generalColor, targetColor, startBrightness, endBrightness, 0.5, iteration2);
                            }

                        } else {
                            for( int i=0; i<wedgeIndex.size(); i++ ) {
                                int lightIndex = wedgeIndex.get(i);
                                // Inactive lists get the off color at brightness 1.0 with zero
                                // duration, so they stay as they are.
                                addToLightQueue(lightIndex, effect, off, off, 1.0f, 1.0f, 0, 0);
                            }
                        }
                    }

                    // The shared counter advances unless every palette entry is off (the loops'
                    // dark half-beats), so an off slot inside a palette is passed over.
                    for (HSBColor color : palette) {
                        if (!color.off) {
                            HueEntertainmentHelpers.threeStageModIteration++;
                            break;
                        }
                    }
                }
                break;
            }
            case PaletteGlow: {
                if (totalLights > 0) {
                    // Even steps raise every light in the step's palette color over two beats, and
                    // odd steps dim over two beats. The color also advances each step, so with
                    // three colors step 0 rises in color 0 and step 1 dims in color 1.
                    int colorModulo = HueEntertainmentHelpers.trueMod(iterationCount,palette.size());
                    HSBColor currentColor = palette.get(colorModulo);

                    for (int i=0; i<totalLights; i++) {
                        if( iterationCount % 2 == 1 ) {
                            addToLightQueue(i, effect, currentColor, off, 1.0f, 0.0f, 2, 0);
                        } else {
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);
                            addToLightQueue(i, effect, currentColor, currentColor, 0.0f, 1.0f, 2, colorModulo);
                        }
                    }
                }
                break;
            }
            case PaletteDrip:
            case PaletteFlare:
            {
                if(totalLights > 0) {
                    // All lights share the step's palette color: Drip dims from 1 to 0 and Flare
                    // rises from 0 to 1, each over two beats.
                    int colorModulo = HueEntertainmentHelpers.trueMod(iterationCount,palette.size());
                    HSBColor currentColor = palette.get(colorModulo);
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);
                    for( int i=0; i<totalLights; i++ ) {
                        if( effect == EffectType.PaletteDrip ) {
                            addToLightQueue(i, effect, currentColor, off, 1.0f, 0.0f, 2, 0);
                        } else {
                            addToLightQueue(i, effect, currentColor, currentColor, 0.0f, 1.0f, 2, 0);
                        }
                    }
                }
                break;
            }
            case PaletteTrueStrobe:
            {
                if(totalLights > 0) {
                    // All lights strobe the same palette color, stepping through the palette each iteration.
                    int colorModulo = HueEntertainmentHelpers.trueMod(iterationCount,palette.size());
                    HSBColor currentColor = palette.get(colorModulo);
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);
                    for (int i=0; i<totalLights; i++) {
                        // Resolves to the five-argument overload: zero duration and colorId -1, so
                        // every light holds at full brightness.
                        addToLightQueue(i, effect, currentColor, 1.0f, 0);
                    }
                }
                break;
            }
            case PalettePartyStrobe: {
                if (totalLights > 0) {
                    // Each step lights just one randomly picked light. Lights picked earlier are
                    // not requeued and keep their full-brightness state.
                    int colorIndex = HueEntertainmentHelpers.trueMod(iterationCount, palette.size());
                    HSBColor currentColor = palette.get(colorIndex);

                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorIndex);

                    // Pick a random light other than the last chosen one.
                    ArrayList<Integer> uniques = HueEntertainmentHelpers.getUniqueRandoms(1, 0, totalLights-1, lastChosenLight);

                    // If no index comes back, nothing is queued, and lastChosenLight stays as it
                    // was.
                    if (uniques.size() > 0) {
                        int index = uniques.get(0);
                        // Start and target brightness are both 1.0, and the off target color is
                        // not used by brightness-only animation, so the flash stays lit.
                        addToLightQueue(index, effect, currentColor, off, 1.0f, 1.0f, 2, colorIndex);
                        lastChosenLight = index;
                    }

                }
                break;
            }
            case PaletteStrobe:
            case PaletteFill:
            {
                if (totalLights > 0) {
                    int totalColors = palette.size();
                    if (effect == EffectType.PaletteStrobe) {
                        HueEntertainmentHelpers.pickNewRandomColors(totalColors);

                        // Picks min(colors, lights) distinct lights and a random order of palette
                        // indices, and gives each picked light the next color in that order. With
                        // 5 lights and 3 colors, three different lights each get one of the three
                        // colors and two go dark.
                        ArrayList<Integer> wedgeRandoms = HueEntertainmentHelpers.getUniqueRandoms(Math.min(totalColors,totalLights),0,totalLights-1);
                        ArrayList<Integer> wedgeColorRandomizedIndexes = HueEntertainmentHelpers.getUniqueRandoms(totalColors, 0, totalColors-1);
                        int counter = 0;
                        for( int i=0; i<totalLights; i++ ) {
                            if( wedgeRandoms.contains(i) ) {
                                int wedgeColorIndex = wedgeColorRandomizedIndexes.get(counter);
                                addToLightQueue(i, effect, palette.get(wedgeColorIndex), 1.0f, 0, wedgeColorIndex);
                                counter++;
                            } else {
                                addToLightQueue(i, effect, off, 1.0f, 0);
                            }
                        }
                    } else {
                        // Fill a palette-sized run of lights, starting at a rolling offset.
                        int offset = HueEntertainmentHelpers.trueMod(iterationCount * totalColors - 1, totalLights);
                        ArrayList<Integer> rollingLights = new ArrayList<Integer>();
                        for (int i=offset; i<totalLights; i++) {
                            rollingLights.add(i);
                            if (rollingLights.size() >= palette.size()) {
                                break;
                            }
                        }

                        // The wrap continues from light 0 only until the run reaches the palette
                        // size; with fewer lights than colors, the run holds every light once.
                        if (rollingLights.size() < palette.size()) {
                            for (int i=0; i<offset; i++) {
                                rollingLights.add(i);
                                if(rollingLights.size() >= palette.size()) {
                                    break;
                                }
                            }
                        }

                        for (int i=0; i<rollingLights.size(); i++) {
                            int lightIndex = rollingLights.get(i);
                            int modulatedIndex = HueEntertainmentHelpers.trueMod(i,totalColors);

                            // When the light count is a multiple of the palette size, or the
                            // palette is larger, the colors also shift by one each full pass of
                            // totalLights steps. In the 6-light, 3-color example, step 2 gives
                            // color offset 0, so lights 5, 0 and 1 take colors 0, 1 and 2.
                            if (totalLights % totalColors == 0 || totalColors > totalLights) {
                                modulatedIndex = HueEntertainmentHelpers.trueMod(iterationCount/totalLights + i, totalColors);
                            }

                            HSBColor currentColor = palette.get(modulatedIndex);
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(lightIndex);
                            // Lights outside the run are not requeued and keep their previous
                            // state; the light index doubles as colorId here.
                            addToLightQueue(lightIndex, effect, currentColor, 1.0f, 0, lightIndex);
                        }
                    }
                }
                break;
            }
            case PaletteTrail:
            {
                if(totalLights > 0) {
                    int totalColors = palette.size();
                    HueEntertainmentHelpers.pickNewRandomColors(totalColors);

                    // Like PaletteFill, but the run starts at step mod light count and every light
                    // outside it is turned off. With 5 lights and 2 colors at step 4, lights 4 and
                    // 0 take colors 0 and 1, and lights 1 to 3 go dark.
                    int offset = iterationCount % totalLights;
                    ArrayList<Integer> wedgeRandoms = new ArrayList<Integer>();

                    for(int wi=offset; wi<totalLights; wi++) {
                        wedgeRandoms.add(wi);
                        if(wedgeRandoms.size() >= palette.size()) {
                            break;
                        }
                    }

                    if(wedgeRandoms.size() < palette.size()) {
                        for(int wi=0; wi<offset; wi ++) {
                            wedgeRandoms.add(wi);

                            if(wedgeRandoms.size() >= palette.size()) {
                                break;
                            }
                        }
                    }

                    int counter=0;

                    for(int lightIndex : wedgeRandoms) {
                        // Colors rotate once per full pass only when the palette has more entries
                        // than there are lights.
                        int colorSelection = HueEntertainmentHelpers.trueMod(counter + (totalColors > totalLights ? iterationCount / totalLights : 0), totalColors);
                        addToLightQueue(lightIndex, effect, palette.get(colorSelection), 1.0f, 0, colorSelection);
                        counter++;
                    }

                    for(int i=0; i<totalLights; i++) {
                        if(! wedgeRandoms.contains(i)) {
                            addToLightQueue(i, effect, off, 1.0f, 0);
                        }
                    }
                }
                break;
            }
            case StrobeCycle:
            case BLStrobeCycle:
            case BLScatterStrobe:
            case BrtSinStrobe:
            case BrtSinScatter:
            {
                if(totalLights > 0) {
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(0);

                    HSBColor background = off;

                    // Only StrobeCycle uses a dark background; the BL and BrtSin variants use
                    // palette color 1, repicked whenever the in-turn light wraps to 0.
                    if (effect == EffectType.StrobeCycle) {
                        background = off;
                    } else {
                        background = palette.get(1);
                        if (iterationCount % totalLights == 0) {
                            HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                        }
                    }

                    int randomLight = iterationCount % totalLights;

                    // BLScatterStrobe and BrtSinScatter replace the in-turn light with a random
                    // pick.
                    if (effect == EffectType.BLScatterStrobe || effect == EffectType.BrtSinScatter) {
                        ArrayList<Integer> scatterRandoms = HueEntertainmentHelpers.getUniqueRandoms(1, 0, totalLights - 1, lastChosenLight);
                        if (scatterRandoms.size() > 0) {
                            // rand number obtained, set
                            randomLight = scatterRandoms.get(0);
                        }
                    }

                    float brightnessModifier = 1.0f;
                    if (effect == EffectType.BrtSinStrobe || effect == EffectType.BrtSinScatter) {
                        // At 11.25 degrees per step, the sine repeats every 32 steps. The modifier
                        // sin/2 + 0.5 stays in 0..1: step 0 gives 0.5, step 8 gives 1.0 and step
                        // 24 gives 0.0.
                        double degreesPerDrift = 11.25;
                        double radians = (degreesPerDrift * iterationCount) * Math.PI / 180;

                        double sinValue = Math.sin(radians);
                        sinValue /= 2.0f;
                        sinValue += 0.5f;
                        brightnessModifier = (float)sinValue;
                    }

                    for (int i=0; i<totalLights; i++) {
                        if (i == randomLight) {
                            // The strobed light holds palette color 0 at the modulated brightness,
                            // with colorId 0; background lights use colorId 1.
                            addToLightQueue(i, effect, palette.get(0), brightnessModifier, 0, 0);
                        } else {
                            addToLightQueue(i, effect, background, 1.0f, 0, 1);
                        }

                    }

                    lastChosenLight = randomLight;
                }

                break;
            }
            case DoubleStrobeCycle:
            case DoubleScatterStrobe:
            {
                if(totalLights > 0) {
                    // The light and color advance every four steps. Within each group of four,
                    // steps 0 and 2 flash the light and steps 1 and 3 blank it; for example, step
                    // 9 targets light 2 mod n and is blank.
                    int iteration = iterationCount / 4;
                    int colorModulo = HueEntertainmentHelpers.trueMod(iteration,palette.size());
                    HSBColor currentColor = palette.get(colorModulo);
                    HSBColor backgroundColor = off;

                    HueEntertainmentHelpers.pickNewRandomColorForIndex(colorModulo);

                    int lightIndex = iteration % totalLights;

                    if (effect == EffectType.DoubleScatterStrobe) {
                        int mod = iterationCount % 4;

                        // The scatter variant draws a new light only on the first step of each
                        // group and keeps it for the other three.
                        if (mod == 0) {
                            ArrayList<Integer> scatterRandoms = HueEntertainmentHelpers.getUniqueRandoms(1, 0, totalLights - 1, lastChosenLight);
                            if (scatterRandoms.size() > 0) {
                                // rand number obtained, set
                                lightIndex = scatterRandoms.get(0);
                            }
                        } else {
                            // Otherwise keep the last chosen light.
                            if (lastChosenLight != null) {
                                lightIndex = lastChosenLight;
                            }
                        }
                    }

                    for (int i=0; i<totalLights; i++) {
                        if (i == lightIndex) {
                            int versePoint = iterationCount % 4;

                            if (versePoint == 0 || versePoint == 2) {
                                addToLightQueue(i, effect, currentColor, 1.0f, 0, colorModulo);
                            } else {
                                addToLightQueue(i, effect, backgroundColor, 1.0f, 0, -1); // No color refs.
                            }

                        } else {
                            addToLightQueue(i, effect, backgroundColor, 1.0f, 0, -1);
                        }
                    }

                    lastChosenLight = lightIndex;
                }
                break;
            }
            case Popcorn:
            {
                if(totalLights > 0) {
                    // Alternates two 16-step patterns, the first for steps 0 to 15 and the second
                    // for 16 to 31. On a listed beat, one light from MBLightService.getRandom
                    // crossfades from the background color, palette 1, to the popcorn color,
                    // palette 0.
                    HueEntertainmentHelpers.pickNewRandomColorForIndex(1);

                    HSBColor backgroundColor = palette.get(1);
                    HSBColor popcornColor = palette.get(0);

                    // Beat patterns repeat every 16 iterations and alternate between two patterns.
                    int cycleLength = 16;

                    if(iterationCount/cycleLength % 2 == 0) {
                        int summaryIteration = (iterationCount % cycleLength);

                        boolean movementBeat = false;
                        switch(summaryIteration) {
                            case 0:
                            case 9:
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                            case 11:
                            case 12:
                            case 13: {
                                movementBeat = true;
                                break;
                            }
                        }

                        int randomLight = MBLightService.getRandom(0, totalLights - 1);

                        if (movementBeat || forceStartingInSync) {
                            for (int i = 0; i < totalLights; i++) {
                                // On an in-sync start, every light is first queued to hold the
                                // popcorn color. The random light's entry is queued after its own,
                                // so processIteratorChangeQueue applies it last and it wins.
                                if( forceStartingInSync ) {
                                    addToLightQueue(i, effect, popcornColor, popcornColor, 1.0f, 1.0f, 1, 0);
                                }
                                if (i == randomLight) {
                                    addToLightQueue(i, effect, backgroundColor, popcornColor, 1.0f, 1.0f, 1, 0);
                                }
                            }
                        }
                    } else {
                        int summaryIteration = (iterationCount % cycleLength);

                        boolean movementBeat = false;
                        switch(summaryIteration) {
                            case 0:
                            case 13:
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 10:
                            case 11: {
                                movementBeat = true;
                                break;
                            }
                        }

                        int randomLight = MBLightService.getRandom(0, totalLights - 1);

                        if( movementBeat || forceStartingInSync ) {
                            for (int i = 0; i < totalLights; i++) {
                                if( forceStartingInSync ) {
                                    addToLightQueue(i, effect, popcornColor, popcornColor, 1.0f, 1.0f, 1, 0);
                                }
                                if (i == randomLight) {
                                    addToLightQueue(i, effect, backgroundColor, popcornColor, 1.0f, 1.0f, 1, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case DAndBStrobe:
            case HouseStrobe:
            case ElectroStrobe:
            case TechnoStrobe:
            case DubstepStrobe:
            {
                if(totalLights > 0) {
                    // Each step lights one random light in palette color 0 at full brightness and
                    // turns the others off. If palette color 0 is off, every light goes dark and
                    // lastChosenLight does not change.
                    HueEntertainmentHelpers.pickNewRandomColors(1);

                    ArrayList<Integer> uniques = HueEntertainmentHelpers.getUniqueRandoms(1, 0, totalLights-1, lastChosenLight);
                    HSBColor currentColor = palette.get(0);

                    for (int i=0; i<totalLights; i++) {
                        if (uniques.contains(i) && !currentColor.off) {
                            addToLightQueue(i, effect, currentColor, 1.0f, 0, 0);
                            lastChosenLight = i;
                        } else {
                            addToLightQueue(i, effect, off, 1.0f, 0);
                        }
                    }
                }

                break;
            }
            case TrueStrobe:
            {
                if(totalLights > 0) {
                    // Every light holds palette color 0 at full brightness on each step, without
                    // repicking any color.
                    HSBColor currentColor = palette.get(0);
                    for (int i=0; i<totalLights; i++) {
                        addToLightQueue(i, effect, currentColor, 1.0f, 0);
                    }
                }

                break;
            }
        }

        // Increment iteration.
        int nextIteration = iterationCount + 1;
        // The counter advances after every step, even when no lights were present or the effect
        // matched no case.
        HueEntertainmentHelpers.setMasterHueIteration(bridgeId, nextIteration);

        // Recording the effect makes the next call see no change and no first step, and it is the
        // effect that render animates.
        lastEffect = effect;
        currentEffect = effect;

    }

    /**
     * Shuffles the array in place with the Fisher–Yates method, using a fresh Random on each call.
     */
    private static void shuffleArray(int[] array) {
        Random rng = new Random();

        for (int i=array.length-1; i>0; i--) {
            int nextInt = rng.nextInt(i+1);
            int temp = array[nextInt];
            array[nextInt] = array[i];
            array[i] = temp;
        }
    }

    private void processIteratorChangeQueue() {
        // Queued states with a non-negative tick become the light's current state; delayed ones count up.

        ArrayList<Integer> itemsToBeRemovedIndicies = new ArrayList<Integer>();

        for (int i=0; i<lightStateQueue.size(); i++) {
            MultiIterationEffectLightState itemToProcess = lightStateQueue.get(i);
            // A delayed entry moves one tick toward zero per render. An entry queued at -3 reaches
            // 0 on the third render and becomes the light's state on the fourth.
            if (itemToProcess.tick < 0) {
                itemToProcess.tick++;
            } else {
                String lightId = itemToProcess.lightId;
                // The queued object itself becomes the live state; entries for the same light that
                // are due together are applied in queue order, so the last one remains.
                lightStates.put(lightId, itemToProcess);
                itemsToBeRemovedIndicies.add(i);
            }
        }

        // Reverse sort the removal indicies.
        Collections.reverse(itemsToBeRemovedIndicies);
        for (int i=0; i<itemsToBeRemovedIndicies.size(); i++) {
            int index = itemsToBeRemovedIndicies.get(i);
            // index is an int, so this calls the positional remove overload rather than the
            // remove-by-object one.
            lightStateQueue.remove(index);
        }
    }

    /**
     * Advances each sorted light's live state by one frame and converts it to an SDK color scaled
     * by the master brightness. Lights without a state are left out of the frame. If there is no
     * light service, the previous frame stays in use.
     */
    private void createIteratorFrame() {
        Hashtable<String, Color> frameStates = new Hashtable<String, Color>();
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            float masterBrightness = lightService.getMasterBrightness();

            // Page through lights, and ensure they are matching the state.
            for (int i=0, length=sortedLights.size(); i<length; i++) {
                String lightId = sortedLights.get(i).getIdentifier();

                if (lightStates.containsKey(lightId)) {
                    MultiIterationEffectLightState stateInfo = lightStates.get(lightId);
                    if (stateInfo != null) {
                        // Lets do interpolation..
                        switch(currentEffect) {
                            case Popcorn:
                            case BLScatterFade:
                            case BLFadeCycle: {
                                updateColors(stateInfo);
                                break;
                            }
                            default: {
                                incrementBrightnessTowardTarget(stateInfo, stateInfo.targetBrightness);
                                break;
                            }
                        }

                        HSBColor updatingColor = stateInfo.currentColor;
                        // Master brightness scales only the emitted color; the stored state keeps
                        // its unscaled brightness.
                        float updatingBrightness = stateInfo.currentBrightness * masterBrightness;
                        int colorId = stateInfo.colorId;

                        // The substitute color is written back into the state. Its brightness is
                        // 65534, so this test does not match on later frames.
                        if (updatingColor.sat == 0 && updatingColor.brt == 65535) {
                            updatingColor = offWhite;
                            stateInfo.currentColor = updatingColor;
                        }

                        Color pheColor = HueEntertainmentHelpers.getPHEColor(updatingColor, updatingBrightness, colorId);

                        lightStates.put(lightId, stateInfo);

                        frameStates.put(lightId, pheColor);
                    }
                }
            }

            // The new table replaces the old one as a whole, so a light dropped from the state
            // table also drops out of what getColor returns.
            renderedStates = frameStates;
        }
    }

    /**
     * Moves brightness toward the target by one fixed step per frame, and snaps to the target once
     * within a step. The step is (1 / estimateFadeTime(durationBeats)) / 40; if that call returned
     * 2.0, a rise from 0 to 1 would take 80 frames. A duration of zero or less, or a missing
     * PlayService, leaves brightness unchanged.
     */
    private void incrementBrightnessTowardTarget(MultiIterationEffectLightState currentStateInfo, float targetBrightness) {
        PlayService playService = application.getPlayService();
        if (playService != null) {
            if (currentStateInfo.durationBeats > 0) {
                double beatCount = currentStateInfo.durationBeats;
                float diff = (float) ((1.0 / playService.estimateFadeTime(beatCount)) / 40.0);
                if (targetBrightness > (currentStateInfo.currentBrightness + diff)) {
                    // too low, brighten
                    currentStateInfo.currentBrightness += diff;
                } else if (targetBrightness < (currentStateInfo.currentBrightness - diff)) {
                    // too high, darken
                    currentStateInfo.currentBrightness -= diff;
                } else {
                    // Good enough..
                    currentStateInfo.currentBrightness = targetBrightness;
                }
            }
        }
    }

    private void updateColors(MultiIterationEffectLightState currentStateInfo) {
        PlayService playService = application.getPlayService();

        // Determine if we are in need of an update.
        if (!currentStateInfo.doesCurrentColorMatchTarget() && playService != null) {
            // Fade length in frames is estimateFadeTime(1) × 48, truncated; a result of 0 makes
            // the first call jump straight to the target.
            int crossfadeTicks = (int)(playService.estimateFadeTime(1) * 48);

            // The start of a crossfade is marked by a null tick: the color at that moment is
            // frozen as the base for the whole blend.
            if (currentStateInfo.colorChangeTick == null) {
                currentStateInfo.colorChangeTick = 0;
                currentStateInfo.baseColor = currentStateInfo.currentColor;
            }

            HSBColor targetColor = currentStateInfo.targetColor;
            HSBColor baseColor = currentStateInfo.baseColor;
            Integer updatingTick = currentStateInfo.colorChangeTick;

            // If either color is missing, nothing changes and the tick stays where it is.
            if (targetColor != null && baseColor != null) {
                // Determine how close we are to the change color.
                if (updatingTick < crossfadeTicks) {
                    // We are working on a fade. Determine a fraction of change fade.
                    float baseColorFraction = 1.0f - ((float)updatingTick / (float)crossfadeTicks);
                    if (baseColorFraction > 1.0f) baseColorFraction = 1.0f;
                    float targetColorFraction = 1.0f - baseColorFraction;

                    HSBColor fadedColor = HueEntertainmentHelpers.blendColors(baseColor, baseColorFraction, targetColor, targetColorFraction);
                    currentStateInfo.currentColor = fadedColor;
                    currentStateInfo.colorChangeTick += 1;
                } else {
                    // We are done, set current color to be the target color.
                    currentStateInfo.currentColor = targetColor;
                    // Clearing the tick and base lets the next target change start a fresh
                    // crossfade from the color shown at that time.
                    currentStateInfo.colorChangeTick = null;
                    currentStateInfo.baseColor = null;
                }
            }
        }
    }

    /**
     * Records each found light's angle and distance from the origin, then sorts them using the
     * ordering defined by HueEntDistanceAngleInfo. The light order used by the effects comes from
     * this sort.
     */
    private ArrayList<HueEntDistanceAngleInfo> sortLightsRadially() {
        ArrayList<HueEntDistanceAngleInfo> result = new ArrayList<HueEntDistanceAngleInfo>();

        for (Light light : foundLights) {
            String lightId = light.getId();
            Location hueLocation = light.getLocation();
            double hueX = hueLocation.getX();
            double hueY = hueLocation.getY();

            // Subtracting the standard angle from 90 degrees measures clockwise from the +y axis:
            // (0,1) gives 0°, (1,0) gives 90°, (0,-1) gives 180° and (-1,0) gives -90°, which
            // becomes 270° below.
            double radianAngle = Math.atan2(1.0, 0.0) - Math.atan2(hueY, hueX);
            double degrees = (360 * radianAngle) / (2 * Math.PI);
            // Raw values fall in [-90, 270) degrees, so at most one addition brings them into [0,
            // 360).
            while (degrees < 0) {
                degrees += 360;
            }

            double distanceFromUser = Math.sqrt((hueX - 0.0) * (hueX - 0.0) + (hueY - 0.0) * (hueY - 0.0));

            HueEntDistanceAngleInfo distanceInfo = new HueEntDistanceAngleInfo(lightId, degrees, distanceFromUser, hueX, hueY);
            result.add(distanceInfo);

        }

        Collections.sort(result);

        // Marking the sort stops the constructor and render from sorting again.
        currentSort = HueEntCurrentLightSort.Radial;
        return result;
    }

    /**
     * Returns the fixed type name string for this delegate.
     */
    @Override
    public String getTypeName() {
        return "MultiIterationHueEntEffect";
    }
}
