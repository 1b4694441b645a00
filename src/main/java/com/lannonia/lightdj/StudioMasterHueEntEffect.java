package com.lannonia.lightdj;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Point;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.AnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffectDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

// To handle all colored lights all at once
public class StudioMasterHueEntEffect implements ColorAnimationEffectDelegate {
    private static String TAG = "StudioMasterHueEntEffect";
    private LightDJApplication application;
    private HSBColor initialColor;
    private EffectType initialEffect;
    private Area initialArea;
    private Hashtable<String, Color> renderedStates;


    // *************************************************************** //
    // Found and sorted lights
    // *************************************************************** //
    private ArrayList<Light> foundLights = new ArrayList<>();
    private boolean lightsLoaded = false;

    private ArrayList<HueEntDistanceAngleInfo> sortedLights = new ArrayList<>();
    private HueEntCurrentLightSort currentSort = HueEntCurrentLightSort.Unsorted;


    // *************************************************************** //
    // Light states and queued changes
    // *************************************************************** //
    private Hashtable<String, StudioMasterEffectLightState> lightStates = new Hashtable<>();
    private ArrayList<StudioMasterEffectLightState> lightStateQueue = new ArrayList<>();


    // *************************************************************** //
    // Ancillary Information
    // *************************************************************** //
    private float minLightLevel = 0.05f;
    private float baselineBrightness = minLightLevel;
    private Color pheOff = new Color(0.0, 0.0, 0.0);
    private boolean foundAnyLight = false;


    // *************************************************************** //
    // General Pulser Effect Parameters
    // *************************************************************** //
    private float pulserTicksPerSecond = 30.0f;
    /**
     * Negative on purpose, because queued entries wait while their tick is below zero.
     */
    private int tickSeparator5x = -10;


    // *************************************************************** //
    // Determines appearance of Waves
    // *************************************************************** //
    private double waveDirection = 0.0;
    private double wavelength = 2;
    private int waveIndex = 0;
    private HSBColor waveColor = HSBColor.getHsbOff();


    // *************************************************************** //
    // Determines appearance of Swirls
    // *************************************************************** //
    private float swirlIndex = 0.0f;
    private HSBColor swirlColor = HSBColor.getHsbOff();


    // *************************************************************** //
    // Determines appearance of Fade to Baseline
    // *************************************************************** //
    private HSBColor baselineColor = HSBColor.getHsbOff();
    private HSBColor offWhite = new HSBColor(250, 0, 65534);


    // *************************************************************** //
    // Determines timing of pulse movements
    // *************************************************************** //
    private float fadeIncrement = 0.01f;
    private int colorFadeSteps = 100;


    // *************************************************************** //
    // Parameters for fireworks
    // *************************************************************** //
    private HSBColor fireworksColor;
    private EffectType fireworksNote = EffectType.StudioN4;
    private int fireworksCounter = 0;
    private int fireworksLimit = 5;


    // *************************************************************** //
    // Parameters for flashes
    // *************************************************************** //
    private HSBColor flashesColor;
    private EffectType flashesNote = EffectType.StudioN2;
    private int flashesCounter = 0;
    private int flashesLimit = 5;


    // *************************************************************** //
    // For use with random light targeting
    // *************************************************************** //
    private ArrayList<Integer> lastRandomLights = new ArrayList<>();
    private Integer lastChosenLight = null;
    private ArrayList<Integer> last5xChosenLights = new ArrayList<>();
    private HSBColor newPulserColorBaseline;


    // *************************************************************** //
    // To idenitfy current effect
    // *************************************************************** //
    private EffectType currentEffect;
    private boolean directionToggle = false;



    // *************************************************************** //
    // Hue Wave
    // *************************************************************** //
    private double hueWaveGradientLineLength = 2.0;


    // *************************************************************** //
    // Hue Wave Buffer to ensure edges pulse off before returning on
    // *************************************************************** //
    private double waveBuffer = 0.1;
    private double yMin = -1.0;
    private double yMax = 1.0;
    private double xMin  = -1.0;
    private double xMax  = 1.0;


    StudioMasterHueEntEffect(LightDJApplication application, HSBColor initialColor, EffectType initialEffect, Area forceArea) {
        this.application = application;
        baselineBrightness = minLightLevel;
        this.initialColor = initialColor;
        this.initialEffect = initialEffect;
        this.initialArea = forceArea;
    }


    // Returns a distinctive name for logging purposes
    @Override
    public String getTypeName() {
        return "StudioMasterHueEntEffect";
    }

