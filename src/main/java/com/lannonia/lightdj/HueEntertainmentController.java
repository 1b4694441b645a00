/*
 * Builds light effects for a Hue Entertainment streaming session from app colors (HSBColor) and
 * the beat length in PlayService.beatDelay. Most make* methods only construct things and hand them
 * back: either an effect list, or a HueTimelineReferences bundle of timeline, script and effects.
 * The caller adds and starts these. The makeMatrix* pulse, flash, splotch, firework and cauldron
 * methods instead add their effect to the passed Entertainment themselves and remove it later from
 * a sleeping background thread. Many patterns keep an iteration counter that advances once per
 * call, so repeated calls step through a fixed sequence. startEntertainment must run first,
 * because it sets the entertainment and bridgeId that the stop and delegate-based methods rely on.
 */
package com.lannonia.lightdj;

import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Callback;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Channel;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Curve;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Entertainment;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Point;
import com.philips.lighting.hue.sdk.wrapper.entertainment.StartCallback;
import com.philips.lighting.hue.sdk.wrapper.entertainment.TweenType;
import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.ConstantAnimation;
import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.CurveAnimation;
import com.philips.lighting.hue.sdk.wrapper.entertainment.animation.TweenAnimation;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.AreaEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ExplosionEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.LightIteratorEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.MultiChannelEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript.Action;
import com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript.LightScript;
import com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript.Timeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * One instance holds every pattern's step counter and the shared channel and firework memory, so
 * continuity between calls depends on callers reusing the same controller. The counters are plain
 * ints without synchronization; only the four stop methods are synchronized.
 */
public class HueEntertainmentController {
    private static final String TAG = "HueEntController";

    /**
     * Passed to every delegate-driven effect (rotation, iteration, studio master, transition wave
     * and color wave), which do their own per-frame color work.
     */
    LightDJApplication application;
    /**
     * Null until startEntertainment runs. shutdownEntertainment calls stop on this field, so it
     * must not be called before a session was started.
     */
    Entertainment entertainment;

    /**
     * Black. It serves as the dark end of the fade curves in glow, drip, fade cycle, soft strobe
     * and double drip.
     */
    Color pheOff = new Color(0, 0, 0);

    /**
     * Added to each leg of the 4-beat cross fades and the soft strobe. Example: beatDelay 500
     * gives 500 * 4 + 40 = 2040 ms per leg in makeCrossFade.
     */
    double hueFadeBuffer = 40; //ms added to cross fade durations

    /**
     * Empty until startEntertainment copies the bridge identifier. Delegates created before that
     * receive the empty value.
     */
    String bridgeId = "";


    /**
     * Seeds four stored random colors so slots 0 to 3 hold values before any pattern reads them by
     * index; makeSoftStrobe reads all four slots.
     */
    public HueEntertainmentController(LightDJApplication application){
        this.application = application;

        HueEntertainmentHelpers.pickNewRandomColors(4);
    }

    //--------------------------------------------------------------------VISUALIZER HELPERS-----------------------------------------------------------------------------------


    public void stopEntertainmentEffects(){
        // Stops the four tracked groups one after another, each under the object lock of its own
        // synchronized method. It then forgets the last effect by resetting the type to Stop and
        // the colors to an empty list; lastBrightness is left as it was.
        stopRunningTimelineEffects();
        stopRunningStudioMasterEffects();
        stopRunningManualIterationEffects();
        stopRunningManagedIteratorEffects();

        lastEffectColors = new ArrayList<>();
        lastEffectType = EffectType.Stop;

    }

    int visualizerLayer = 10;
    /**
     * Timeline bundles registered by callers. Only the stop method below touches the list here,
     * and it empties the list after stopping every timeline.
     */
    ArrayList<HueTimelineReferences> runningTimelineEffects = new ArrayList<>();
    /**
     * Synchronized so it cannot run at the same time as the other synchronized stop methods on
     * this controller. Clearing after the loop means a second call finds nothing left to stop.
     */
    public synchronized void stopRunningTimelineEffects(){
        for(HueTimelineReferences HueTimelineReferences : runningTimelineEffects){
            HueTimelineReferences.getScript().getName();
            HueTimelineReferences.getTimeline().stop();
        }
        runningTimelineEffects.clear();
    }

    /**
     * Timeline bundles for studio master effects, tracked apart from ordinary timelines so
     * stopRunningStudioMasterEffects can end them on their own.
     */
    ArrayList<HueTimelineReferences> runningStudioMasterEffects = new ArrayList<>();
    /**
     * Same pattern as stopRunningTimelineEffects: stop every bundled timeline, then drop the
     * references.
     */
    public synchronized void stopRunningStudioMasterEffects(){
        for(HueTimelineReferences HueTimelineReferences : runningStudioMasterEffects){
            HueTimelineReferences.getScript().getName();
            HueTimelineReferences.getTimeline().stop();
        }
        runningStudioMasterEffects.clear();
    }

    /**
     * Plain effects rather than timelines. They are ended through the effect itself, because there
     * is no timeline to stop.
     */
    ArrayList<Effect> runningManualIterationEffects = new ArrayList<>();
    /**
     * Each effect is disabled before finish is called, the same order the timer threads further
     * down use.
     */
    public synchronized void stopRunningManualIterationEffects(){

        for(Effect effect : runningManualIterationEffects){
            effect.disable();
            effect.finish();
        }

        runningManualIterationEffects.clear();
    }

    /**
     * Bundles whose timelines drive iterator effects. Stopping the timeline is the only step taken
     * for them.
     */
    ArrayList<HueTimelineReferences> runningManagedIteratorEffects = new ArrayList<>();
    /**
     * Synchronized like the other stop methods. The list is cleared so the bundles can be
     * released.
     */
    public synchronized void stopRunningManagedIteratorEffects(){
        for(HueTimelineReferences HueTimelineReferences : runningManagedIteratorEffects){
            HueTimelineReferences.getTimeline().stop();
        }
        runningManagedIteratorEffects.clear();
    }

    /**
     * Creates the streaming session for the given bridge and group, using the group identifier and
     * a fixed value of 2100. The entertainment and bridgeId fields are set before start is called,
     * so both are in place by the time the callback reports the outcome.
     */
    public void startEntertainment(StartCallback callback, Bridge bridge, Group group){

        entertainment = new Entertainment(bridge, 2100, group.getIdentifier());
        bridgeId = bridge.getIdentifier();

        entertainment.start(callback);

    }

    /**
     * Stops the session held in the entertainment field with an empty callback, so nothing reacts
     * when the stop completes.
     */
    public void shutdownEntertainment(Entertainment e){
        entertainment.stop(new Callback(){
            @Override
            public void handleCallback(){

            }
        });
    }


    /**
     * Scales effect speed inversely with beat length, taking 500 as the reference. Example:
     * beatDelay 250 gives 500 / 250 = 2, so effects run twice as fast as at a 500 ms beat.
     */
    public double getSpeedMultiplier(){
        return 500 / PlayService.beatDelay;
    }



    //-------------------------------------------------------COLOR HELPERS--------------------------------------------------------------------------------

    double lastBeatDelay = -1;
    /**
     * Memory of the last rendered effect. stopEntertainmentEffects resets the type and the color
     * list.
     */
    float lastBrightness = -1;
    EffectType lastEffectType = EffectType.Stop;
    ArrayList<HSBColor> lastEffectColors = new ArrayList<>();


    /**
     * Builds a one-shot envelope for each color channel with four points: black at 0, the target
     * color at fadeInMs, held until fadeInMs + peakMs, and black at the end. Example from
     * makeMatrixPulse (10, 80, 10): ramp up over 0 to 10 ms, hold over 10 to 90 ms, back to black
     * at 100 ms. Brightness is applied once, when getPHEColor builds the target color.
     */
    public RGBColorAnimation makeMatrixAnimation(HSBColor hsbColor, float brightness, double fadeInMs, double peakMs, double fadeOutMs){

        Color phecolor = HueEntertainmentHelpers.getPHEColor(hsbColor, brightness, null);

        double destRed = phecolor.getRed();
        double destGreen = phecolor.getGreen();
        double destBlue = phecolor.getBlue();

        ArrayList<Point> redPoints = new ArrayList<>();
        ArrayList<Point> greenPoints = new ArrayList<>();
        ArrayList<Point> bluePoints = new ArrayList<>();

        // lastTime accumulates, so each later point is placed at a running total of the phase
        // lengths rather than at the raw phase value.
        double lastTime = 0;
        redPoints.add(new Point(0, 0));
        greenPoints.add(new Point(0, 0));
        bluePoints.add(new Point(0, 0));

        lastTime = lastTime + fadeInMs;
        redPoints.add(new Point(lastTime, destRed));
        greenPoints.add(new Point(lastTime, destGreen));
        bluePoints.add(new Point(lastTime, destBlue));

        lastTime = lastTime + peakMs;
        redPoints.add(new Point(lastTime, destRed));
        greenPoints.add(new Point(lastTime, destGreen));
        bluePoints.add(new Point(lastTime, destBlue));

        lastTime = lastTime + fadeOutMs;
        redPoints.add(new Point(lastTime, 0));
        greenPoints.add(new Point(lastTime, 0));
        bluePoints.add(new Point(lastTime, 0));

        Curve redCurve = new Curve(redPoints);
        Curve greenCurve = new Curve(greenPoints);
        Curve blueCurve = new Curve(bluePoints);

        CurveAnimation redAnim = new CurveAnimation(redCurve);
        CurveAnimation greenAnim = new CurveAnimation(greenCurve);
        CurveAnimation blueAnim = new CurveAnimation(blueCurve);
        // Set to zero repeats on all three channels so they stay in step and end dark together.
        redAnim.setRepeatCount(0);
        greenAnim.setRepeatCount(0);
        blueAnim.setRepeatCount(0);

        return new RGBColorAnimation(redAnim, greenAnim, blueAnim);
    }



