package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class TempoController
{
    private static String TAG = "TempoController";
    /**
     * Replaced from prefs in the constructor.
     */
    private int currentBpm = 120;
    private long lastPressedTime;
    private final int bpmLowerLimit = 30;
    private int beatCount = 0;
    private long totalDelay = 0;
    private double lastAvgDelay = 0;

    final private LightDJApplication application;
    private LightDJSharedPreferences prefs;
    private Context context;

    TempoController(Context context)
    {
        this.application = (LightDJApplication) context;
        this.context = context;
        this.prefs = LightDJSharedPreferences.getInstance(context);

        currentBpm = prefs.getTempoBPM();
        // Beat gap in ms. Example: 120 bpm gives 500 ms. bpmSet also broadcasts and writes the
        // value back to prefs.
        double milliDelay = 60000.0 / (double) currentBpm;
        this.bpmSet(milliDelay, currentBpm);
    }

    public int getTempo()
    {
        return this.currentBpm;
    }

    /**
     * Bpm changes cannot be made outside of the threshold, currently 400bpm or 300bpm depending on setup.
     */
    public int getBpmUpperLimit()
    {
        //set the upper limit according to the connected lights
        MBLightService lightService = application.getLightService();
        if(lightService != null)
        {
            int numLifxBulbs = lightService.getLIFXBulbCount();
            int numHueBulbs = lightService.getHueController().getBulbCount();
            int numGroups = lightService.getSelectedEntGroups(false).size();

            // 300 when any LIFX bulb is present, or Hue bulbs with no selected entertainment
            // groups. Otherwise, including when there is no light service, the limit is 400.
            if((numLifxBulbs > 0) || (numHueBulbs > 0 && numGroups == 0))
            {
                return 300;
            }
        }

        return 400;
    }

    public void incrementTempo()
    {
        //restricts the upper bounds of the bpm
        if(currentBpm + 1 <= getBpmUpperLimit())
        {
            currentBpm++;
            double milliDelay = 60000.0 / (double) currentBpm;
            this.bpmSet(milliDelay, currentBpm);
        }
        else if (currentBpm > getBpmUpperLimit())
        {
            currentBpm = getBpmUpperLimit();
            double milliDelay = 60000.0 / (double) currentBpm;
            this.bpmSet(milliDelay, currentBpm);
        }
    }

    public void decrementTempo()
    {

        // Above the limit, this call only clamps to the limit and does not also step down by one.
        if(currentBpm > getBpmUpperLimit())
        {
            currentBpm = getBpmUpperLimit();
            double milliDelay = 60000.0 / (double) currentBpm;
            this.bpmSet(milliDelay, currentBpm);
        }
        else
        {
            if(currentBpm - 1 >= bpmLowerLimit)
            {
                currentBpm--;
                double milliDelay = 60000.0 / (double) currentBpm;
                this.bpmSet(milliDelay, currentBpm);
            }
        }
    }

    //sets the application's static beat delay and broadcasts the change
    private void bpmSet(double milliDelay, int bpm)
    {
        // This static is shared by everything that reads PlayService.beatDelay.
        PlayService.beatDelay = milliDelay;

        //for convenience, set the local bpm var to match the object one
        currentBpm = bpm;

        //broadcasts the update to the system
        broadcastTempo(bpm);

        //store the bpm so that it can be restored later
        prefs.setTempoBPM(bpm);
    }

    //broadcasts that new tempo that was set by the controller
    private void broadcastTempo(int bpm)
    {
        //broadcast the new bpm via a local intent
        Intent bpmIntent;
        // The action and the extra key come from string resources. Receivers must use the same
        // ones.
        bpmIntent = new Intent(context.getString(R.string.bpm_broadcast));
        bpmIntent.putExtra(context.getString(R.string.currentBPM), bpm);

        LocalBroadcastManager.getInstance(context).sendBroadcast(bpmIntent);
    }

    public void doubleTime()
    {
        int newTime = currentBpm * 2;
        // A doubled tempo above the limit is ignored, not clamped. Example: 250 would give 500,
        // which is over 400, so nothing changes.
        if(newTime <= this.getBpmUpperLimit())
        {
            double milliDelay = 60000.0 / (double) newTime;

            this.bpmSet(milliDelay, newTime);
        }
    }

    public void halfTime()
    {
        // Integer division rounds down. 61 gives 30, which is accepted; 59 gives 29, which is
        // below 30 and ignored.
        int newTime = currentBpm / 2;
        if(newTime >= bpmLowerLimit)
        {
            double milliDelay = 60000.0 / (double) newTime;

            this.bpmSet(milliDelay, newTime);
        }
    }

    public int recordTap()
    {
        //first tap
        if(beatCount == 0)
        {
            // The first tap only marks the time. Each later tap adds one interval.
            lastPressedTime = System.currentTimeMillis();
        }
        else
        {
            long delay =  System.currentTimeMillis() - lastPressedTime;
            totalDelay += delay;
            lastPressedTime = System.currentTimeMillis();
        }

        beatCount++;
        int returnBeatCount = beatCount;
        //calculate on this tap
        if(beatCount >= 4)
        {
            //get the new average bpm, clamped to the allowed range
            int averageBpm = this.calculateAverageBPM();
            // Within range, lastAvgDelay keeps the unrounded average from calculateAverageBPM,
            // while the bpm is truncated.
            if(averageBpm > this.getBpmUpperLimit())
            {
                averageBpm = this.getBpmUpperLimit();
                lastAvgDelay = 60000.0 / (double) averageBpm;
            }
            else
            {
                //use the smallest allowable bpm
                if(averageBpm < this.bpmLowerLimit)
                {
                    lastAvgDelay = 60000.0 / (double) bpmLowerLimit;
                    averageBpm = bpmLowerLimit;
                }
            }

            this.bpmSet(lastAvgDelay, averageBpm);
        }

        return returnBeatCount;
    }

    private int calculateAverageBPM()
    {
        // Example: three intervals totalling 1400 ms give 466.67 ms, and 60000 / 466 gives 128
        // bpm.
        lastAvgDelay = (double) totalDelay / ((double) beatCount - 1.0);
        return 60000 / (int) lastAvgDelay;
    }

    public void resetTapCounter()
    {
        // Taps never reset on their own. Without this call, a long pause between taps is averaged
        // in.
        this.beatCount = 0;
        this.totalDelay = 0;
    }
}