    // Called once per tick per light to collect color information for the current frame
    @Override
    public Color getColor(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect, Light light) {
        String lightId = light.getId();
        if (lightId == null) { return pheOff; }

        // After loading, colors come only from the last frame built by createPulserFrame; a light
        // with no entry there stays off.
        if (lightsLoaded) {
            if (renderedStates != null && renderedStates.containsKey(lightId)) {
                return renderedStates.get(lightId);
            } else {
                return pheOff;
            }
        }


        // List lights available from the group
        this.foundLights.add(light);

        // Initialize light state on the light
        EffectType initialState = EffectType.FadeToBaseline;
        HSBColor initialColor = this.initialColor;
        if (initialColor != null && this.initialEffect != null) {
            switch (this.initialEffect) {
                case FadeToBaseline:
                case StudioSwirl:
                case StudioStop:
                case ToggleDirection:
                case StudioFlashes:
                case StudioFireworks:
                case StudioWave:
                case ComboBreak:
                case SetPulserBaselineColor:
                    initialState = EffectType.FadeToBaseline;
                    break;
                default:
                    // Only the first light found starts in a single pulse effect, unless an area
                    // is forced, in which case every light does. The rest fade to baseline.
                    if (this.foundAnyLight && this.initialArea == null) {
                        // Don't double-up
                        initialState = EffectType.FadeToBaseline;
                    } else {
                        initialState = this.initialEffect;
                        this.foundAnyLight = true;
                    }
            }
        }

        HSBColor colorForLight = initialColor;
        if (colorForLight == null) {
            colorForLight = HSBColor.getHsbOff();
        }

        // Every light starts at minLightLevel with the initial color, or with off when none is
        // given.
        StudioMasterEffectLightState state = new StudioMasterEffectLightState(colorForLight, minLightLevel, initialState);
        this.lightStates.put(lightId, state);


        return pheOff;
    }


    // Called once per tick to finalize the current frame, performing various time and movement de-duplications
    @Override
    public void render(com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect effect) {
        // Get lights
        if (!this.lightsLoaded && this.foundLights.size() > 0) {
            this.lightsLoaded = true;
            // This runs before any sort, so sortedLights is still empty here and doPulseEffect
            // queues nothing. The first pulse comes from the states seeded in getColor, and this
            // call sets currentEffect so the rest of render can proceed.
            this.processInitialEffect();
        }
        if (this.lightsLoaded == false) return;


        // If you have no current effect, endure in blackness
        if (this.currentEffect == null) return;


        // Sort lights according to the needs of the wave effect
        if (this.currentEffect == EffectType.StudioWave &&
                this.currentSort != HueEntCurrentLightSort.WaveLinear) {
            // Sorting is redone only when the kind of sort changes, so one sort serves many
            // frames. Every effect other than a wave uses the radial order.
            this.sortedLights = this.sortLightsForWave(this.waveDirection, null);
        } else if (this.currentEffect != EffectType.StudioWave && this.currentSort != HueEntCurrentLightSort.Radial) {
            this.sortedLights = this.sortLightsRadially();
        }


        // Activate lights for the effect
        if (this.sortedLights.size() <= 0) return;
        // Studio functions such as ToggleDirection are not pulser managed, so render stops here
        // while one is current.
        if (!this.isPulserManagedEffect(this.currentEffect, true)) return;

        // Activate flash or firework
        switch (this.currentEffect) {
            case StudioFlashes:
                this.doFlash();
                break;
            case StudioFireworks:
                this.doFirework();
                break;
            default:
                break;
        }

        // Move due light changes from the queue into the light states, then deploy them
        this.processPulserChangeQueue();
        this.createPulserFrame();
    }


    private void processInitialEffect() {
        if (this.initialColor != null && this.initialEffect != null) {
            // Same list as in getColor; keep both in step so the seeded light states and the
            // initial pulse agree.
            switch (this.initialEffect) {
                case FadeToBaseline:
                case StudioSwirl:
                case StudioStop:
                case ToggleDirection:
                case StudioFlashes:
                case StudioFireworks:
                case StudioWave:
                case ComboBreak:
                case SetPulserBaselineColor:
                    // These are all multis and don't perform initial effects
                    break;
                default:
                    this.performSinglePulseEffect(this.initialEffect, this.initialColor, this.initialArea);
                    break;
            }
            // Cleared so the initial effect runs only once. For the multi effects listed above
            // currentEffect stays unset, and render returns early until a perform call sets one.
            this.initialEffect = null;
        }
    }



    private boolean isPulserManagedEffect(EffectType effect, boolean includeDerivedEffects) {
        return this.isMultiEffect(effect) || this.isPulseEffect(effect, includeDerivedEffects);
    }


    /**
     * With includeDerivedEffects set, combos and 5x effects also count as pulses; render passes
     * true.
     */
    private boolean isPulseEffect(EffectType effect, boolean includeDerivedEffects) {
        switch (effect) {
            case StudioN1:
            case StudioN2:
            case StudioN3:
            case StudioN4:
            case StudioN5:
                return true;
            default:
                return includeDerivedEffects && (this.isComboEffect(effect) || this.is5xEffect(effect));
        }
    }


