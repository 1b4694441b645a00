/*
 * Plays light effects drawn from a set of playlists one after another on a background worker
 * thread. Each chosen effect is handed to the loop method for its type in SceneMakerEffectLoops,
 * and other parts of the app learn what is playing through local broadcasts. runInstructions
 * stores the SceneMakerParameters and starts the worker unless one is already running. The worker
 * repeatedly asks determineNextEffect for an effect, handles playlist wrap-around and hand-off,
 * then calls runEffect and picks again only after that returns. Callers steer playback through
 * fields the worker reads at each pick: requestNextEffect, setPaused, setShuffle, and stop(),
 * which clears the parameters so the worker exits. Each effect played is also logged to Firebase
 * Analytics on its own short-lived thread.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;

import java.util.ArrayList;

/**
 * Fields are written by caller threads and read by the single worker thread without locks. The
 * exceptions are the thread start in runSceneMakerLoop and the worker's exit checks, which
 * synchronize on this instance.
 */
class SceneMakerPlayer {
    /**
     * Used to resolve broadcast action and extra names from string resources and to reach
     * LocalBroadcastManager.
     */
    private Context context;

    /**
     * Log tag for the XLog line in recordAnalyticsEvent.
     */
    private static final String TAG = "SceneMakerPlayer";

    /**
     * Created on first use by loops(); holds the per-type effect loop methods that runEffect
     * dispatches to.
     */
    private SceneMakerEffectLoops loops;

    /**
     * Set by runInstructions and cleared by stop(). The worker treats null as the signal to wind
     * down, and hasInstructions reports whether it is set.
     */
    private SceneMakerParameters parameters;
    /**
     * Read for the auto-play switch in determineNextEffect and for the tempo recorded in
     * analytics.
     */
    private LightDJSharedPreferences prefs;

    /**
     * When true, the next pick ignores pause and auto-play-off and moves on to another effect. It
     * is reset to false once the pick gets past that hold check.
     */
    private boolean nextEffectForced = false;

    /**
     * Position of the playing effect within its playlist; currentPlaylistIndex below indexes
     * parameters' playlist list. -1 means no position, which makes the sequential pick start at
     * playlist 0, effect 0. stop() resets both.
     */
    private int currentEffectIndex = -1;
    private int currentPlaylistIndex = -1;

    /**
     * Only consulted when the next effect is picked. While true, each pick returns the current
     * effect again unless a forced change is requested.
     */
    private boolean paused = false;
    /**
     * When true, determineNextEffect tries a random playlist and effect before sequential order.
     */
    private boolean shuffleMode = false;

    /**
     * True while a worker is in its loop. runSceneMakerLoop checks it so a second call does not
     * start another thread, and the worker sets it false under the instance lock just before
     * leaving.
     */
    private boolean loopRunning = false;
    /**
     * Condition of the worker's while loop. It is set when the worker leaves because parameters is
     * null, then reset to false on the way out and again at each new start.
     */
    private boolean loopShouldStop = false;

    /**
     * Effect the worker is running now, or null. The sequential walk finds the current position by
     * matching this object with isEqualWithInstance.
     */
    private Effect currentEffect;
    /**
     * One-shot request consumed by the next pick. It is matched against every playlist by
     * isEqualWithInstance and cleared whether or not a playable match is found.
     */
    private Effect nextEffectRequest;

    private final LightDJApplication application;

    /**
     * Playlist being played. It is updated both inside determineNextEffect and by the worker after
     * a playlist end is crossed, and cleared by stop().
     */
    private SMPlaylist currentPlaylist;

    /**
     * ctx must be the LightDJApplication instance itself. It is cast to that type, so any other
     * Context throws ClassCastException.
     */
    SceneMakerPlayer(Context ctx) {
        this.context = ctx;
        this.application = (LightDJApplication) ctx;
        this.prefs = LightDJSharedPreferences.getInstance(this.context);
    }


    /**
     * Creates the loops holder on the first call, so no SceneMakerEffectLoops is built until an
     * effect runs; later calls return the same instance.
     */
    private SceneMakerEffectLoops loops() {
        if (this.loops == null) {
            this.loops = new SceneMakerEffectLoops();
        }

        return this.loops;
    }

