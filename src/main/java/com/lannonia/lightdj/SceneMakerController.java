package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;

import java.util.ArrayList;

/**
 * Sits between the user, PlayService and SceneMakerPlayer, and owns the one SceneMakerPlayer used
 * for playback.
 */
class SceneMakerController
{
    private static String TAG = "SceneMakerController";
    private Context context;
    private LightDJSharedPreferences prefs;
    private SceneMakerPlayer smPlayer;
    private final LightDJApplication application;

    private CountDownTimer effectTimer;

    private Intent openIntent;
    private Intent stopIntent;

    private Effect lastSceneMakerEffectBeforeStop;

    /***
     *
     * The controller object acts as an abstracted coordinator between the user, PlayService, and SceneMakerPlayer.
     * It coordinates the running and general state of the playback system as it relates to the various services.
     *
     */
    SceneMakerController(Context ctx)
    {
        // The cast needs the application context; passing an Activity context throws
        // ClassCastException.
        application = ((LightDJApplication) ctx);
        this.context = ctx;

        //initialize the application prefs object and the SceneMakerPlayer
        prefs = LightDJSharedPreferences.getInstance(ctx);
        if(smPlayer == null){
            smPlayer = new SceneMakerPlayer(ctx);
        }
        // The notification gets these two intents: one opens the SceneMaker config screen, the
        // other goes to StopSceneMakerReceiver.
        openIntent = new Intent(context, SceneMakerConfigActivity.class);
        stopIntent = new Intent(context, StopSceneMakerReceiver.class);
    }

    //method handles setting up the countdown timer based on the passed effect
    public void resetProgressTimer(Effect effect)
    {

        // -1 tells listeners that progress is cleared (no effect), and 0 that a new effect is
        // starting. This goes out before the old timer is cancelled.
        int resetProgress = (effect == null ? -1 : 0);
        broadcastProgress(resetProgress);
        // Cancel the old timer first so two timers never send progress for different effects at
        // the same time.
        if(effectTimer != null)
        {
            effectTimer.cancel();
            effectTimer = null;
        }

        if(effect != null)
        {
            int numBeats = effect.getBeatCount();
            startEffectTimer(numBeats);
        }
    }