    private boolean isMultiEffect(EffectType effect) {
        switch (effect) {
            case FadeToBaseline:
            case StudioSwirl:
            case StudioStop:
            case StudioFlashes:
            case StudioFireworks:
            case StudioWave:
                return true;
            default:
                return false;
        }
    }


    private boolean isComboEffect(EffectType effect) {
        switch (effect) {
            case StudioC1:
            case StudioC2:
            case StudioC3:
            case StudioC4:
            case StudioC5:
                return true;
            default:
                return false;
        }
    }


    private boolean is5xEffect(EffectType effect) {
        switch (effect) {
            case Studio5x1:
            case Studio5x2:
            case Studio5x3:
            case Studio5x4:
            case Studio5x5:
                return true;
            default:
                return false;
        }
    }


    private boolean isStudioFunction(EffectType effect) {
        switch (effect) {
            case ToggleDirection:
            case ComboBreak:
            case SetPulserBaselineColor:
                return true;
            default:
                return false;
        }
    }


    // ********************************************************* //
    //  Master Light Queue Handling
    // ********************************************************* //
    private void addToLightQueue(int slotNumber, EffectType effect, HSBColor color, Float fade, int tick) {
        // Slots past the end of sortedLights are dropped silently.
        if (slotNumber < this.sortedLights.size()) {

            String lightId = this.sortedLights.get(slotNumber).getIdentifier();
            this.addToLightQueue(lightId, effect, color, fade, tick);
        }
    }


    private void addToLightQueue(String lightId, EffectType effect, HSBColor color, Float fade, int tick) {
        StudioMasterEffectLightState state = new StudioMasterEffectLightState(color, fade, effect);
        state.lightId = lightId;
        state.tick = tick;
        this.lightStateQueue.add(state);
    }

    void performSinglePulseEffect(EffectType effect, HSBColor withColor, Area forceArea) {
        this.doPulseEffect(effect, withColor, forceArea);
        this.currentEffect = effect;
    }

    private void doPulseEffect(EffectType effect, HSBColor withColor, Area forceArea) {

        if (withColor != null) {

            if (this.is5xEffect(effect)) {
                List<Integer> lightSet = this.getStudio5xLightSet(this.sortedLights.size());
                for (int i = 0; i < lightSet.size(); i++) {
                    int lightSlotId = lightSet.get(i);
                    // tickSeparator5x is negative, so light i of the set starts at tick −10·i. The
                    // queue counts it up to zero, so it lands about 10·i frames after the first
                    // light.
                    int theTick = i * this.tickSeparator5x;
                    this.addToLightQueue(lightSlotId, effect, withColor, 1.0f, theTick);
                }

            // If an area is provided, hit all of them
            } else if (forceArea != null) {
                for (int i = 0; i < sortedLights.size(); i++) {
                    this.addToLightQueue(i, effect, withColor, 1.0f, 0);
                }

            } else {
                // Use the last light if you're doing a Combo and it's not the first one
                Integer slotId = null;
                if (this.isComboEffect(effect)) {
                    // Combos reuse the slot from the last random pick so a combo run stays on one
                    // light. lastChosenLight is a slot index into sortedLights, not a light id.
                    slotId = this.lastChosenLight;
                }

                // Otherwise get a randomized slot ID
                if (slotId == null) {
                    slotId = this.getRandomInactiveStudioLight(this.sortedLights.size());
                }

                if (slotId != null) {
                    this.addToLightQueue(slotId, effect, withColor, 1.0f, 0);
                }

            }
        }
    }


    private void processPulserChangeQueue() {
        ArrayList<Integer> deletionQueue = new ArrayList<>();
        for (int i = 0; i < this.lightStateQueue.size(); i++) {
            StudioMasterEffectLightState lightInfo = this.lightStateQueue.get(i);

            if (lightInfo.tick >= 0) {
                // Insert into light state change queue
                String lightId = lightInfo.lightId;
                // A later queue entry for the same light in the same frame replaces an earlier
                // one. The entry's tick, now at 0, becomes the fade clock in
                // updateBrightnessLevel.
                this.lightStates.put(lightId, lightInfo);
                deletionQueue.add(i);

            } else {

                // Not due yet; count the tick up toward zero
                lightInfo.tick += 1;
            }
        }

        // Remove used effects from the queue
        Collections.reverse(deletionQueue);
        // Indices are removed from highest to lowest so the ones still waiting stay valid.
        // intValue() selects remove(int) rather than remove(Object).
        for (Integer index : deletionQueue) {
            this.lightStateQueue.remove(index.intValue());
        }
    }







