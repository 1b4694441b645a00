/*
 * Turns microphone input into local broadcasts. doInBackground opens the recorder, then repeatedly
 * reads a buffer, reduces it to one level and hands it to micLevelsUpdated. micLevelsUpdated
 * broadcasts the level and, after a cycle of commandLimiterMultiplier samples, classifies a beat.
 * processBeat keeps a sliding window of beats and announces section changes. The owning service
 * changes floors and cycle length from outside the worker thread and must call stopAudioRecording
 * to end the loop and release the recorder; only the read and that teardown are synchronized.
 */
package com.lannonia.lightdj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * Samples the microphone on a background thread and broadcasts audio levels and sound events.
 */

class AudioRecordAsyncTask extends AsyncTask<Object, Object, Object> {

    private static String TAG = "AudioRecordAsyncTask";

    /**
     * Fixed to SPL, so the AMP branches run only if this changes; the service keeps a matching
     * field of its own.
     */
    private final AudioRecordType audioRecordMethod = AudioRecordType.SPL;

    // Microphone Variables
    private MediaRecorder mRecorder = null;
    private AsyncResponse delegate = null;
    /**
     * Cleared by stopAudioRecording or by a failed start; the loop also rechecks it inside the
     * synchronized block before each read.
     */
    private boolean loopShouldRun = true;
    /**
     * Samples per read, set in startAudioRecordInstance; it stays 0 in AMP mode.
     */
    private volatile int BUFFSIZE = 0;
    private static final int CALIB_DEFAULT = -80;                   //-80 calibration default for root mean square dB reading
    private static final double P0 = 0.000002;                      //reference value for the dB calculation
    private static final int FREQUENCY = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO; // Recording in mono
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private double mMaxValue = 0;
    private AudioRecord mRecordInstance = null;

    // Shared variables
    private int commandLimiterMultiplier = 6;

    //Beat analysis vars
    private LinkedList<SoundEventType> loudnessDetectionArray = new LinkedList<>();

    private int loudCount = 0;
    private int softCount = 0;
    private int quietCount = 0;
    /**
     * Current section: 0 quiet, 1 soft, 2 loud. A section event is sent only when this value
     * changes.
     */
    private int levelPhase = 0;

    /**
     * Slot in gainBuffer for the next sample; it normally runs from 0 to commandLimiterMultiplier
     * - 1 and then resets.
     */
    private int commandLimiter = 0;
    private int accessoryUpdateMultiplier = 10;
    /**
     * Holds one cycle's gains and is reallocated, discarding old values, whenever the cycle length
     * changes.
     */
    private double[] gainBuffer = new double[commandLimiterMultiplier];
    /**
     * Maximum number of classified beats kept in the window that the three counts describe.
     */
    private int queueLimit = 16;
    private int quietConfidence = 7; //how many counts of quiet before we determine we are in a quiet section and take appropriate action
    private int softConfidence = 3; //how many counts of soft before we determine we are in a soft section and take appropriate action
    private int loudConfidence = 11; //how many counts of loud before we determine we are in a loud section and take appropriate action
    private Context context;
    /**
     * Both floors start at 0 until updateFloors runs, so a positive max counts as loud, a negative
     * one as quiet and exactly 0 as soft.
     */
    private float softFloor = 0;
    private float loudFloor = 0;

    /**
     * -1 matches no non-negative count, so the first lightCountUpdated call outside groups mode
     * always rebuilds the buffer.
     */
    private int numBulbsLastChecked = -1;

    // Intent Strings
    private static final String SOUND_EVENT = "SoundEvent";
    private static final String AUDIO_LEVEL = "AudioLevel";
    private static final String NANOLEAF_LEVEL = "NanoleafLevel";
    private static final String LEVEL = "Level";
    private static final String SOUND_EVENT_TYPE = "SoundEventType";

    AudioRecordAsyncTask(AsyncResponse delegate){
        this.delegate = delegate;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected Object doInBackground(Object... params) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // The broadcast helpers pass this context to LocalBroadcastManager; the service supplies
        // its application context here.
        if(params.length > 0){
            context = (Context) params[0];
        }
        //Continually loop through audio samples and perform any processing
        startAudioRecordInstance();

        while(loopShouldRun){
            if(audioRecordMethod == AudioRecordType.SPL){
                // A fresh buffer is allocated on every pass, sized by BUFFSIZE as set at start.
                short[] buffer = new short[BUFFSIZE];
                // Locking on this pairs with the synchronized stopAudioRecording, so a read never
                // overlaps the recorder being stopped and released.
                synchronized (this){
                    if(!loopShouldRun || mRecordInstance == null){
                        break;
                    }
                    mRecordInstance.read(buffer, 0, buffer.length);
                }

                //root mean square of the samples, converted to dB
                double accumulator = 0;
                for(int i=0; i<buffer.length; i++){
                    accumulator += (buffer[i] * buffer[i]);
                }
                // Example: samples 1000 and -1000 give an accumulator of 2,000,000, a mean of
                // 1,000,000 and an rms of 1000.
                double rms = Math.sqrt(accumulator / buffer.length);
                double db = 0;
                if (rms > 0){
                    // For rms 1000 this is -80 + 20 * log10(5e8) ≈ 93.98. Silence leaves db at 0
                    // because the log of 0 is not finite.
                    db = round(CALIB_DEFAULT + (20 * Math.log10((rms / P0))), 2);
                }
                if(mMaxValue < db){
                    mMaxValue =  db;
                }
                // The level is truncated and shifted down by 55, so 93.98 becomes 38; the floors
                // from updateFloors are compared against these shifted values.
                micLevelsUpdated((int)db - 55);
            } else if (audioRecordMethod == AudioRecordType.AMP){
                micLevelsUpdated(getAmplitude());
            }
            // Each pass reads and then waits 50 ms, so a beat is classified once every
            // commandLimiterMultiplier passes.
            SystemClock.sleep(50);
        }
        return 0;
    }

