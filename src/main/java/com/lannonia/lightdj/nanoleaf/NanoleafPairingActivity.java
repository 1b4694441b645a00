/*
 * Android screen that finds a Nanoleaf light, asks the user to name it, saves it, then waits out a
 * minimum pairing time before closing. Progress is stored in LightDJApplication as a
 * NanoleafPairingStatus, together with the pending connection and start time, so a recreated
 * activity resumes the right step in onCreate. Searching runs through the application's Bonjour
 * listener and NanoleafConnectionManager.startPairing, which reports back through
 * onNanoleafPaired. From there the flow goes setLightName, finishUp, the pause timer, then close.
 * Leaving through back or cancel resets the status to NOT_YET_SEARCHING, except while the pause
 * timer is pending.
 */
package com.lannonia.lightdj.nanoleaf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBTimer;
import com.lannonia.lightdj.R;

import java.util.ArrayList;
import java.util.Date;

public class NanoleafPairingActivity extends AppCompatActivity implements NanoleafConnectionManager.NanoleafPairingListener {

    private final static String TAG = "NanoleafPairingActivity";
    static final String DEFAULT_NANOLEAF_PRODUCT_NAME = "Nanoleaf Light Panels";

    /**
     * Port used for a manually entered IP address, because that path has no discovered port.
     */
    final Integer defaultNanoleafPort = 16021;

    private TextView kitkatNotConnecting;
    private TextView searchingTextView;
    private ProgressBar progressSpinner;
    private Button cancelButton;
    /**
     * True from the time the pause runnable is posted until it fires; while it is true,
     * onBackPressed only shows a toast, so the user cannot leave partway through finishing.
     */
    boolean pauseTimerStarted = false;
    /**
     * Created as the activity is constructed on the main thread, so the pause runnable runs on
     * that thread.
     */
    final Handler handler = new Handler();
    /**
     * Set by onNanoleafPaired or restored from the application; finishUp needs it non-null to
     * measure elapsed time.
     */
    Date pairingStartTime;
    NanoleafConnection connection;