    private void createPulserFrame() {
        // Prepare list of state randomizations
        Hashtable<String, Color> finalLightStates = new Hashtable<>();
        int slotCount = this.sortedLights.size();

        // Generate state for each light, according to the current performance and lightLevel
        MBLightService lightService = this.application.getLightService();
        // Without a light service no light gets an entry, and the whole frame renders off.
        if (lightService != null) {
            float brightness = lightService.getMasterBrightness();

            for (int slot = 0; slot < slotCount; slot++) {
                String lightId = this.sortedLights.get(slot).getIdentifier();

                // Light must be present in pulser lightStates
                if (this.lightStates.containsKey(lightId)) {


                    // Assess current light state
                    StudioMasterEffectLightState stateInfo = this.lightStates.get(lightId);

                    this.updateBrightnessLevel(stateInfo);

                    // Update master lightState with new pulserColorBaseline
                    if (this.newPulserColorBaseline != null) {
                        // Runs after updateBrightnessLevel, so it overrides the target that step
                        // just set. It is applied to every light in this frame and then cleared by
                        // resetPulserBaseline, while baselineColor keeps it for later baseline
                        // frames.
                        this.baselineColor = this.newPulserColorBaseline;
                        stateInfo.targetColor = this.newPulserColorBaseline;
                    }

                    this.updateColors(stateInfo);


                    // Initialize variables
                    HSBColor currentColor = stateInfo.currentColor;
                    float occlusion = 1.0f;

                    // Sanity check main loop light entry values
                    if (currentColor.random) {
                        currentColor = HueEntertainmentHelpers.getRandomColor(0);
                    }

                    // Bring brightness into line
                    float theBrightness = stateInfo.currentBrightness * brightness * occlusion;

                    // Make fade to baseline evade brightness control
                    if (this.currentEffect != null && this.currentEffect == EffectType.FadeToBaseline) {
                        // FadeToBaseline ignores the master brightness, so the baseline level is
                        // the level shown.
                        float stateLevel = stateInfo.currentBrightness * occlusion;
                        theBrightness = stateLevel;
                    }

                    // Set white color for off-white color according to color settings
                    if (currentColor.sat == 0 && currentColor.brt == 65535) {
                        // Pure white (sat 0, brt 65535) is swapped for offWhite and stored back,
                        // so the state keeps the substitute.
                        currentColor = this.offWhite;
                        stateInfo.currentColor = currentColor;
                    }

                    // Create state
                    Color thisColor = HueEntertainmentHelpers.getPHEColor(currentColor, theBrightness, null);
                    this.lightStates.put(lightId, stateInfo);
                    finalLightStates.put(lightId, thisColor);

                }
            }
        }

        // Reset pulser baseline for beat change to baseline
        this.resetPulserBaseline();

        // Share current lightStates list with rendered states for prep for deployment
        this.renderedStates = finalLightStates;
    }


