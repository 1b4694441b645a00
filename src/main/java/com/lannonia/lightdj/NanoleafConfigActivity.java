/*
 * Lets the user adjust one Nanoleaf device, chosen by the MAC address passed in the intent: its
 * brightness, its rotation adjustment, a test animation, a reset of rotation to 0, and removal.
 * onCreate finds the matching controller among the light service's selected Nanoleafs and closes
 * the screen if none matches. Rotation changes are applied to the controller's connection data at
 * once and written to the saved connections list off the UI thread. Removal deletes the device
 * from both saved lists and from the live controllers, then rebuilds the light configuration
 * database.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lannonia.lightdj.nanoleaf.NanoleafConnection;
import com.lannonia.lightdj.nanoleaf.NanoleafController;

import it.beppi.knoblibrary.Knob;

import java.util.ArrayList;

public class NanoleafConfigActivity extends AppCompatActivity {

    // constants
    private static final String TAG = "HueConnectionActivity";

    // simple components
    private Context context;
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    // global variables
    private NanoleafController controller;

    // objects
    private Knob knob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nanoleaf_config);

        context = getApplicationContext();
        // The application context is cast to LightDJApplication, which supplies the light and play
        // services used below.
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);
        setTitle(getString(R.string.nanoleafconfig));
        getSupportActionBar().setTitle(getString(R.string.nanoleafconfig));

        Intent intent = this.getIntent();
        // Without the extra, the search below uses an empty MAC; if no controller matches, the
        // activity finishes.
        String requestedMac = "";
        if (intent.hasExtra(getString(R.string.requestedNanoleafInfo)))
            requestedMac = intent.getStringExtra(getString(R.string.requestedNanoleafInfo));

        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            // If several controllers share the MAC, the last one found is kept.
            for (NanoleafController controller : lightService.getSelectedNanoleafs(true)) {
                if (controller.connectionData.getMacAddr().equals(requestedMac)) {
                    this.controller = controller;
                }
            }
        }

        if (controller != null) {
            // Requested before deviceBrightness is read to position the slider below.
            controller.retrieveDeviceBrightness();

            TextView modelTxt = findViewById(R.id.nanoleafNameTextView);
            modelTxt.setText("\"" + controller.connectionData.getName() + "\"");
            TextView nameTxt = findViewById(R.id.nanoleafSerialTextView);
            nameTxt.setText("Serial: " + controller.connectionData.getSerialNo());

            SeekBar seekBar = findViewById(R.id.brightnessSeekBar);
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Throttle for live slider moves: after one brightness send, further moves are
                    // ignored until the timer clears the flag.
                    private boolean brightnessTooSoon = false;
                    private float brightnessTooSoonLimit = 0.1f;
                    private MBTimer brightnessTooSoonTimer;

                    // Cancels any pending timer before scheduling a new one, so only the latest
                    // send decides when sending resumes.
                    private void resetBrightnessTooSoonTimer(float brightnessDelay) {
                        brightnessTooSoon = true;
                        brightnessTooSoonLimit = brightnessDelay;

                        if (brightnessTooSoonTimer != null) {
                            brightnessTooSoonTimer.invalidate();
                            brightnessTooSoonTimer = null;
                        }

                        brightnessTooSoonTimer = MBTimer.scheduledTimerWithTimeInterval(brightnessTooSoonLimit, brightnessTooSoonRunnable, null, false);
                    }

                    private final MBTimer.Runnable brightnessTooSoonRunnable = new MBTimer.Runnable() {
                        @Override
                        public void run(MBTimer timer, Object[] userInfo) {
                            brightnessTooSoon = false;
                        }
                    };

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Moves that arrive inside the throttle window are dropped, and the final
                        // value relies on onStopTrackingTouch.
                        if (!brightnessTooSoon) {
                            int progress2 = seekBar.getProgress();
                            controller.setDeviceBrightness(progress2);

                            resetBrightnessTooSoonTimer(brightnessTooSoonLimit);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress2 = seekBar.getProgress();
                        // Always sends the final value on release, so a move dropped inside the
                        // throttle window is not lost.
                        controller.setDeviceBrightness(progress2);
                    }
                });
                // Scales deviceBrightness by 100 into slider units. Because the listener is
                // already set, a changed value here also triggers onProgressChanged and a send to
                // the device.
                seekBar.setProgress((int) (controller.deviceBrightness * 100));
            }

            Button testButton = findViewById(R.id.nanoTestButton);
            if (testButton != null) {
                testButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stops all playback and pauses briefly on the UI thread before starting
                        // the test animation.
                        PlayService pls = application.getPlayService();
                        pls.stopEverything();
                        pls.doFractionalSleep(0.5);
                        testRotation();
                    }
                });
            }
            Button defaultButton = findViewById(R.id.nanoDefaultButton);
            if (defaultButton != null) {
                defaultButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        defaultRotation();
                    }
                });
            }
            Button removeButton = findViewById(R.id.nanoRemoveButton);
            if (removeButton != null) {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeConnection();
                    }
                });
            }


            knob = findViewById(R.id.rotationKnob);
            // Knob states are ordinals, and NanoleafHelpers converts between them and the stored
            // rotation angle in both directions.
            int existingVal = (int) controller.connectionData.getRotationAdj();
            int rotationSetting = NanoleafHelpers.convertAngleToOrdinal(existingVal);
            knob.setState(rotationSetting);
            knob.setOnStateChanged(new Knob.OnStateChanged() {
                @Override
                public void onState(int state) {
                    final double rotationValue = NanoleafHelpers.convertOrdinalToAngle(state);
                    // The in-memory update is immediate, while the preferences write runs off the
                    // UI thread.
                    controller.connectionData.setRotationAdj(rotationValue);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateRotationSettingForNanoleaf(controller.connectionData, rotationValue);
                        }
                    });
                }
            });

        } else {
            finish();
        }
    }

    /**
     * Loads the saved connections, updates the first one with the same MAC and saves the whole
     * list; if none matches, nothing is written. Called from background threads.
     */
    private void updateRotationSettingForNanoleaf(NanoleafConnection nanoleafConnection, Double angle) {
        ArrayList<NanoleafConnection> connections = prefs.getSavedNanoleafConnections();
        for (NanoleafConnection connection : connections) {
            if (connection.getMacAddr().equals(nanoleafConnection.getMacAddr())) {
                connection.setRotationAdj(angle);
                prefs.saveNanoleafConnectionsList(connections);
                break;
            }
        }
    }

    private void testRotation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the connect animation with a 0.0 argument on a separate thread so the UI
                // thread is not blocked.
                controller.doConnectAnimation(0.0);
            }
        }).start();
    }

    private void defaultRotation() {
        final double angle = 0.0;
        // Resets the knob, the in-memory rotation and the saved setting to 0, in that order.
        knob.setState(NanoleafHelpers.convertAngleToOrdinal((int)angle));
        controller.connectionData.setRotationAdj(angle);
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateRotationSettingForNanoleaf(controller.connectionData, angle);
            }
        }).start();
    }

    /**
     * Removes the device from the saved connections, the device list and the live controllers,
     * then saves both lists and closes the screen. controller is cleared only after its MAC has
     * been used in every loop.
     */
    private void removeConnection() {
        ArrayList<CheckedNanoleafInfo> allNanoleafs = prefs.getNanoleafList();
        ArrayList<NanoleafConnection> savedNanoleafs = prefs.getSavedNanoleafConnections();
        ArrayList<CheckedNanoleafInfo> newNanoleafsResults = new ArrayList<>();

        // Walks backwards so that removing an element does not shift the ones not yet visited.
        for (int i = savedNanoleafs.size() - 1; i >= 0; i--)
            if (controller.connectionData.getMacAddr().equals(savedNanoleafs.get(i).getMacAddr())) {
                // remove this saved nanoleaf
                savedNanoleafs.remove(i);
            }

        // remove all list items with the same mac address from allNanoLeafs list
        for (int j = 0; j < allNanoleafs.size(); j++) {
            CheckedNanoleafInfo nanoleafInfo = allNanoleafs.get(j);
            if (!controller.connectionData.getMacAddr().equals(nanoleafInfo.getMacAddr())) {
                // Entries with a null MAC or an empty name are also dropped while the list is
                // rebuilt.
                if (nanoleafInfo.getMacAddr() == null || nanoleafInfo.getName().equals("")) {
                    // throw this invalid entry out
                } else
                    newNanoleafsResults.add(nanoleafInfo);
            }
        }

        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            ArrayList<NanoleafController> controllers = lightService.getNanoleafConnectionManager().nanoleafControllers;

            for (int i = controllers.size() - 1; i >= 0; i--) {
                if (controller.connectionData.getMacAddr().equals(controllers.get(i).connectionData.getMacAddr())) {
                    // drop the live controller for this device
                    controllers.remove(i);
                }
            }

            // Called after the live controller list has changed.
            lightService.createLightConfigDatabase();
        }
        controller = null;

        // The rebuilt list has every entry for this MAC and every invalid entry removed.
        prefs.saveNanoleafList(newNanoleafsResults);
        prefs.saveNanoleafConnectionsList(savedNanoleafs);

        finish();
    }

}
