/*
 * Drives lights from sound events that arrive as local broadcasts. Beat events set off short
 * spikes in the chosen active effect, and section events move the controller between loud, soft
 * and quiet states, change palettes and start or stop a background ambient loop. Every palette
 * change writes the shared visualizer colors in Content, which spikes and the loop read back
 * through getColors. Two timers bound how often palettes change: one blocks a change for
 * colorChangeTooSoonLimit after the last one, and the other forces a change after
 * colorChangeTooLongLimit without one. enableController must run before events are handled;
 * disableController unregisters, cancels the timers and asks the loop thread to exit.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannonia.lightdj.nanoleaf.NanoleafController;

import java.util.ArrayList;

class SoundReactiveController {
    private static String TAG = "SoundReactiveController";

    private final LightDJApplication application;
    private Context context;
    private LightDJSharedPreferences prefs;
    /**
     * Armed after every palette change; until it fires, colorChangeTooSoon stays true and
     * changeColors returns without doing anything.
     */
    private MBTimer colorChangeTooSoonTimer;
    /**
     * Rescheduled after every palette change; if it fires before another change, forceColorChange
     * picks a new palette for the current section.
     */
    private MBTimer colorChangeTooLongTimer;

    /**
     * Gates both incoming events and changeColors; only enableController sets it to true.
     */
    private boolean enabled = false;
    /**
     * True from when runSoundReactiveLoop starts the thread until that thread sees loopShouldStop,
     * so at most one loop thread runs at a time.
     */
    private boolean loopRunning = false;
    /**
     * Read by the loop thread at the top of each iteration, so a stop takes effect only after the
     * current iteration's effect and sleep finish.
     */
    private boolean loopShouldStop = false;

    /**
     * Interval passed to MBTimer for the too-soon timer; it is shorter than the too-long interval,
     * so a forced change normally finds the block already lifted.
     */
    private final float colorChangeTooSoonLimit = 7.5f;
    private final float colorChangeTooLongLimit = 20;
    /**
     * Set by resetColorChangeTooSoonTimer and cleared only by the timer callback
     * colorChangeAllowed.
     */
    private boolean colorChangeTooSoon = false;

    private final int[][] loudColorSets = {
            {0, 36, 60}, {36, 60, 120}, {60, 120, 195}, {120, 195, 250}, {195, 250, 280},
            {250, 280, 325}, {280, 325, 0}, {325, 0, 60}, {0, 60, 250}, {60, 280, 325},
            {120, 195, 325}, {501, 501, 501},
            {0, 195, 0}, {36, 250, 36}, {60, 280, 60},{120, 325, 120},{195, 0, 195},{250, 36, 250},{280, 60, 280},{325, 120, 325},
            {0, 60, 0}, {120, 250, 120}, {195, 325, 195}, {280, 0, 280}, {60, 0, 60}, {250, 120, 250}, {325, 195, 325}, {0, 280, 0}
    };

    private final int[][] softColorSets = {
            {0, 0, 0}, {36, 36, 36}, {60, 60, 60}, {120, 120, 120}, {195, 195, 195},
            {250, 250, 250}, {280, 280, 280}, {325, 325, 325}
    };


    private final BroadcastReceiver soundEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields null, which matches no branch in performSR1Event, so such a
            // broadcast changes nothing.
            SoundEventType eventType = (SoundEventType) intent.getSerializableExtra(context.getString(R.string.soundeventtype));
            handleSoundReactiveEvent(eventType);
        }
    };

    /**
     * Starts as QUIET, so the SOFT_SECTION event sent by enableController does not trigger the
     * loud-to-soft palette change.
     */
    private SoundSectionType currentSection = SoundSectionType.QUIET;
    /**
     * True between doSoftSwirl and stopSoftSwirl; it stops quiet and soft beat counting from
     * restarting a loop that is already running.
     */
    private boolean ambientRunning = false;
    /**
     * Compared with ">", so the 17th QUIET_BEAT in a row, not the 16th, starts the ambient loop.
     */
    private final int quietSectionBeatLimit = 16;
    private int quietSectionBeatCount = 0;
    /**
     * Likewise the 21st soft beat in a SOFT section with no loud beat in between starts the loop.
     */
    private final int softSectionBeatLimit = 20;
    private int softSectionBeatCount = 0;

    /**
     * Index of the palette chosen last time, used to avoid picking the same one twice in a row; -1
     * lets any index through on the first pick.
     */
    private int lastLoudColor = -1;
    private int lastSoftColor = -1;
    private int lastRandomIndex = -1;

    /**
     * The context must be the LightDJApplication instance itself, because it is cast to that class
     * to reach the light and play services.
     */
    public SoundReactiveController(Context _context) {
        application = (LightDJApplication) _context;
        context = _context;
        prefs = LightDJSharedPreferences.getInstance(_context);
    }

    /**
     * Registration comes first so no event is missed, and the SOFT_SECTION event followed by
     * doSoftSwirl starts the ambient loop at once. Because resetColorChangeTooSoonTimer has just
     * set colorChangeTooSoon, no palette change can happen during start-up.
     */
    public void enableController() {
        LocalBroadcastManager.getInstance(context).registerReceiver(
                soundEventReceiver, new IntentFilter(context.getString(R.string.soundevent)));
        enabled = true;
        resetColorChangeTooLongTimer();
        resetColorChangeTooSoonTimer();

        performSR1Event(SoundEventType.SOFT_SECTION);
        doSoftSwirl();
    }

    /**
     * When stoppingHueEnt is true, the caller is already stopping entertainment, so stopLoop sends
     * no Stop effect. The timers are cancelled so neither callback runs after disabling, and both
     * reset methods accept the nulls left here.
     */
    public void disableController(boolean stoppingHueEnt) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(soundEventReceiver);
        if (colorChangeTooLongTimer != null) {
            colorChangeTooLongTimer.invalidate();
            colorChangeTooLongTimer = null;
        }
        if (colorChangeTooSoonTimer != null) {
            colorChangeTooSoonTimer.invalidate();
            colorChangeTooSoonTimer = null;
        }
        enabled = false;
        stopLoop(stoppingHueEnt);
    }

    /**
     * Only sets the flag; the loop thread clears loopRunning itself when it next checks, and
     * doSoftSwirl can clear the flag again before that happens.
     */
    private void stopLoop(boolean stoppingHueEnt) {
        if (!stoppingHueEnt) {
            PlayService ps = application.getPlayService();
            if (ps != null) {
                ps.checkAndPerformEntertainmentEffect(
                        EffectType.Stop, null, true, null);
            }
        }
        loopShouldStop = true;
    }

    private void handleSoundReactiveEvent(SoundEventType eventType) {
        if (enabled) {
            performSR1Event(eventType);
        }
    }

    /**
     * A LOUD_BEAT resets the soft beat count and fires a spike. The spike settles at master
     * brightness only when the section is SOFT and a mellow effect is active; otherwise it gets
     * end brightness 0. LOUD_SECTION stops the ambient loop, and SOFT_SECTION changes palette only
     * when coming from LOUD. QUIET_SECTION fades the lights out only if the loop was running.
     * Preferences are read on every event, so changes apply to the next event.
     */
    private void performSR1Event(SoundEventType eventType) {
        boolean sr2Enabled = prefs.getAutoChangeColors();
        AmbientType mellowEffect = prefs.getMellowEffect();
        ActiveEffectType activeEffect = prefs.getActiveEffect();

        if (eventType == SoundEventType.LOUD_BEAT) {
            softSectionBeatCount = 0;
            if (currentSection == SoundSectionType.SOFT && mellowEffect != AmbientType.NONE) {
                float brightMultiplier = application.getLightService().getMasterBrightness();
                playSpike(activeEffect, brightMultiplier);
            } else {
                playSpike(activeEffect, 0);
            }
        } else if (eventType == SoundEventType.LOUD_SECTION) {
            currentSection = SoundSectionType.LOUD;
            stopSoftSwirl();
            if (sr2Enabled) {
                changeColors(SoundSectionType.LOUD);
            }
        } else if (eventType == SoundEventType.SOFT_SECTION) {
            if (currentSection == SoundSectionType.LOUD && sr2Enabled) {
                changeColors(SoundSectionType.SOFT);
            }
            currentSection = SoundSectionType.SOFT;
        } else if (eventType == SoundEventType.QUIET_SECTION) {
            quietSectionBeatCount = 0;
            if (ambientRunning) {
                fadeLightsOff();
                if (sr2Enabled) {
                    changeColors(SoundSectionType.SOFT);
                }
            }
            currentSection = SoundSectionType.QUIET;
        } else if (eventType == SoundEventType.QUIET_BEAT && currentSection == SoundSectionType.QUIET) {
            // For example, with the limit at 16 and no loop running, the 17th quiet beat re-enters
            // this method as SOFT_SECTION. That makes currentSection SOFT, so later quiet beats
            // are ignored until a new QUIET_SECTION arrives.
            quietSectionBeatCount++;
            if (quietSectionBeatCount > quietSectionBeatLimit && !ambientRunning) {
                performSR1Event(SoundEventType.SOFT_SECTION);
                doSoftSwirl();
            }
        } else if (eventType == SoundEventType.SOFT_BEAT && currentSection == SoundSectionType.SOFT) {
            softSectionBeatCount++;
            if (softSectionBeatCount > softSectionBeatLimit && !ambientRunning) {
                if (sr2Enabled) {
                    changeColors(SoundSectionType.SOFT);
                }
                doSoftSwirl();
            }
        }
    }

    /**
     * The chosen palette comes from all saved palettes for RANDOM, from getLoudPalettes for LOUD,
     * and from getSoftPalettes for anything else. When more than one candidate exists, the random
     * pick is redrawn until it differs from the previous index for that kind. After the colors are
     * applied, both timers restart, which blocks the next change and pushes back the forced one.
     */
    private void changeColors(SoundSectionType section) {
        if (colorChangeTooSoon || !enabled) {
            return;
        }

        ActiveEffectsPlayer.clearRandomLightSet();
        Palette palette;

        if (section == SoundSectionType.RANDOM) {
            ArrayList<Palette> savedPalettes = prefs.getSavedPalettes();
            int r = 0;
            if (savedPalettes.size() > 1) {
                r = MBLightService.getRandom(0, savedPalettes.size() - 1);
                while (r == lastRandomIndex) {
                    r = MBLightService.getRandom(0, savedPalettes.size() - 1);
                }
                lastRandomIndex = r;
            } else {
                lastRandomIndex = 0;
            }
            palette = savedPalettes.get(lastRandomIndex);

        } else if (section == SoundSectionType.LOUD) {
            ArrayList<Palette> palettes = getLoudPalettes();
            int r = 0;
            if (palettes.size() > 1) {
                r = MBLightService.getRandom(0, palettes.size() - 1);
                while (r == lastLoudColor) {
                    r = MBLightService.getRandom(0, palettes.size() - 1);
                }
                lastLoudColor = r;
            } else {
                lastLoudColor = 0;
            }
            palette = palettes.get(lastLoudColor);
        } else {
            ArrayList<Palette> softPalettes = getSoftPalettes();
            int sr;
            if (softPalettes.size() > 1) {
                sr = MBLightService.getRandom(0, softPalettes.size() - 1);
                while (sr == lastSoftColor) {
                    sr = MBLightService.getRandom(0, softPalettes.size() - 1);
                }
                lastSoftColor = sr;
            } else {
                lastSoftColor = 0;
            }
            palette = softPalettes.get(lastSoftColor);
        }

        setVisualizerColors(palette.getColors());

        resetColorChangeTooSoonTimer();
        resetColorChangeTooLongTimer();
    }

    /**
     * Prefers palettes with three or more colors. If at most one qualifies, every non-empty saved
     * palette is appended to the list as well. For example, saved sizes {3, 1, 2} first give [A];
     * since that is not more than one, the result becomes [A, A, B, C].
     */
    private ArrayList<Palette> getLoudPalettes() {
        ArrayList<Palette> palettes = new ArrayList<>();

        ArrayList<Palette> savedPalettes = prefs.getSavedPalettes();
        for (Palette p : savedPalettes) {
            if (p.getColors().size() > 2) {
                palettes.add(p);
            }
        }
        if (palettes.size() > 1) {
            return palettes;
        }

        for (Palette p : savedPalettes) {
            if (p.getColors().size() >= 1) {
                palettes.add(p);
            }
        }
        palettes.size();
        return palettes;
    }

    /**
     * Same two-pass rule as getLoudPalettes, but the first pass keeps only single-color palettes.
     */
    private ArrayList<Palette> getSoftPalettes() {
        ArrayList<Palette> srPalettes = new ArrayList<>();

        ArrayList<Palette> savedPalettes = prefs.getSavedPalettes();
        for (Palette p : savedPalettes) {
            if (p.getColors().size() == 1) {
                srPalettes.add(p);
            }
        }
        if (srPalettes.size() > 1) {
            return srPalettes;
        }

        for (Palette p : savedPalettes) {
            if (p.getColors().size() >= 1) {
                srPalettes.add(p);
            }
        }
        srPalettes.size();
        return srPalettes;
    }

    /**
     * Synchronized on the controller, the same lock used by getRandomColorFromSelected and the
     * loop's stop check.
     */
    private synchronized void setVisualizerColors(ArrayList<HSBColor> colors) {
        Content.setVisualizerColors(colors);
        sendUpdatedColors(colors);
    }

    /**
     * The broadcast carries no extras, so its receivers must read the new colors from Content.
     */
    private void sendUpdatedColors(ArrayList<HSBColor> colors) {
        Intent intent = new Intent(context.getString(R.string.visualizercolorsupdated));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void colorChangeAllowed() {
        colorChangeTooSoon = false;
    }

    /**
     * Runs when the too-long timer fires. The timer is rescheduled only while auto-change is on
     * and the controller is enabled, so turning the preference off ends forced changes until
     * changeColors or enableController runs again.
     */
    private void forceColorChange() {
        if (prefs.getAutoChangeColors() && enabled) {
            if (currentSection == SoundSectionType.LOUD) {
                changeColors(SoundSectionType.LOUD);
            } else {
                changeColors(SoundSectionType.SOFT);
            }
            resetColorChangeTooLongTimer();
        }
    }

    /**
     * The flag is set before scheduling. Cancelling the old timer stops it from clearing the flag
     * before the new interval has passed.
     */
    private void resetColorChangeTooSoonTimer() {
        colorChangeTooSoon = true;

        if (colorChangeTooSoonTimer != null) {
            colorChangeTooSoonTimer.invalidate();
            colorChangeTooSoonTimer = null;
        }
        colorChangeTooSoonTimer = MBTimer.scheduledTimerWithTimeInterval(
                colorChangeTooSoonLimit, colorChangeAllowedRunnable, null, false);
    }

    /**
     * Restarting the countdown means a forced change comes only after a full interval with no
     * palette change.
     */
    private void resetColorChangeTooLongTimer() {
        if (colorChangeTooLongTimer != null) {
            colorChangeTooLongTimer.invalidate();
            colorChangeTooLongTimer = null;
        }
        colorChangeTooLongTimer = MBTimer.scheduledTimerWithTimeInterval(
                colorChangeTooLongLimit, forceColorChangeRunnable, null, false);
    }

    /**
     * Kept as fields so every reschedule reuses the same callback objects.
     */
    private final MBTimer.Runnable colorChangeAllowedRunnable = new MBTimer.Runnable() {
        @Override
        public void run(MBTimer timer, Object[] info) {
            colorChangeAllowed();
        }
    };

    private final MBTimer.Runnable forceColorChangeRunnable = new MBTimer.Runnable() {
        @Override
        public void run(MBTimer timer, Object[] info) {
            forceColorChange();
        }
    };

    private ArrayList<MBLight> getLightArray() {
        MBLightService ls = application.getLightService();
        return ls.getSortedLightArray(false);
    }

    //region Sound Reactive Lighting

    private void playSpike(ActiveEffectType effect, float endBrt) {
        // If PlayService will run entertainment effects, the active effect is mapped to one
        // visualizer effect sent with the current colors. Otherwise each light, in the order given
        // by getRandomLightSet, gets a random palette color and its own effect. Nanoleafs are
        // driven separately whenever no per-light effect ran, including the entertainment path.
        PlayService ps = application.getPlayService();
        MBLightService ls = application.getLightService();
        ArrayList<MBLight> lightArray = getLightArray();
        int numNanoleafsSelected = ls.getSelectedNanoleafs(false).size();
        boolean effectDone = false;

        if (ps.willPerformEntertainmentEffects()) {
            ArrayList<HSBColor> srColors = getColors();
            EffectType modEffect = EffectType.VisualizerFirework;
            if (effect == ActiveEffectType.FIREWORKS) {
                modEffect = EffectType.VisualizerFirework;
            } else if (effect == ActiveEffectType.FLASHES) {
                modEffect = EffectType.VisualizerFlash;
            } else if (effect == ActiveEffectType.SPLOTCHES) {
                modEffect = EffectType.VisualizerSplotch;
            } else if (effect == ActiveEffectType.PULSES) {
                modEffect = EffectType.VisualizerPulse;
            }else if (effect == ActiveEffectType.MIX) {
                // Thresholds 3 and 6 split MIX between firework, pulse and flash; this path uses
                // pulse where the per-light MIX uses splotch.
                int mr = MBLightService.getRandom(0,9);
                if (mr < 3) modEffect = EffectType.VisualizerFirework;
                else if (mr < 6) modEffect = EffectType.VisualizerPulse;
                else {
                    modEffect = EffectType.VisualizerFlash;
                }
            }
            ps.checkAndPerformEntertainmentEffect(
                    modEffect, srColors, false, null);

        } else {
            if (lightArray.size() > 0) {
                effectDone = true;
                int numLights = lightArray.size();
                ArrayList<Integer> randomArray = ActiveEffectsPlayer.getRandomLightSet(numLights);
                final float baseEndBrt = endBrt;
                for (int lightIndex : randomArray) {
                    HSBColor color = getRandomColorFromSelected();
                    // Indices outside the current light list are skipped.
                    if (lightIndex < numLights) {
                        // The end brightness is scaled per light from the unchanged base. For
                        // example, a base of 0.8 gives 0.32 for LIFX and 0.16 for other types.
                        endBrt = baseEndBrt * (lightArray.get(lightIndex).getType() == LightType.LIFX ? 0.4f : 0.2f);
                        if (effect == ActiveEffectType.FIREWORKS) {
                            ActiveEffectsPlayer.performFireworksEffect(ls, lightArray.get(lightIndex), color, endBrt);
                        } else if (effect == ActiveEffectType.SPLOTCHES) {
                            ActiveEffectsPlayer.performSplotchEffect(ls, lightArray.get(lightIndex), color, endBrt);
                        } else if (effect == ActiveEffectType.PULSES) {
                            ActiveEffectsPlayer.performPulseEffect(ls, lightArray.get(lightIndex), color, endBrt);
                        } else if (effect == ActiveEffectType.FLASHES) {
                            ActiveEffectsPlayer.performFlashEffect(ls, lightArray.get(lightIndex), color, endBrt);
                        } else if (effect == ActiveEffectType.MIX) {
                            int mr = MBLightService.getRandom(1,10);
                            if (mr < 4) ActiveEffectsPlayer.performFireworksEffect(ls, lightArray.get(lightIndex), color, endBrt);
                            else if (mr < 7) ActiveEffectsPlayer.performSplotchEffect(ls, lightArray.get(lightIndex), color, endBrt);
                            else {
                                ActiveEffectsPlayer.performFlashEffect(ls, lightArray.get(lightIndex), color, endBrt);
                            }
                        }
                    }
                }
            }
        }

        // This branch runs only when effectDone is false, so endBrt still holds the unscaled value
        // passed in.
        if (numNanoleafsSelected > 0 && !effectDone) {
            HSBColor color = getRandomColorFromSelected();
            if (effect == ActiveEffectType.FIREWORKS) {
                ActiveEffectsPlayer.performFireworksEffect(ls, null, color, endBrt);
            } else if (effect == ActiveEffectType.SPLOTCHES) {
                ActiveEffectsPlayer.performSplotchEffect(ls, null, color, endBrt);
            } else if (effect == ActiveEffectType.FLASHES) {
                ActiveEffectsPlayer.performFlashEffect(ls, null, color, endBrt);
            } else if (effect == ActiveEffectType.PULSES) {
                ActiveEffectsPlayer.performPulseEffect(ls, null, color, endBrt);
            } else if (effect == ActiveEffectType.MIX) {
                // The nanoleaf MIX draws from NanoleafController.getRandom(0,10), split at 3 and 6
                // into fireworks, pulse and flash.
                int mr = NanoleafController.getRandom(0,10);
                if (mr < 3) ActiveEffectsPlayer.performFireworksEffect(ls, null, color, endBrt);
                else if (mr < 6) ActiveEffectsPlayer.performPulseEffect(ls, null, color, endBrt);
                else ActiveEffectsPlayer.performFlashEffect(ls, null, color, endBrt);
            }
        }
    }

    /**
     * The stop flag is cleared before the start. If a loop thread has not yet seen an earlier
     * stop, it keeps running, and runSoundReactiveLoop then starts no second thread.
     */
    private void doSoftSwirl() {
        loopShouldStop = false;
        ambientRunning = true;
        runSoundReactiveLoop();
    }

    /**
     * Passes false, so PlayService also gets a Stop effect.
     */
    private void stopSoftSwirl() {
        ambientRunning = false;
        stopLoop(false);
    }

    /**
     * Stops the ambient loop and then turns the lights off. It uses the hue of the first
     * visualizer color, or the off color when there are none, with a 0.4 brightness multiplier.
     */
    private void fadeLightsOff() {
        stopSoftSwirl();

        ArrayList<MBLight> lightArray = getLightArray();
        ArrayList<HSBColor> colors = getColors();
        HSBColor color = HSBColor.getHsbOff();
        if (colors.size() > 0) {
            color = colors.get(0);
        }

        float brightMultiplier = 0.4f;
        MBLightService ls = application.getLightService();
        ls.setLightsOff(lightArray, color.hue, brightMultiplier, true);
    }

    /**
     * Consumed only while the mellow effect is NONE; with any other effect it stays set until the
     * loop next idles.
     */
    private boolean turnLightsOffNextIteration = false;

    public void setTurnLightsOffNextIteration() {
        turnLightsOffNextIteration = true;
    }

    /**
     * The check and set of loopRunning happen under the controller's lock, so repeated calls start
     * one thread. Each pass rereads the mellow effect. With NONE the thread only idles in 0.5
     * steps; otherwise it tries the entertainment effect first and falls back to direct light
     * commands. After the entertainment effect, the sleep is 1, 8 or 1; after direct commands it
     * is 2.0, 0.2 or 0.5 for swirl, wave and solid.
     */
    private void runSoundReactiveLoop() {
        final PlayService ps = application.getPlayService();

        synchronized (this) {
        if (!loopRunning) {
            loopRunning = true;
            Runnable loopTask = new Runnable() {
                public void run() {
                    while (true) {
                        synchronized (SoundReactiveController.this) {
                            if (loopShouldStop) {
                                loopRunning = false;
                                loopShouldStop = false;
                                break;
                            }
                        }
                        AmbientType mellowEffect = prefs.getMellowEffect();

                        if (mellowEffect == AmbientType.NONE) {
                            if (turnLightsOffNextIteration) {
                                fadeLightsOff();
                                turnLightsOffNextIteration = false;
                            }
                            ps.doFractionalSleep(0.5, 0);
                            continue;
                        }

                        EffectType modEffect = EffectType.Stop;
                        if (mellowEffect == AmbientType.SWIRL) {
                            modEffect = EffectType.VisualizerSwirl;
                        } else if (mellowEffect == AmbientType.WAVE) {
                            modEffect = EffectType.VisualizerWave;
                        } else if (mellowEffect == AmbientType.SOLID) {
                            modEffect = EffectType.VisualizerSolid;
                        }
                        ArrayList<HSBColor> colors = getColors();
                        // A single color is doubled for the wave effect.
                        if (colors.size() == 1 && modEffect == EffectType.VisualizerWave) {
                            colors.add(colors.get(0));
                        }

                        if (ps.checkAndPerformEntertainmentEffect(
                                modEffect, colors, true, null)) {
                            if (mellowEffect == AmbientType.SWIRL) {
                                ps.doFractionalSleep(1, 0);
                            } else if (mellowEffect == AmbientType.WAVE) {
                                ps.doFractionalSleep(8, 0);
                            } else if (mellowEffect == AmbientType.SOLID) {
                                ps.doFractionalSleep(1, 0);
                            }
                            continue;
                        }

                        if (mellowEffect == AmbientType.SWIRL) {
                            iterateSwirlLights();
                            ps.doFractionalSleep(2.0, 0);
                        } else if (mellowEffect == AmbientType.WAVE) {
                            iterateWaveLights();
                            ps.doFractionalSleep(0.2, 0);
                        } else if (mellowEffect == AmbientType.SOLID) {
                            makeSolid();
                            ps.doFractionalSleep(0.5, 0);
                        }
                    }
                }
            };
            new Thread(loopTask).start();
        }
        }
    }

    /**
     * Compared by reference, so makeSolid sends a command only when getColors yields a different
     * HSBColor object.
     */
    private HSBColor lastSolidColor = null;

    /**
     * Sets all sorted lights to the first visualizer color at multiplier 1.0 with a 0.25 fade,
     * falling back to the off color when the list is empty.
     */
    private void makeSolid() {
        MBLightService ls = application.getLightService();

        ArrayList<HSBColor> colors = getColors();
        if (colors.size() == 0) {
            colors.add(HSBColor.getHsbOff());
        }
        HSBColor color = getColors().get(0);
        if (color != lastSolidColor) {
            lastSolidColor = color;
            ArrayList<MBLight> lightArray = ls.getSortedLightArray(false);
            float fadeTime = 0.25f;
            ls.setLightsToColor(lightArray, color, 1.0f, fadeTime, true);
        }
    }

    /**
     * -1 until the first swirl step, then cycles 0 through 7; eight steps of 45 passed to
     * setSwirlLights make 360.
     */
    private int iteration = -1;

    private void iterateSwirlLights() {
        final PlayService ps = application.getPlayService();
        final float lightFadeTime = ps.estimateFadeTime(2);
        ArrayList<MBLight> lightArray = getLightArray();

        if (lightArray.size() > 0) {
            if (iteration < 0) {
                iteration = 0;
            } else {
                iteration++;
                if (iteration >= 8) {
                    iteration = 0;
                }
            }
            ArrayList<HSBColor> colors = getColors();
            float brightness = application.getLightService().getMasterBrightness();
            application.getLightService().setSwirlLights(
                    lightArray, iteration, 45, brightness, lightFadeTime, colors);
        }
    }

    private int upLightIndex = 0;
    private int downLightIndex = -1;
    private boolean firstTimeWave = true;

    /**
     * On the first call the down index starts at -(numLights+1)/2, truncated toward zero. Each
     * call turns off the light at upLightIndex and lights the one at downLightIndex, then moves
     * both on by one with wraparound. With 5 lights, up=0 and down=-3, so light 0 goes off on the
     * first call and comes back three calls later. A single light instead toggles off and on each
     * call, and every call ends with doSleep(1, 0).
     */
    private void iterateWaveLights() {
        final PlayService ps = application.getPlayService();
        final float lightFadeTime = ps.estimateFadeTime(1);
        ArrayList<MBLight> lightArray = getLightArray();

        if (lightArray.size() > 0) {
            int numLights = lightArray.size();

            if (firstTimeWave) {
                upLightIndex = 0;
                // A negative index matches no light, so the lit edge trails the dark one by about
                // half the lights.
                downLightIndex = (-1 * (numLights + 1) / 2);
                firstTimeWave = false;
            }

            for (int i = 0; i < numLights; i++) {
                HSBColor color = getRandomColorFromSelected();
                MBLightService ls = application.getLightService();
                if (numLights > 1) {
                    if (i == upLightIndex) {
                        ls.setLightOff(lightArray.get(i), color, lightFadeTime);
                    } else if (i == downLightIndex) {
                        float brightness = ls.getMasterBrightness();
                        ls.setLightToColor(lightArray.get(i), color, brightness, lightFadeTime);
                    }
                } else {
                    if (!singleBulbCycleToggle) {
                        ls.setLightOff(lightArray.get(0), color, lightFadeTime);
                    } else {
                        float brightness = ls.getMasterBrightness();
                        ls.setLightToColor(lightArray.get(0), color, brightness, lightFadeTime);
                    }
                    singleBulbCycleToggle = !singleBulbCycleToggle;
                }
            }
            downLightIndex++;
            if (downLightIndex >= numLights) {
                downLightIndex = 0;
            }
            upLightIndex++;
            if (upLightIndex >= numLights) {
                upLightIndex = 0;
            }
            ps.doSleep(1, 0);
        }
    }

    /**
     * Starts false, so the first wave step on a lone light turns it off.
     */
    private boolean singleBulbCycleToggle = false;

    @SuppressWarnings("unused")
    private void iterateSoftStrobe() {
        PlayService ps = application.getPlayService();
        float lightFadeTime = ps.estimateFadeTime(1);
        ArrayList<MBLight> lightArray = getLightArray();
        int numLights = lightArray.size();

        if (numLights > 0) {
            HSBColor color = getRandomColorFromSelected();
            MBLightService ls = application.getLightService();
            if (lightIndex >= numLights) {
                lightIndex = 0;
            }

            ls.setLightToColor(lightArray.get(lightIndex), color, 0f, lightFadeTime);
            ps.doSleep(1, 0);
            if (loopShouldStop) return;
            float brightness = ls.getMasterBrightness();
            ls.setLightToColor(lightArray.get(lightIndex), color, brightness, 0);
            if (numLights == 1) {
                ps.doSleep(1, 0);
            }

            lightIndex++;
            if (lightIndex >= numLights) {
                lightIndex = 0;
            }
        }
    }

    private int lightIndex = 0;

    /**
     * Picks one visualizer color uniformly at random, or the off color when there are none.
     */
    private synchronized HSBColor getRandomColorFromSelected() {
        ArrayList<HSBColor> srColors = getColors();
        int numColors = srColors.size();
        if (numColors > 0) {
            return srColors.get(MBLightService.getRandom(0, numColors - 1));
        }
        return HSBColor.getHsbOff();
    }

    /**
     * Read fresh on every call, so a palette chosen by changeColors reaches the next spike or loop
     * iteration without any further step.
     */
    private ArrayList<HSBColor> getColors() {
        return Content.getVisualizerColors();
    }

    //endregion
}