    private void broadcastProgress(int nextProgress)
    {
        // The action and the extra key come from string resources. Receivers must build their
        // filter from the same resources.
        Intent smProgressIntent = new Intent(context.getString(R.string.smProgressBroadcast));
        smProgressIntent.putExtra(context.getString(R.string.smProgress),nextProgress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(smProgressIntent);
    }

    /**
     * With no PlayService, no timer starts, so listeners keep the last value sent (0 from
     * resetProgressTimer).
     */
    private void startEffectTimer(int numBeats)
    {
        PlayService ps = application.getPlayService();
        if(ps != null)
        {
            //estimate the time of each effect, in millis
            final long effectTimeMs = (long) (ps.estimateFadeTime(numBeats) * 1000);
            // This ticks every 100 ms until the estimated effect length has passed.
            effectTimer = new CountDownTimer(effectTimeMs, 100)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Elapsed share of the effect as 0-100. Example: 2000 ms total with 1500 ms
                    // left gives 25.
                    int nextProgress = (int) (100f * (effectTimeMs - millisUntilFinished) / (float) effectTimeMs);

                    //update the progress broadcast
                    broadcastProgress(nextProgress);
                }

                @Override
                public void onFinish() {
                    try {
                        // The last tick can land short of 100, so finishing always sends 100.
                        broadcastProgress(100);
                    } catch (Exception ex) {
                        XLog.tag(TAG).e("Error starting effect timer: " + ex.toString());
                    }
                }
            };
            effectTimer.start();
        }
    }

    //method returns the effect that is currently running, or null if sceneMaker is not running
    public Effect getPlayingEffect()
    {
        return smPlayer.getCurrentEffect();
    }

    //runs an array of playlists
    //initialEffect is the effect to begin playback with
    //it is allowed to be null, and if this is the case it means that the playlists array was specified by another means
    void runPlaylists(ArrayList<SMPlaylist> playlists, Effect initialEffect, SMPlaylistOptions sheetOptions)
    {
        //get the objects we need to run things
        MBLightService ls = application.getLightService();
        PlayService ps = application.getPlayService();
        // Both services are needed. Without them nothing is stopped or started.
        if(ls == null || ps == null) return;

        //if currently running, get the current effect
        Effect currentEffect = smPlayer.getCurrentEffect();

        //we will skip the equivalent of stopping the service if both the current effect, and the initial effect specified, are "iterator-managed" effects
        //"iterator-managed" effects mean that the iterator is what controls the movement between the effects, rather than the SceneMakerPlayer calling .run again
        boolean skipStopCall = false;
        // Only when both effects are iterator-managed is the stop skipped, so the iterator can
        // move on without a restart.
        if(initialEffect != null && currentEffect != null)
        {
            boolean currentEffectManaged = HueEntertainmentHelpers.isIteratorManagedEffect(currentEffect.getType());
            boolean initialEffectManaged = HueEntertainmentHelpers.isIteratorManagedEffect(initialEffect.getType());
            if(currentEffectManaged && initialEffectManaged)
            {
                skipStopCall = true;
            }
        }

        if(!skipStopCall)
        {
            //stop all that's currently running
            ps.stopEverything();
        }

        //if the initial effect is not null, set the next effect in the player to the passed initialEffect
        if(initialEffect != null)
        {
            // Asked for before runInstructions so that playback starts from this effect.
            smPlayer.requestNextEffect(initialEffect);
        }

        //if lightservice is connected, check whether the playlists can be played
        if(application.getLightService().isConnected()) {
            // If this is false, nothing runs, even though any earlier playback may already have
            // been stopped above.
            boolean canPlayPlaylists = ls.canPlayPlaylists(playlists);

            if(canPlayPlaylists)
            {
                //create the SceneMakerParameters object, that is the final data format that is passed off to the player
                SceneMakerParameters smParams = new SceneMakerParameters(playlists);

                //run based on the parameters
                smPlayer.runInstructions(smParams);

                //unless only a single "Multicolor Strobe Cycle" effect is run, start the notification
                if(playlists.size() >= 1 && playlists.get(0).getEffects().size() > 1 || !playlists.get(0).getEffects().get(0).getEffectName().equals("Multicolor Strobe Cycle"))
                {
                    //set bound services as foreground
                    application.setServicesAsForeground(true);
                    // Reached when the first playlist has more than one effect, or when its first
                    // effect is not named "Multicolor Strobe Cycle" (&& binds before ||).
                    NotificationCreator.updateNotification(context, "SceneMaker", openIntent, stopIntent);
                }
            }
        }

    }

    //runs the passed effect
    void runEffect(Effect effect)
    {
        // runEffectsList ignores the loop flag, so this value has no effect on playback.
        boolean loopOne = true;
        runEffect(effect, loopOne);
    }

    private void runEffect(Effect effect, boolean loopOne)
    {
        //create an empty array, and add the effect
        ArrayList<Effect> singleEffectListArray = new ArrayList<Effect>(1);
        singleEffectListArray.add(effect);

        //run the playlist containing the effect
        runEffectsList(singleEffectListArray, loopOne, effect);
    }

    //plays a single array of effects, loopPlaylist is currently not used
    //initialEffect will frequently be the first object in the array, unless a custom array is passed
    void runEffectsList(ArrayList<Effect> effectArray, boolean loopPlaylist, Effect initialEffect)
    {
        SMPlaylist singlePlaylist = new SMPlaylist(effectArray, "");

        ArrayList<SMPlaylist> singlePlaylistList = new ArrayList<SMPlaylist>(1);
        singlePlaylistList.add(singlePlaylist);

        //run the player with the single playlist containing the effects
        runPlaylists(singlePlaylistList, initialEffect, null);
    }

    //requests the next effect
    void nextEffect()
    {
        boolean userRequested = true;
        smPlayer.requestNextEffect(userRequested);
    }

    //pauses the player
    void pause()
    {
        smPlayer.setPaused(true);
    }

    //returns wether or not shuffle is enabled
    boolean isShuffleEnabled()
    {
        return smPlayer.isInShuffleMode();
    }

    //sets shuffle enabled to true or false
    void setShuffleEnabled(boolean shuffleEnabled)
    {
        smPlayer.setShuffle(shuffleEnabled);
    }

    //returns whether or not it's paused
    boolean isPaused()
    {
        return smPlayer.isPaused();
    }

    //resumes the sceneMakerPlayer
    void resume()
    {
        smPlayer.setPaused(false);
    }

    //determines wether or not this effect is currently running
    //with a null effect, returns whether anything is playing or still loading
    boolean isRunning(Effect e)
    {
        // This compares by reference, so an equal but different Effect object gives false.
        if(e != null)
        {
            Effect playingEffect = this.getPlayingEffect();
            return (e == playingEffect);
        }
        else
        {
            boolean isNowPlaying = (getPlayingEffect() != null);
            // Also true while instructions are loaded but no effect has started yet.
            return (isNowPlaying || smPlayer.hasInstructions());
        }
    }

    /**
     * Unlike isRunning(null), this only checks for a current effect, so it gives false while
     * instructions are still loading.
     */
    boolean isRunning()
    {
        boolean isRunning = true;
        Effect currentEffect = getPlayingEffect();
        if(currentEffect == null)
        {

            isRunning = false;
        }

        return isRunning;
    }

    public Effect getLastSceneMakerEffectBeforeStop() {
        return lastSceneMakerEffectBeforeStop;
    }

    //performs nessecary stops to stop scenemaker
    void stopController()
    {

        boolean currentlyRunning = this.isRunning();
        // With no current effect this returns at once, so instructions that are loaded but not yet
        // playing are not stopped.
        if(currentlyRunning == false) return;

        if(smPlayer.getCurrentEffect() != null){
            // Kept for getLastSceneMakerEffectBeforeStop; it is only overwritten when an effect
            // was actually playing.
            lastSceneMakerEffectBeforeStop = smPlayer.getCurrentEffect();
        }

        smPlayer.stop();

        //stop the Hue entertainment and Nanoleaf effects
        MBLightService ls = application.getLightService();
        ls.getHueController().stopAllEntertainmentEffects();
        ls.getNanoleafConnectionManager().stopAllNanoleafEffects();
    }
}
