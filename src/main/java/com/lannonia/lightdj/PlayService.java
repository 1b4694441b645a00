/*
 * Android service that owns the app's light controllers and routes playback requests to them:
 * bound clients get the instance through PlayBinder and call it to run scene maker effects or
 * playlists, active effects, the sound-reactive visualizer, blackouts and solid colors. Starting
 * scene maker playback or the visualizer first shuts down the other modes. Hue entertainment
 * groups are tried first, with one thread per reachable group, and the service falls back to
 * commanding lights directly through the light service. It also keeps the matrix selection, play
 * mode and lock state, plus beat-timed sleep and fade-time helpers.
 */
package com.lannonia.lightdj;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;

import java.util.ArrayList;
import java.util.Collections;

public class PlayService extends Service
{
    //region Members and properties
    private static final String TAG = "PlayService";

    private IBinder mBinder = new PlayBinder();

    public static boolean   abortCurrentActivity       = false;
    /**
     * Milliseconds per beat; doFractionalSleep and estimateFadeTime multiply it by a beat count,
     * so 500 ms with 0.5 beats gives 250 ms before fine tuning.
     */
    public static double    beatDelay                  = 500;
    public static double    matrixCyclePulseTimeMs     = 100;
    public static double    scatterStrobeStrobeTimeMs = 20;
    /**
     * A counter rather than a flag: each requestOnStateRefresh call adds one, so a reader that
     * saved the previous value can tell by comparing that a refresh was requested.
     */
    private static int      resetBulbOnStateFlag       = 10000;

    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    private ArrayList<Integer> lastChosenColors = new ArrayList<>();
    /**
     * Guarded by synchronizing on the list instance itself, so the lock object changes whenever
     * setSelectedList installs a different list.
     */
    private ArrayList<MatrixCell> selectedList = new ArrayList<>();
    private MatrixPlayMode playMode = MatrixPlayMode.FIREWORKS;
    private boolean matrixIsLocked = false;

    // Different ways to use lights
    private SceneMakerController smController;
    private SoundReactiveController srController;
    private TempoController tempoController;
    private ActiveEffectsController aeController;

    private BroadcastReceiver lightCountReceiver;
    //endregion