    private void updateBrightnessLevel(StudioMasterEffectLightState stateInfo) {
        EffectType activeEffect = stateInfo.activeEffect;
        int tick = stateInfo.tick;

        // Switch the effect being processed
        // If there is no time duration here, ignore it
        Float tempo = null;

        // Notes, combos and 5x variants with the same number share one fade time. Any other active
        // effect leaves tempo null, and the light then follows the shared currentEffect.
        switch (activeEffect) {
            case StudioN1:
            case StudioC1:
            case Studio5x1:
                tempo = Content.getStudioBeatFadeTime(this.application, RecordedEffectType.NOTE1);
                break;
            case StudioN2:
            case StudioC2:
            case Studio5x2:
                tempo = Content.getStudioBeatFadeTime(this.application, RecordedEffectType.NOTE2);
                break;
            case StudioN3:
            case StudioC3:
            case Studio5x3:
                tempo = Content.getStudioBeatFadeTime(this.application, RecordedEffectType.NOTE3);
                break;
            case StudioN4:
            case StudioC4:
            case Studio5x4:
                tempo = Content.getStudioBeatFadeTime(this.application, RecordedEffectType.NOTE4);
                break;
            case StudioN5:
            case StudioC5:
            case Studio5x5:
                tempo = Content.getStudioBeatFadeTime(this.application, RecordedEffectType.NOTE5);
                break;
            default:
                break;
        }


        // ********************************************************* //
        // 1-Time Pulse Effects
        // ********************************************************* //
        if (tempo != null) {
            // Bring back to minimum initial level
            float level = 1.0f - (((float) tick / (this.pulserTicksPerSecond * tempo)) * (1.0f - this.minLightLevel));
            // Level falls linearly from 1 to minLightLevel over pulserTicksPerSecond × tempo
            // ticks. With tempo 1.0 at tick 15 it is 1 − 15/30 × 0.95 = 0.525, and it reaches 0.05
            // at tick 30. At the floor the state switches to FadeToBaseline, so later frames drop
            // into the baseline branches below.
            if (level <= this.minLightLevel) {
                level = this.minLightLevel;

                // Tell pulser to quit trying this one with the note
                stateInfo.activeEffect = EffectType.FadeToBaseline;
            }

            // Update LightInfo
            stateInfo.currentBrightness = level;


        } else if (this.currentEffect != null) {

            // ********************************************************* //
            // Baseline behaviors
            // ********************************************************* //
            if (this.currentEffect == EffectType.FadeToBaseline || this.isPulseEffect(this.currentEffect, true)) {
                // Baseline also applies while a pulse-type effect is current, so lights not hit by
                // a pulse ease back to baselineBrightness.
                this.incrementBrightnessTowardTarget(stateInfo, this.baselineBrightness, this.fadeIncrement);
                stateInfo.targetColor = this.baselineColor;


            // ********************************************************* //
            // Stop effects
            // ********************************************************* //
            } else if (this.currentEffect == EffectType.StudioStop) {
                // Set at once rather than faded.
                stateInfo.currentBrightness = 0;


            // ********************************************************* //
            // Swirl effects (360 range)
            // ********************************************************* //
            } else if (this.currentEffect == EffectType.StudioSwirl) {

                // Brightness uses the index from before this step
                float previousSwirlIndex = this.swirlIndex;
                // Also runs once per light, so with 4 lights the swirl turns 0.4 degrees per frame
                // and neighbouring lights sample angles 0.1 degrees apart.
                this.swirlIndex += 0.1f;
                while (this.swirlIndex >= 360) this.swirlIndex -= 360.0f;

                this.incrementBrightnessTowardTarget(stateInfo, this.getSwirlBrightness(stateInfo.angle, previousSwirlIndex), this.fadeIncrement);
                stateInfo.targetColor = this.swirlColor;


            // ********************************************************* //
            // Wave effects
            // ********************************************************* //
            } else if (this.currentEffect == EffectType.StudioWave) {

                // This branch runs once per light per frame, so waveIndex advances by the light
                // count each frame and each light samples a phase one step after the light before
                // it.
                this.incrementBrightnessTowardTarget(stateInfo, this.getWaveBrightness(stateInfo.distance, this.waveIndex, 395, (float)this.wavelength), this.fadeIncrement);
                stateInfo.targetColor = this.waveColor;

                this.waveIndex += 1;
                // The wrap point is (int)(2 × wavelength) × 395, so with wavelength 2 the index
                // runs 0..1579. An advance of 395 × wavelength moves the sine by π, one period of
                // its absolute value, so the wrap is seamless when 2 × wavelength is whole. Below
                // 0.5 the product is 0 and the index resets on every step.
                if (this.waveIndex >= (int) (this.wavelength * 2) * 395) this.waveIndex = 0;
            }
        }


        // Tick the light
        stateInfo.tick++;
    }



    private void incrementBrightnessTowardTarget(StudioMasterEffectLightState lightInfo, float target, float fadeIncrement) {
        float current = lightInfo.currentBrightness;

        // Moves at most fadeIncrement per call and snaps to the target once within it. At 0.01, a
        // fall from 1.0 to 0.05 takes 95 frames.
        if (target > (current + fadeIncrement)) {
            lightInfo.currentBrightness += fadeIncrement;
        } else if (target < (current - fadeIncrement)) {
            lightInfo.currentBrightness -= fadeIncrement;
        } else {
            lightInfo.currentBrightness = target;
        }
    }



    private void updateColors(StudioMasterEffectLightState lightInfo) {
        if (!lightInfo.isCurrentColorMatchesTarget()) {

            // Set the tick and base color
            if (lightInfo.colorChangeTick == null) {
                lightInfo.colorChangeTick = 0;
                // baseColor is frozen at the start of a fade, so a target change mid-fade blends
                // from the old start toward the new target.
                lightInfo.baseColor = lightInfo.currentColor;
            }

            // Weight the new color
            if (lightInfo.targetColor != null && lightInfo.baseColor != null) {

                // Counts 0..colorFadeSteps. With 100 steps the blend takes 100 frames, and the
                // 101st sets the target exactly; at tick 25 the weights are 0.75 base and 0.25
                // target. With a null target nothing moves and the tick stays at 0.
                if (lightInfo.colorChangeTick != this.colorFadeSteps) {
                    float baseWeight = 1.0f - ((float) lightInfo.colorChangeTick / this.colorFadeSteps);

                    // Ensure basecolor weight doesn't go over 1 when it's time to quit (minus floating point math fuckery)
                    if (baseWeight > 1.0f) {
                        baseWeight = 1.0f;
                    }
                    float targetWeight = 1.0f - baseWeight;

                    // Blend the new color
                    lightInfo.currentColor = HueEntertainmentHelpers.blendColors(lightInfo.baseColor, baseWeight, lightInfo.targetColor, targetWeight);

                    lightInfo.colorChangeTick++;
                } else {
                    // Quit once you're there
                    lightInfo.currentColor = lightInfo.targetColor;
                    lightInfo.colorChangeTick = null;
                    lightInfo.baseColor = null;
                }
            }
        }
    }
















