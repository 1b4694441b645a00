/*
 * Bound service that owns the microphone analysis task. Clients get the service through AABinder
 * and call startAudioRecordTask, which launches an AudioRecordAsyncTask on the application
 * context. Right after launching, it applies the stored visualizer trigger as the task's floors.
 * updateLightCount and updateMicSensitivity only forward to a running task and do nothing before a
 * start or after a stop. The task is stopped and dropped in stopAudioRecordTask, onTaskRemoved and
 * onDestroy.
 */
package com.lannonia.lightdj;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.elvishew.xlog.XLog;

public class AudioAnalysisService extends Service {

    /**
     * updateMicSensitivity picks its floor formula from this field, so it must agree with the mode
     * fixed in AudioRecordAsyncTask.
     */
    private final AudioRecordType audioRecordMethod = AudioRecordType.SPL;
    private static String TAG = "AudioAnalysisService";

    //Binder given to clients
    private final IBinder binder = new AABinder();

    private AudioRecordAsyncTask audioRecordAsyncTask;
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;
    /**
     * Bounds of the SPL sensitivity scale; the sensitivity fraction is mapped linearly between
     * them.
     */
    public int maxMicValue = 80, minMicValue = 15;

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.tag(TAG).d("onCreate");
        application = (LightDJApplication)this.getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(getApplicationContext());
    }

    /**
     * Clients cast the IBinder from onBind to this type and call getService to reach the public
     * methods directly.
     */
    class AABinder extends Binder {
        AudioAnalysisService getService() {
            // Return this instance of AudioAnalysisService so clients can call public methods
            return AudioAnalysisService.this;
        }
    }

    public void startAudioRecordTask(){
        audioRecordAsyncTask = new AudioRecordAsyncTask(new AsyncResponse() {
            @Override
            public void processFinish(Object output) {

            }
        });
        audioRecordAsyncTask.execute(getApplicationContext());
        // The stored trigger is divided by 100, so a stored 50 becomes 0.5 before the floors are
        // computed.
        updateMicSensitivity((float)prefs.getVisualizerTrigger() / 100f);
    }

    public void stopAudioRecordTask(){
        if(audioRecordAsyncTask != null){
            audioRecordAsyncTask.stopAudioRecording();
            // Stopping the recording first ends the background loop and releases the recorder; the
            // task is then cancelled and forgotten, so a later start builds a new one.
            audioRecordAsyncTask.cancel(true);
            audioRecordAsyncTask = null;
        }
    }

    public void updateLightCount(int lifxCount, boolean isOldProtocol, boolean usingEntGroupsMode){
        if(audioRecordAsyncTask != null){
            audioRecordAsyncTask.lightCountUpdated(lifxCount, isOldProtocol, usingEntGroupsMode);
        }
    }

    // Service lifecycle callbacks
    @Override
    public IBinder onBind(Intent intent){
        XLog.tag(TAG).v(this.getString(R.string.onbind));
        return binder;
    }

    @Override
    public void onRebind(Intent intent){
        XLog.tag(TAG).v(this.getString(R.string.onrebind));
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent){
        XLog.tag(TAG).v(this.getString(R.string.onunbind));
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On API 24 and later, the foreground state and its notification are removed before
        // recording stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(true);
        }
        stopAudioRecordTask();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tells the system not to recreate the service after it's been killed.
        XLog.tag(TAG).d("onStartCommand()");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLog.tag(TAG).v(this.getString(R.string.ondestroy));
        stopAudioRecordTask();
    }

    public void updateMicSensitivity(float percent){
        if(audioRecordAsyncTask != null){
            float amplitudeMax = 0;
            float amplitudeMin = 0;
            if(audioRecordMethod == AudioRecordType.AMP){
                // AMP mode scales the stored maximum microphone value, e.g. 20000 * 0.5 gives a
                // loud floor of 10000 and a soft floor of 6000.
                float max = prefs.getMaxMicrophoneValue();
                amplitudeMax = max * percent;
                amplitudeMin = amplitudeMax * 0.6f;
            } else if(audioRecordMethod == AudioRecordType.SPL){
                // With bounds 15 and 80 and percent 0.5, the loud floor is (65 * 0.5) + 15 = 47.5,
                // truncated to 47, and the soft floor is 28.2; updateFloors takes the loud floor
                // first.
                amplitudeMax = (int)(((maxMicValue - minMicValue) * percent) + minMicValue);
                amplitudeMin = amplitudeMax * 0.6f;
            }
            audioRecordAsyncTask.updateFloors(amplitudeMax, amplitudeMin);
        }
    }
}