    //region Lifecycle
    @Override
    public void onCreate()
    {
        super.onCreate();

        XLog.tag(TAG).d("onCreate");

        Context context = getApplicationContext();

        this.application = (LightDJApplication)context;
        this.prefs = LightDJSharedPreferences.getInstance(context);

        // Initialize lights controllers if not started. This should be the first time that these are started
        if (this.srController == null) {
            this.srController = new SoundReactiveController(context);
        }
        if (this.smController == null) {
            this.smController = new SceneMakerController(context);
        }
        if (this.aeController == null) {
            this.aeController = new ActiveEffectsController(context);
        }
        if (this.tempoController == null) {
            this.tempoController = new TempoController(context);
        }

        // Built here but registered only while the visualizer runs, from startVisualizer until
        // stopVisualizer or onDestroy; a missing light count extra defaults to 1 and missing flags
        // default to false.
        this.lightCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                int lightCount = intent.getIntExtra(PlayService.this.getString(R.string.lightcount), 1);
                boolean lifxOnly = intent.getBooleanExtra(PlayService.this.getString(R.string.lifxonly), false);
                boolean usingEntGroups = intent.getBooleanExtra(PlayService.this.getString(R.string.using_ent_groups), false);
                lightCountUpdated(lightCount, lifxOnly, usingEntGroups);
            }
        };

        this.prefs = LightDJSharedPreferences.getInstance(context);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        XLog.tag(TAG).d(getString(R.string.onbind));
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        XLog.tag(TAG).d(getString(R.string.onrebind));
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        XLog.tag(TAG).d(getString(R.string.onunbind));
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        XLog.tag(TAG).d(getString(R.string.ondestroy));

        // Declare shutdown responsibilities
        if(this.srController != null) {
            this.srController.disableController(false);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.lightCountReceiver);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // On Android N and later the service leaves the foreground and removes its notification
        // before everything is stopped, when the app's task is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(true);
        }

        stopEverything();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        XLog.tag(TAG).d("onStartCommand()");
        // START_NOT_STICKY means Android will not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }
    //endregion

    //region Lights Control
    private void lightCountUpdated(int lightCount, boolean lifxOnly, boolean usingEntGroups) {
        // Pass the light count on to the audio analysis service
        this.application.audioAnalysisService.updateLightCount(lightCount, lifxOnly, usingEntGroups);
    }

    public void blackoutLights(final boolean stopEverything) {
        if (stopEverything) { this.stopEverything(); }

        // Passes stopCurrent true and no colors; the result says only whether a Stop was
        // dispatched to some reachable entertainment group, not that it finished.
        boolean performedEffect = this.checkAndPerformEntertainmentEffect(EffectType.Stop, null, true, null);

        final MBLightService ls = this.application.getLightService();

        if (ls != null) {
            // Lights are switched off directly only when no entertainment group took the Stop.
            if (!performedEffect) {
                ls.setLightsOff(ls.getSortedLightArray(false), 0, 0f, false);
            }

            // Black out the Nanoleaf controllers on a separate thread
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ls.getNanoleafConnectionManager().blackoutNanoleafControllers();
                }
            };

            // The Nanoleaf blackout runs on its own thread in either case, so this method returns
            // before the blackout completes.
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    public void setAllLightsToColors(ArrayList<HSBColor> colors, boolean syncNLandHue) {
        final MBLightService ls = this.application.getLightService();
        if (ls == null) { return; }
        // When no reachable entertainment group took the colors, they are split across the sorted
        // lights directly; otherwise the call below passes no light array plus the extra true
        // argument.
        if(!this.checkAndPerformEntertainmentEffect(EffectType.MatrixSolid, colors, true, null)) {
            ls.setLightsToSplitColors(ls.getSortedLightArray(false), colors, 0f, null, syncNLandHue);
        }
        else {
            // Send full colors array when we are not directly talking to the lights
            ls.setLightsToSplitColors(null, colors, 0f, null, true, syncNLandHue);
        }
    }

    public void stopEverything() {
        this.stopEverything(false);
    }

    /**
     * Order: Nanoleaf effects first, then the visualizer, then scene maker (which also drops the
     * foreground state), then active effects; stoppingHueEnt is passed only to the visualizer
     * shutdown.
     */
    public void stopEverything(boolean stoppingHueEnt) {
        MBLightService ls = this.application.getLightService();

        if (ls != null) {
            ls.getNanoleafConnectionManager().stopAllNanoleafEffects();
        }

        this.application.setVisualizerEnabled(false, stoppingHueEnt);

        this.stopSceneMaker();
        this.stopActiveEffects();
    }

    //endregion

    //region Entertainment Areas
    public void initializeHueEntertainment() {
        final ArrayList<HSBColor> emptyColors = new ArrayList<>();

        // Runs on a new thread with an empty color list and stopCurrent false, so the caller does
        // not wait while the selected groups are looked up.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkAndPerformEntertainmentEffect(EffectType.Initialize, emptyColors, false, null);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Returns true once at least one selected group is reachable and a thread has been started for
     * it; returns false when there is no light service, no selected group, or no reachable one.
     * Each group gets its own thread, so effects may start in any order, and failures inside them
     * are not reported here.
     */
    public boolean checkAndPerformEntertainmentEffect(final EffectType effect, final ArrayList<HSBColor> colors, final boolean stopCurrent, final Area forceArea) {
        final MBLightService ls = this.application.getLightService();
        boolean performingEffects = false;

        if(ls != null) {
            ArrayList<MBLightGroup> selectedGroups = ls.getSelectedEntGroups(false);
            if(selectedGroups.size() == 0) { return false; }

            for(final MBLightGroup group : selectedGroups) {
                if(group.isReachable()) {
                    // Start this in a separate thread to avoid blocking the active thread.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ls.getHueController().performEntertainmentEffect(group, effect, colors, stopCurrent, forceArea);
                        }
                    };

                    new Thread(r).start();
                    performingEffects = true;
                }
            }
        }

        return performingEffects;
    }

    public boolean willPerformEntertainmentEffects() {
        MBLightService ls = this.application.getLightService();

        // Unlike checkAndPerformEntertainmentEffect, this ignores reachability, so it returns true
        // even when every selected group is unreachable.
        return ls != null && ls.getSelectedEntGroups(false).size() > 0;
    }
    //endregion

    //region Controller State Management
    public void runEffect(Effect effect) {
        // Each scene maker entry point first turns off the visualizer and the active effects;
        // runEffects and runPlaylist repeat the same two steps.
        this.application.setVisualizerEnabled(false, false);
        this.stopActiveEffects();
        this.smController.runEffect(effect);
    }

    public void runEffects(ArrayList<Effect> effects, Effect firstEffect) {
        this.application.setVisualizerEnabled(false, false);
        this.stopActiveEffects();
        this.smController.runEffectsList(effects, true, firstEffect);
    }

    public void runPlaylist(SMPlaylist pl, Effect firstEffect) {
        this.application.setVisualizerEnabled(false, false);
        this.stopActiveEffects();
        // Wraps the single playlist in a modifiable list, because runPlaylists takes a list of
        // playlists.
        this.smController.runPlaylists(new ArrayList<>(Collections.singletonList(pl)), firstEffect,null);
    }

    /**
     * Unlike the scene maker entry points, this does not stop the visualizer or the scene maker
     * first.
     */
    public void runActiveEffect(ActiveEffectType type, ArrayList<HSBColor> colors) {
        this.aeController.runActiveEffect(type, colors);
    }

    public ActiveEffectsController getActiveEffectController() {
        return this.aeController;
    }

    public SceneMakerController getSceneMakerController() {
        return this.smController;
    }

    public void resetSMProgressTimer(Effect effect) {
        this.smController.resetProgressTimer(effect);
    }

    public boolean getSceneMakerShuffleEnabled() {
        return this.smController.isShuffleEnabled();
    }

    public Effect getPlayingSMEffect() {
        return this.smController.getPlayingEffect();
    }

    public Effect getLastSceneMakerEffectBeforeStop() {
        return this.smController.getLastSceneMakerEffectBeforeStop();
    }

    public TempoController getTempoController() {
        return this.tempoController;
    }

    public SoundReactiveController getSoundReactiveController() {
        return this.srController;
    }

    public void stopActiveEffects() {
        if (this.aeController != null) {
            this.aeController.stopController();
        }
    }

    public void pauseSceneMaker() {
        // Acts as a toggle: a running controller is paused and a paused one is resumed.
        if(!this.smController.isPaused()) {
            this.smController.pause();
        }
        else {
            this.smController.resume();
        }
    }

    public boolean isSceneMakerShuffleEnabled() {
        return this.smController.isShuffleEnabled();
    }

    public void setSceneMakerShuffle(boolean newValue) {
        this.smController.setShuffleEnabled(newValue);
    }

    public boolean isSceneMakerPaused() {
        return this.smController.isPaused();
    }

    public void nextEffect() {
        this.smController.nextEffect();
    }

    public void stopSceneMaker() {
        this.smController.stopController();
        // Stopping the scene maker also takes the services out of the foreground state.
        this.application.setServicesAsForeground(false);
    }

    public boolean isSceneMakerPlaying() {
        return this.smController.isRunning(null);
    }

    public void startVisualizer() {
        // The other modes are shut down and the matrix is unlocked, which also clears the cell
        // selection, before the light-count receiver is registered and audio recording and the
        // sound-reactive controller start.
        this.stopSceneMaker();

        Content.setPerformPlaylistLoadAtNextAction(true);

        this.stopActiveEffects();

        this.setMatrixIsLocked(false);

        // Register to get light count updates
        LocalBroadcastManager.getInstance(this).
                registerReceiver(this.lightCountReceiver,
                        new IntentFilter(this.getString(R.string.lightcountevent)));

        this.application.audioAnalysisService.startAudioRecordTask();
        if (this.srController != null) { this.srController.enableController(); }
    }

    public void stopVisualizer(boolean stoppingEnt) {
        if (this.srController != null) {
            this.srController.disableController(stoppingEnt);
        }

        // Unregister since we don't care about any responses anymore
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.lightCountReceiver);

        // Recording stops last, after the controller is disabled and the receiver unregistered.
        this.application.audioAnalysisService.stopAudioRecordTask();
    }
    //endregion

    //region Property get/set helpers
    public MatrixPlayMode getMatrixPlayMode() { return this.playMode; }
    public void setMatrixPlayMode(MatrixPlayMode playMode) { this.playMode = playMode; }

    public boolean isMatrixIsLocked() { return this.matrixIsLocked; }
    public void setMatrixIsLocked(boolean matrixIsLocked) {
        this.matrixIsLocked = matrixIsLocked;
        // Only unlocking clears the selection; locking keeps the cells already chosen.
        if (!matrixIsLocked) {
            this.clearSelectedList();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller are seen by the service.
     */
    public ArrayList<Integer> getMatrixLastChosenColors() { return this.lastChosenColors; }
    public void setMatrixLastChosenColors(ArrayList<Integer> lastChosenColors) {
        // Stores the caller's list itself; a later clearMatrixLastChosenColors empties that same
        // list.
        this.lastChosenColors = lastChosenColors;
    }
    public void clearMatrixLastChosenColors() {
        this.lastChosenColors.clear();
    }

    /**
     * Returns the live list; the methods below synchronize on it while reading or changing it.
     */
    public ArrayList<MatrixCell> getSelectedList() { return this.selectedList; }
    public void setSelectedList(ArrayList<MatrixCell> selectedList) {
        synchronized (selectedList) {
            this.selectedList = selectedList;
        }
    }
    public void clearSelectedList () {
        synchronized (this.selectedList) {
            this.selectedList.clear();
        }
    }

    /**
     * Appends only cells whose x and y match no cell already selected. The check runs against the
     * selection as it stood before this call, so duplicates within cellsToMerge are all added:
     * with (0,0) selected, merging (0,0), (1,2), (1,2) appends (1,2) twice.
     */
    public void mergeSelectedCells(final ArrayList<MatrixCell> cellsToMerge) {
        synchronized (this.selectedList) {
            ArrayList<MatrixCell> uniqueCells = new ArrayList<>();
            for (MatrixCell list: cellsToMerge) {
                boolean matchFound = false;

                for (MatrixCell sel: this.selectedList) {
                    if (list.x == sel.x && list.y == sel.y) {
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    uniqueCells.add(list);
                }
            }

            this.selectedList.addAll(uniqueCells);
        }
    }
    //endregion

    //region Sleep Functions
    public void doSleep(int beats) { this.doSleep(beats, 0); }
    public void doSleep(int beats, int offset) {
        this.doFractionalSleep(beats, offset);
    }
    public void doFractionalSleep(double beats) { this.doFractionalSleep(beats, 0); }
    public void doFractionalSleep(double beats, int offset) {
        int fineTune = prefs.getFineTuning();   // account for time taken selecting colors as well as any extra time (offset)
        // Example: beatDelay 500, beats 0.5, fine tuning 20 and offset 0 give 250 - 20 + 0 = 230
        // ms; the product is truncated to whole milliseconds before fine tuning is subtracted.
        long sleepDelay = (long)(PlayService.beatDelay * beats) - fineTune + offset;

        try {
            // It looks like values of 1 or less are unnecessary and should never be zero or negative.
            if (0 < sleepDelay) {
                Thread.sleep(sleepDelay);
            }
            else {
                Thread.sleep(1);
            }
        }
        catch (Throwable excp)
        {
            // Any Throwable, an interrupt included, is logged and swallowed, so the method returns
            // normally and callers cannot tell the sleep was cut short.
            XLog.tag(TAG).e("Error: Can't sleep.");
        }
    }
    public void doPureSleep(double seconds) {
        long sleepDelay = (long)(seconds * 1000);

        try {
            // It looks like values of 1 or less are unnecessary and should never be zero or negative.
            if (0 < seconds) {
                Thread.sleep(sleepDelay);
            }
            else {
                Thread.sleep(1);
            }
        }
        catch (Throwable excp)
        {
            XLog.tag(TAG).e("Error: Can't sleep.");
        }
    }

    private float estimateFadeTime(double numBeats, int extraTime) {
        int   fineTune = prefs.getFineTuning();

        // Uses the same formula as doFractionalSleep, but in seconds and without the 1 ms floor: 2
        // beats at 500 ms with fine tuning 20 give (1000 - 20) / 1000 = 0.98 s, and a large fine
        // tuning can make the result zero or negative.
        return ((int)(PlayService.beatDelay * numBeats) - fineTune + extraTime) / 1000f;
    }

    private float estimateFadeTime(int numBeats, int extraTime) {
        return this.estimateFadeTime((double)numBeats, extraTime);
    }

    public float estimateFadeTime(int numBeats) {
        return this.estimateFadeTime(numBeats, 0);
    }

    public float estimateFadeTime(double numBeats) {
        return this.estimateFadeTime(numBeats, 0);
    }
    //endregion

    //region Misc Helpers
    public static void requestOnStateRefresh() {
        // Static, so one counter is shared by every instance; see resetBulbOnStateFlag.
        PlayService.resetBulbOnStateFlag++;
    }
    public static int getResetBulbOnStateFlag() { return PlayService.resetBulbOnStateFlag; }
    //endregion

    public class PlayBinder extends Binder
    {
        /**
         * Returns the enclosing service instance, so a client in this process calls its methods
         * directly rather than through IPC.
         */
        PlayService getService()
        {
            return PlayService.this;
        }
    }
}