   // ********************************************************* //
   //  Studio Functions
   // ********************************************************* //
    void switchDirection() {
       this.toggleDirection();
   }


    void toggleDirection() {
       // In this class the toggle only changes the order of 5x light sets.
       this.directionToggle = !this.directionToggle;
   }


   void baselinePulserLights(HSBColor color) {
       this.newPulserColorBaseline = color;
   }

   private void resetPulserBaseline() {
       if (this.newPulserColorBaseline != null) {
           this.newPulserColorBaseline = null;
       }
   }


   void performFadeToBaseline(HSBColor withColor, Float fadeLevel) {
       // A null level falls back to minLightLevel.
       if (fadeLevel != null) {
           this.baselineBrightness = fadeLevel;
       } else {
           this.baselineBrightness = this.minLightLevel;
       }
       this.currentEffect = EffectType.FadeToBaseline;
       this.baselineColor = withColor;
   }

   void performSwirl(HSBColor withColor) {
       this.swirlColor = withColor;
       this.currentEffect = EffectType.StudioSwirl;
   }

   private float getSwirlBrightness(double stripAngle, double offset) {
        // coord lies in 0.5..1 because |sin| is halved. |sin| repeats every 180 degrees, so the
        // swirl has two bright and two dim lobes around the circle.
        float coord = 1.0f - (float) (Math.abs(Math.sin((NanoleafHelpers.simplifyAngle(stripAngle + offset) * Math.PI) / 180.0)) / 2.0);
       // Scales coord by 0.75, giving 0.75 at 0 degrees and 0.375 at 90 degrees.
       float gradient = coord / 2 + coord / 4;
       return gradient;
   }

   void performWave(HSBColor withColor, double direction, double wavelength) {
       this.waveColor = withColor;
       this.waveDirection = direction;
       this.wavelength = wavelength;
       this.waveIndex = 20;
       this.currentEffect = EffectType.StudioWave;
   }



   private float getWaveBrightness(double distance, int index, int stepsPerLength, float wavelength) {
       double lineLength = this.hueWaveGradientLineLength;
       float refPointX = (float) lineLength;
       // With lineLength L, the sine argument is (L − distance + index/stepsPerLength × L) / L × π /
       // wavelength. The result lies between 0.1 and 0.9: |sin| = 0 gives 0.9 and |sin| = 1 gives
       // 0.1.
       float gradient = 1.0f - Math.abs((float) Math.sin((float) (lineLength - distance + ((float) index / stepsPerLength) * refPointX) / refPointX * Math.PI / wavelength)) * 0.8f - 0.1f;
       return gradient;
   }

   void performFireworks(HSBColor withColor) {
       this.fireworksCounter = 0;
       this.fireworksColor = withColor;
       this.doFirework();
       this.currentEffect = EffectType.StudioFireworks;
   }

   private void doFirework() {
       // counter % 5 == 0 fires on the call from performFireworks and then on every fifth render
       // frame. A null color still advances the counter without pulsing.
       if (this.fireworksCounter % this.fireworksLimit == 0 && this.fireworksColor != null) {
           this.doPulseEffect(this.fireworksNote, this.fireworksColor, null);
       }
       this.fireworksCounter += 1;
   }

   void performFlashes(HSBColor withColor) {
       this.flashesCounter = 0;
       this.flashesColor = withColor;
       this.doFlash();
       this.currentEffect = EffectType.StudioFlashes;
   }

   private void doFlash() {
       // Same cadence as fireworks: one flash pulse every fifth render frame.
       if (this.flashesCounter % this.flashesLimit == 0 && this.flashesColor != null) {
           this.doPulseEffect(this.flashesNote, this.flashesColor, null);
       }
       this.flashesCounter += 1;
   }

   void performStop() {
       this.currentEffect = EffectType.StudioStop;
   }

   void comboBroken() {
   }