    /**
     * Merges playlists from the studio into the ones being played. When postingToStudio is true,
     * the given list replaces the stored playlist list. Otherwise only the effect lists of
     * playlists we already hold are refreshed, matched with equals: incoming playlists with no
     * match are not added, and ours with no match stay as they are. Both branches dereference
     * parameters, so this must follow runInstructions and not come after stop().
     */
    public void updatePlaylistsOnZone(ArrayList<SMPlaylist> playlists, boolean postingToStudio) {
        if (postingToStudio) {
            this.parameters.setPlaylists(playlists);
        } else {
            // Update current parameters with any post-edits to downloads
            // from studio. We need to reference old objects so they don't
            // disturb the current effect, which is running a different object
            // instance.
            for (SMPlaylist ourPlaylist: this.parameters.getPlaylists()) {
                for (SMPlaylist theirPlaylist : playlists) {
                    // The first incoming playlist that equals ours is merged, and the break ends
                    // the inner search for that playlist.
                    if (ourPlaylist.equals(theirPlaylist)) {
                        if (!ourPlaylist.getInstance().equals(theirPlaylist.getInstance())) {
                            // If playlist instance is different, it's a new playlist
                            // pulled down from studio, so no current object will
                            // affect it, so don't bother attaching old objects.
                            ArrayList<Effect> noCurEffects = new ArrayList<Effect>();
                            theirPlaylist.getEffects().forEach(curEffect -> {
                                noCurEffects.add(curEffect.copyObject(false));
                            });
                            ourPlaylist.setEffects(noCurEffects);
                            break;
                        } else {
                            // Same instance: the incoming effect list is passed to our playlist as
                            // it is, without going through copyObject.
                            ourPlaylist.setEffects(theirPlaylist.getEffects());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the new parameters, then starts the worker if none is running. A running worker uses
     * the new parameters at its next pick, and the effect already playing is not interrupted by
     * this call.
     */
    void runInstructions(SceneMakerParameters parameters) {
        this.parameters = parameters;

        this.runSceneMakerLoop();
    }

    /**
     * Ends playback from any thread. requestSkip asks the running effect to end, and the null
     * parameters make the worker exit at its next check instead of picking again. The worker also
     * calls this itself when playback ends on its own. This method does not stop Nanoleaf or Hue
     * entertainment effects.
     */
    public void stop() {
        this.parameters = null;
        this.nextEffectRequest = null;
        this.nextEffectForced = false;
        if (this.currentEffect != null) {
            // The skip request has to go out before currentEffect is cleared, because the
            // reference is gone afterwards.
            this.currentEffect.requestSkip();
        }
        // Back to -1 so the next run starts from the first effect of the first playlist.
        this.currentEffectIndex = -1;
        this.currentEffect = null;
        this.currentPlaylistIndex = -1;
        this.currentPlaylist = null;
    }

    public boolean isInShuffleMode() {
        return this.shuffleMode;
    }

    /**
     * Takes effect at the next pick; the running effect keeps playing.
     */
    public void setShuffle(boolean shuffle) {
        this.shuffleMode = shuffle;
    }

    /**
     * True from runInstructions until stop(), whether stop() was called by a caller or by the
     * worker when playback ended.
     */
    public boolean hasInstructions() {
        return this.parameters != null;
    }

    /**
     * Setting this does not pause the running effect. While it is true, each pick returns the
     * current effect again unless the change is forced.
     */
    void setPaused(boolean paused) {
        this.paused = paused;
    }

    boolean isPaused() {
        return this.paused;
    }

    /**
     * Written by the worker thread. It is null before the first pick and after stop().
     */
    Effect getCurrentEffect() {
        return this.currentEffect;
    }

    /**
     * Skips to whatever the normal pick chooses next. With forcePlayImmediately true, that pick
     * bypasses pause and auto-play-off. With false, a paused or auto-play-off player picks the
     * current effect again, so it restarts.
     */
    boolean requestNextEffect(boolean forcePlayImmediately) {
        return requestNextEffect(null, forcePlayImmediately);
    }

    /**
     * Asks for a specific effect next. The request is looked up before the pause check, so it
     * plays even while paused, provided it is in a playlist and canPlayEffect accepts it.
     */
    boolean requestNextEffect(Effect effect) {
        return requestNextEffect(effect, false);
    }

    /**
     * Stores the request for the worker. If an effect is running, it asks that effect to skip and
     * raises PlayService.abortCurrentActivity, which the worker clears at its next pick. Returns
     * false when nothing is playing; the request still stays stored for the next pick, if one
     * comes.
     */
    private boolean requestNextEffect(Effect effect, boolean forcePlayImmediately) {
        this.nextEffectRequest = effect;
        this.nextEffectForced = forcePlayImmediately;
        if (this.currentEffect != null) {
            this.currentEffect.requestSkip();
            PlayService.abortCurrentActivity = true;
            return true;
        }
        return false;
    }

    /**
     * Broadcasts the effect as now playing, then runs the loop method for its type on the calling
     * thread. The worker picks again only after that call returns. With null parameters, for
     * example when stop() ran during the pick, only the status broadcast happens. A type with no
     * case below runs nothing and returns at once.
     */
    private void runEffect(Effect effect, final SceneMakerParameters parameters) {
        this.statusUpdated(effect);

        final MBLightService lightService = this.application.getLightService();
        final PlayService playService = this.application.getPlayService();

        if (parameters != null) {
            EffectType type = effect.getType();

            switch (type) {
                case Blackout:
                    loops().runBlackoutLoop(lightService, playService, parameters, effect);
                    break;
                case Glow:
                    loops().runGlowEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Split:
                    loops().runSplitEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Drip:
                    loops().runDripEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Fireworks:
                    loops().runFireworksEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Flip:
                    loops().runFlipEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Blur:
                    loops().runBlurEffectLoop(lightService, playService, parameters, effect);
                    break;
                case PartyStrobe:
                    loops().runPartyStrobeEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Swirl:
                    loops().runSwirlEffectLoop(lightService, playService, parameters, effect);
                    break;
                case StrobeCycle:
                    // A palette selects the multicolor cycle strobe loop; without one, the plain
                    // cycle strobe loop runs.
                    if (effect.getPalette() != null) {
                        loops().runMulticolorCycleStrobeEffectLoop(lightService, playService, parameters, effect);
                    } else {
                        loops().runCycleStrobeEffectLoop(lightService, playService, parameters, effect);
                    }
                    break;
                case GrowCycle:
                    loops().runGrowCycleEffectLoop(lightService, playService, parameters, effect);
                    break;
                case FadeCycle:
                    loops().runFadeCycleEffectLoop(lightService, playService, parameters, effect);
                    break;
                case BigRoomMix:
                    loops().runBigRoomMixEffectLoop(lightService, playService, parameters, effect);
                    break;
                case QuickFlash:
                    loops().runQuickFlashEffectLoop(lightService, playService, parameters, effect);
                    break;
                case CrossFade:
                    loops().runCrossFadeEffectLoop(lightService, playService, parameters, effect);
                    break;
                case GrooveWave:
                    loops().runWaveEffectLoop(lightService, playService, parameters, effect);
                    break;
                case FillCycle:
                    loops().runFillCycleEffectLoop(lightService, playService, parameters, effect);
                    break;
                case SoftStrobe:
                    loops().runSoftStrobeEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Ascent:
                    loops().runAscentEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Impact:
                    loops().runImpactEffectLoop(lightService, playService, parameters, effect);
                    break;
                case DoubleWave:
                    loops().runDoubleWaveEffectLoop(lightService, playService, parameters, effect);
                    break;
                case DoubleFill:
                    loops().runDoubleFillEffectLoop(lightService, playService, parameters, effect);
                    break;
                case Vortex:
                    loops().runVortexEffectLoopV2(lightService, playService, parameters, effect);
                    break;
                case Swagger:
                    loops().runGradientSwaggerLoop(lightService, playService, parameters, effect);
                    break;
                case America:
                    loops().runAmericaLoop(lightService, playService, parameters, effect);
                    break;
                case Explode:
                    loops().runExplodeLoop(lightService, playService, parameters, effect);
                    break;
                case FrontBack:
                    loops().runFrontBackLoop(lightService, playService, parameters, effect);
                    break;
                case TriPulse:
                    loops().run3PulseLoop(lightService, playService, parameters, effect);
                    break;
                case Circuit:
                    loops().runCircuitLoop(lightService, playService, parameters, effect);
                    break;
                case Cauldron:
                    loops().runCauldronLoop(lightService, playService, parameters, effect);
                    break;
                case Highlight:
                    loops().runHighlightLoop(lightService, playService, parameters, effect);
                    break;
                case Lightning:
                    loops().runLightningLoop(lightService, playService, parameters, effect);
                    break;
                case Sketch:
                    loops().runSketchLoop(lightService, playService, parameters, effect);
                    break;
                case ScatterStrobe:
                    loops().runScatterStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case DoSiDo:
                    loops().runDoSiDoLoop(lightService, playService, parameters, effect);
                    break;
                case DoubleDrip:
                    loops().runDoubleDripLoop(lightService, playService, parameters, effect);
                    break;
                case Confetti:
                    loops().runConfettiLoop(lightService, playService, parameters, effect);
                    break;
                case Blooms:
                    loops().runBloomsLoop(lightService, playService, parameters, effect);
                    break;
                case BeatWave:
                    loops().runBeatWaveLoop(lightService, playService, parameters, effect);
                    break;
                case Rotation:
                    loops().runRotationLoop(lightService, playService, parameters, effect);
                    break;
                case Trance:
                    loops().runTranceLoop(lightService, playService, parameters, effect);
                    break;
                case House:
                    loops().runHouseLoop(lightService, playService, parameters, effect);
                    break;
                case Electro:
                    loops().runElectroLoop(lightService, playService, parameters, effect);
                    break;
                case Techno:
                    loops().runTechnoLoop(lightService, playService, parameters, effect);
                    break;
                case Dubstep:
                    loops().runDubstepLoop(lightService, playService, parameters, effect);
                    break;
                case DrumAndBass:
                    loops().runDAndBLoop(lightService, playService, parameters, effect);
                    break;
                case Zin:
                    loops().runZinLoop(lightService, playService, parameters, effect);
                    break;
                case Zout:
                    loops().runZoutLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteStrobe:
                    loops().runPaletteStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteTrail:
                    loops().runPaletteTrailLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteFill:
                    loops().runPaletteFillLoop(lightService, playService, parameters, effect);
                    break;
                case BLStrobeCycle:
                    loops().runBLStrobeCycleLoop(lightService, playService, parameters, effect);
                    break;
                case BLGrowCycle:
                    loops().runBLGrowCycleLoop(lightService, playService, parameters, effect);
                    break;
                case BLFadeCycle:
                    loops().runBLFadeCycleLoop(lightService, playService, parameters, effect);
                    break;
                case ScatterFill:
                    loops().runScatterFillLoop(lightService, playService, parameters, effect);
                    break;
                case ScatterFade:
                    loops().runScatterFadeLoop(lightService, playService, parameters, effect);
                    break;
                case ScatterGrow:
                    loops().runScatterGrowLoop(lightService, playService, parameters, effect);
                    break;
                case BLScatterFade:
                    loops().runBLScatterFadeLoop(lightService, playService, parameters, effect);
                    break;
                case BLScatterStrobe:
                    loops().runBLScatterStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case BLScatterGrow:
                    loops().runBLScatterGrowLoop(lightService, playService, parameters, effect);
                    break;
                case DubstepStrobe:
                    loops().runDubstepStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case DAndBStrobe:
                    loops().runDAndBStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case HouseStrobe:
                    loops().runHouseStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case ElectroStrobe:
                    loops().runElectroStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case TechnoStrobe:
                    loops().runTechnoStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case TrueStrobe:
                    loops().runTrueStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case Rivers:
                    loops().runRiversLoop(lightService, playService, parameters, effect);
                    break;
                case Rainfall:
                    loops().runRainfallLoop(lightService, playService, parameters, effect);
                    break;
                case Pong:
                    loops().runPongLoop(lightService, playService, parameters, effect);
                    break;
                case Scan:
                    loops().runScanLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteTrueStrobe:
                    loops().runPaletteTrueStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteDrip:
                    loops().runPaletteDripLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteGlow:
                    loops().runPaletteGlowLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteFlare:
                    loops().runPaletteFlareLoop(lightService, playService, parameters, effect);
                    break;
                // Snake and SnakeFill share one loop, and the last argument is true only for
                // SnakeFill.
                case Snake:
                    loops().runSnakeLoop(lightService, playService, parameters, effect, false);
                    break;
                case SnakeFill:
                    loops().runSnakeLoop(lightService, playService, parameters, effect, true);
                    break;
                case ThreeStageStrobe:
                    loops().runThreeStageStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageFade:
                    loops().runThreeStageFadeLoop(lightService, playService, parameters, effect);
                    break;
                case FiveStageStrobe:
                    loops().runFiveStageStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case FiveStageFade:
                    loops().runFiveStageFadeLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageFlare:
                    loops().runThreeStageFlareLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageGlow:
                    loops().runThreeStageGlowLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageFill:
                    loops().runThreeStageFillLoop(lightService, playService, parameters, effect);
                    break;
                case FiveStageFlare:
                    loops().runFiveStageFlareLoop(lightService, playService, parameters, effect);
                    break;
                case FiveStageGlow:
                    loops().runFiveStageGlowLoop(lightService, playService, parameters, effect);
                    break;
                case FiveStageFill:
                    loops().runFiveStageFillLoop(lightService, playService, parameters, effect);
                    break;
                case PalettePartyStrobe:
                    loops().runPalettePartyStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case FillFromInside:
                    loops().runFillFromInsideLoop(lightService, playService, parameters, effect);
                    break;
                case FillFromOutside:
                    loops().runFillFromOutsideLoop(lightService, playService, parameters, effect);
                    break;
                case PaletteSplit:
                    loops().runPaletteSplitLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageStrobeMod:
                    loops().runThreeStageStrobeModLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageFadeMod:
                    loops().runThreeStageFadeModLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStageFlareMod:
                    loops().runThreeStageFlareModLoop(lightService, playService, parameters, effect);
                    break;
                case DoubleFillStrobe:
                    loops().runDoubleFillStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case RotatingHalfs:
                    loops().runRotatingHalfsLoop(lightService, playService, parameters, effect);
                    break;
                // Each studio pulse type maps to one RecordedEffectType note. The Multi types pass
                // the same note with true as the last argument.
                case SMStudioN1Pulse:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE1, false);
                    break;
                case SMStudioN2Pulse:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE2, false);
                    break;
                case SMStudioN3Pulse:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE3, false);
                    break;
                case SMStudioN4Pulse:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE4, false);
                    break;
                case SMStudioN5Pulse:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE5, false);
                    break;
                case SMStudioN2PulseMulti:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE2, true);
                    break;
                case SMStudioN3PulseMulti:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE3, true);
                    break;
                case SMStudioN4PulseMulti:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE4, true);
                    break;
                case SMStudioN5PulseMulti:
                    loops().runSMStudioLightLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE5, true);
                    break;
                // The studio fill types map to notes the same way, through a separate loop with no
                // multi flag.
                case SMStudioN1Fill:
                    loops().runSMStudioFillLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE1);
                    break;
                case SMStudioN2Fill:
                    loops().runSMStudioFillLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE2);
                    break;
                case SMStudioN3Fill:
                    loops().runSMStudioFillLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE3);
                    break;
                case SMStudioN4Fill:
                    loops().runSMStudioFillLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE4);
                    break;
                case SMStudioN5Fill:
                    loops().runSMStudioFillLoop(lightService, playService, parameters, effect, RecordedEffectType.NOTE5);
                    break;
                case TwoCorners:
                    loops().runTwoCornersLoop(lightService, playService, parameters, effect);
                    break;
                case NorthernLights:
                    loops().runNorthernLightsLoop(lightService, playService, parameters, effect);
                    break;
                case Perlin:
                    loops().runPerlinLoop(lightService, playService, parameters, effect);
                    break;
                case Popcorn:
                    loops().runPopcornLoop(lightService, playService, parameters, effect);
                    break;
                case DoubleStrobeCycle:
                    loops().runDoubleStrobeCycleLoop(lightService, playService, parameters, effect);
                    break;
                case DoubleScatterStrobe:
                    loops().runDoubleScatterStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case BrtSinStrobe:
                    loops().runBrtSinStrobeLoop(lightService, playService, parameters, effect);
                    break;
                case BrtSinScatter:
                    loops().runBrtSinScatterLoop(lightService, playService, parameters, effect);
                    break;
                case ThreeStrobeAndFade:
                    loops().runThreeStrobeAndFadeLoop(lightService, playService, parameters, effect);
                    break;
                case Beacon:
                    loops().runBeaconLoop(lightService, playService, parameters, effect);
                    break;
                case FlareAndBreak:
                    loops().runFlareAndBreakLoop(lightService, playService, parameters, effect);
                    break;
            }
        }
    }

    /**
     * Synchronized with the worker's exit checks. A worker about to leave either sees parameters
     * set by runInstructions and keeps going, or sets loopRunning false before this method can
     * test it, in which case a new thread is started. Either way, at most one worker is looping
     * and new instructions are not left unread.
     */
    private synchronized void runSceneMakerLoop() {
        if (!this.loopRunning) {
            this.loopRunning = true;
            // Cleared before the thread starts so a leftover true cannot end the new loop at once.
            this.loopShouldStop = false;
            Runnable runnable = new Runnable() {
                // The light service is read once, when the runnable is built, and every pass of
                // this thread uses that same reference.
                final MBLightService ls = SceneMakerPlayer.this.application.getLightService();

                @Override
                public void run() {
                    SceneMakerParameters parameters;
                    Effect nextEffect;

                    // Each pass picks one effect and runs it to completion. The thread leaves
                    // through the breaks below once parameters is found null under the lock.
                    while (!SceneMakerPlayer.this.loopShouldStop) {
                        SceneMakerPlayer.this.loopRunning = true;
                        // Read into a local once per pass, so the pick works on one set of
                        // playlists even if stop() or runInstructions replaces the field
                        // meanwhile.
                        parameters = SceneMakerPlayer.this.parameters;
                        if (parameters != null) {
                            // requestNextEffect raises this flag to interrupt the running effect;
                            // clearing it before each pick keeps it from carrying over to the next
                            // effect.
                            PlayService.abortCurrentActivity = false;
                            // A null result means nothing can play (see determineNextEffect) and
                            // is handled by the last else branch of this block.
                            SceneMakerPlayer.NextEffectResult nextEffectResult = SceneMakerPlayer.this.determineNextEffect(parameters);

                            if (nextEffectResult != null) {
                                nextEffect = nextEffectResult.getEffect();

                                SMPlaylist restartedPlaylist = nextEffectResult.getRestartedPlaylist();
                                SMPlaylist newPlaylist = nextEffectResult.getNewPlaylist();

                                boolean playlistRestarted = (restartedPlaylist != null);
                                boolean sheetLooped = nextEffectResult.getSheetLooped();

                                if (playlistRestarted && restartedPlaylist != null) {
                                    // If there's no new playlist, the playlist restarted on its own,
                                    // meaning we should do all the cleanup below. Otherwise the new
                                    // playlist will be taking care of the loop paramters.
                                    SceneMakerPlayer.this.currentPlaylist = restartedPlaylist;
                                    // Same playlist starting over by instance. This includes the
                                    // case where the walk went all the way round and came back to
                                    // the current effect.
                                    if (sheetLooped || restartedPlaylist.isEqualWithInstance(newPlaylist)) {
                                        SMPlaylistOptions playlistOptions = restartedPlaylist.getOptions();

                                        // With the loop option on, listeners are told the playlist
                                        // looped. With it off, playback ends after the last effect
                                        // even though the pick already returned the first one.
                                        // Example: a single playlist of three effects with loop
                                        // off stops after the third.
                                        if (sheetLooped || playlistOptions.getLoop()) {
                                            SceneMakerPlayer.this.playlistLooped(playlistOptions);
                                        } else {
                                            // Ending turns off Nanoleaf and Hue entertainment
                                            // effects, clears the player through stop() and
                                            // broadcasts -1 as the playing id.
                                            ls.getNanoleafConnectionManager().stopAllNanoleafEffects();
                                            ls.getHueController().stopAllEntertainmentEffects();
                                            SceneMakerPlayer.this.stop();
                                            SceneMakerPlayer.this.statusUpdated(null);

                                            if (!sheetLooped) {
                                                // Checked under the lock shared with
                                                // runSceneMakerLoop. New parameters set after stop()
                                                // either keep this thread going or find loopRunning
                                                // false and start a new thread.
                                                synchronized (SceneMakerPlayer.this) {
                                                    if (SceneMakerPlayer.this.parameters == null) {
                                                        SceneMakerPlayer.this.loopRunning = false;
                                                        break;
                                                    }
                                                }
                                                // New instructions arrived: pick again from them.
                                                continue;
                                            }
                                        }
                                    } else if (newPlaylist != null && newPlaylist.getEffects().size() > 1) {
                                        // Reached when the pick moved into a different playlist
                                        // holding more than one effect; a one-effect playlist
                                        // skips this block.
                                        SceneMakerPlayer.this.currentPlaylist = newPlaylist;
                                        // The options read here belong to restartedPlaylist, the
                                        // playlist that just finished, not to newPlaylist.
                                        SMPlaylistOptions playlistOptions = restartedPlaylist.getOptions();

                                        // For now, these are the only loop parameters we worry about.
                                        if (playlistOptions.getRandomizePalette() ||
                                                playlistOptions.getRandomizeInitialPalette() ||
                                                playlistOptions.getInitialPalette() != null) {
                                            // Beware, this could do weird stuff. The basic idea here is this:
                                            // We just started a new sheet that is different than the playlist.
                                            // There are palette parameters that should be applied to the playlist,
                                            // so apply said params to the newly cut sheet.
                                            SceneMakerPlayer.this.newPlaylistStarted(playlistOptions);
                                        }
                                    }
                                }

                                if (nextEffect != null) {
                                    // Clears any skip left on this object so it does not carry
                                    // over when the same effect is picked again, as happens while
                                    // paused.
                                    nextEffect.clearSkip();

                                    // Only a change of effect instance stops Nanoleaf effects and
                                    // asks PlayService for a state refresh; replaying the same
                                    // effect skips both.
                                    if (!nextEffect.isEqualWithInstance(SceneMakerPlayer.this.currentEffect)) {
                                        ls.getNanoleafConnectionManager().stopAllNanoleafEffects();
                                        PlayService.requestOnStateRefresh();
                                    }

                                    // Set before runEffect so getCurrentEffect and
                                    // requestNextEffect see this effect while it runs.
                                    SceneMakerPlayer.this.currentEffect = nextEffect;
                                    // Passes the field, not the local, so if stop() ran during the
                                    // pick, runEffect only broadcasts status.
                                    SceneMakerPlayer.this.runEffect(nextEffect, SceneMakerPlayer.this.parameters);
                                    // Logged only after runEffect has returned.
                                    SceneMakerPlayer.this.recordAnalyticsEvent(ls, nextEffect);
                                } else {
                                    // No playable effect: playback ends. stop() clears parameters,
                                    // so the thread exits here unless new instructions arrive first.
                                    ls.getNanoleafConnectionManager().stopAllNanoleafEffects();
                                    ls.getHueController().stopAllEntertainmentEffects();

                                    SceneMakerPlayer.this.stop();
                                    SceneMakerPlayer.this.statusUpdated(null);
                                    // Same lock-guarded exit check as after a non-looping playlist
                                    // ends.
                                    synchronized (SceneMakerPlayer.this) {
                                        if (SceneMakerPlayer.this.parameters == null) {
                                            SceneMakerPlayer.this.loopRunning = false;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (ls != null) {
                                    ls.getNanoleafConnectionManager().stopAllNanoleafEffects();
                                    ls.getHueController().stopAllEntertainmentEffects();
                                }

                                SceneMakerPlayer.this.stop();
                                SceneMakerPlayer.this.statusUpdated(null);
                                // Same lock-guarded exit check: the thread keeps looping only if
                                // runInstructions set new parameters after this stop().
                                synchronized (SceneMakerPlayer.this) {
                                    if (SceneMakerPlayer.this.parameters == null) {
                                        SceneMakerPlayer.this.loopRunning = false;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // This is the only normal way out of the while loop apart from the
                            // breaks above. It is reached after stop() or before any instructions
                            // are given.
                            synchronized (SceneMakerPlayer.this) {
                                if (SceneMakerPlayer.this.parameters == null) {
                                    SceneMakerPlayer.this.loopRunning = false;
                                    SceneMakerPlayer.this.loopShouldStop = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Reset after the loop so the flag does not linger; runSceneMakerLoop clears
                    // it again on each start.
                    SceneMakerPlayer.this.loopShouldStop = false;
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Logs one Firebase Analytics event per played effect. The event is built and sent on a new
     * thread so the worker is not held up. The name is SM plus the effect name with every
     * character outside A–Z, a–z and 0–9 removed, then cut to 40 characters; an effect named Fill
     * Cycle gives SMFillCycle.
     */
    private void recordAnalyticsEvent(MBLightService ls, final Effect effect) {
        String effectName = effect.getEffectName();
        XLog.tag(TAG).v("Recording analytics event: " + effectName);
        Runnable runnable = () -> {
            String eventName = ("SM" + effectName).replaceAll("[^a-zA-Z0-9]", "");
            // Firebase Analytics accepts event names of at most 40 characters, and the SM prefix
            // keeps the name starting with a letter.
            if (eventName.length() > 40) {
                eventName = eventName.substring(0, 40);
            }

            // Tempo comes from preferences when this thread runs, not from the moment the effect
            // started.
            String effectBPM = String.valueOf(this.prefs.getTempoBPM());
            String beatCount = String.valueOf(effect.getBeatCount());

            String hardwareType = ls.getHardwareStringAndSetLightCountStrings();
            int hueCount = ls.getHueCountForFirebaseEvent();
            int hueEntCount = ls.getHueEntCountForFirebaseEvent();
            int lifxCount = ls.getLifxCountForFirebaseEvent();
            int nanoCount = ls.getNanoleafCountForFirebaseEvent();

            Bundle effectBundle = new Bundle();

            effectBundle.putString("tempo", effectBPM);
            effectBundle.putString("beatCount", beatCount);
            effectBundle.putString("hardwareType", hardwareType);
            // The sum of the four counts. For example, 2 Hue, 0 hueEnt, 1 LIFX and 3 Nanoleaf give
            // 6.
            effectBundle.putString("allLightCount", String.valueOf(hueCount + hueEntCount + lifxCount + nanoCount));

            // Each count key is added only when its count is above zero, while the matching Active
            // key is always present as true or false.
            if (hueCount > 0) {
                effectBundle.putString("hueCount", String.valueOf(hueCount));
                effectBundle.putString("hueActive", "true");
            } else {
                effectBundle.putString("hueActive", "false");
            }

            if (hueEntCount > 0) {
                effectBundle.putString("hueEntCount", String.valueOf(hueEntCount));
                effectBundle.putString("hueEntActive", "true");
            } else {
                effectBundle.putString("hueEntActive", "false");
            }

            if (lifxCount > 0) {
                effectBundle.putString("lifxCount", String.valueOf(lifxCount));
                effectBundle.putString("lifxActive", "true");
            } else {
                effectBundle.putString("lifxActive", "false");
            }

            if (nanoCount > 0) {
                effectBundle.putString("nanoleafCount", String.valueOf(nanoCount));
                effectBundle.putString("nanoleafActive", "true");
            } else {
                effectBundle.putString("nanoleafActive", "false");
            }


            LightDJApplication.mFirebaseAnalytics.logEvent(eventName, effectBundle);
        };
        new Thread(runnable).start();
    }

    /**
     * Picks the next effect by trying these rules in order: a pending specific request, holding
     * the current effect while paused or with auto-play off, a random pick in shuffle mode, then
     * the next playable effect in sequence. It updates the position fields as it goes. The result
     * also reports any playlist ends crossed, which the worker uses for looping and hand-off.
     * Returns null, and nulls currentEffect, when there is no light service, when there are no
     * playlists and nothing is held, or when a start from the top finds the first effect missing
     * or not playable.
     */
    private NextEffectResult determineNextEffect(SceneMakerParameters parameters) {
        NextEffectResult ret = null;
        ArrayList<SMPlaylist> playlists = parameters.getPlaylists();
        final int n = playlists.size();

        final MBLightService lightService = this.application.getLightService();
        if (lightService != null) {
            // A request is looked up in every playlist by instance; the first playable match moves
            // the position there.
            if (this.nextEffectRequest != null && n > 0) {
                // Requesting a specific effect to play next
                for (int i = 0; i != n; ++i) {
                    SMPlaylist playlist = playlists.get(i);
                    ArrayList<Effect> effects = playlist.getEffects();
                    int m = effects.size();
                    for (int j = 0; j != m; ++j) {
                        Effect effect = effects.get(j);
                        if (this.nextEffectRequest.isEqualWithInstance(effect)) {
                            if (lightService.canPlayEffect(effect)) {
                                this.currentPlaylistIndex = i;
                                this.currentPlaylist = playlist;
                                this.currentEffectIndex = j;
                                this.nextEffectRequest = null;
                                return new NextEffectResult(effect, null, null);
                            }
                        }
                    }
                }
                // A request that is unknown or not playable is dropped here, not retried.
                this.nextEffectRequest = null;
            }

            // While paused or with auto-play off, keep the current effect unless a change is forced
            if ((this.isPaused() || !this.prefs.getSceneMakerAutoPlay()) &&
                    !this.nextEffectForced) {
                // With nothing playing yet, the hold does not apply and the normal pick below
                // runs.
                if (this.currentEffect != null) {
                    return new NextEffectResult(this.currentEffect, null, null);
                }
            }
            // The forced flag is used up once the hold check has been passed.
            this.nextEffectForced = false;

            if (this.shuffleMode && n > 0) {
                // The playlist is drawn at random without regard to which one is playing.
                this.currentPlaylistIndex = MBLightService.getRandom(0, n - 1);
                SMPlaylist playlist = playlists.get(this.currentPlaylistIndex);
                ArrayList<Effect> effects = playlist.getEffects();

                int m = effects.size();
                int i = 0;
                Effect effect = null;
                boolean validEffect = false;
                int loopCount = 0;
                // Draws at most ten times, repeating while the draw lands on currentEffectIndex or
                // on an effect canPlayEffect rejects. currentEffectIndex still refers to the
                // previously playing playlist, which may not be the one drawn. Example: with m of
                // 1 and currentEffectIndex 0, all ten draws are used and that single effect is
                // returned.
                while (m > 0 && (i == this.currentEffectIndex || !validEffect) && loopCount < 10) {
                    i = MBLightService.getRandom(0, m - 1);
                    effect = effects.get(i);
                    if (effect != null) {
                        validEffect = lightService.canPlayEffect(effect);
                        // When nothing was playing, a rejected draw sets currentEffectIndex to 0,
                        // so later draws of index 0 are also repeated.
                        if (!validEffect && this.currentEffectIndex == -1) {
                            this.currentEffectIndex = 0;
                        }
                    }
                    ++loopCount;
                }

                // This is reached only if every draw came back null or the playlist is empty. In
                // that case selection falls
                // through to sequential order.
                if (effect != null) {
                    // A shuffle result reports no playlist end, so shuffle never triggers the loop
                    // or hand-off broadcasts.
                    this.currentEffectIndex = i;
                    return new NextEffectResult(effect, null, null);
                }
            }

            if (n > 0) {
                boolean foundCurrent = false;
                // Re-locates the current effect by instance so the walk starts from where it sits
                // now. If it is not found, the indexes from the last pick are kept.
                if (this.currentEffect != null) {
                    for (int i = 0; i != n; ++i) {
                        SMPlaylist playlist = playlists.get(i);
                        ArrayList<Effect> effects = playlist.getEffects();
                        int m = effects.size();
                        for (int j = 0; j != m; ++j) {
                            Effect effect = effects.get(j);
                            if (effect.isEqualWithInstance(this.currentEffect)) {
                                this.currentPlaylistIndex = i;
                                this.currentEffectIndex = j;
                                foundCurrent = true;
                                break;
                            }
                        }
                        if (foundCurrent) {
                            break;
                        }
                    }
                }

                // -1 here means nothing has played since construction or stop(), so start from the
                // first effect of the first playlist, which is checked below.
                if (this.currentEffectIndex == -1) {
                    this.currentEffectIndex = 0;
                    this.currentPlaylistIndex = 0;
                } else {
                    // Walks forward from the effect after the current one, crossing playlist ends
                    // as needed. It stops when a playable effect turns up or the walk returns to
                    // the current position.
                    int startPlaylistIndex = this.currentPlaylistIndex;
                    int startEffectIndex = this.currentEffectIndex;

                    foundCurrent = false;

                    int i = startEffectIndex + 1;

                    SMPlaylist previousPlaylist = null;
                    SMPlaylist restartedPlaylist = null;
                    while (!foundCurrent) {
                        // The walk ends when it reaches the current effect's own position again,
                        // that is after a full lap with nothing else playable.
                        if (this.currentEffectIndex != i || startPlaylistIndex != this.currentPlaylistIndex) {
                            // Search for the next effect
                            SMPlaylist playlist = playlists.get(startPlaylistIndex);
                            ArrayList<Effect> effects = playlist.getEffects();
                            if (i < effects.size()) {
                                Effect effect = effects.get(i);
                                if (effect != null && lightService.canPlayEffect(effect)) {
                                    // True when the walk has left the playlist that was playing.
                                    boolean newPlaylist = this.currentPlaylistIndex != startPlaylistIndex;

                                    this.currentEffectIndex = i;
                                    this.currentPlaylistIndex = startPlaylistIndex;
                                    this.currentPlaylist = playlist;

                                    // If the walk left the playlist, restartedPlaylist is the
                                    // playlist just passed and newPlaylist the one entered. If it
                                    // stayed, both are that playlist when its end was wrapped, or
                                    // both null when no end was crossed. Example: playlists A and
                                    // B, loop off, A's last effect playing and B's first playable:
                                    // the result is B's first effect with A and B.
                                    if (newPlaylist) {
                                        return new NextEffectResult(effect, previousPlaylist, playlist);
                                    } else {
                                        return new NextEffectResult(effect, previousPlaylist, restartedPlaylist);
                                    }
                                }
                                ++i;
                            } else {
                                // Past the end of a playlist. The playlist being played starts
                                // over at index 0 when its loop option is on. Otherwise the walk moves to the next
                                // playlist and wraps to the first after the last. Example with
                                // playlists A, B, C and loop off: C moves on to A.
                                int newPlaylistIndex = startPlaylistIndex;
                                SMPlaylistOptions playlistOptions = playlist.getOptions();
                                // The loop option counts only while the walk is still in the
                                // playlist that was playing. Once the walk has moved on, every
                                // playlist end advances to the next playlist.
                                if (!playlistOptions.getLoop() || startPlaylistIndex != this.currentPlaylistIndex) {
                                    if (startPlaylistIndex < n - 1) {
                                        newPlaylistIndex = startPlaylistIndex + 1;
                                    } else {
                                        newPlaylistIndex = 0;
                                    }
                                }
                                // The same index is kept when the loop option of the playlist
                                // being played is on, or when there
                                // is only one playlist (0 wraps back to 0). Only then is the
                                // used-up playlist reported as restarted.
                                if (startPlaylistIndex == newPlaylistIndex) {
                                    restartedPlaylist = playlist;
                                }
                                // Remembers the playlist just used up; it goes into the
                                // restartedPlaylist slot when a playable effect is found.
                                previousPlaylist = playlist;
                                startPlaylistIndex = newPlaylistIndex;
                                i = 0;
                            }
                        } else {
                            foundCurrent = true;
                        }
                    }

                    // Searched all the way around back to the current effect
                    SMPlaylist loopedPlaylist = playlists.get(startPlaylistIndex);
                    // Returns the same effect again with both playlist slots set to the playlist
                    // reached, so the worker treats it as a playlist starting over. Example: in
                    // one looping playlist whose other effects are all unplayable, the current
                    // effect is replayed and a loop is broadcast.
                    ret = new NextEffectResult(this.currentEffect, loopedPlaylist, loopedPlaylist);

                    return ret;
                }

                // Start-from-top path: the first effect of playlist 0 plays only if it exists and
                // is playable; otherwise the method falls through to return null.
                SMPlaylist playlist = playlists.get(this.currentPlaylistIndex);
                if (playlist != null && !playlist.getEffects().isEmpty()) {
                    Effect effect = playlist.getEffects().get(this.currentEffectIndex);
                    if (effect != null && lightService.canPlayEffect(effect)) {
                        return new NextEffectResult(effect, null, null);
                    }
                }
            }
        }

        this.currentEffect = null;

        return ret;
    }

    /**
     * Broadcasts the playing effect's instance id, or -1 when effect is null.
     * LocalBroadcastManager delivers it only to receivers inside this app's process.
     */
    private void statusUpdated(Effect effect) {
        int curPlayingID = -1;
        if (effect != null) {
            curPlayingID = effect.getInstance();
        }
        Intent broadcast = new Intent(this.context.getString(R.string.scenemakerstatus));
        broadcast.putExtra(this.context.getString(R.string.smCurPlayingID), curPlayingID);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcast);
    }

    /**
     * Uses the same action as playlistLooped but can carry all three palette extras. Each extra is
     * added only when its option is set, so a missing key means that option is off. The initial
     * palette is sent as its instance id.
     */
    private void newPlaylistStarted(SMPlaylistOptions options) {
        Intent broadcast = new Intent(this.context.getString(R.string.playlistfinshed));
        if (options.getRandomizePalette() == true)
            broadcast.putExtra(this.context.getString(R.string.randomizePalette), options.getRandomizePalette());
        if (options.getRandomizeInitialPalette() == true)
            broadcast.putExtra(this.context.getString(R.string.randomizeInitialPalette), options.getRandomizeInitialPalette());
        if (options.getInitialPalette() != null)
            broadcast.putExtra(this.context.getString(R.string.setInitialPalette), options.getInitialPalette().getInstance());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcast);
    }

    /**
     * Same action as newPlaylistStarted, but it carries only the randomizePalette extra and only
     * when that option is true. Initial-palette options are not sent when a playlist loops.
     */
    private void playlistLooped(SMPlaylistOptions options) {
        Intent broadcast = new Intent(this.context.getString(R.string.playlistfinshed));
        if (options.getRandomizePalette() == true)
            broadcast.putExtra(this.context.getString(R.string.randomizePalette), options.getRandomizePalette());

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcast);
    }

    /**
     * Result of determineNextEffect: the effect to run plus the playlists at any playlist end
     * crossed while finding it. restartedPlaylist is the playlist used up and newPlaylist the one
     * the effect came from. Both null means no end was crossed, and the same instance in both
     * means a playlist started over.
     */
    private static class NextEffectResult {

        private Effect effect;
        private SMPlaylist restartedPlaylist;
        private SMPlaylist newPlaylist;
        private boolean sheetLooped = false;

        NextEffectResult(Effect effect, SMPlaylist restartedPlaylist, SMPlaylist newPlaylist) {
            this.effect = effect;
            this.restartedPlaylist = restartedPlaylist;
            this.newPlaylist = newPlaylist;
        }

        public Effect getEffect() {
            return this.effect;
        }

        public SMPlaylist getNewPlaylist() {
            return this.newPlaylist;
        }

        public SMPlaylist getRestartedPlaylist() {
            return this.restartedPlaylist;
        }

        public boolean getSheetLooped() {
            return this.sheetLooped;
        }
    }
}