    private void startAudioRecordInstance(){
        if(audioRecordMethod == AudioRecordType.SPL){
            this.BUFFSIZE = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
            mRecordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING, BUFFSIZE * 2);
            // BUFFSIZE is reassigned after the recorder is built, so the recorder gets twice the
            // minimum and each read also asks for that doubled figure.
            this.BUFFSIZE = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING) * 2;
            try{
                mRecordInstance.startRecording();
            }catch(IllegalStateException e) {
                e.printStackTrace();
                XLog.tag(TAG).v("IllegalStateException: "+e.toString());
                loopShouldRun = false;
            }

        } else if(audioRecordMethod == AudioRecordType.AMP){
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // The output is discarded; the recorder runs only so that getMaxAmplitude can be
                // sampled.
                mRecorder.setOutputFile("/dev/null");
                try{
                    mRecorder.prepare();
                    mRecorder.start();
                }catch(IllegalStateException e) {
                    e.printStackTrace();
                    XLog.tag(TAG).v("IllegalStateException: "+e.toString());
                } catch(IOException io) {
                    io.printStackTrace();
                    XLog.tag(TAG).v(io.toString());
                }
            }
        }
    }

    /**
     * Returns the peak amplitude since the previous call, or 0 after stopAudioRecording clears the
     * recorder; it is synchronized against that teardown.
     */
    private synchronized double getAmplitude() {
        if (mRecorder != null){
            return  mRecorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    /**
     * Needs at least one element; a freshly allocated buffer holds zeros, so its result is at
     * least 0 until the slots are filled.
     */
    private double getMax(double[] values){
        double max = values[0];
        for(double value : values){
            if(value > max){
                max = value;
            }
        }
        return max;
    }

    /**
     * Command limiting and beat detection
     *
     * Broadcasts the level and classifies the loudest buffered gain as a quiet, soft or loud beat
     * against the floors set by updateFloors.
     *
     * @param gain volume input
     */
    private void micLevelsUpdated(double gain){

        sendAudioLevel(gain);

        // If the index has run past the buffer, for example after groups mode shrinks it to 2
        // while the index is 4, a buffer of index + 1 slots (here 5) is allocated and the
        // classification check below then resets the index.
        if(commandLimiter >= gainBuffer.length){
            if(commandLimiter >= commandLimiterMultiplier){
                gainBuffer = new double[commandLimiter + 1];
            } else {
                gainBuffer = new double[commandLimiterMultiplier];
            }
        }

        gainBuffer[commandLimiter] = gain;

        // With a cycle length of 6 the index runs 0..5, so this fires at index 0, once per cycle.
        if(commandLimiter % accessoryUpdateMultiplier == 0){
            updateNanoleafWithLevel(gain);
        }

        // Classification happens once commandLimiter reaches commandLimiterMultiplier - 1, and
        // the counter then restarts at 0. getMax scans every slot, not just the latest sample.
        if(commandLimiter >= commandLimiterMultiplier - 1){
            double max = getMax(gainBuffer);
            SoundEventType event;

            // With a loud floor of 47 and a soft floor of 28.2, a max of 20 is quiet, 35 is soft
            // and 50 is loud; a value equal to either floor counts as soft.
            if(max < softFloor){
                event = SoundEventType.QUIET_BEAT;
            } else if(max > loudFloor){
                event = SoundEventType.LOUD_BEAT;
            } else {
                event = SoundEventType.SOFT_BEAT;
            }

            processBeat(event);
            commandLimiter = 0;     //for next time
        } else {
            commandLimiter++;
        }
    }

    private void processBeat(SoundEventType event){
        loudnessDetectionArray.add(event);

        // Once the window reaches 17 entries the oldest is dropped and its count decremented, so
        // the three counts always sum to the window size, at most 16.
        if(loudnessDetectionArray.size() > queueLimit){
            //then we need to change our confidence level
            SoundEventType popped =  loudnessDetectionArray.remove();
            if(popped == SoundEventType.QUIET_BEAT){
                quietCount--;
            } else if(popped == SoundEventType.SOFT_BEAT){
                softCount--;
            } else {
                loudCount--;
            }
        }

        // Only the current beat's category is tested, so a section change can happen only on a
        // beat of that category.
        if(event == SoundEventType.QUIET_BEAT){
            quietCount++;

            // For example, 7 of the last 16 beats must be quiet, and levelPhase makes
            // QUIET_SECTION fire once per entry into the section.
            if(quietCount >= quietConfidence){
                if(levelPhase != 0){
                    sendSoundEvent(SoundEventType.QUIET_SECTION);
                    levelPhase = 0;
                }
            }
            // The beat event is always sent, and it comes after any section event.
            sendSoundEvent(SoundEventType.QUIET_BEAT);
        } else if(event == SoundEventType.SOFT_BEAT){
            softCount++;
            if(softCount >= softConfidence){
                if(levelPhase != 1){
                    sendSoundEvent(SoundEventType.SOFT_SECTION);
                    levelPhase = 1;
                }
            }
            sendSoundEvent(SoundEventType.SOFT_BEAT);
        } else {
            loudCount++;

            if(loudCount >= loudConfidence){
                if(levelPhase != 2){
                    sendSoundEvent(SoundEventType.LOUD_SECTION);
                    levelPhase = 2;
                }
            }
            sendSoundEvent(SoundEventType.LOUD_BEAT);
        }
    }

    /**
     * Each helper broadcasts locally on the context set in doInBackground; receivers read the
     * SOUND_EVENT_TYPE or LEVEL extra.
     */
    private void sendSoundEvent(SoundEventType type){
        Intent soundLevels = new Intent(SOUND_EVENT);
        soundLevels.putExtra(SOUND_EVENT_TYPE, type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(soundLevels);
    }
    private void sendAudioLevel(double level){
        Intent soundLevels = new Intent(AUDIO_LEVEL);
        // The audio level is truncated to an int, whereas updateNanoleafWithLevel sends the double
        // unchanged.
        soundLevels.putExtra(LEVEL, (int)level);
        LocalBroadcastManager.getInstance(context).sendBroadcast(soundLevels);
    }
    private void updateNanoleafWithLevel(double level){
        Intent levelUpdate = new Intent(NANOLEAF_LEVEL);
        levelUpdate.putExtra(LEVEL, level);
        LocalBroadcastManager.getInstance(context).sendBroadcast(levelUpdate);
    }

    /**
     * The loud floor comes first in the arguments; the service passes its scaled value as loud and
     * 60% of it as soft. The floors are read on the worker thread.
     */
    void updateFloors(float loudFloor, float softFloor){
        this.loudFloor = loudFloor;
        this.softFloor = softFloor;
    }

    /**
     * Fewer lights give longer cycles. For example, with isOldProtocol and 3 lights the cycle
     * length is 3, so a beat is classified every third read.
     */
    void lightCountUpdated(int lifxCount, boolean isOldProtocol, boolean usingEntGroupsMode){
        if(!usingEntGroupsMode){
            if(lifxCount != numBulbsLastChecked){
                if(isOldProtocol){
                    if(lifxCount <= 1){
                        commandLimiterMultiplier = 6;
                    } else if(lifxCount == 2){
                        commandLimiterMultiplier = 5;
                    } else if(lifxCount == 3){
                        commandLimiterMultiplier = 3;
                    } else {
                        commandLimiterMultiplier = 2;
                    }
                } else {
                    //support entertainment bulbs
                    if(lifxCount <= 1){
                        commandLimiterMultiplier = 6;
                    } else if(lifxCount == 2){
                        commandLimiterMultiplier = 5;
                    } else {
                        commandLimiterMultiplier = 3;
                    }
                }
                commandLimiter = 0; //reset this or else our array could be out of bounds
                gainBuffer = new double[commandLimiterMultiplier];
                numBulbsLastChecked = lifxCount;
            }
        } else {
            // Groups mode always uses 2 and reallocates the buffer without resetting
            // commandLimiter or numBulbsLastChecked; the growth check in micLevelsUpdated handles
            // a high index.
            commandLimiterMultiplier = 2;
            gainBuffer = new double[commandLimiterMultiplier];
        }
    }

    synchronized void stopAudioRecording(){
        // Clearing the flag makes the loop exit at its next check, and the lock keeps the release
        // from overlapping a read.
        loopShouldRun = false;

        //Microphone cleanup
        if(mRecorder != null){
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }

        if(mRecordInstance != null){
            try{
                // A failed stop is only logged, and release still runs.
                mRecordInstance.stop();
            }catch(IllegalStateException e) {
                XLog.tag(TAG).v("IllegalStateException: "+e.toString());
            }
            mRecordInstance.release();
            mRecordInstance = null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask runs this only after a normal finish; stopAudioRecordTask cancels the task,
        // which routes to onCancelled instead.
        delegate.processFinish(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Object result) {
        super.onCancelled(result);
    }

    private double round(double value, int places) {
        // Rounding the decimal string HALF_UP works on the printed digits, so 93.975 becomes
        // 93.98.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}