   private Integer getRandomInactiveStudioLight(int groupLightCount) {

       // If there's only the one light, just stick with it
       if (groupLightCount == 1) {
           return 0;
       }

       // No lights? (?)   Return nuttin
       if (groupLightCount == 0) {
           return null;
       }


       // Get a non-contiguous purview of lights with fewer recents (repetitious moves set your seizuremeter to 11)
       int minLightIndex = 0;
       int maxLightIndex = groupLightCount - 1;
       // The history holds slot indices. Up to 50 retries avoid a recent slot, after which a
       // recent one is kept.
       int chosenIndex = MBLightService.getRandom(minLightIndex, maxLightIndex);

       // Get a random integer, and stick with it if you haven't touched it lately
       int retries = 0;
       while (this.lastRandomLights.contains(chosenIndex)) {
           chosenIndex = MBLightService.getRandom(minLightIndex, maxLightIndex);
           retries++;
           if (retries > 50) {
               XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
               XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
               XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
               XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
               XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
               break;
           }
       }
       this.lastRandomLights.add(chosenIndex);


       // Shave last random Lights down to 50%
       if (groupLightCount >= 4) {
           // With 4 or more lights the newest groupLightCount/2 picks are avoided, so 6 lights
           // avoid the last 3. With 2 or 3 lights, count − 1 picks are kept, so 3 lights never
           // repeat either of the last two.
           int trim = groupLightCount / 2;
           while (this.lastRandomLights.size() > trim) {
               this.lastRandomLights.remove(0);
           }
       } else {
           // Fewer than 4? No repeitions.  Fewer than 2?  I dunno.  Just do the same gosh-darned thing.
           while (this.lastRandomLights.size() >= groupLightCount) {
               this.lastRandomLights.remove(0);
           }
       }


       // Save lastChosenLight ID for use with combos
       this.lastChosenLight = chosenIndex;


       // Return choice
       return chosenIndex;

   }


    private List<Integer> getStudio5xLightSet(int groupLightCount) {
      int chosenIndex;

      // [0] Adjacant lights in sequence sequence
      if (this.directionToggle) {
          // Five or fewer lights use every slot, in ascending order when directionToggle is set
          // and descending otherwise.
          if (groupLightCount == 0) { return new ArrayList<Integer>(); }
          if (groupLightCount == 1) { return Collections.singletonList(0); }
          if (groupLightCount == 2) { return Arrays.asList(0, 1); }
          if (groupLightCount == 3) { return Arrays.asList(0, 1, 2); }
          if (groupLightCount == 4) { return Arrays.asList(0, 1, 2, 3); }
          if (groupLightCount == 5) { return Arrays.asList(0, 1, 2, 3, 4); }

      // [1] Simple 5-light sequence reversed
      } else {
          if (groupLightCount == 0) { return new ArrayList<Integer>(); }
          if (groupLightCount == 1) { return Collections.singletonList(0); }
          if (groupLightCount == 2) { return Arrays.asList(1, 0); }
          if (groupLightCount == 3) { return Arrays.asList(2, 1, 0); }
          if (groupLightCount == 4) { return Arrays.asList(3, 2, 1, 0); }
          if (groupLightCount == 5) { return Arrays.asList(4, 3, 2, 1, 0); }
      }


      // Get a non-contiguous purview of lights with fewer recents (repetitious moves set your seizuremeter to 11)
      int minLightIndex = 0;
      int maxLightIndex = groupLightCount - 1;
      chosenIndex = MBLightService.getRandom(minLightIndex, maxLightIndex);

      // Get a random integer, and stick with it if you haven't touched it lately
      int retries = 0;
      while (this.lastRandomLights.contains(chosenIndex)) {
          chosenIndex = MBLightService.getRandom(minLightIndex, maxLightIndex);
          retries++;
          if (retries > 50) {
              XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
              XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
              XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
              XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
              XLog.tag(TAG).d("STUCK IN RANDOM LIGHT LOOP");
              break;
          }
      }
      // Shares the history with single pulses, so 5x starts and single picks steer away from each
      // other. lastChosenLight is not updated here.
      this.lastRandomLights.add(chosenIndex);


      // Shave last random Lights down to 50%
      if (groupLightCount >= 4) {
          int trim = groupLightCount / 2;
          while (this.lastRandomLights.size() > trim) {
              this.lastRandomLights.remove(0);
          }
      } else {
          // Fewer than 4? No repeitions.  Fewer than 2?  I dunno.  Just do the same gosh-darned thing.
          while (this.lastRandomLights.size() >= groupLightCount) {
              this.lastRandomLights.remove(0);
          }
      }


      // Assemble a 5-light sequence
      ArrayList<Integer> sequence = new ArrayList<>();

      // Ascending from the start
      if (this.directionToggle) {
          // Takes five consecutive slots from the random start, wrapping to slot 0. With 8 lights
          // and start 6 the set is 6, 7, 0, 1, 2.
          int index = chosenIndex;
          while (index < groupLightCount) {
              sequence.add(index);
              if (sequence.size() >= 5) break;
              index++;
          }

          int fill = 0;
          while (sequence.size() < 5) {
              sequence.add(fill);
              fill += 1;
          }

          // Or descending from the end
      } else {
          int index = chosenIndex;
          while (index >= 0) {
              sequence.add(index);
              if (sequence.size() >= 5) break;
              index -= 1;
          }

          // The descending set wraps to the last slot. With 8 lights and start 1 the set is 1, 0,
          // 7, 6, 5.
          int fill = maxLightIndex;
          while (sequence.size() < 5) {
              sequence.add(fill);
              fill -= 1;
          }
      }


      // Store last chosen sequence
      this.last5xChosenLights = sequence;


      // Return sequence
      return sequence;
  }












