/*
 * Provides a settings screen for the scene maker with three controls. An always-paused switch is
 * stored as the inverse of the autoplay preference. A beat duration is stepped by buttons within
 * the multiplier bounds. A fine-tuning value is stepped by buttons that use RepeatListener.
 * onCreate wires the listeners and shows the current values, and each step method reads the
 * preference, changes it, updates its label, then writes it back.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class SceneMakerAdvancedSettingsActivity extends AppCompatActivity {

    /** Log TAG */
    private static String TAG = "EditEffectActivity";
    private Context context;
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;
    private TextView fineTuningTextView;
    private TextView durationTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_maker_advanced_settings);

        this.context = getApplicationContext();
        // The cast requires the app's Application class to be LightDJApplication, otherwise it
        // throws ClassCastException.
        this.application = (LightDJApplication)context;
        this.prefs = LightDJSharedPreferences.getInstance(context);

        SwitchCompat smAlwaysPausedSwitch = findViewById(R.id.smAlwaysPausedSwitch);
        if(smAlwaysPausedSwitch != null){
            smAlwaysPausedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch means always paused, so checking it stores autoplay as off and
                    // unchecking it stores autoplay as on.
                    prefs.setSceneMakerAutoplay(!isChecked);
                }
            });

            // This runs after the listener is attached, so if the state changes the listener fires
            // and writes back the same value that was just read.
            smAlwaysPausedSwitch.setChecked(!prefs.getSceneMakerAutoPlay());
        }

        ImageView durationUpButton = findViewById(R.id.durationUpButton);
        durationUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                durationUp();
            }
        });

        ImageView durationDownButton = findViewById(R.id.durationDownButton);
        durationDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                durationDown();
            }
        });

        ImageView fineTuningUpButton = findViewById(R.id.fineTuningUpButton);
        if(fineTuningUpButton != null) {
            // Uses RepeatListener rather than a plain click listener, unlike the duration buttons.
            // Each callback still steps the value by one.
            fineTuningUpButton.setOnTouchListener( new RepeatListener(400, 100, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fineTuningUp();
                }
            } ));
        }

        ImageView fineTuningDownButton = findViewById(R.id.fineTuningDownButton);
        if(fineTuningDownButton != null) {
            fineTuningDownButton.setOnTouchListener( new RepeatListener(400, 100, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fineTuningDown();
                }
            } ));
        }

        fineTuningTextView = findViewById(R.id.fineTuningTextView);
        if(fineTuningTextView != null) {
            int fineTuning = prefs.getFineTuning();
            fineTuningTextView.setText(getString(R.string.fine_tuning_display_string, fineTuning));
        }

        durationTextView = findViewById(R.id.durationTextView);
        if(durationTextView != null) {
            int beatMultiplier = prefs.getSceneMakerBeatCountMultiplier();
            // The label shows a beat count, not the stored multiplier. For example, a multiplier
            // of 3 with a multiplierMeasureSize of 4 would show 12.
            int duration = beatMultiplier * LightDJSharedPreferences.multiplierMeasureSize;
            durationTextView.setText(getString(R.string.beats_display_string, duration));
        }

    }
    /**
     * Raises the multiplier by one unless it has already reached maxMultiplier. At the cap the
     * label stays the same, but the preference is still rewritten.
     */
    private void durationUp() {
        int beatMultiplier = prefs.getSceneMakerBeatCountMultiplier();

        if(beatMultiplier < LightDJSharedPreferences.maxMultiplier) ++beatMultiplier;
        int duration = beatMultiplier * LightDJSharedPreferences.multiplierMeasureSize;

        durationTextView.setText(getString(R.string.beats_display_string, duration));
        prefs.setSceneMakerBeatCountMultiplier(beatMultiplier);
    }
    /**
     * Lowers the multiplier by one unless it has already reached minMultiplier. At the floor the
     * shown beats stay unchanged, but the value is saved again.
     */
    private void durationDown() {
        int beatMultiplier = prefs.getSceneMakerBeatCountMultiplier();

        if(beatMultiplier > LightDJSharedPreferences.minMultiplier) --beatMultiplier;
        int duration = beatMultiplier * LightDJSharedPreferences.multiplierMeasureSize;

        durationTextView.setText(getString(R.string.beats_display_string, duration));
        prefs.setSceneMakerBeatCountMultiplier(beatMultiplier);
    }
    /**
     * Adds one with no upper bound in this method, refreshes the label, then saves. Each call
     * reads the saved value afresh, so repeated calls accumulate.
     */
    private void fineTuningUp() {
        int fineTuning = prefs.getFineTuning();

        ++fineTuning;

        fineTuningTextView.setText(getString(R.string.fine_tuning_display_string, fineTuning));

        prefs.setFineTuning(fineTuning);
    }
    /**
     * Works like fineTuningUp but subtracts one. This method applies no lower bound.
     */
    private void fineTuningDown() {
        int fineTuning = prefs.getFineTuning();

        --fineTuning;

        fineTuningTextView.setText(getString(R.string.fine_tuning_display_string, fineTuning));

        prefs.setFineTuning(fineTuning);
    }

}