    /**
     * Builds per-channel curves that start at startColor and reach endColor after halfFadeInMs.
     * With andBack, they return to startColor after another half. With a trailingColor, they jump
     * to it and hold it for one more half. Example from makeGlow with beatDelay 500: black at 0,
     * color at 1000 ms, black at 2000 ms. The loop runs baseHolds + 1 times, and every pass
     * appends the end segment again.
     */
    public RGBColorAnimation makeFadeAnimation(Color startColor, Color endColor, float brightness, double halfFadeInMs, boolean andBack, int baseHolds, Color trailingColor){

        ArrayList<Point> redPoints = new ArrayList<>();
        ArrayList<Point> greenPoints = new ArrayList<>();
        ArrayList<Point> bluePoints = new ArrayList<>();

        double lastTime = 0;

        // baseHolds 0, as every caller here passes, gives exactly one pass.
        for(int i=0; i < baseHolds + 1; i++){

            // The start point is written only once, so later passes continue from the previous
            // pass's last color.
            if(i == 0){
                redPoints.add(new Point(lastTime, startColor.getRed()));
                greenPoints.add(new Point(lastTime, startColor.getGreen()));
                bluePoints.add(new Point(lastTime, startColor.getBlue()));
            }

            // Time keeps growing across passes, so the points stay in increasing time order.
            lastTime = lastTime + halfFadeInMs;
            redPoints.add(new Point(lastTime, endColor.getRed()));
            greenPoints.add(new Point(lastTime, endColor.getGreen()));
            bluePoints.add(new Point(lastTime, endColor.getBlue()));

            if(andBack){
                lastTime = lastTime + halfFadeInMs;
                redPoints.add(new Point(lastTime, startColor.getRed()));
                greenPoints.add(new Point(lastTime, startColor.getGreen()));
                bluePoints.add(new Point(lastTime, startColor.getBlue()));
            }

            // Two points at the same time make an instant step to the trailing color instead of a
            // fade. Example from makeCrossFade with beatDelay 500: the fade ends at 2040 ms, the
            // trailing color starts there and is held until 4080 ms.
            if(trailingColor != null){
                redPoints.add(new Point(lastTime, trailingColor.getRed()));
                greenPoints.add(new Point(lastTime, trailingColor.getGreen()));
                bluePoints.add(new Point(lastTime, trailingColor.getBlue()));

                lastTime = lastTime + halfFadeInMs;
                redPoints.add(new Point(lastTime, trailingColor.getRed()));
                greenPoints.add(new Point(lastTime, trailingColor.getGreen()));
                bluePoints.add(new Point(lastTime, trailingColor.getBlue()));
            }
        }

        Curve redCurve = new Curve(redPoints);
        Curve greenCurve = new Curve(greenPoints);
        Curve blueCurve = new Curve(bluePoints);

        // Unlike makeMatrixAnimation, these use the two-argument constructor with a leading 0 and
        // no explicit repeat count.
        CurveAnimation redAnim = new CurveAnimation(0, redCurve);
        CurveAnimation greenAnim = new CurveAnimation(0, greenCurve);
        CurveAnimation blueAnim = new CurveAnimation(0, blueCurve);

        return new RGBColorAnimation(redAnim, greenAnim, blueAnim);
    }

    /**
     * Needs at least two colors; only the first two are read. Each run holds c1 for segmentMs,
     * switches to c2 one millisecond later and holds it until 2 * segmentMs, and the whole curve
     * repeats count times. Example with segmentMs 250: c1 from 0 to 250 ms, c2 from 251 to 500 ms.
     */
    public RGBColorAnimation generateAlternatingColorsAnimation(ArrayList<HSBColor> inputColors, float brightness, double segmentMs, double count){

        Color c1 = HueEntertainmentHelpers.getPHEColor(inputColors.get(0), brightness, null);
        Color c2 = HueEntertainmentHelpers.getPHEColor(inputColors.get(1), brightness, null);

        ArrayList<Point> redPoints = new ArrayList<>();
        ArrayList<Point> greenPoints = new ArrayList<>();
        ArrayList<Point> bluePoints = new ArrayList<>();

        double lastTime = 0;

        redPoints.add(new Point(lastTime, c1.getRed()));
        greenPoints.add(new Point(lastTime, c1.getGreen()));
        bluePoints.add(new Point(lastTime, c1.getBlue()));

        lastTime = lastTime + segmentMs;
        redPoints.add(new Point(lastTime, c1.getRed()));
        greenPoints.add(new Point(lastTime, c1.getGreen()));
        bluePoints.add(new Point(lastTime, c1.getBlue()));

        // The 1 ms gap turns the color change into a near-instant step instead of a long blend
        // between c1 and c2.
        lastTime = lastTime + 1;
        redPoints.add(new Point(lastTime, c2.getRed()));
        greenPoints.add(new Point(lastTime, c2.getGreen()));
        bluePoints.add(new Point(lastTime, c2.getBlue()));

        // Set as an absolute time rather than added, so the cycle always closes at twice the
        // segment length.
        lastTime = (segmentMs) * 2;
        redPoints.add(new Point(lastTime, c2.getRed()));
        greenPoints.add(new Point(lastTime, c2.getGreen()));
        bluePoints.add(new Point(lastTime, c2.getBlue()));

        Curve redCurve = new Curve(redPoints);
        Curve greenCurve = new Curve(greenPoints);
        Curve blueCurve = new Curve(bluePoints);

        CurveAnimation redAnim = new CurveAnimation(redCurve);
        CurveAnimation greenAnim = new CurveAnimation(greenCurve);
        CurveAnimation blueAnim = new CurveAnimation(blueCurve);
        redAnim.setRepeatCount(count);
        greenAnim.setRepeatCount(count);
        blueAnim.setRepeatCount(count);

        return new RGBColorAnimation(redAnim, greenAnim, blueAnim);
    }


    //-------------------------------------------------------VISUALIZERS--------------------------------------------------------------------------------

    int fireworkLocationIteration = -1;

    /**
     * Picks a random burst position that differs from the previous one, stored in
     * fireworkLocationIteration. With 0 or 1 channels it returns the center and leaves the stored
     * value alone. With 8 or more channels, indexes 0 to 7 circle the edge at ±0.8 and 8 and 9 sit
     * near the center; indexes above 9 keep the center. Below 8 channels, index 0 is the center, 1
     * to 4 are corners and 5 and 6 are near-center points. Example with channelCount 2: the result
     * alternates strictly between (0, 0) and (0.8, 0.8).
     */
    public Location getNextFireworkLocation(int channelCount) {

        int next = -1;
        Location l = new Location(0, 0);

        if(channelCount <= 1){
            //keep as center
        } else {
            //get random location not current
            next = getRandom(0, channelCount - 1);
            // Redraws until the index changes. With at least two channels another index always
            // exists, so the loop only repeats by chance.
            while(next == fireworkLocationIteration){
                next = getRandom(0, channelCount - 1);
            }
            fireworkLocationIteration = next;

            if(channelCount >= 8){

                switch(next){
                    case 0:
                        l = new Location(-0.8, 0.8);
                        break;
                    case 1:
                        l = new Location(0, 0.8);
                        break;
                    case 2:
                        l = new Location(0.8, 0.8);
                        break;
                    case 3:
                        l = new Location(0.8, 0);
                        break;
                    case 4:
                        l = new Location(0.8, -0.8);
                        break;
                    case 5:
                        l = new Location(0, -0.8);
                        break;
                    case 6:
                        l = new Location(-0.8, -0.8);
                        break;
                    case 7:
                        l = new Location(-0.8, 0);
                        break;
                    case 8:
                        l = new Location(0, 0.2);
                        break;
                    case 9:
                        l = new Location(-0.2, 0);
                        break;
                }
            } else {
                switch(next){
                    case 0:
                        l = new Location(0, 0);
                        break;
                    case 1:
                        l = new Location(0.8, 0.8);
                        break;
                    case 2:
                        l = new Location(-0.8, 0.8);
                        break;
                    case 3:
                        l = new Location(0.8, -0.8);
                        break;
                    case 4:
                        l = new Location(-0.8, -0.8);
                        break;
                    case 5:
                        l = new Location(0, -0.2);
                        break;
                    case 6:
                        l = new Location(-0.2, 0);
                        break;
                }
            }

        }
        return l;
    }

    /**
     * Fixed layouts for 1 to 5 channels. Any other count, including 0, yields an empty list. The
     * order matters, because callers pick the lit channel by its index in this list; with 4
     * channels, index 0 is (-1, 1) and index 3 is (1, -1).
     */
    public ArrayList<Location> getChannelLocations(int channelCount){
        ArrayList<Location> result = new ArrayList<>();

        switch(channelCount){
            case 1:
                result.add(new Location(0, 0));
                break;
            case 2:
                result.add(new Location(-1, 0));
                result.add(new Location(1, 0));
                break;
            case 3:
                result.add(new Location(-1, 0));
                result.add(new Location(0, 1));
                result.add(new Location(1, 0));
                break;
            case 4:
                result.add(new Location(-1, 1));
                result.add(new Location(-1, -1));
                result.add(new Location(1, 1));
                result.add(new Location(1, -1));
                break;
            case 5:
                result.add(new Location(-1, 1));
                result.add(new Location(-1, -1));
                result.add(new Location(1, 1));
                result.add(new Location(1, -1));
                result.add(new Location(0, 0));
                break;
        }

        return result;
    }


    /**
     * Forwards unchanged to makeMatrixFirework. The three visualizer methods below forward the
     * same way to their matrix versions.
     */
    public void makeVisualizerFirework(Entertainment e, HSBColor hsbColor, float brightness, int effectLayer, int channelCount){

        makeMatrixFirework(e, hsbColor, brightness, effectLayer, channelCount);
    }

    public void makeVisualizerPulse(Entertainment e, HSBColor hsbColor, float brightness, int effectLayer, int channelCount, int excludeChannel){
        makeMatrixPulse(e, hsbColor, brightness, effectLayer, channelCount, excludeChannel);
    }


    public void makeVisualizerFlash(Entertainment e, HSBColor hsbColor, float brightness, int effectLayer, int channelCount, int excludeChannel){
        makeMatrixFlash(e, hsbColor, brightness, effectLayer, channelCount, excludeChannel);
    }

    public void makeVisualizerSplotch(Entertainment e, HSBColor hsbColor, float brightness, int effectLayer, int channelCount, int excludeChannel){
        makeMatrixSplotch(e, hsbColor, brightness, effectLayer, channelCount, excludeChannel);
    }