    // ********************************************************* //
    //  Light Sorting
    // ********************************************************* //
    private ArrayList<HueEntDistanceAngleInfo> sortLightsRadially() {
       ArrayList<HueEntDistanceAngleInfo> masterInfo = new ArrayList<HueEntDistanceAngleInfo>();
        for (Light light : this.foundLights) {
            String id = light.getId();
            Location location = light.getLocation();
            double xCoord = location.getX();
            double yCoord = location.getY();

            // The center is always 0, 0
            double centerX = 0.0;
            double centerY = 0.0;

            // atan2(1, 0) is π/2, so the angle is measured clockwise from the positive y axis. (0,
            // 1) gives 0, (1, 0) gives 90, and (−1, 0) gives 270 after wrapping.
            double angleFromPointOnZero = Math.atan2(1, centerY) - Math.atan2(yCoord, xCoord);
            double angle = angleFromPointOnZero * 360 / (2 * Math.PI);
            while (angle < 0) {
                angle += 360;
            }

            double distance = Math.sqrt((xCoord - centerX) * (xCoord - centerX) + (yCoord - centerY) * (yCoord - centerY));

            HueEntDistanceAngleInfo info = new HueEntDistanceAngleInfo(id, angle, distance, xCoord, yCoord);
            masterInfo.add(info);
        }

        Collections.sort(masterInfo);
        this.currentSort = HueEntCurrentLightSort.Radial;
        return masterInfo;
   }


   private ArrayList<HueEntDistanceAngleInfo> sortLightsForWave(double angle, Point startingPoint) {
        ArrayList<HueEntDistanceAngleInfo> returnValue = new ArrayList<HueEntDistanceAngleInfo>();

        // Ensure lights exist
        if (this.foundLights.size() > 0) {
            double modifiedAngle = angle;
            modifiedAngle = HueEntertainmentHelpers.simplifyAngle(modifiedAngle + 0.0 + 0.0);


            double iX = 0.0;
            double iY = 0.0;


            // Get start point
            if (startingPoint != null) {
                iX = startingPoint.getX();
                iY = startingPoint.getY();

                // If there's no startPoint, figure out which point to choose baed on the angle
            } else {
                Point initialPoint = HueEntertainmentHelpers.getOriginForWave(modifiedAngle, this.xMin, this.xMax, this.yMin, this.yMax, this.waveBuffer);
                iX = initialPoint.getX();
                iY = initialPoint.getY();
            }


            // For the slope calculation only, use the coordinate 1 angle for vertical and coordinate 181 angle for horizontal instead of angle 0
            if (modifiedAngle == 180) {
                // At 0 and 180 degrees tan(theta) is at or near zero, and −1/tan would blow up.
                // Both angles map to a 1-degree tangent, giving a slope of about −57.
                modifiedAngle = 1;
            } else if (modifiedAngle == 0) {
                modifiedAngle = 181;
            }


            // Standard Linear Equation
            // Y = (m * X) + b

            // Distance from the point (X, Y) to the line   Y = (slope * X) + b    is   |(slope * x) - y + b| / sqrt[(slope)^2 + (-1)^2]


            // Get horizontal and vertical pathways for the rectangle that may contain the absolute longest starting edges.

            double x = (this.xMax - this.xMin);
            double y = (this.yMax -  this.yMin);
            double theta = (modifiedAngle * Math.PI) / 180.0;

            // Try to cover the entire span by getting both the horizontal and vertical components of general diagonal path
            this.hueWaveGradientLineLength = Math.abs(x * Math.sin(theta)) + Math.abs(y * Math.cos(theta)) + this.waveBuffer;


            // Slope of the perpendicular wave line is always the negative inverse
            double slope = -1 / Math.tan(theta);


            // Get the vertical intercept
            double verticalIntercept = (slope * iX - iY);


            for (Light light: this.foundLights) {
                String lightId = light.getId();
                Location location = light.getLocation();
                double xCoord = location.getX();
                double yCoord = location.getY();

                // verticalIntercept is slope·iX − iY, the negated b of the line through the origin
                // point, so the expression inside abs equals −(slope·x − y + b), which is divided
                // by sqrt(slope² + 1).
                double distance = Math.abs(slope * -1 * xCoord + yCoord + verticalIntercept) / Math.sqrt(Math.pow(slope, 2) + Math.pow(-1, 2));

                HueEntDistanceAngleInfo info = new HueEntDistanceAngleInfo(lightId, distance, modifiedAngle, xCoord, yCoord);
                returnValue.add(info);

            }

        } else {
            // There are no lights, I guess
            this.hueWaveGradientLineLength = this.waveBuffer;
        }

        this.currentSort = HueEntCurrentLightSort.WaveLinear;
        return returnValue;
    }

    @Override
    public void renderUpdate(AnimationEffect animationEffect) {
    }
}