    NanoleafConnectionManager nanoleafConnectionManager;
    private LightDJSharedPreferences prefs;
    private LightDJApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_nanoleaf_pairing);
        Context context = this.getApplicationContext();
        application = (LightDJApplication) this.getApplication();
        prefs = LightDJSharedPreferences.getInstance(context);
        progressSpinner = findViewById(R.id.progressSpinner);
        searchingTextView = findViewById(R.id.searchingTextView);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view -> cancelButtonPressed());

        kitkatNotConnecting = findViewById(R.id.kitkatNotConnecting);
        if (kitkatNotConnecting != null) {
            kitkatNotConnecting.setOnClickListener(view -> showManualIPDialog());
        }

        nanoleafConnectionManager = application.getLightService().getNanoleafConnectionManager();

        startNanoleafTextAnimation();

        LightDJApplication.NanoleafPairingStatus status = application.getNanoleafPairingStatus();
        XLog.tag(TAG).v("Restarting Activity with " + status.toString());
        // A fresh start is NOT_YET_SEARCHING. A recreation partway through the flow restores the
        // connection and start time that onNanoleafPaired saved in the application.
        switch (status) {
            case NOT_YET_SEARCHING:
                startBonjourListener();
                break;
            case SEARCHING:
                // Clears retry timers left by the previous instance before scheduling a new
                // attempt that reports to this activity.
                nanoleafConnectionManager.stopAllPairingRetryTimers();
                startPairingAttempts();
                break;
            case FOUND_AWAITING_NAME:
                pairingStartTime = application.getNanoleafPairingStartTime();
                connection = application.getPendingNanoleafConnection();
                showNameLightDialog();
                break;
            case FINISHING:
                pairingStartTime = application.getNanoleafPairingStartTime();
                finishUp();
                break;
            default:
                break;
        }
    }

    void startNanoleafTextAnimation() {
        stopNanoleafTextAnimation();
    }

    /**
     * Stops the listener before starting it, so discovery restarts from scratch. Recording
     * SEARCHING lets a recreated activity take the SEARCHING branch instead of starting discovery
     * again.
     */
    private void startBonjourListener() {
        application.stopNanoleafBonjourListener();
        application.startNanoleafBonjourListener();
        startPairingAttempts();
        application.setNanoleafPairingStatus(LightDJApplication.NanoleafPairingStatus.SEARCHING);
    }

    /**
     * Run by the MBTimer; passing this activity to startPairing is what routes a found light to
     * onNanoleafPaired.
     */
    final private MBTimer.Runnable startPairingAttempts = new MBTimer.Runnable() {
        @Override
        public void run(MBTimer mbTimer, Object[] info) {
            nanoleafConnectionManager.startPairing(NanoleafPairingActivity.this);
        }
    };

    void startPairingAttempts() {
        // Starts pairing through a timer with interval 1.0 and no info array, rather than calling
        // startPairing directly.
        MBTimer.scheduledTimerWithTimeInterval(1.0f, startPairingAttempts, null, false);
    }

    /**
     * Both buttons end in setLightName, so choosing either one moves the flow to FINISHING.
     */
    void showNameLightDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NanoleafPairingActivity.this, R.style.AlertDialogStyle);
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        builder.setView(editText);
        builder
                .setTitle(getString(R.string.nanoleaf_name_this_light))
                .setMessage("Please enter a name to identify this light within the " + getString(R.string.app_name) + " app")
                .setView(editText)
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) ->  lightNameCanceled())
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    String nameString = editText.getText().toString();
                    lightNameEntered(nameString);
                });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    void lightNameEntered(String nameString) {
        String lightName;
        // Blank or whitespace-only input becomes DEFAULT_NANOLEAF_PRODUCT_NAME; otherwise
        // surrounding spaces are removed, so "  Den " becomes "Den".
        if (! nameString.trim().isEmpty()) {
            lightName = nameString.trim();
        } else {
            lightName = DEFAULT_NANOLEAF_PRODUCT_NAME;
        }
        setLightName(lightName);
    }

    void lightNameCanceled() {
        setLightName(DEFAULT_NANOLEAF_PRODUCT_NAME);
    }

    /**
     * Names the pending connection and saves it into the stored list. It marks FINISHING before
     * calling finishUp, so a recreation resumes at the finishing step.
     */
    void setLightName(String lightName) {
        if (connection != null) {
            String finalLightName;
            if (lightName.trim().isEmpty()) {
                finalLightName = DEFAULT_NANOLEAF_PRODUCT_NAME;
            } else {
                finalLightName = lightName;
            }
            connection.setName(finalLightName);
        } else {
            XLog.tag(TAG).e("Shouldn't get here");
        }

        ArrayList<NanoleafConnection> nanoleafConnections = prefs.getSavedNanoleafConnections();
        boolean foundIt = false;
        // Matching is by host only; if a saved entry already has this host, the list is saved
        // without adding the newly named connection.
        for (NanoleafConnection nanoleafConnection : nanoleafConnections) {
            if (connection.getHost().equals(nanoleafConnection.getHost())) {
                foundIt = true;
                break;
            }
        }
        if (! foundIt) {
            nanoleafConnections.add(connection);
        }
        prefs.saveNanoleafConnectionsList(nanoleafConnections);

        application.setNanoleafPairingStatus(LightDJApplication.NanoleafPairingStatus.FINISHING);
        finishUp();
    }

    NanoleafPairingDoneListener pairingDoneListener;

    @Override
    public void onNanoleafPaired(NanoleafController controller, NanoleafConnection connection, Date startDate) {
        stopNanoleafTextAnimation();
        searchingTextView.setText(R.string.nanoleaf_found);
        cancelButton.setVisibility(View.GONE);
        this.connection = connection;
        application.setPendingNanoleafConnection(connection);
        pairingStartTime = startDate;
        application.setNanoleafPairingStartTime(startDate);
        application.setNanoleafPairingStatus(LightDJApplication.NanoleafPairingStatus.FOUND_AWAITING_NAME);
        showNameLightDialog();
    }

    /**
     * Runs when the pause ends. Clearing the flag first lets the onBackPressed call inside close
     * stop discovery and finish, instead of showing the toast.
     */
    final Runnable pairNanoleafPauseRunnable = () -> {
            stopPairingPauseTimer();
            close();
    };

    void showManualIPDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder
                .setTitle("Nanoleaf Troubleshooting")
                .setMessage("If the device can't find your Nanoleaf, try resetting your phone or tablet first. If that doesn't work you can try connecting manually by entering the Nanoleaf IP address here then try pairing again. (You may need to setup a static IP for the Nanoleaf on your router if you use this method.)")
                .setView(editText)
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) ->  {})
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    String nameString = editText.getText().toString();
                    manualIPEntered(nameString);
                });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    /**
     * Blank input does nothing; otherwise the trimmed text is used as the host.
     */
    void manualIPEntered(String ipString) {
        String ipAddress;
        if (! ipString.trim().isEmpty()) {
            ipAddress = ipString.trim();
        } else {
            return;
        }
        setIPAddress(ipAddress);
    }

    /**
     * The typed IP is passed as both the first PairingInfo field and the host, with port 16021,
     * and goes straight to pairingInfoResolved without discovery.
     */
    void setIPAddress(String ipAddress) {
        String serviceName = ipAddress;
        PairingInfo pairingInfo = new PairingInfo(serviceName, ipAddress, defaultNanoleafPort);
        nanoleafConnectionManager.pairingInfoResolved(pairingInfo);
    }

    void finishUp() {
        progressSpinner.setVisibility(View.VISIBLE);
        kitkatNotConnecting.setVisibility(View.INVISIBLE);
        searchingTextView.setText(R.string.finishing_up);
        // Enforces at least 30 seconds from pairingStartTime before closing. For example, 12,500
        // ms elapsed truncates to 12 s, so the wait is 30000 - 12500 = 17,500 ms. The check uses
        // whole seconds but the wait uses milliseconds, so 29,999 ms elapsed waits only 1 ms, and
        // 30 s or more closes at once.
        long elapsedTimeInMS = new Date().getTime() - pairingStartTime.getTime();
        XLog.tag(TAG).d("Elapsed pairing time in ms: " + elapsedTimeInMS);
        long elapsedTimeInSec = elapsedTimeInMS / 1000;
        XLog.tag(TAG).d("Elapsed pairing time in sec: " + elapsedTimeInSec);
        if (elapsedTimeInSec < 30) {
            startPairingPauseTimer(30000 - elapsedTimeInMS);
        } else {
            close();
        }
    }

    private void startPairingPauseTimer(long timeInterval) {
        pauseTimerStarted = true;
        handler.postDelayed(pairNanoleafPauseRunnable, timeInterval);
    }

    /**
     * Only clears the flag; the posted runnable is removed in onDestroy, not here.
     */
    private void stopPairingPauseTimer() {
        pauseTimerStarted = false;
    }

    void stopNanoleafTextAnimation() {
    }

    /**
     * Calls the listener if one is set, then leaves through onBackPressed, which finishes only
     * when pauseTimerStarted is false.
     */
    void close() {
        if (pairingDoneListener != null) {
            pairingDoneListener.onNanoleafPairingDone();
        }
        onBackPressed();
    }

    void cancelButtonPressed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Outside the pause, leaving stops discovery and retry timers and resets the status, so
        // the next opening starts a fresh search.
        if (pauseTimerStarted) {
            Toast.makeText(this, "Finishing up the pairing", Toast.LENGTH_SHORT).show();
        } else {
            application.stopNanoleafBonjourListener();
            nanoleafConnectionManager.stopAllPairingRetryTimers();
            application.setNanoleafPairingStatus(LightDJApplication.NanoleafPairingStatus.NOT_YET_SEARCHING);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending pause runnable so close never runs on a destroyed activity. After a
        // recreation, the FINISHING branch of onCreate posts it again through finishUp with the
        // time that remains.
        handler.removeCallbacks(pairNanoleafPauseRunnable);
        super.onDestroy();
    }

    public interface NanoleafPairingDoneListener {
        void onNanoleafPairingDone();
    }

}