    /**
     * Uses a single color and a start location from getNextFireworkLocation, plus 2 or 3 bursts.
     * The first burst sits at the start location; the others are shifted at random around it. Each
     * burst gets its own layer, effectLayer + i, and its own thread that adds the explosion and
     * later removes it. The calling thread sleeps 150 to 250 ms between launches, so with 3 bursts
     * the call blocks for 300 to 500 ms.
     */
    public void makeMatrixFirework(final Entertainment e, HSBColor hsbColor, float brightness, int effectLayer, int channelCount) {

        final Color pheColor = HueEntertainmentHelpers.getPHEColor(hsbColor, brightness, null);
        Location startLoc = getNextFireworkLocation(channelCount);
        int burstCount = getRandom(2, 3);
        Runnable[] runnables = new Runnable[burstCount];

        for(int i=0; i < burstCount; i++){
            Location loc;
            if(i == 0){
                loc = startLoc;
            } else {
                loc = randomizeLocation(startLoc);
            }

            // Final copies of the loop values, so each runnable keeps its own label, layer and
            // location after the loop variables move on.
            final String label = "firework" + i;
            final int layer = effectLayer + i;
            final Location locCopy = loc;

            runnables[i] = new Runnable(){
                public void run(){

                    double effectRadius = 0.5;
                    double effectSpeed = 100;
                    double effectFrequency = 50;
                    double effectDurationMs = 2500;

                    // Radius 0.5, speed 100 and frequency 50 are passed as given to prepareEffect.
                    // The 2500 ms duration also sets the removal timer below.
                    final ExplosionEffect effect = new ExplosionEffect(label, layer);
                    effect.prepareEffect(pheColor, locCopy, effectDurationMs, effectRadius, effectSpeed, effectFrequency);

                    // Adding and enabling happen while the mixer lock is held, so the mixer sees
                    // both steps together.
                    e.lockMixer();
                    e.addEffect(effect);
                    effect.enable();
                    e.unlockMixer();

                    //end it on a timer
                    new Thread(new Runnable() {
                        public void run()  {

                            try {
                                Thread.sleep((long)effectDurationMs);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            effect.disable();
                            effect.finish();

                        }
                    }).start();
                }
            };
        }

        // The first burst starts at once; each later one waits a fresh random delay, so the bursts
        // land in a staggered sequence.
        for(int i = 0; i < runnables.length; i++){
            Runnable r = runnables[i];
            if(i != 0){
                //delay between 150 and 250 ms
                long delay = getRandom(150, 250);

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            new Thread(r).start();
        }
}

    /**
     * Shifts each coordinate by getRandom(0, 60) / 100 - 0.3, which is -0.30 to +0.30 in steps of
     * 0.01, and then clamps to [-1, 1]. Example: (0.8, 0.8) with shifts +0.25 and -0.10 becomes
     * (1.05, 0.70), and the clamp turns that into (1, 0.7).
     */
    private Location randomizeLocation(Location startLoc){

        double x = startLoc.getX();
        double y = startLoc.getY();

        double xShift = (getRandom(0, 60) / 100.0) - .3;
        double yShift = (getRandom(0, 60) / 100.0) - .3;

        x += xShift;
        y += yShift;

        x = trimRange(x);
        y = trimRange(y);

        return new Location(x, y);

    }

    //return random between min and max
    private Random rand = new Random();

    /**
     * Returns an int between min and max, both included. A negative bound or min > max returns 0,
     * and equal bounds return min without drawing. Example: (150, 250) calls nextInt(101) + 150,
     * giving 150 to 250.
     */
    public int getRandom(int min, int max){

        if(min<0 | max<0){
            return 0;
        } else if(min > max){
            return 0;
        } else if(min == max){
            return min;
        }

        return (rand.nextInt((max - min) + 1) + min);
    }

    /**
     * A value of -1 in excludeChannel makes the method pick a random channel different from the
     * last one. Any other value is used directly as the channel that lights up. The lit channel
     * runs a 100 ms envelope (10 in, 80 hold, 10 out), and every other channel gets constant zero
     * animations. A thread removes the effect after 700 ms. A channelCount outside 1 to 5 yields
     * no channels at all.
     */
    public void makeMatrixPulse(Entertainment e, HSBColor color, float brightness, int layer, int channelCount, int excludeChannel){

        RGBColorAnimation matrixPulseAnimation = makeMatrixAnimation(color, brightness, 10, 80, 10);
        ArrayList<Location> channelLocations = getChannelLocations(channelCount);

        int fireChannel = excludeChannel;
        // The choice goes through getRandomDifferentChannel, whose memory is shared with flash,
        // splotch and cauldron, so back-to-back hits of different kinds also avoid repeating a
        // channel.
        if(excludeChannel == -1){
            fireChannel = getRandomDifferentChannel(channelLocations.size());
        }

        ArrayList<Channel> channels = new ArrayList<>();

        // The fourth channel animation is 1 only on the lit channel; every other channel gets 0 in
        // all four slots.
        ConstantAnimation off = new ConstantAnimation(0);
        ConstantAnimation on = new ConstantAnimation(1);
        Channel c;

        for(int i = 0; i < channelLocations.size(); i++){

            Location loc = channelLocations.get(i);

            if(i == fireChannel){
                c = new Channel(loc, matrixPulseAnimation.getR(), matrixPulseAnimation.getG(), matrixPulseAnimation.getB(), on);
            } else {
                c = new Channel(loc, off, off, off, off);
            }

            channels.add(c);
        }

        final MultiChannelEffect pulse = new MultiChannelEffect("pulse", layer);

        for(Channel channel : channels){
            pulse.addChannel(channel);
        }

        pulse.enable();

        e.lockMixer();
        e.addEffect(pulse);
        e.unlockMixer();

        //End animation on a timer
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    Thread.sleep(700);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                pulse.disable();
                pulse.finish();
            }
        }).start();

    }


    /**
     * Works like makeMatrixPulse, but the envelope is 10 ms in, 100 ms hold and 130 ms out, 240 ms
     * in total. The effect is removed after 300 ms. Here enable is called inside the mixer lock,
     * right after addEffect.
     */
    public void makeMatrixFlash(Entertainment e, HSBColor color, float brightness, int layer, int channelCount, int excludeChannel){

        RGBColorAnimation matrixAnimation = makeMatrixAnimation(color, brightness, 10, 100, 130);
        ArrayList<Location> channelLocations = getChannelLocations(channelCount);

        int fireChannel = excludeChannel;
        if(excludeChannel == -1){
            fireChannel = getRandomDifferentChannel(channelLocations.size());
        }

        ArrayList<Channel> channels = new ArrayList<>();

        ConstantAnimation off = new ConstantAnimation(0);
        ConstantAnimation on = new ConstantAnimation(1);
        Channel c;

        for(int i = 0; i < channelLocations.size(); i++){

            Location loc = channelLocations.get(i);

            if(i == fireChannel){
                c = new Channel(loc, matrixAnimation.getR(), matrixAnimation.getG(), matrixAnimation.getB(), on);
            } else {
                c = new Channel(loc, off, off, off, off);
            }

            channels.add(c);
        }

        final MultiChannelEffect flash = new MultiChannelEffect("flash", layer);

        for(Channel channel : channels){
            flash.addChannel(channel);
        }

        e.lockMixer();
        e.addEffect(flash);
        flash.enable();
        e.unlockMixer();

        //End animation on a timer
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                flash.disable();
                flash.finish();
            }
        }).start();

    }

    /**
     * Works like makeMatrixPulse, with a long tail: 10 ms in, 200 ms hold and 1500 ms out, 1710 ms
     * in total. The removal thread waits 2000 ms, so the fade finishes before the effect is
     * finished.
     */
    public void makeMatrixSplotch(Entertainment e, HSBColor color, float brightness, int layer, int channelCount, int excludeChannel){

        RGBColorAnimation matrixAnimation = makeMatrixAnimation(color, brightness, 10, 200, 1500);
        ArrayList<Location> channelLocations = getChannelLocations(channelCount);

        int fireChannel = excludeChannel;
        if(excludeChannel == -1){
            fireChannel = getRandomDifferentChannel(channelLocations.size());
        }

        ArrayList<Channel> channels = new ArrayList<>();

        ConstantAnimation off = new ConstantAnimation(0);
        ConstantAnimation on = new ConstantAnimation(1);
        Channel c;

        for(int i = 0; i < channelLocations.size(); i++){

            Location loc = channelLocations.get(i);

            if(i == fireChannel){
                c = new Channel(loc, matrixAnimation.getR(), matrixAnimation.getG(), matrixAnimation.getB(), on);
            } else {
                c = new Channel(loc, off, off, off, off);
            }

            channels.add(c);
        }

        final MultiChannelEffect splotch = new MultiChannelEffect("splotch", layer);

        for(Channel channel : channels){
            splotch.addChannel(channel);
        }

        e.lockMixer();
        e.addEffect(splotch);
        splotch.enable();
        e.unlockMixer();


        //End animation on a timer
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                splotch.disable();
                splotch.finish();
            }
        }).start();

    }

    int channelIteration = -1;
    /**
     * Returns a random channel index in [0, channelCount - 1] that differs from the stored
     * channelIteration, then stores the choice. With 0 or 1 channels it returns 0 and stores 0.
     * Example with 4 channels after channel 2: it draws until the result is 0, 1 or 3.
     */
    public int getRandomDifferentChannel(int channelCount) {

        int next = -1;

        if(channelCount <= 1){
            channelIteration = 0;
            return 0; //should only happen in 1 light scenario
        } else {
            //get random location not current
            next = getRandom(0, channelCount - 1);
            while(next == channelIteration){
                next = getRandom(0, channelCount - 1);
            }
            channelIteration = (next < channelCount) ? next : 0;
            return channelIteration;
        }
    }


    /**
     * Builds one constant channel per color on a layout chosen by the number of colors. Five or
     * more colors use only the first five. An empty list falls into the default branch and fails
     * on colors.get(0). Storage index -1 means a color marked random gets a fresh pick from
     * MBLightService.randomColorSet. The effect is returned without being enabled or added to a
     * mixer.
     */
    public ArrayList<Effect> makeMatrixSolid(ArrayList<HSBColor> colors, float brightness, int effectLayer) {

        ArrayList<Channel> channels = new ArrayList<>();

        int colorCount = colors.size();

        switch(colorCount){
            case 1:
                channels.add(getChannelWithLocationAndColor(0, 0, colors.get(0), brightness, -1));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(-1, 0, colors.get(0), brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, colors.get(1), brightness, -1));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(-1, -.5, colors.get(0), brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, colors.get(1), brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -.5, colors.get(2), brightness, -1));
                break;
            case 4:
                channels.add(getChannelWithLocationAndColor(-1, .5, colors.get(0), brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, colors.get(1), brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, colors.get(2), brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, -1, colors.get(3), brightness, -1));
                break;
            case 5:
            default:
                channels.add(getChannelWithLocationAndColor(-1, 0, colors.get(0), brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, colors.get(1), brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, colors.get(2), brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, -1, colors.get(3), brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 0, colors.get(4), brightness, -1));
                break;
        }


        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("multiSolid", effectLayer);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;
    }


    /**
     * Paints every light with the first color at a quarter of the given brightness, using stored
     * random slot 0. Example: brightness 0.8 becomes 0.2.
     */
    public ArrayList<Effect> makeVisualizerSolid(ArrayList<HSBColor> colors, float brightness, int effectLayer) {

        AreaEffect wholeLightDiscoEffect = new AreaEffect("vizSolid", effectLayer);
        wholeLightDiscoEffect.addArea(Area.Predefine.All);
        wholeLightDiscoEffect.setFixedColor(HueEntertainmentHelpers.getPHEColor(colors.get(0), brightness * 0.25f, 0));

        ArrayList<Effect> result = new ArrayList<>();
        result.add(wholeLightDiscoEffect);
        return result;
    }

    /**
     * Turns a color into a channel at (x, y) with constant R, G and B and a constant fourth
     * animation of 1. A null color becomes off. A color marked random is replaced by the stored
     * color at storageIndex, or by a fresh pick from randomColorSet indexes 0 to 7 when
     * storageIndex is -1. Only the local variable is reassigned; the caller's object is not.
     */
    private Channel getChannelWithLocationAndColor(double x, double y, HSBColor hsbColor, float brightness, int storageIndex){

        Location loc = new Location(x, y);
        RGBColorDouble rgb;

        if(hsbColor == null){
            hsbColor = HSBColor.getHsbOff();
        } else if(hsbColor.random){

            if(storageIndex != -1){
                hsbColor = HueEntertainmentHelpers.getRandomColor(storageIndex);
            } else {
                int colorOption = MBLightService.randomColorSet[getRandom(0, 7)];
                hsbColor = new HSBColor(colorOption);
            }

        }

        rgb = hsbColor.getRGBDouble(brightness);

        ConstantAnimation redAnim = new ConstantAnimation(rgb.getRed());
        ConstantAnimation greenAnim = new ConstantAnimation(rgb.getGreen());
        ConstantAnimation blueAnim = new ConstantAnimation(rgb.getBlue());
        ConstantAnimation onAnim = new ConstantAnimation(1);

        return new Channel(loc, redAnim, greenAnim, blueAnim, onAnim);
    }

    /**
     * Each channel tweens from a value to the same value over triggerMs, which gives a constant
     * color for each iterator step rather than a fade.
     */
    public RGBTweenAnimation makeMatrixCycleAnimation(RGBColorDouble rgb, double triggerMs){

        TweenAnimation redAnim = new TweenAnimation(rgb.getRed(), rgb.getRed(), triggerMs, TweenType.Linear);
        TweenAnimation greenAnim = new TweenAnimation(rgb.getGreen(), rgb.getGreen(), triggerMs, TweenType.Linear);
        TweenAnimation blueAnim = new TweenAnimation(rgb.getBlue(), rgb.getBlue(), triggerMs, TweenType.Linear);

        return new RGBTweenAnimation(redAnim, greenAnim, blueAnim);
    }

    /**
     * Only the first color is read. An empty list leaves the script without actions. The iterator
     * steps clockwise in Cycle mode every PlayService.matrixCyclePulseTimeMs, and its action spans
     * 0 to Integer.MAX_VALUE, so it keeps running until its timeline is stopped. Nothing is
     * started here; the timeline length is copied from the script before the two are bound.
     */
    public HueTimelineReferences makeMatrixCycle(ArrayList<HSBColor> colors, float brightness, int effectLayer) {

        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();

        LightScript script = new LightScript("matrixCycle", Integer.MAX_VALUE);

        //only the first color is used
        Iterator<HSBColor> iterator = colors.iterator();
        if(iterator.hasNext()){

            HSBColor hsbColor = iterator.next();
            RGBColorDouble rgb = hsbColor.getRGBDouble(brightness);
            RGBTweenAnimation matrixCycleTweenAnim = makeMatrixCycleAnimation(rgb, PlayService.matrixCyclePulseTimeMs);

            LightIteratorEffect.Order order = LightIteratorEffect.Order.Clockwise;
            LightIteratorEffect.Mode mode = LightIteratorEffect.Mode.Cycle;

            LightIteratorEffect strobeCycleLightEffect = new LightIteratorEffect("strobeCycle", 0, order, mode, PlayService.matrixCyclePulseTimeMs, false, false);
            strobeCycleLightEffect.setColorAnimation(matrixCycleTweenAnim.getR(), matrixCycleTweenAnim.getG(), matrixCycleTweenAnim.getB());
            strobeCycleLightEffect.setFixedOpacity(1);

            effects.add(strobeCycleLightEffect);

            script.addAction(new Action("matrixCycleAction", 0, strobeCycleLightEffect, 0, Integer.MAX_VALUE));
        }

        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);

        return new HueTimelineReferences(timeline, script, effects);
    }



    int strobeCycleIteration = 0;
    /**
     * Lights one of four corners per call and moves on each time, in the order (-1, 1), (-1, -1),
     * (1, 1), (1, -1). With two or more colors, the second is the lit color and the first fills
     * the other corners. With one color, the others are off. An empty list throws.
     */
    public ArrayList<Effect> makeStrobeCycle(ArrayList<HSBColor> inputColors, float brightness){

        HSBColor onCol;
        HSBColor offCol;
        ArrayList<Channel> channels = new ArrayList<>();


        if(inputColors.size() > 1){
            onCol = inputColors.get(1);
            offCol = inputColors.get(0);
        } else {
            onCol = inputColors.get(0);
            offCol = HSBColor.getHsbOff();
        }

        switch(strobeCycleIteration % 4){
            case 0: //top left
                channels.add(getChannelWithLocationAndColor(-1, 1, onCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(-1, -1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -1, offCol, brightness, -1));
                break;
            case 1: //bottom left
                channels.add(getChannelWithLocationAndColor(-1, 1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(-1, -1, onCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -1, offCol, brightness, -1));
                break;
            case 2: //top right
                channels.add(getChannelWithLocationAndColor(-1, 1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(-1, -1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 1, onCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -1, offCol, brightness, -1));
                break;
            case 3: //bottom right
                channels.add(getChannelWithLocationAndColor(-1, 1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(-1, -1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 1, offCol, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -1, onCol, brightness, -1));
                break;
        }

        MultiChannelEffect strobeCycleEffect = new MultiChannelEffect("strobeCycle", 1);

        for(Channel channel : channels){
            strobeCycleEffect.addChannel(channel);
        }

        // The counter advances after the channels are built, so the first call lights index 0.
        strobeCycleIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(strobeCycleEffect);
        return result;
    }

    int glowIteration = 0;

    /**
     * Fades all lights from black to a color over two beats and back over two more. The color
     * alternates between the first two input colors from call to call, so at least two are needed.
     * Example with beatDelay 500: black at 0, full color at 1000 ms, black at 2000 ms.
     */
    public ArrayList<Effect> makeGlow(ArrayList<HSBColor> inputColors, float brightness){

        AreaEffect glowEffect = new AreaEffect("glow", 1);
        glowEffect.addArea(Area.Predefine.All);

        double duration = PlayService.beatDelay;
        HueEntertainmentHelpers.pickNewRandomColors(4);

        Color color = HueEntertainmentHelpers.getPHEColor(inputColors.get(glowIteration % 2), brightness, null);

        RGBColorAnimation curve = makeFadeAnimation(pheOff, color, brightness, duration * 2, true, 0, null);
        glowEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());

        glowIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(glowEffect);
        return result;
    }

    int dripIteration = 0;
    /**
     * Starts all lights at full color and fades them to black over two beats, with no return. It
     * alternates between the first two input colors like makeGlow. Example with beatDelay 500: the
     * lights reach black at 1000 ms.
     */
    public ArrayList<Effect> makeDrip(ArrayList<HSBColor> inputColors, float brightness){

        AreaEffect dripEffect = new AreaEffect("drip", 1);
        dripEffect.addArea(Area.Predefine.All);

        double duration = PlayService.beatDelay;
        HueEntertainmentHelpers.pickNewRandomColors(4);

        Color color = HueEntertainmentHelpers.getPHEColor(inputColors.get(dripIteration % 2), brightness, null);

        RGBColorAnimation curve = makeFadeAnimation(color, pheOff, brightness, duration * 2, false, 0, null);
        dripEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());

        dripIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(dripEffect);
        return result;
    }

    int flipIteration = 0;
    /**
     * Paints the two diagonals in opposite colors and swaps them on every call. Needs two colors;
     * random colors are drawn fresh each time, because storage index -1 is used.
     */
    public ArrayList<Effect> makeFlip(ArrayList<HSBColor> inputColors, float brightness){

        ArrayList<Channel> channels = new ArrayList<>();

        HSBColor hsb1 = inputColors.get(0);
        HSBColor hsb2 = inputColors.get(1);

        switch(flipIteration % 2){
            case 0:
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb1, brightness, -1));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb2, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 1, hsb2, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb1, brightness, -1));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb2, brightness, -1));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb1, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 1, hsb1, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb2, brightness, -1));
                break;
        }

        MultiChannelEffect flipEffect = new MultiChannelEffect("flip", 1);

        for(Channel channel : channels){
            flipEffect.addChannel(channel);
        }

        flipIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(flipEffect);
        return result;
    }

    int crossFadeIteration = 0;
    /**
     * Fades all lights between the two stored random slots, four beats plus the buffer per leg.
     * Even calls refresh slot 1 and fade from slot 0 to it; odd calls refresh slot 0 and fade back
     * from slot 1. Each fade therefore starts where the previous one ended and heads to a newly
     * picked color. Example with beatDelay 500: the destination is reached at 2040 ms and held
     * until 4080 ms.
     */
    public ArrayList<Effect> makeCrossFade(ArrayList<HSBColor> inputColors, float brightness){

        AreaEffect fadeEffect = new AreaEffect("crossFade", 1);
        fadeEffect.addArea(Area.Predefine.All);

        double duration = PlayService.beatDelay;

        Color randomColor;
        RGBColorAnimation curve;

        switch(crossFadeIteration % 2){
            case 0:

                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);

                randomColor = HueEntertainmentHelpers.getPHEColor(inputColors.get(0), brightness, 0);
                Color color = HueEntertainmentHelpers.getPHEColor(inputColors.get(1), brightness, 1);

                curve = makeFadeAnimation(randomColor, color, brightness, (duration * 4) + hueFadeBuffer, false, 0, color);
                fadeEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());
                break;
            case 1:

                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);

                randomColor = HueEntertainmentHelpers.getPHEColor(inputColors.get(0), brightness, 0);

                curve = makeFadeAnimation(HueEntertainmentHelpers.getPHEColor(inputColors.get(1), brightness, 1), randomColor, brightness, (duration * 4) + hueFadeBuffer, false, 0, randomColor);

                fadeEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());
                break;
        }

        crossFadeIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(fadeEffect);
        return result;
    }


    int growIteration = 0;
    /**
     * Eight steps, two per corner, in the order (-1, 1), (-1, -1), (1, 1), (1, -1). The first step
     * of a corner lights it at half brightness and the second at full. Slot 0 is refreshed only on
     * the half-brightness step, so a corner keeps one random color for both of its steps.
     */
    public ArrayList<Effect> makeGrowCycle(HSBColor inputColor, float brightness){

        float dimmerBrightness = brightness * 0.5f;

        ArrayList<Channel> channels = new ArrayList<>();
        HSBColor offColor = HSBColor.getHsbOff();

        switch(growIteration % 8){
            case 0:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, dimmerBrightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 2:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, dimmerBrightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 4:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, dimmerBrightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 5:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 6:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, dimmerBrightness, 0));
                break;
            case 7:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness, 0));
                break;
        }

        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("grow", 1);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        growIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;
    }

    int fadeCycleIteration = 0;
    /**
     * Fades a single corner from the color to black over one beat while the others stay off,
     * moving to the next corner on each call. Example with beatDelay 500: the lit corner reaches
     * black at 500 ms. Four random slots are refreshed first, before the color is read.
     */
    public ArrayList<Effect> makeFadeCycle(HSBColor inputColor, float brightness){

        double duration = PlayService.beatDelay;
        HueEntertainmentHelpers.pickNewRandomColors(4);
        Color color = HueEntertainmentHelpers.getPHEColor(inputColor, brightness, null);
        RGBColorAnimation curve = makeFadeAnimation(color, pheOff, brightness, duration, false, 0, null);

        ArrayList<Channel> channels = new ArrayList<>();

        HSBColor offColor = HSBColor.getHsbOff();
        ConstantAnimation on = new ConstantAnimation(1);

        switch(fadeCycleIteration % 4){
            case 0:
                channels.add(new Channel(new Location(-1, 1), curve.getR(), curve.getG(), curve.getB(), on));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(new Channel(new Location(-1, -1), curve.getR(), curve.getG(), curve.getB(), on));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(new Channel(new Location(1, 1), curve.getR(), curve.getG(), curve.getB(), on));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(new Channel(new Location(1, -1), curve.getR(), curve.getG(), curve.getB(), on));
                break;
        }

        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("fadeCycle", 1);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        fadeCycleIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;
    }

    int blurIteration = 0;
    /**
     * Builds two opposite fades, c1 to c2 and c2 to c1, each four beats plus the buffer, after
     * which the destination is held for another leg. The diagonals get opposite curves and swap on
     * every call, so each pair always moves toward the color the other pair is leaving.
     */
    public ArrayList<Effect> makeBlur(ArrayList<HSBColor> inputColors, float brightness){

        double duration = PlayService.beatDelay;
        HueEntertainmentHelpers.pickNewRandomColors(4);
        Color c1 = HueEntertainmentHelpers.getPHEColor(inputColors.get(0), brightness, 0);
        Color c2 = HueEntertainmentHelpers.getPHEColor(inputColors.get(1), brightness, 1);
        RGBColorAnimation curve1 = makeFadeAnimation(c1, c2, brightness, duration * 4 + hueFadeBuffer, false, 0, c2);
        RGBColorAnimation curve2 = makeFadeAnimation(c2, c1, brightness, duration * 4 + hueFadeBuffer, false, 0, c1);

        ArrayList<Channel> channels = new ArrayList<>();
        ConstantAnimation on = new ConstantAnimation(1);

        switch(blurIteration % 2){
            case 0:
                channels.add(new Channel(new Location(-1, 1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                channels.add(new Channel(new Location(-1, -1), curve2.getR(), curve2.getG(), curve2.getB(), on));
                channels.add(new Channel(new Location(1, 1), curve2.getR(), curve2.getG(), curve2.getB(), on));
                channels.add(new Channel(new Location(1, -1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                break;
            case 1:
                channels.add(new Channel(new Location(-1, 1), curve2.getR(), curve2.getG(), curve2.getB(), on));
                channels.add(new Channel(new Location(-1, -1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                channels.add(new Channel(new Location(1, 1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                channels.add(new Channel(new Location(1, -1), curve2.getR(), curve2.getG(), curve2.getB(), on));
                break;
        }

        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("blur", 1);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        blurIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;
    }

    int splitIteration = 0;
    /**
     * Paints left and right in the first two colors and swaps them on every call. Random colors
     * are drawn fresh each time.
     */
    public ArrayList<Effect> makeSplit(ArrayList<HSBColor> inputColors, float brightness){

        ArrayList<Channel> channels = new ArrayList<>();

        HSBColor hsb1 = inputColors.get(0);
        HSBColor hsb2 = inputColors.get(1);

        switch(splitIteration % 2){
            case 0:
                channels.add(getChannelWithLocationAndColor(-1, 0, hsb1, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, hsb2, brightness, -1));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 0, hsb2, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, hsb1, brightness, -1));
                break;
        }

        MultiChannelEffect splitEffect = new MultiChannelEffect("split", 1);

        for(Channel channel : channels){
            splitEffect.addChannel(channel);
        }

        splitIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(splitEffect);
        return result;
    }


    int fillCycleIteration = 0;
    /**
     * Eight steps. Color 1 (slot 0) takes over the corners one at a time in the order (1, 1), (1,
     * -1), (-1, -1), (-1, 1), and then color 2 (slot 1) takes them back in the same order. Each
     * slot is refreshed only when its color starts filling, at step 0 and at step 4, so the color
     * already on the lights does not change in the middle of a fill.
     */
    public ArrayList<Effect> makeFillCycle(ArrayList<HSBColor> inputColors, float brightness){

        ArrayList<Channel> channels = new ArrayList<>();

        HSBColor hsb1 = inputColors.get(0);
        HSBColor hsb2 = inputColors.get(1);

        switch(fillCycleIteration % 8){
            case 0:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(1, 1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb2, brightness, 1));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(1, 1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb2, brightness, 1));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(1, 1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb2, brightness, 1));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(1, 1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb1, brightness, 0));
                break;
            case 4:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                channels.add(getChannelWithLocationAndColor(1, 1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb1, brightness, 0));
                break;
            case 5:
                channels.add(getChannelWithLocationAndColor(1, 1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb1, brightness, 0));
                break;
            case 6:
                channels.add(getChannelWithLocationAndColor(1, 1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb1, brightness, 0));
                break;
            case 7:
                channels.add(getChannelWithLocationAndColor(1, 1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, -1, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(-1, 1, hsb2, brightness, 1));
                break;
        }

        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("fillCycle", 1);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        fillCycleIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;
    }

    int softStrobeIteration = 0;
    /**
     * Picks one corner per call (step % 4). color1 is read from that corner's slot before the
     * refresh and color2 after it. The chosen corner fades from color1 to black over a beat plus
     * the buffer, then jumps to color2 and holds it. The other corners show their own slots, 0 to
     * 3, unchanged. Example with beatDelay 500: black at 540 ms, new color from 540 to 1080 ms.
     */
    public ArrayList<Effect> makeSoftStrobe(HSBColor inputColor, float brightness){

        double duration = PlayService.beatDelay;
        ArrayList<Channel> channels = new ArrayList<>();
        ConstantAnimation on = new ConstantAnimation(1);

        int selection = softStrobeIteration % 4;

        Color color1 = HueEntertainmentHelpers.getPHEColor(inputColor, brightness, selection);
        HueEntertainmentHelpers.pickNewRandomColorForIndex(selection);
        Color color2 = HueEntertainmentHelpers.getPHEColor(inputColor, brightness, selection);

        RGBColorAnimation curve1 = makeFadeAnimation(color1, pheOff, brightness, duration + hueFadeBuffer, false, 0, color2);

        switch(selection){
            case 0:
                channels.add(new Channel(new Location(-1, 1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness, 2));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness, 3));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness, 0));
                channels.add(new Channel(new Location(-1, -1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness, 2));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness, 3));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness, 1));
                channels.add(new Channel(new Location(1, 1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness, 3));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness, 2));
                channels.add(new Channel(new Location(1, -1), curve1.getR(), curve1.getG(), curve1.getB(), on));
                break;

        }

        MultiChannelEffect softStrobeEffect = new MultiChannelEffect("softStrobe", 1);

        for(Channel channel : channels){
            softStrobeEffect.addChannel(channel);
        }

        softStrobeIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(softStrobeEffect);
        return result;
    }

    int doubleFillIteration = 0;
    /**
     * Eight steps on a left and a right channel. Color 1 enters on the left, fills both sides,
     * leaves the left, then goes dark. Color 2 then runs through the same four stages, entering on
     * the right. Each slot is refreshed at the start of its color's run.
     */
    public ArrayList<Effect> makeDoubleFill(ArrayList<HSBColor> inputColors, float brightness){

        ArrayList<Channel> channels = new ArrayList<>();

        HSBColor off = HSBColor.getHsbOff();
        HSBColor hsb1 = inputColors.get(0);
        HSBColor hsb2 = inputColors.get(1);

        switch(doubleFillIteration % 8){
            case 0:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 0, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 0, off, brightness, -1));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 0, hsb1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 0, hsb1, brightness, 0));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(-1, 0, off, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, hsb1, brightness, 0));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(-1, 0, off, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, off, brightness, -1));
                break;
            case 4:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                channels.add(getChannelWithLocationAndColor(-1, 0, off, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, hsb2, brightness, 1));
                break;
            case 5:
                channels.add(getChannelWithLocationAndColor(-1, 0, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, 0, hsb2, brightness, 1));
                break;
            case 6:
                channels.add(getChannelWithLocationAndColor(-1, 0, hsb2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(1, 0, off, brightness, -1));
                break;
            case 7:
                channels.add(getChannelWithLocationAndColor(-1, 0, off, brightness, -1));
                channels.add(getChannelWithLocationAndColor(1, 0, off, brightness, -1));
                break;
        }

        MultiChannelEffect multFillEffect = new MultiChannelEffect("doubleFill", 1);

        for(Channel channel : channels){
            multFillEffect.addChannel(channel);
        }

        doubleFillIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(multFillEffect);
        return result;
    }

    /**
     * One all-light flash over four beats. It ramps from black to c1, briefly switches to c2 for a
     * tenth of the duration, steps back to c1 and then fades to black. Example with beatDelay 500:
     * duration 2000, increment 200, halfBeat (2000 - 200) / 2 = 900. Points: black at 0, c1 at
     * 900, c2 at 901 to 1100, c1 at 1101, black at 2000 ms.
     */
    public ArrayList<Effect> makeQuickFlash(ArrayList<HSBColor> inputColors, float brightness){

        Color c1 = HueEntertainmentHelpers.getPHEColor(inputColors.get(0), brightness, null);
        Color c2 = HueEntertainmentHelpers.getPHEColor(inputColors.get(1), brightness, null);

        double destRed = c1.getRed();
        double destGreen = c1.getGreen();
        double destBlue = c1.getBlue();

        ArrayList<Point> redPoints = new ArrayList<>();
        ArrayList<Point> greenPoints = new ArrayList<>();
        ArrayList<Point> bluePoints = new ArrayList<>();

        double duration = PlayService.beatDelay * 4;
        double increment = duration / 10;
        double halfBeat = (duration - increment) / 2;

        double lastTime = 0;

        // The loop body runs exactly once, so the curve holds a single flash.
        for(int i=0; i < 1; i++){
            if(i == 0){
                redPoints.add(new Point(lastTime, 0));
                greenPoints.add(new Point(lastTime, 0));
                bluePoints.add(new Point(lastTime, 0));
            }

            double startTime = lastTime;

            lastTime = startTime + halfBeat;
            redPoints.add(new Point(lastTime, c1.getRed()));
            greenPoints.add(new Point(lastTime, c1.getGreen()));
            bluePoints.add(new Point(lastTime, c1.getBlue()));

            // Each switch point sits 1 ms after the previous point, which makes the color change a
            // step rather than a blend.
            double switchTime = lastTime + 1;
            redPoints.add(new Point(switchTime, c2.getRed()));
            greenPoints.add(new Point(switchTime, c2.getGreen()));
            bluePoints.add(new Point(switchTime, c2.getBlue()));

            lastTime = lastTime + increment;
            redPoints.add(new Point(lastTime, c2.getRed()));
            greenPoints.add(new Point(lastTime, c2.getGreen()));
            bluePoints.add(new Point(lastTime, c2.getBlue()));

            switchTime = lastTime + 1;
            redPoints.add(new Point(switchTime, c1.getRed()));
            greenPoints.add(new Point(switchTime, c1.getGreen()));
            bluePoints.add(new Point(switchTime, c1.getBlue()));

            // The end is measured from startTime, so the flash lasts exactly the full duration.
            lastTime = startTime + duration;
            redPoints.add(new Point(lastTime, 0));
            greenPoints.add(new Point(lastTime, 0));
            bluePoints.add(new Point(lastTime, 0));
        }


        Curve redCurve = new Curve(redPoints);
        Curve greenCurve = new Curve(greenPoints);
        Curve blueCurve = new Curve(bluePoints);

        CurveAnimation redAnim = new CurveAnimation(0, redCurve);
        CurveAnimation greenAnim = new CurveAnimation(0, greenCurve);
        CurveAnimation blueAnim = new CurveAnimation(0, blueCurve);

        AreaEffect quickFlashEffect = new AreaEffect("quickFlash", 1);
        quickFlashEffect.setArea(Area.Predefine.All);
        quickFlashEffect.setColorAnimation(redAnim, greenAnim, blueAnim);

        ArrayList<Effect> result = new ArrayList<>();
        result.add(quickFlashEffect);

        return result;
    }



    /**
     * Runs the swirl at a quarter of the given brightness.
     */
    public HueTimelineReferences makeVisualizerSwirl(HSBColor inputColor, float brightness){

        float vizBrightness = brightness * 0.25f;
        return makeSwirl(inputColor, vizBrightness);
    }

    /**
     * Wraps the single color in a list for a MultiRotationHueEntEffect in SimpleSwirl mode, which
     * supplies the colors through the ColorAnimationEffect. The action spans 0 to
     * Integer.MAX_VALUE, so the swirl runs until its timeline is stopped. The bundle is returned
     * unstarted.
     */
    public HueTimelineReferences makeSwirl(HSBColor inputColor, float brightness){

        ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(inputColor));
        MultiRotationHueEntEffect effectDelegate = new MultiRotationHueEntEffect(application, colors, brightness, bridgeId, MultiRotationMode.SimpleSwirl);

        ColorAnimationEffect swirlEffect = new ColorAnimationEffect("swirl", 0, false, effectDelegate);
        Action swirlAction = new Action("swirlAction", 0, swirlEffect , 0, Integer.MAX_VALUE);
        LightScript swirlScript = new LightScript("swirlTransition", Integer.MAX_VALUE);
        swirlScript.addAction(swirlAction);
        Timeline swirlTimeline = new Timeline(0);
        swirlTimeline.setLength(swirlScript.getLength());
        swirlScript.bindTimeline(swirlTimeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(swirlEffect);

        return new HueTimelineReferences(swirlTimeline, swirlScript, effects);

    }


    /**
     * Same timeline wiring as makeSwirl, with the whole color list and MultiColor mode.
     */
    public HueTimelineReferences makeRotation(ArrayList<HSBColor> colors, float brightness){
        MultiRotationHueEntEffect effectDelegate = new MultiRotationHueEntEffect(application, colors, brightness, bridgeId, MultiRotationMode.MultiColor);

        ColorAnimationEffect rotationEffect = new ColorAnimationEffect("rotation", 0, false, effectDelegate);
        Action rotationAction = new Action("rotationAction", 0, rotationEffect, 0, Integer.MAX_VALUE);
        LightScript rotationScript = new LightScript("rotationTransition", Integer.MAX_VALUE);
        rotationScript.addAction(rotationAction);
        Timeline rotationTimeline = new Timeline(0);
        rotationTimeline.setLength(rotationScript.getLength());
        rotationScript.bindTimeline(rotationTimeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(rotationEffect);

        return new HueTimelineReferences(rotationTimeline, rotationScript, effects);
    }

    /**
     * Same wiring as makeRotation, in Beacon mode.
     */
    public HueTimelineReferences makeBeacon(ArrayList<HSBColor> colors, float brightness){
        MultiRotationHueEntEffect effectDelegate = new MultiRotationHueEntEffect(application, colors, brightness, bridgeId, MultiRotationMode.Beacon);

        ColorAnimationEffect effect = new ColorAnimationEffect("beacon", 0, false, effectDelegate);
        Action action = new Action("beaconAction", 0, effect, 0, Integer.MAX_VALUE);
        LightScript script = new LightScript("beaconTransition", Integer.MAX_VALUE);
        script.addAction(action);
        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(effect);

        return new HueTimelineReferences(timeline, script, effects);
    }


    /**
     * Same wiring as makeRotation, in NorthernLights mode.
     */
    public HueTimelineReferences makeNorthernLights(ArrayList<HSBColor> colors, float brightness){
        MultiRotationHueEntEffect effectDelegate = new MultiRotationHueEntEffect(application, colors, brightness, bridgeId, MultiRotationMode.NorthernLights);

        ColorAnimationEffect effect = new ColorAnimationEffect("northernLights", 0, false, effectDelegate);
        Action action = new Action("northernLightsAction", 0, effect, 0, Integer.MAX_VALUE);
        LightScript script = new LightScript("northernLightsTransition", Integer.MAX_VALUE);
        script.addAction(action);
        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(effect);

        return new HueTimelineReferences(timeline, script, effects);
    }

    /**
     * Same wiring as makeRotation, in Perlin mode.
     */
    public HueTimelineReferences makePerlin(ArrayList<HSBColor> colors, float brightness){
        MultiRotationHueEntEffect effectDelegate = new MultiRotationHueEntEffect(application, colors, brightness, bridgeId, MultiRotationMode.Perlin);

        ColorAnimationEffect effect = new ColorAnimationEffect("perlin", 0, false, effectDelegate);
        Action action = new Action("perlinAction", 0, effect, 0, Integer.MAX_VALUE);
        LightScript script = new LightScript("perlinTransition", Integer.MAX_VALUE);
        script.addAction(action);
        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(effect);

        return new HueTimelineReferences(timeline, script, effects);
    }

    private int rotatingHalfsIteration = 0;
    /**
     * Splits the room into two opposite halves whose orientation turns a quarter on each call:
     * front/back, right/left, back/front, left/right. Each half holds one of the first two colors
     * for two beats, because the fade runs from a color to itself.
     */
    public ArrayList<Effect> makeRotatingHalfs(ArrayList<HSBColor> colors, float brightness){

        AreaEffect halfA = new AreaEffect("rotatingHalf1", 1);
        AreaEffect halfB = new AreaEffect("rotatingHalf2", 1);

        int mode = rotatingHalfsIteration % 4;
        switch(mode){
            case 0:
                halfA.addArea(Area.Predefine.FrontHalf);
                halfB.addArea(Area.Predefine.BackHalf);
                break;
            case 1:
                halfA.addArea(Area.Predefine.RightHalf);
                halfB.addArea(Area.Predefine.LeftHalf);
                break;
            case 2:
                halfA.addArea(Area.Predefine.BackHalf);
                halfB.addArea(Area.Predefine.FrontHalf);
                break;
            case 3:
                halfA.addArea(Area.Predefine.LeftHalf);
                halfB.addArea(Area.Predefine.RightHalf);
                break;
        }

        double duration = PlayService.beatDelay;
        HueEntertainmentHelpers.pickNewRandomColors(2);
        Color color = HueEntertainmentHelpers.getPHEColor(colors.get(0), brightness, null);
        RGBColorAnimation curveA = makeFadeAnimation(color, color, brightness, duration * 2, false, 0, null);

        Color color2 = HueEntertainmentHelpers.getPHEColor(colors.get(1), brightness, null);
        RGBColorAnimation curveB = makeFadeAnimation(color2, color2, brightness, duration * 2, false, 0, null);

        halfA.setColorAnimation(curveA.getR(), curveA.getG(), curveA.getB());
        halfB.setColorAnimation(curveB.getR(), curveB.getG(), curveB.getB());

        rotatingHalfsIteration++;
        return new ArrayList<>(Arrays.asList(halfA, halfB));
    }


    /**
     * The corner indexes used by the previous makeTwoCorners call, compared with the new pick to
     * avoid showing the same pair twice in a row.
     */
    ArrayList<Integer> lastRandoms = new ArrayList<>();

    /**
     * Lights two quarter areas drawn at random from the indexes 0 to 3 and redraws while the list
     * equals the previous one. List equality depends on order, so the same two corners in swapped
     * order still count as new. The first index gets colors[0] and the second colors[1], each held
     * for two beats.
     */
    public ArrayList<Effect> makeTwoCorners(ArrayList<HSBColor> colors, float brightness){

        ArrayList<Effect> result = new ArrayList<>();

        HueEntertainmentHelpers.pickNewRandomColors(2);

        ArrayList<Integer> areaIndexes = HueEntertainmentHelpers.getUniqueRandoms(2, 0, 3);
        Collections.shuffle(areaIndexes);
        while(lastRandoms.equals(areaIndexes)){
            areaIndexes = HueEntertainmentHelpers.getUniqueRandoms(2, 0, 3);
        }

        int colorIndex = 0;
        for(int i : areaIndexes){

            AreaEffect corner = new AreaEffect("twoCorners" + i, 1);

            switch(i){
                case 0:
                    corner.addArea(Area.Predefine.FrontLeftQuarter);
                    break;
                case 1:
                    corner.addArea(Area.Predefine.FrontRightQuarter);
                    break;
                case 2:
                    corner.addArea(Area.Predefine.BackLeftQuarter);
                    break;
                case 3:
                    corner.addArea(Area.Predefine.BackRightQuarter);
                    break;
            }

            double duration = PlayService.beatDelay;
            Color color = HueEntertainmentHelpers.getPHEColor(colors.get(colorIndex++), brightness, null);
            RGBColorAnimation curveA = makeFadeAnimation(color, color, brightness, duration * 2, false, 0, null);

            corner.setColorAnimation(curveA.getR(), curveA.getG(), curveA.getB());

            result.add(corner);
        }

        lastRandoms = areaIndexes;

        return result;
    }

    /**
     * Same timeline wiring as the rotation effects, with the colors handled by a
     * MultiIterationHueEntEffect for the given effect type.
     */
    public HueTimelineReferences makeMultiIteration(EffectType effectType, ArrayList<HSBColor> colors){
        MultiIterationHueEntEffect effectDelegate = new MultiIterationHueEntEffect(application, colors, effectType, bridgeId);

        ColorAnimationEffect effect = new ColorAnimationEffect("multiIteration", 0, false, effectDelegate);
        Action action = new Action("multiIterationAction", 0, effect, 0, Integer.MAX_VALUE);
        LightScript script = new LightScript("multiIterationTransition", Integer.MAX_VALUE);
        script.addAction(action);
        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(effect);

        return new HueTimelineReferences(timeline, script, effects);
    }

    /**
     * Builds the studio master bundle. Only the color, effect type and redirect area are passed to
     * the delegate.
     */
    public HueTimelineReferences makeStudioMasterEffect(HSBColor color, float baseBrightness, float minBrightness, float range, EffectType effectType, Area redirectArea){
        StudioMasterHueEntEffect effectDelegate = new StudioMasterHueEntEffect(application, color, effectType, redirectArea);

        ColorAnimationEffect effect = new ColorAnimationEffect("studioMasterEffect", 0, false, effectDelegate);
        Action action = new Action("studioMasterEffectAction", 0, effect, 0, Integer.MAX_VALUE);
        LightScript script = new LightScript("studioMasterEffectTransition", Integer.MAX_VALUE);
        script.addAction(action);
        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(effect);

        return new HueTimelineReferences(timeline, script, effects);
    }


    int doubleWaveIteration = 0;
    /**
     * Four steps. The random slot refreshed alternates between 1 and 0, the two colors swap order
     * on each call, and the direction is 0 for steps 0 and 1 and 180 for steps 2 and 3. Colors
     * marked random are replaced by slots 0 and 1 before the one-wave transition is built.
     */
    public ArrayList<Effect> makeDoubleWave(ArrayList<HSBColor> colors, float brightness){

        switch(doubleWaveIteration % 4){
            case 0:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                break;
            case 1:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                break;
            case 2:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                break;
            case 3:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                break;
        }

        HSBColor color1 = colors.get(0);
        HSBColor color2 = colors.get(1);

        if(color1.random){
            color1 = HueEntertainmentHelpers.getRandomColor(0);
        }
        if(color2.random){
            color2 = HueEntertainmentHelpers.getRandomColor(1);
        }

        ArrayList<HSBColor> waveColors = new ArrayList<>();

        double angle = 0;
        switch(doubleWaveIteration % 4){
            case 0:
                waveColors.add(color1);
                waveColors.add(color2);
                angle = 0;
                break;
            case 1:
                waveColors.add(color2);
                waveColors.add(color1);
                angle = 0;
                break;
            case 2:
                waveColors.add(color1);
                waveColors.add(color2);
                angle = 180;
                break;
            case 3:
                waveColors.add(color2);
                waveColors.add(color1);
                angle = 180;
                break;
        }

        doubleWaveIteration++;


        return makeFadeWaveColorTransition(EffectType.DoubleWave, waveColors, brightness, angle, 1);
    }

    int fadeWaveIteration = 0;
    /**
     * The counter is raised before it is used, so effect names run transitionWave1,
     * transitionWave2 and so on and differ on every call. The wave is placed on layer 2 and
     * returned as a plain effect rather than as a timeline.
     */
    public ArrayList<Effect> makeFadeWaveColorTransition(EffectType effectType, ArrayList<HSBColor> colors, float brightness, double direction, double waveCount){

        fadeWaveIteration++;

        TransitionWaveHueEntEffect waveObj = new TransitionWaveHueEntEffect(application, effectType, colors, brightness, direction, waveCount, bridgeId);
        ColorAnimationEffect wave = new ColorAnimationEffect("transitionWave" + fadeWaveIteration, 2, false, waveObj);

        ArrayList<Effect> result = new ArrayList<>();
        result.add(wave);
        return result;
    }

    /**
     * The same as makeDoubleWave, sharing its step counter.
     */
    public ArrayList<Effect> makeBigRoomWave(ArrayList<HSBColor> colors, float brightness){
        return makeDoubleWave(colors, brightness);
    }


    int swaggerIteration = 0;
    /**
     * The number of wave directions. getNextSwaggerAngle divides the circle into this many slices.
     */
    int swaggerWaves = 7;
    int swaggerWaveIteration = -1;
    double[] swaggerWaveDirections;

    /**
     * Alternates which random slot is refreshed and the order of the two colors, resolving colors
     * marked random from slots 0 and 1. It then asks for the next of the seven directions and
     * builds a two-wave transition. The counter is raised before the angle is read, and the angle
     * index is based on it.
     */
    public ArrayList<Effect> makeSwagger(ArrayList<HSBColor> colors, float brightness){
        HSBColor color1;
        HSBColor color2;
        double direction;

        switch(swaggerIteration % 2){
            case 0:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                break;
            case 1:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                break;
        }


        color1 = colors.get(0);
        color2 = colors.get(1);

        if(color1.random){
            color1 = HueEntertainmentHelpers.getRandomColor(0);
        }
        if(color2.random){
            color2 = HueEntertainmentHelpers.getRandomColor(1);
        }

        ArrayList<HSBColor> waveColors = new ArrayList<>();

        switch(swaggerIteration % 2){
            case 0:
                waveColors.add(color1);
                waveColors.add(color2);
                break;
            case 1:
                waveColors.add(color2);
                waveColors.add(color1);
                break;
        }
        swaggerIteration++;

        direction = getNextSwaggerAngle();

        return makeFadeWaveColorTransition(EffectType.DoubleWave, waveColors, brightness, direction, 2);
    }

    /**
     * Fills the direction table the first time it is needed: slice 360 / 7 ≈ 51.43, first angle ≈
     * 25.71, then 77.14 and so on up to ≈ 334.29. The index is swaggerIteration % 7, so the first
     * makeSwagger call, with the counter already at 1, returns ≈ 77.14.
     */
    private double getNextSwaggerAngle(){
        if(swaggerWaveDirections == null){

            //one angle per wave, offset by half a slice
            swaggerWaveDirections = new double[swaggerWaves];
            double slice = 360.0 / (double)swaggerWaves;
            double zeroAngle = slice / 2.0;

            for(int i=0; i < swaggerWaves; i++){
                swaggerWaveDirections[i] = HueEntertainmentHelpers.simplifyAngle((i * slice) + zeroAngle);
            }

        }

        swaggerWaveIteration = swaggerWaveIteration + 4;
        return swaggerWaveDirections[swaggerIteration % swaggerWaves];
    }

    /**
     * The Vortex color wave, with direction 0 and two waves.
     */
    public HueTimelineReferences makeVortex(ArrayList<HSBColor> colors, float brightness){
        return makeWaveColorTransition(EffectType.Vortex, colors, brightness, 0, 2);
    }

    /**
     * The groove wave at a quarter of the given brightness.
     */
    public HueTimelineReferences makeVisualizerWave(ArrayList<HSBColor> colors, float brightness){
        float vizBrightness = brightness * 0.25f;
        return makeGrooveWave(colors, vizBrightness);
    }

    /**
     * The GrooveWave color wave, with direction 0 and four waves.
     */
    public HueTimelineReferences makeGrooveWave(ArrayList<HSBColor> colors, float brightness){
        return makeWaveColorTransition(EffectType.GrooveWave, colors, brightness, 0, 4);
    }

    /**
     * The Ascent color wave, with direction 90 and two waves.
     */
    public HueTimelineReferences makeAscent(ArrayList<HSBColor> colors, float brightness){
        return makeWaveColorTransition(EffectType.Ascent, colors, brightness, 90, 2);
    }

    /**
     * The Impact color wave, with direction 0 and two waves.
     */
    public HueTimelineReferences makeImpact(ArrayList<HSBColor> colors, float brightness){
        return makeWaveColorTransition(EffectType.Impact, colors, brightness, 0, 2);
    }

    /**
     * Wraps a ColorWaveHueEntEffect in a script action that spans 0 to Integer.MAX_VALUE and a
     * timeline sized to the script, and returns them unstarted.
     */
    public HueTimelineReferences makeWaveColorTransition(EffectType effectType, ArrayList<HSBColor> colors, float brightness, double direction, double waveCount){

        ColorWaveHueEntEffect waveObj = new ColorWaveHueEntEffect(application, effectType, colors, brightness, direction, waveCount, bridgeId);
        ColorAnimationEffect wave = new ColorAnimationEffect("colorWave", 0, false, waveObj);
        Action waveAction = new Action("colorTransitionAction", 0, wave, 0, Integer.MAX_VALUE);
        LightScript waveLs = new LightScript("colorTransition", Integer.MAX_VALUE);
        waveLs.addAction(waveAction);
        Timeline waveTl = new Timeline(0);
        waveTl.setLength(waveLs.getLength());
        waveLs.bindTimeline(waveTl);
        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();
        effects.add(wave);

        return new HueTimelineReferences(waveTl, waveLs, effects);
    }

    /**
     * Like makeMatrixPulse, but the hue of a copy of the color is shifted by
     * MBLightService.getRandom(0, 20) - 10 and wrapped with trueMod to 0 to 360; the caller's
     * color is untouched. Example: hue 355 shifted by +8 gives 363, which wraps to 3. The envelope
     * is 10 ms in, 500 ms hold and 3000 ms out, and the effect is removed after 4000 ms.
     */
    public void makeCauldron(final Entertainment e, HSBColor color, float brightness, int layer, int channelCount, int excludeChannel){

        HSBColor colorCopy = color.copyToNewObject();
        int offset = MBLightService.getRandom(0, 20) - 10;
        colorCopy.hue = HueEntertainmentHelpers.trueMod((colorCopy.hue + offset), 360);

        RGBColorAnimation cauldronAnimation = makeMatrixAnimation(colorCopy, brightness, 10, 500, 3000);
        ArrayList<Location> channelLocations = getChannelLocations(channelCount);

        int fireChannel = excludeChannel;
        if(excludeChannel == -1){
            fireChannel = getRandomDifferentChannel(channelLocations.size());
        }

        ArrayList<Channel> channels = new ArrayList<>();

        ConstantAnimation off = new ConstantAnimation(0);
        ConstantAnimation on = new ConstantAnimation(1);
        Channel c;

        for(int i = 0; i < channelLocations.size(); i++){

            Location loc = channelLocations.get(i);

            if(i == fireChannel){
                c = new Channel(loc, cauldronAnimation.getR(), cauldronAnimation.getG(), cauldronAnimation.getB(), on);
            } else {
                c = new Channel(loc, off, off, off, off);
            }

            channels.add(c);
        }

        final MultiChannelEffect cauldron = new MultiChannelEffect("cauldron", layer);

        for(Channel channel : channels){
            cauldron.addChannel(channel);
        }

        e.lockMixer();
        e.addEffect(cauldron);
        cauldron.enable();
        e.unlockMixer();

        //End animation on a timer
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                cauldron.disable();
                cauldron.finish();

            }
        }).start();

    }

    int frontBackIteration = 0;
    /**
     * Sixteen steps. Steps 0 to 3 and 8 to 11 show a single center channel switched off. In steps
     * 4 to 7, color 1 enters at y = -1, fills both ends, stays only at y = 1, then goes dark. In
     * steps 12 to 15, color 2 runs through the same pattern starting from y = 1. Each slot is
     * refreshed when its color enters.
     */
    public ArrayList<Effect> makeFrontBack(ArrayList<HSBColor> colors, float brightness){

        HSBColor offColor = HSBColor.getHsbOff();
        HSBColor color1 = colors.get(0);
        HSBColor color2 = colors.get(1);

        ArrayList<Channel> channels = new ArrayList<>();

        switch(frontBackIteration % 16){
            case 0:
            case 1:
            case 2:
            case 3:
                channels.add(getChannelWithLocationAndColor(0, 0, offColor, brightness, -1));
                break;
            case 4:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(0, -1, color1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(0, 1, offColor, brightness, -1));
                break;
            case 5:
                channels.add(getChannelWithLocationAndColor(0, -1, color1, brightness, 0));
                channels.add(getChannelWithLocationAndColor(0, 1, color1, brightness, 0));
                break;
            case 6:
                channels.add(getChannelWithLocationAndColor(0, -1, offColor, brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, color1, brightness, 0));
                break;
            case 7:
                channels.add(getChannelWithLocationAndColor(0, -1, offColor, brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, offColor, brightness, -1));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                channels.add(getChannelWithLocationAndColor(0, 0, offColor, brightness, -1));
                break;
            case 12:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(1);
                channels.add(getChannelWithLocationAndColor(0, -1, offColor, brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, color2, brightness, 1));
                break;
            case 13:
                channels.add(getChannelWithLocationAndColor(0, -1, color2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(0, 1, color2, brightness, 1));
                break;
            case 14:
                channels.add(getChannelWithLocationAndColor(0, -1, color2, brightness, 1));
                channels.add(getChannelWithLocationAndColor(0, 1, offColor, brightness, -1));
                break;
            case 15:
                channels.add(getChannelWithLocationAndColor(0, -1, offColor, brightness, -1));
                channels.add(getChannelWithLocationAndColor(0, 1, offColor, brightness, -1));
                break;

        }

        MultiChannelEffect multFillEffect = new MultiChannelEffect("frontBack", 1);

        for(Channel channel : channels){
            multFillEffect.addChannel(channel);
        }

        frontBackIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(multFillEffect);
        return result;


    }

    /**
     * Pulses all lights once over half a beat, with 10 ms ramps at each end and a hold for the
     * rest. Example with beatDelay 500: 10 ms up, 230 ms hold, 10 ms down, 250 ms in total.
     * Opacity is bound to intensity, so the dark ends of the curve are also transparent.
     */
    public ArrayList<Effect> makeTriPulse(HSBColor hsbColor, float brightness){

        AreaEffect pulseEffect = new AreaEffect("triPulse", 1);
        pulseEffect.addArea(Area.Predefine.All);

        double duration = PlayService.beatDelay;
        double halfBeat = duration / 2;

        double buffer = 10;

        HueEntertainmentHelpers.pickNewRandomColors(4);
        RGBColorAnimation curve = makeMatrixAnimation(hsbColor, brightness, buffer, halfBeat - buffer - buffer, buffer);

        pulseEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());
        pulseEffect.setOpacityBoundToIntensity(true);

        ArrayList<Effect> result = new ArrayList<>();
        result.add(pulseEffect);

        return result;
    }


    /**
     * Like makeMatrixCycle, on layer 1. Only the first color is read; a random color refreshes one
     * slot and uses slot 0. The action spans 0 to Integer.MAX_VALUE, so the circuit runs until its
     * timeline is stopped.
     */
    public HueTimelineReferences makeCircuit(ArrayList<HSBColor> colors, float brightness, int effectLayer) {

        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();

        LightScript script = new LightScript("circuitScript", Integer.MAX_VALUE);

        HSBColor hsbColor = colors.get(0);

        RGBColorDouble rgb;
        RGBTweenAnimation matrixCycleTweenAnim;

        if (hsbColor.random) {
            HueEntertainmentHelpers.pickNewRandomColors(1);
            rgb = HueEntertainmentHelpers.getRandomColor(0).getRGBDouble(brightness);
        } else {
            rgb = hsbColor.getRGBDouble(brightness);
        }

        matrixCycleTweenAnim = makeMatrixCycleAnimation(rgb, PlayService.matrixCyclePulseTimeMs);

        LightIteratorEffect.Order order = LightIteratorEffect.Order.Clockwise;
        LightIteratorEffect.Mode mode = LightIteratorEffect.Mode.Cycle;

        LightIteratorEffect ptRotationEffect = new LightIteratorEffect("circuitIterator", 1, order, mode, PlayService.matrixCyclePulseTimeMs, false, false);
        ptRotationEffect.setColorAnimation(matrixCycleTweenAnim.getR(), matrixCycleTweenAnim.getG(), matrixCycleTweenAnim.getB());
        ptRotationEffect.setFixedOpacity(1);

        effects.add(ptRotationEffect);

        script.addAction(new Action("circuitAction", 1, ptRotationEffect, 0, Integer.MAX_VALUE));

        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);

        return new HueTimelineReferences(timeline, script, effects);
    }

    /**
     * Shows one of three fixed colors on a single center channel and moves to the next on each
     * call, in the order red, white, blue.
     */
    public ArrayList<Effect> makeAmerica(float brightness){

        ArrayList<Channel> channels = new ArrayList<>();

        switch(americaIteration % 3){
            case 0:
                channels.add(getChannelWithLocationAndColor(0, 0, red, brightness, -1));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(0, 0, white, brightness, -1));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(0, 0, blue, brightness, -1));
                break;
        }

        MultiChannelEffect multFillEffect = new MultiChannelEffect("america", 1);

        for(Channel channel : channels){
            multFillEffect.addChannel(channel);
        }

        americaIteration++;

        ArrayList<Effect> result = new ArrayList<>();
        result.add(multFillEffect);
        return result;
    }

    /**
     * The counter and the three fixed colors used by makeAmerica.
     */
    int americaIteration = 0;
    private HSBColor red = new HSBColor(0);
    private HSBColor white = new HSBColor(500);
    private HSBColor blue = new HSBColor(250);



    /**
     * Pulses all lights for a fraction of a beat: beatDelay / beatInterval, minus a 10 ms ramp at
     * each end. Example with beatDelay 500 and beatInterval 2: 250 ms, so 10 ms up, 230 ms hold
     * and 10 ms down. Opacity is bound to intensity, as in makeTriPulse.
     */
    public ArrayList<Effect> makeBeatPulse(HSBColor hsbColor, float brightness, double beatInterval) {

        AreaEffect pulseEffect = new AreaEffect("beatPulse", 1);
        pulseEffect.addArea(Area.Predefine.All);

        double duration = PlayService.beatDelay / beatInterval;

        double buffer = 10;

        HueEntertainmentHelpers.pickNewRandomColors(1);
        RGBColorAnimation curve = makeMatrixAnimation(hsbColor, brightness, buffer, duration - buffer - buffer, buffer);

        pulseEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());
        pulseEffect.setOpacityBoundToIntensity(true);

        ArrayList<Effect> result = new ArrayList<>();
        result.add(pulseEffect);

        return result;
    }


    private int sketchIteration = 0;
    /**
     * Sixteen steps, four per corner, in the order (-1, 1), (-1, -1), (1, 1), (1, -1). A corner
     * ramps through 0.25, 0.5, 0.75 and 1.0 of the brightness before the next corner takes over.
     * Slot 0 is refreshed at the first step of each corner, so the ramp keeps one color.
     */
    public ArrayList<Effect> makeSketch(HSBColor inputColor, float brightness){

        HSBColor offColor = HSBColor.getHsbOff();

        float dimmest = 0.25f;
        float dimmer = 0.5f;
        float bright = 0.75f;

        ArrayList<Channel> channels = new ArrayList<>();

        switch(sketchIteration % 16){
            case 0:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness * dimmest, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 1:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness * dimmer, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 2:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness * bright, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 3:
                channels.add(getChannelWithLocationAndColor(-1, 1, inputColor, brightness * 1, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 4:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness * dimmest, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 5:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness * dimmer, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 6:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness * bright, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 7:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, inputColor, brightness * 1, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 8:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness * dimmest, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 9:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness * dimmer, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 10:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness * bright, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 11:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, inputColor, brightness * 1, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, offColor, brightness, 0));
                break;
            case 12:
                HueEntertainmentHelpers.pickNewRandomColorForIndex(0);
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness * dimmest, 0));
                break;
            case 13:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness * dimmer, 0));
                break;
            case 14:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness * bright, 0));
                break;
            case 15:
                channels.add(getChannelWithLocationAndColor(-1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(-1, -1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, 1, offColor, brightness, 0));
                channels.add(getChannelWithLocationAndColor(1, -1, inputColor, brightness * 1, 0));
                break;
        }

        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("sketch", 1);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        sketchIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;

    }

    /**
     * Like makeCircuit, but the iterator uses FrontBack order and steps every
     * PlayService.scatterStrobeStrobeTimeMs.
     */
    public HueTimelineReferences makeScatterStrobe(HSBColor hsbColor, float brightness) {

        ArrayList<ColorAnimationEffect> effects = new ArrayList<>();

        LightScript script = new LightScript("scatterStrobeScript", Integer.MAX_VALUE);

        RGBColorDouble rgb;
        RGBTweenAnimation matrixCycleTweenAnim;

        if (hsbColor.random) {
            HueEntertainmentHelpers.pickNewRandomColors(1);
            rgb = HueEntertainmentHelpers.getRandomColor(0).getRGBDouble(brightness);
        } else {
            rgb = hsbColor.getRGBDouble(brightness);
        }

        matrixCycleTweenAnim = makeMatrixCycleAnimation(rgb, PlayService.scatterStrobeStrobeTimeMs);

        LightIteratorEffect.Order order = LightIteratorEffect.Order.FrontBack;
        LightIteratorEffect.Mode mode = LightIteratorEffect.Mode.Cycle;

        LightIteratorEffect ptRotationEffect = new LightIteratorEffect("strobeCycle", 1, order, mode, PlayService.scatterStrobeStrobeTimeMs, false, false);
        ptRotationEffect.setColorAnimation(matrixCycleTweenAnim.getR(), matrixCycleTweenAnim.getG(), matrixCycleTweenAnim.getB());
        ptRotationEffect.setFixedOpacity(1);

        effects.add(ptRotationEffect);

        script.addAction(new Action("scatterStrobeAction", 1, ptRotationEffect, 0, Integer.MAX_VALUE));

        Timeline timeline = new Timeline(0);
        timeline.setLength(script.getLength());
        script.bindTimeline(timeline);

        return new HueTimelineReferences(timeline, script, effects);
    }


    private int doubleDripIteration = 0;
    /**
     * Builds two fades from color to black over two beats, one per slot color. The left and right
     * channels each get one. The fourth animation is 1 on one side and 0 on the other. Steps 0 and
     * 1 send color 1 left and color 2 right and alternate which side has the 1; steps 2 and 3 swap
     * the colors.
     */
    public ArrayList<Effect> makeDoubleDrip(ArrayList<HSBColor> inputColors, float brightness){

        double duration = PlayService.beatDelay * 2;
        HueEntertainmentHelpers.pickNewRandomColors(2);
        Color color1 = HueEntertainmentHelpers.getPHEColor(inputColors.get(0), brightness, 0);
        Color color2 = HueEntertainmentHelpers.getPHEColor(inputColors.get(1), brightness, 1);

        RGBColorAnimation curve1 = makeFadeAnimation(color1, pheOff, brightness, duration, false, 0, null);
        RGBColorAnimation curve2 = makeFadeAnimation(color2, pheOff, brightness, duration, false, 0, null);

        ArrayList<Channel> channels = new ArrayList<>();

        switch(doubleDripIteration % 4){
            case 0:
                channels.add(new Channel(new Location(-1, 0), curve1.getR(), curve1.getG(), curve1.getB(), new ConstantAnimation(1)));
                channels.add(new Channel(new Location(1, 0), curve2.getR(), curve2.getG(), curve2.getB(), new ConstantAnimation(0)));
                break;
            case 1:
                channels.add(new Channel(new Location(-1, 0), curve1.getR(), curve1.getG(), curve1.getB(), new ConstantAnimation(0)));
                channels.add(new Channel(new Location(1, 0), curve2.getR(), curve2.getG(), curve2.getB(), new ConstantAnimation(1)));
                break;
            case 2:
                channels.add(new Channel(new Location(-1, 0), curve2.getR(), curve2.getG(), curve2.getB(), new ConstantAnimation(1)));
                channels.add(new Channel(new Location(1, 0), curve1.getR(), curve1.getG(), curve1.getB(), new ConstantAnimation(0)));
                break;
            case 3:
                channels.add(new Channel(new Location(-1, 0), curve2.getR(), curve2.getG(), curve2.getB(), new ConstantAnimation(0)));
                channels.add(new Channel(new Location(1, 0), curve1.getR(), curve1.getG(), curve1.getB(), new ConstantAnimation(1)));
                break;
        }

        MultiChannelEffect matrixStaticEffect = new MultiChannelEffect("doubleDrip", 1);

        for(Channel channel : channels){
            matrixStaticEffect.addChannel(channel);
        }

        doubleDripIteration++;
        ArrayList<Effect> result = new ArrayList<>();
        result.add(matrixStaticEffect);
        return result;


    }


    /**
     * Holds all lights on one of the first two colors for two beats. The choice comes from
     * HueEntertainmentHelpers.tranceIteration % 2, which is not advanced here, so it changes only
     * when that shared counter changes.
     */
    public ArrayList<Effect> makeTrance(ArrayList<HSBColor> inputColors, float brightness){

        AreaEffect fadeEffect = new AreaEffect("trance", 1);
        fadeEffect.addArea(Area.Predefine.All);

        double duration = PlayService.beatDelay;
        HueEntertainmentHelpers.pickNewRandomColors(4);
        Color color = HueEntertainmentHelpers.getPHEColor(inputColors.get(HueEntertainmentHelpers.tranceIteration % 2), brightness, null);

        RGBColorAnimation curve = makeFadeAnimation(color, color, brightness, duration * 2, false, 0, null);
        fadeEffect.setColorAnimation(curve.getR(), curve.getG(), curve.getB());

        ArrayList<Effect> result = new ArrayList<>();
        result.add(fadeEffect);
        return result;

    }





        //----------------------------------------------------------------------------POINT HELPERS---------------------------------------------------------------------

    private double trimRange(double pointVal){
        // Clamps a coordinate to [-1, 1], the range of the location grid used above. Example: 1.05
        // becomes 1, -1.2 becomes -1, and 0.7 is returned unchanged.
        if(pointVal > 1){
            return 1;
        } else if(pointVal< -1){
            return -1;
        } else {
            return pointVal;
        }
    }

}
