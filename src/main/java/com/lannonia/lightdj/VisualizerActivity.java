/*
 * Runs the sound-reactive visualizer screen. It starts and stops the visualizer behind a
 * microphone permission check, fills a gain bar from audio-level broadcasts, and writes each
 * slider, spinner, switch and knob change to LightDJSharedPreferences, with some changes also
 * pushed to the light service. The eight color wells show the shared visualizer colors held in
 * Content, which change through dragging or long-pressing hue dots, shuffling saved palettes, or a
 * colors-updated broadcast. Bulb and Nanoleaf controls are shown or hidden from which hardware is
 * included. onCreate wires the views and registers five local broadcast receivers, onResume
 * refreshes state, and onDestroy unregisters the receivers.
 */
package com.lannonia.lightdj;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.billing.ui.SubscriptionActivity;
import com.lannonia.lightdj.config.lightconfig.ComplexLightConfigActivity;
import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;
import com.lannonia.lightdj.nanoleaf.NanoleafConstants;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.apptik.widget.MultiSlider;

import it.beppi.knoblibrary.Knob;

import java.util.ArrayList;

public class VisualizerActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "VisualizerActivity";

    /**
     * Both intents are passed to NotificationCreator: stopIntent targets StopVisualizerReceiver
     * and openIntent reopens this activity.
     */
    private Intent stopIntent;
    private Intent openIntent;
    private ProgressBar gainProgress;
    private Button startStopButton;
    private Context context;
    private LightDJApplication application;
    /**
     * Each of these receivers is created and registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver audioLevelReceiver;
    private BroadcastReceiver hueEntStatusReceiver;
    private BroadcastReceiver purchaseStatusListener;
    private BroadcastReceiver colorsAutoUpdatedReceiver;
    /**
     * Held so tintLightsMenuItem can find the lights item from broadcast callbacks that have no
     * menu argument.
     */
    private Menu menu;
    /**
     * Background of the color-wells row. It brightens when a drag starts and reverses when one
     * ends.
     */
    private TransitionDrawable colorWellTranstion;
    /**
     * Guards the transition so it runs forward once per drag and reverses once. Without it, every
     * dot and every well reacting to the same drag would toggle it again.
     */
    private boolean colorWellLit = false;
    /**
     * Slot i holds well i. Each well also carries i in its color_well_tag, which the drop handler
     * uses as the index into the visualizer color list.
     */
    private ImageView[] colorWells = new ImageView[8];
    private SegmentedGroup segmentedControl;
    private RadioButton bulbControlsButton;
    private RadioButton nanoleafControlsButton;
    private LinearLayout bulbControlsLayout;
    private LinearLayout nanoleafControlsLayout;
    private TextView singleHardwareRangeTextView;
    private SeekBar triggerSeekBar;
    private MultiSlider nanoleafRangeSeekBar;
    private LightDJSharedPreferences prefs;

    private BroadcastReceiver lightConfigUpdatedReceiver;
    /**
     * Both stay null until the first updateVizControlsState call. Any non-null value then differs
     * from them, so the first call always applies a layout.
     */
    private Boolean lastNanoleafIncluded = null;
    private Boolean lastBulbsIncluded = null;

    /**
     * Picks one saved palette at random and applies it. Does nothing when no palette is saved.
     */
    private void doShufflePressed() {
        // The shuffle takes one palette from the saved list and copies its colors into the shared
        // visualizer colors and the wells.
        ArrayList<Palette> savedPalettes = prefs.getSavedPalettes();
        if (savedPalettes.isEmpty()) {
            return;
        }
        int index = MBLightService.getRandom(0, savedPalettes.size()-1);
        Palette palette = savedPalettes.get(index);
        // The shared colors are updated first so the running visualizer uses them. The wells are
        // then redrawn from the same list.
        Content.setVisualizerColors(palette.getColors());
        updateSelectedVisualizerColors(palette.getColors());
    }

    /**
     * Opens the palette picker in visualizer mode with the disable option turned off. The new
     * colors come back through Content and are redrawn in onResume.
     */
    private void doPalettePressed() {
        Intent i = new Intent(this, PaletteSelectActivity.class);
        i.putExtra(getString(R.string.allowdisable), false);
        i.putExtra(getString(R.string.asvisualizer), true);
        startActivity(i);
    }

    /**
     * Used by the hardware segmented control when both kinds of hardware are present. It swaps to
     * the Nanoleaf layout and range slider and hides the bulb layout and trigger slider.
     */
    private void displayNanoleafControls() {
        bulbControlsLayout.setVisibility(View.INVISIBLE);
        triggerSeekBar.setVisibility(View.INVISIBLE);
        nanoleafControlsLayout.setVisibility(View.VISIBLE);
        nanoleafRangeSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of displayNanoleafControls: shows the bulb layout and trigger slider and hides the
     * Nanoleaf ones.
     */
    private void displayBulbControls() {
        nanoleafControlsLayout.setVisibility(View.INVISIBLE);
        nanoleafRangeSeekBar.setVisibility(View.INVISIBLE);
        bulbControlsLayout.setVisibility(View.VISIBLE);
        triggerSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Audio levels at or below minLevel draw an empty gain bar. maxLevel is the bar's maximum, set
     * in onCreate.
     */
    private final int minLevel=15;
    private final int maxLevel=80;
    /**
     * Request code that onRequestPermissionsResult matches to know the microphone prompt has
     * answered.
     */
    private final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1001;

    /**
     * Colors the light-selection icon pink while Hue Entertainment is running and white otherwise.
     * Nothing happens until the menu exists and holds that item.
     */
    private void tintLightsMenuItem(boolean started) {
        if (menu != null) {
            MenuItem lightsItem = menu.findItem(MENU_LIGHTSEL);
            if (lightsItem != null) {
                if (started) {
                    LightDJApplication.tintMenuIcon(this, lightsItem, R.color.secondaryPink);
                } else {
                    LightDJApplication.tintMenuIcon(this, lightsItem, R.color.white);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only stores the menu. Items are added in onPrepareOptionsMenu, so the tint call below
        // finds no item on the first pass and is skipped.
        this.menu = menu;
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            boolean started = lightService.isHueEntertainmentStarted();
            tintLightsMenuItem(started);
        }
        return true;
    }

    /**
     * Opens the palette editor in visualizer mode. Each color well's click leads here.
     */
    private void openEditVisualizerColorsActivity() {
        Intent i = new Intent(this,PaletteEditActivity.class);
        i.putExtra(getString(R.string.asvisualizer), true);
        startActivity(i);
    }

    /**
     * Draws one well per color in order and hides the rest. With 3 colors, wells 0 to 2 show their
     * color and wells 3 to 7 are GONE. Colors beyond the eighth are not shown.
     */
    private void updateSelectedVisualizerColors(ArrayList<HSBColor> colors) {
        for (int i=0; i < colorWells.length; i++) {
            ImageView view = colorWells[i];
            // A well whose view was not found in the layout is skipped, so missing wells are
            // tolerated.
            if (view == null) { continue; }
            if (i < colors.size()) {
                HSBColor color = colors.get(i);
                Drawable drawable = DrawingHelpers.generateSelectedColorDrawable(context, color, false);
                view.setImageDrawable(drawable);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the button to Start (green) or Stop (red) from the application's enabled flag. Called
     * after every start or stop so the button always matches the flag.
     */
    public void setActivityUIState() {
        if (startStopButton != null) {
            if (!application.isVisualizerEnabled()) {
                startStopButton.setText(R.string.start);
                startStopButton.setBackgroundResource(R.drawable.greengradientbutton);
            } else {
                startStopButton.setText(R.string.stop);
                startStopButton.setBackgroundResource(R.drawable.redgradientbutton);
            }
        }
        // A stopped visualizer sends no more level broadcasts, so the bar is cleared here instead
        // of keeping its last value.
        if (gainProgress != null) {
            if (!application.isVisualizerEnabled()) {
                gainProgress.setProgress(0);
            }
        }
    }

    /**
     * With no light service, bulbs are assumed and Nanoleaf is not, which gives the single
     * trigger-point layout.
     */
    public void setInitialVizControlsState() {
        MBLightService lightService = application.getLightService();
        Boolean bulbsIncluded = true;
        Boolean nanoleafIncluded = false;
        if (lightService != null) {
            // The argument false is passed through to the service as the shown code has it.
            // Nanoleaf counts as included when at least one panel set is selected.
            ArrayList<?> nanoleafIDs = lightService.getSelectedNanoleafs(false);
            boolean includesNanoleafs = nanoleafIDs.size() > 0;
            // Bulbs count as included when either the Hue or the LIFX connection is up, whether or
            // not lights are selected.
            boolean includesBulbs = lightService.isHueConnected() || lightService.isLIFXConnected();
            nanoleafIncluded = includesNanoleafs;
            bulbsIncluded = includesBulbs;
        }
        this.updateVizControlsState(bulbsIncluded, nanoleafIncluded);
    }

    /**
     * A null argument means "unchanged" and reuses the last known value. The views are rearranged
     * only when a value really changes, so repeated calls from onCreate, onResume and broadcasts
     * are cheap.
     */
    private void updateVizControlsState(Boolean bulbsIncluded, Boolean nanoleafIncluded) {
        if (bulbsIncluded == null) {
            bulbsIncluded = lastBulbsIncluded;
        }
        if (nanoleafIncluded == null) {
            nanoleafIncluded = lastNanoleafIncluded;
        }
        // These are Boolean references. Autoboxed true and false always share the same instances,
        // so this compares the values as long as neither side is null.
        if (lastBulbsIncluded != bulbsIncluded || lastNanoleafIncluded != nanoleafIncluded) {
            // With both kinds present, the segmented control lets the user switch. Checking the
            // bulb button fires the group listener, which shows the bulb controls.
            if (bulbsIncluded && nanoleafIncluded) {
                segmentedControl.check(R.id.bulbEffectsLayout);
                bulbControlsButton.setChecked(true);
                segmentedControl.setVisibility(View.VISIBLE);
                singleHardwareRangeTextView.setVisibility(View.INVISIBLE);
                nanoleafRangeSeekBar.setVisibility(View.INVISIBLE);
                triggerSeekBar.setVisibility(View.VISIBLE);
            } else {
                // With a single kind of hardware, the segmented control is hidden and a label
                // names the one slider that applies.
                segmentedControl.setVisibility(View.INVISIBLE);
                singleHardwareRangeTextView.setVisibility(View.VISIBLE);
                // For example, with bulbs false and Nanoleaf true the label reads the Nanoleaf
                // range. With bulbs true and Nanoleaf false, or both false, it reads the effect
                // trigger point.
                if (nanoleafIncluded) {
                    singleHardwareRangeTextView.setText(R.string.nanoleaf_range);
                    nanoleafRangeSeekBar.setVisibility(View.VISIBLE);
                    triggerSeekBar.setVisibility(View.INVISIBLE);
                    nanoleafControlsLayout.setVisibility(View.VISIBLE);
                    bulbControlsLayout.setVisibility(View.INVISIBLE);
                } else {
                    singleHardwareRangeTextView.setText(R.string.active_effect_trigger_point);
                    nanoleafRangeSeekBar.setVisibility(View.INVISIBLE);
                    triggerSeekBar.setVisibility(View.VISIBLE);
                    nanoleafControlsLayout.setVisibility(View.INVISIBLE);
                    bulbControlsLayout.setVisibility(View.VISIBLE);
                }
            }
            // Stored only after the views change, so the next call compares against what is on
            // screen.
            lastBulbsIncluded = bulbsIncluded;
            lastNanoleafIncluded = nanoleafIncluded;
        }
    }

    /**
     * Also re-tints the lights icon, because the purchase receiver calls this after a purchase
     * change that rebuilds the menu.
     */
    public void updateTitleBar() {
        setTitle(R.string.visualizer_name);
        getSupportActionBar().setTitle(R.string.visualizer_name);
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            boolean started = lightService.isHueEntertainmentStarted();
            tintLightsMenuItem(started);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        XLog.tag(TAG).v("onResume");
        updateTitleBar();
        // Registers this screen with the application, so the application can reach the current
        // visualizer activity.
        application.setVisualizerActivityReference(this);
        setActivityUIState();
        // Re-reads the selected hardware, which may have changed in the light-config screens
        // opened from the menu.
        setInitialVizControlsState();
        // Records this screen as the last controller viewed, under index 0.
        prefs.setLastViewedController(0);
        // Palette screens opened from here change Content's colors, so the wells are redrawn each
        // time the screen returns.
        updateSelectedVisualizerColors(Content.getVisualizerColors());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        XLog.tag(TAG).v("onRestart");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters every receiver that onCreate registered. Four were registered on the
        // application context and one on this activity, and LocalBroadcastManager resolves both to
        // the same application-wide instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(audioLevelReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(colorsAutoUpdatedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(hueEntStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(purchaseStatusListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(lightConfigUpdatedReceiver);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        XLog.tag(TAG).d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizer);

        // The application context is cast to LightDJApplication, which is the shared hub for
        // services, flags and purchases used throughout this screen.
        context = getApplicationContext();
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);
        openIntent = new Intent(this, VisualizerActivity.class);
        stopIntent = new Intent(this, StopVisualizerReceiver.class);
        SeekBar brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        if (brightnessSeekBar != null) {
            // The listener is attached before the stored value is loaded, so the setProgress call
            // below can fire it with the same value.
            brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Brightness is saved only while the audio-analysis service is bound. Moves
                    // made before binding are shown on the slider but not stored.
                    if(application.aaServiceIsBound) {
                        // Slider 0 to 100 maps to brightness 0.0 to 1.0. For example, progress 75
                        // stores 0.75.
                        float brightnessVal = (float) progress / 100;
                        prefs.setMasterBrightness(brightnessVal);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            float masterBrightness = prefs.getMasterBrightness();
            // Inverse of the mapping above. A stored 0.5 becomes progress 50, and the cast
            // truncates 0.337 to 33.
            int brightPercent = (int)(masterBrightness * 100);
            brightnessSeekBar.setProgress(brightPercent);
        }
        gainProgress = findViewById(R.id.gainProgress);
        if (gainProgress != null) {
            // The bar's range is 0 to maxLevel (80), and updateLevelProgressBar scales levels into
            // it.
            gainProgress.setMax(maxLevel);
        }
        singleHardwareRangeTextView = findViewById(R.id.singleHardwareRangeTextView);
        nanoleafControlsLayout = findViewById(R.id.nanoleafEffectsLayout);
        bulbControlsLayout = findViewById(R.id.bulbEffectsLayout);
        triggerSeekBar = findViewById(R.id.triggerSeekBar);
        if (triggerSeekBar != null) {
            triggerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The trigger is stored as the raw 0 to 100 progress, and the service receives
                    // it as a fraction. For example, 40 becomes 0.4.
                    if(application.aaServiceIsBound) {
                        prefs.setVisualizerTrigger(progress);
                        application.audioAnalysisService.updateMicSensitivity((float) progress / 100);
                    }
                }
            });
            int trigger = prefs.getVisualizerTrigger();
            triggerSeekBar.setProgress(trigger);
        }
        nanoleafRangeSeekBar = findViewById(R.id.nanoleafRangeSeekBar);
        if (nanoleafRangeSeekBar != null) {
            int lower = prefs.getNanoleafLower();
            int upper = prefs.getNanoleafUpper();
            // The two thumbs are rebuilt from scratch. Thumb 0 is the lower bound and thumb 1 the
            // upper bound, each on a 0 to 100 scale.
            nanoleafRangeSeekBar.clearThumbs();
            nanoleafRangeSeekBar.setMin(0);
            nanoleafRangeSeekBar.setMax(100);
            // Keeps the two thumbs drawn apart on the track.
            nanoleafRangeSeekBar.setDrawThumbsApart(true);
            nanoleafRangeSeekBar.addThumbOnPos(0, lower);
            nanoleafRangeSeekBar.addThumbOnPos(1, upper);
            nanoleafRangeSeekBar.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    // Each thumb's value is saved on its own as it moves. Any thumb index other
                    // than 0 is treated as the upper bound.
                    if (thumbIndex == 0) {
                        prefs.setNanoleafLower(value);
                    } else {
                        prefs.setNanoleafUpper(value);
                    }
                }
            });
        }
        // control hardware switching
        bulbControlsButton = findViewById(R.id.volTriggerButton);
        nanoleafControlsButton = findViewById(R.id.nanoleafControlsButton);
        segmentedControl = findViewById(R.id.effectSegmentedGroup);
        // Segment changes only swap which controls are visible. The choice of hardware is not
        // saved.
        if (segmentedControl != null) {
            segmentedControl.setTintColor(getResources().getColor(R.color.primaryYellow), getResources().getColor(R.color.ldjDarkBlue));
            segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.volTriggerButton) {
                        displayBulbControls();
                    } else {
                        displayNanoleafControls();
                    }
                }
            });
            // Called here, after the segmented-control listener is attached, so that checking the
            // bulb button in the both-hardware case shows the bulb controls at once.
            setInitialVizControlsState();
        }
        Spinner fillModeSpinner = findViewById(R.id.fillModeSpinner);
        ArrayAdapter<CharSequence> fillModeAdapter = ArrayAdapter.createFromResource(this, R.array.fillModeSpinner_array, android.R.layout.simple_spinner_item);
        if (fillModeSpinner != null) {
            fillModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fillModeSpinner.setAdapter(fillModeAdapter);
            // One listener, this activity's onItemSelected, serves all three spinners and tells
            // them apart by view id.
            fillModeSpinner.setOnItemSelectedListener(this);
            int nanoEffectNum = prefs.getNanoleafVizEffectIndex();
            // The saved index restores the spinner. On first layout, Android may report this
            // selection to onItemSelected, which writes the same value back.
            fillModeSpinner.setSelection(nanoEffectNum);
        }
        Knob rotationKnob = findViewById(R.id.rotationKnob);
        int angle = prefs.getNanoleafVisualizerRotation();
        // The saved angle is stored in degrees, while the knob works in discrete states, so it is
        // converted both ways.
        int state = NanoleafHelpers.convertAngleToOrdinal(angle);
        rotationKnob.setState(state);
        rotationKnob.setOnStateChanged(new Knob.OnStateChanged() {
            // The light service is read when this listener is created, and fetched again on a
            // turn if it did not exist yet.
            MBLightService lightService = application.getLightService();
            @Override
            public void onState(int rotationState) {
                // A knob state is turned back into an angle. The angle goes live to the Nanoleaf
                // manager together with the current display mode.
                double rotation = NanoleafHelpers.convertOrdinalToAngle(rotationState);
                if (lightService == null) {
                    lightService = application.getLightService();
                }
                if (lightService != null) {
                    lightService.getNanoleafConnectionManager().updateNanoleafVisualizerAngle(rotation, prefs.getNanoleafVizEffect());
                }
                // Saving runs on a new thread so the preference write happens off the UI thread.
                // The live update above is not delayed by it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The angle is a double and is truncated to an int when saved.
                        prefs.setNanoleafVisualizerRotation((int)rotation);
                    }
                }).start();
            }
        });
        SwitchCompat smoothNanoSwitch = findViewById(R.id.smoothNanoleaf);
        if (smoothNanoSwitch != null) {
            smoothNanoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                    prefs.setNanoleafSmooth(enabled);
                }
            });
            boolean smoothEnabled = prefs.getNanoleafSmooth();
            smoothNanoSwitch.setChecked(smoothEnabled);
        }
        //volume level receiver for progress bar
        audioLevelReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(getString(R.string.level), 0);
                updateLevelProgressBar(level);
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver
                (audioLevelReceiver, new IntentFilter(getString(R.string.audiolevel)));

        //set up active effect spinner
        Spinner activeSpinner = findViewById(R.id.activeSpinner);
        ArrayAdapter<CharSequence> activeAdapter = ArrayAdapter.createFromResource(this, R.array.activeSpinner_array, android.R.layout.simple_spinner_item);
        if (activeSpinner != null) {
            activeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            activeSpinner.setAdapter(activeAdapter);
            activeSpinner.setOnItemSelectedListener(this);
            int activeEffectNum = prefs.getActiveEffectIndex();
            activeSpinner.setSelection(activeEffectNum);
        }
        //set up mellow effect spinner
        Spinner mellowSpinner = findViewById(R.id.mellowSpinner);
        ArrayAdapter<CharSequence> mellowAdapter = ArrayAdapter.createFromResource(this, R.array.mellowSpinner_array, android.R.layout.simple_spinner_item);
        if (mellowSpinner != null) {
            mellowAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mellowSpinner.setAdapter(mellowAdapter);
            mellowSpinner.setOnItemSelectedListener(this);
            int mellowEffectNum = prefs.getMellowEffectIndex();
            mellowSpinner.setSelection(mellowEffectNum);
        }
        // This runs when the activity is created while the visualizer is already on. It re-asserts
        // foreground mode and the notification, so the running state and the notification stay
        // together.
        startStopButton = findViewById(R.id.startStopButton);
        if (startStopButton != null) {
            if (application.isVisualizerEnabled()) {
                application.setServicesAsForeground(true);
                NotificationCreator.updateNotification(this,"Visualizer", openIntent, stopIntent);
            }
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStartStopVisualizer();
                }
            });
        }
        SwitchCompat autoChangeColorsSwitch = findViewById(R.id.autoChangeColors);
        if (autoChangeColorsSwitch != null) {
            autoChangeColorsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean enableAutoChangeColors) {
                    prefs.setAutoChangeColors(enableAutoChangeColors);
                }
            });
            boolean autoChangeColors = prefs.getAutoChangeColors();
            autoChangeColorsSwitch.setChecked(autoChangeColors);
        }
        ImageButton shuffleButton = findViewById(R.id.shuffleButton);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doShufflePressed();
                }
            });
        }
        ImageButton paletteButton = findViewById(R.id.paletteButton);
        if (paletteButton != null) {
            paletteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPalettePressed();
                }
            });
        }
        // The wells row background must be a TransitionDrawable, or this cast throws.
        LinearLayout colorWellsLayout = findViewById(R.id.colorWellsLayout);
        if (colorWellsLayout != null) {
            Drawable wellBackground = colorWellsLayout.getBackground();
            colorWellTranstion =  (TransitionDrawable) wellBackground;
        }
        // One drag listener instance handles drops on every well. It learns which well was hit
        // from the well's color_well_tag.
        DotDragEventListener dotDragEventListener = new DotDragEventListener();
        ImageView color1View = findViewById(R.id.color1View);
        ImageView color2View = findViewById(R.id.color2View);
        ImageView color3View = findViewById(R.id.color3View);
        ImageView color4View = findViewById(R.id.color4View);
        ImageView color5View = findViewById(R.id.color5View);
        ImageView color6View = findViewById(R.id.color6View);
        ImageView color7View = findViewById(R.id.color7View);
        ImageView color8View = findViewById(R.id.color8View);
        colorWells[0] = color1View;
        colorWells[1] = color2View;
        colorWells[2] = color3View;
        colorWells[3] = color4View;
        colorWells[4] = color5View;
        colorWells[5] = color6View;
        colorWells[6] = color7View;
        colorWells[7] = color8View;
        for (int i=0; i < colorWells.length; i++) {
            ImageView view = colorWells[i];
            if (view != null) {
                // The tag is the well's position. DotDragEventListener uses it to replace the
                // color at this index.
                view.setTag(R.id.color_well_tag, i);
                view.setOnDragListener(dotDragEventListener);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openEditVisualizerColorsActivity();
                    }
                });
            }
        }
        // A long press on a hue dot fills every current visualizer color with that dot's tag
        // value, keeping the count. With 5 colors, the result is 5 copies of the same value.
        View.OnLongClickListener rendererLongClickHandler = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The unboxing assumes the view has a hue_color_tag. Every dot below sets one
                // before this handler is attached.
                int hueValue = (Integer)view.getTag(R.id.hue_color_tag);
                int numColors = Content.getVisualizerColors().size();
                ArrayList<HSBColor> colorList = new ArrayList<>();
                for (int i=0; i < numColors; i++) {
                    colorList.add(new HSBColor(hueValue));
                }
                Content.setVisualizerColors(colorList);
                updateSelectedVisualizerColors(colorList);
                return true;
            }
        };
        // Attached to the dots. A started drag is delivered to every view with a drag listener, so
        // several dots may see it, and colorWellLit lets only the first one start the highlight.
        View.OnDragListener wellDragBackgroundHandler = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                    if (colorWellTranstion != null) {
                        if (!colorWellLit) {
                            colorWellTranstion.startTransition(250);
                            colorWellLit = true;
                        }
                    }
                }
                return true;
            }
        };
        // Turns a press on a dot into a drag once the finger moves more than 10 pixels on either
        // axis. Returning false leaves the event unconsumed, so the long-click handler still sees
        // the press.
        View.OnTouchListener dotDragHandler = new View.OnTouchListener() {

            private float mDownX;
            private float mDownY;
            private final float SCROLL_THRESHOLD = (float)10.0;
            private boolean isOnClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        // Marks a new gesture as a drag candidate. It turns false once a drag
                        // starts, so one gesture starts at most one drag.
                        isOnClick = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    // An up event with no drag yet stops here. After a drag has started, it falls
                    // through into the move case, where the cleared isOnClick flag stops anything
                    // more from happening.
                    case MotionEvent.ACTION_UP: {
                        if(isOnClick){
                            break;
                        }
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if(isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)){
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                            // Both the clip label and its item carry the dot's hue tag as text.
                            // The drop handler parses the label back into an int.
                            ClipData.Item colorItem = new ClipData.Item(v.getTag(R.id.hue_color_tag).toString() );
                            String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                            ClipData dragData = new ClipData(
                                    v.getTag(R.id.hue_color_tag).toString(),
                                    mimeTypes,
                                    colorItem
                            );

                            //start the drag
                            v.startDrag(dragData,
                                    shadowBuilder,
                                    v,
                                    0
                            );
                            isOnClick = false;
                        }
                    }
                }
                return false;
            }
        };
        // Each dot gets its integer tag, which drags and long presses pass on to HSBColor. The
        // same three listeners are attached to every dot.
        int tagValue = 0;
        ImageView redDot = findViewById(R.id.redDot);
        if (redDot != null) {
            redDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            redDot.setOnLongClickListener(rendererLongClickHandler);
            redDot.setOnDragListener(wellDragBackgroundHandler);
            redDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 36;
        ImageView orangeDot = findViewById(R.id.orangeDot);
        if (orangeDot != null) {
            orangeDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            orangeDot.setOnLongClickListener(rendererLongClickHandler);
            orangeDot.setOnDragListener(wellDragBackgroundHandler);
            orangeDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 60;
        ImageView yellowDot = findViewById(R.id.yellowDot);
        if (yellowDot != null) {
            yellowDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            yellowDot.setOnLongClickListener(rendererLongClickHandler);
            yellowDot.setOnDragListener(wellDragBackgroundHandler);
            yellowDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 120;
        ImageView greenDot = findViewById(R.id.greenDot);
        if (greenDot != null) {
            greenDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            greenDot.setOnLongClickListener(rendererLongClickHandler);
            greenDot.setOnDragListener(wellDragBackgroundHandler);
            greenDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 195;
        ImageView cyanDot = findViewById(R.id.cyanDot);
        if (cyanDot != null) {
            cyanDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            cyanDot.setOnLongClickListener(rendererLongClickHandler);
            cyanDot.setOnDragListener(wellDragBackgroundHandler);
            cyanDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 250;
        ImageView blueDot = findViewById(R.id.blueDot);
        if (blueDot != null) {
            blueDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            blueDot.setOnLongClickListener(rendererLongClickHandler);
            blueDot.setOnDragListener(wellDragBackgroundHandler);
            blueDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 285;
        ImageView purpleDot = findViewById(R.id.purpleDot);
        if (purpleDot != null) {
            purpleDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            purpleDot.setOnLongClickListener(rendererLongClickHandler);
            purpleDot.setOnDragListener(wellDragBackgroundHandler);
            purpleDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 325;
        ImageView pinkDot = findViewById(R.id.pinkDot);
        if (pinkDot != null) {
            pinkDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            pinkDot.setOnLongClickListener(rendererLongClickHandler);
            pinkDot.setOnDragListener(wellDragBackgroundHandler);
            pinkDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 500;
        ImageView whiteDot = findViewById(R.id.whiteDot);
        if (whiteDot != null) {
            whiteDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            whiteDot.setOnLongClickListener(rendererLongClickHandler);
            whiteDot.setOnDragListener(wellDragBackgroundHandler);
            whiteDot.setOnTouchListener(dotDragHandler);
        }
        tagValue = 501;
        ImageView rainbowDot = findViewById(R.id.rainbowDot);
        if (rainbowDot != null) {
            rainbowDot.setTag(R.id.hue_color_tag, Integer.valueOf(tagValue));
            rainbowDot.setOnLongClickListener(rendererLongClickHandler);
            rainbowDot.setOnDragListener(wellDragBackgroundHandler);
            rainbowDot.setOnTouchListener(dotDragHandler);
        }
        // The service can change the colors itself, so this broadcast only redraws the wells from
        // Content's current list.
        colorsAutoUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<HSBColor> visualizerColors = Content.getVisualizerColors();
                updateSelectedVisualizerColors(visualizerColors);
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver
                (colorsAutoUpdatedReceiver, new IntentFilter(getString(R.string.visualizercolorsupdated)));
        // First draw of the wells, done after the wells array is filled and their listeners
        // attached.
        updateSelectedVisualizerColors(Content.getVisualizerColors());

        lightConfigUpdatedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only whether an extra is present is checked. A present extra counts as included,
                // and a missing one stays null, which updateVizControlsState reads as "keep the
                // previous value". So a broadcast can turn a hardware kind on but never off.
                Boolean nanoleafIncluded = null;
                if (intent.hasExtra(getString(R.string.includesnanoleaf))) {
                    nanoleafIncluded = true;
                }
                Boolean bulbsIncluded = null;
                if (intent.hasExtra(getString(R.string.includesbulbs))) {
                    bulbsIncluded = true;
                }
                final Boolean finalNanoleafIncluded = nanoleafIncluded;
                final Boolean finalBulbsIncluded = bulbsIncluded;
                // View changes are posted to the UI thread because updateVizControlsState touches
                // views.
                VisualizerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateVizControlsState(finalBulbsIncluded, finalNanoleafIncluded);
                    }
                });
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver
                (lightConfigUpdatedReceiver, new IntentFilter(getString(R.string.lightconfigupdated)));

        hueEntStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String messageKey = getString(R.string.displaymessage);
                // A display-message extra takes precedence and is shown as a toast. Only
                // broadcasts without one are checked for the Hue Entertainment started flag.
                if (intent.hasExtra(messageKey)) {
                    String message = intent.getStringExtra(messageKey);
                    Toast.makeText(VisualizerActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    String hueEntKey = getString(R.string.hueentstarted);
                    if (intent.hasExtra(hueEntKey)) {
                        boolean started = intent.getBooleanExtra(hueEntKey, false);
                        tintLightsMenuItem(started);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver
                (hueEntStatusReceiver, new IntentFilter(getString(R.string.hueentstatus)));

        purchaseStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A purchase change can remove the unlock item, so the title and the menu are
                // rebuilt through both the framework and the support invalidate calls.
                updateTitleBar();
                invalidateOptionsMenu();
                supportInvalidateOptionsMenu();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseStatusListener, new IntentFilter(getString(R.string.purchasesupdated)));

        // At most one startup alert is shown: the photosensitivity warning appears only when no
        // promo alert is showing.
        boolean promoAlertShowing = application.checkForPromo(this);
        if (!promoAlertShowing) {
            application.checkForPhotosensitivityWarning(this);
        }
        PlayService playService = LightDJApplication.getInstance().getPlayService();
        boolean autoConnectHueEnt = prefs.getAutoStartHueEnt();
        // Hue Entertainment is started automatically only if that preference is on and the play
        // service already exists.
        if (autoConnectHueEnt && playService != null) {
            playService.initializeHueEntertainment();
        }
        application.listenForPurchases(this);
    }

    private void updateLevelProgressBar(int amplitude)
    {
        // Shifts the level down by minLevel and scales it by 1.1875. For example, level 15 gives
        // 0, level 47 gives (32 × 1.1875) = 38, and level 80 gives 77.1875, truncated to 77.
        // Levels below 15 go negative and are clamped to 0.
        int adjustedLevel = (int)((amplitude - minLevel) * 1.1875);
        if (adjustedLevel < 0)
        {
            adjustedLevel = 0;
        }
        if (gainProgress != null) {
            gainProgress.setProgress(adjustedLevel);
        }
    }

    private void enableVisualizer() {
        // The service is used without a null check. Callers reach this only from the start button
        // and the permission result.
        MBLightService service = application.getLightService();
        // Checked in this order: a disconnected service shows one alert, and a connected service
        // with no lights, entertainment groups or Nanoleafs selected shows another. Only when both
        // checks pass is the visualizer enabled.
        if (!service.isConnected()) {
            AlertBuilders.showLightsNotConnected(this);
        } else if (service.getSortedLightArray(false).size() == 0 &&
                service.getSelectedEntGroups(false).size() == 0 &&
                service.getSelectedNanoleafs(false).size() == 0) {
            AlertBuilders.showLightsNotSelected(this);
        } else {
            // In the demo build, while neither the visualizer nor the app is unlocked, a demo
            // timer is started (or an alert shown) unless one is already running. Enabling then
            // goes ahead in all these cases.
            if (BuildConfig.DEMO &&
                    !Content.visualizerUnlocked && !Content.isAppUnlocked()) {
                if (! application.isDemoTimerActive()) {
                    application.startDemoTimerOrShowAlert(context, this);
                }
            }
            // The order matters: first the flag is enabled, then the services go to the foreground
            // with the notification, then the button is updated from the new flag.
            application.setVisualizerEnabled(true, false);
            application.setServicesAsForeground(true);
            NotificationCreator.updateNotification(this,"Visualizer", openIntent, stopIntent);
            setActivityUIState();
        }
    }

    private void toggleStartStopVisualizer()
    {
        if (application.isVisualizerEnabled()) {
            // Stopping needs no permission. It clears the flag, drops foreground mode and resets
            // the button and gain bar.
            application.setVisualizerEnabled(false, false);
            application.setServicesAsForeground(false);
            setActivityUIState();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The explanation dialog is shown when the system reports that no rationale is
                // needed. Its OK button then makes the system permission request. Otherwise the
                // request is made directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    showMicrophoneRationale("Microphone access is required to use this app.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(VisualizerActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            } else {
                // If the permission is already granted, the visualizer starts at once without a
                // prompt.
                enableVisualizer();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant from the prompt goes on to the same connection and selection checks
                    // as a direct start.
                    enableVisualizer();
                } else {
                    // The dialog cannot be dismissed by tapping outside it, so the user must press
                    // OK to acknowledge the denial.
                    AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                            .setMessage("Microphone access is required to use the Visualizer.")
                            .setCancelable(false)
                            .setPositiveButton("OK", null)
                            .create();
                    alertDialog.show();
                }
                return;
            }
        }
    }

    /**
     * The Cancel button dismisses the dialog without requesting the permission.
     */
    private void showMicrophoneRationale(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.show();
    }

    /**
     * Menu item ids matched in onOptionsItemSelected. MENU_UPGRADE is static, unlike the others,
     * but is used the same way.
     */
    private final int MENU_LIGHTSEL= 1;
    private final int MENU_SM = 2;
    private final int MENU_MATRIX = 3;
    private final int MENU_CONFIG = 4;
    private final int MENU_ABOUT = 5;
    private final static int MENU_UPGRADE = 6;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so the unlock item can appear or
        // vanish after invalidateOptionsMenu.
        menu.clear();

        MenuItemCompat.setShowAsAction(menu.add(0, MENU_LIGHTSEL,
                        0, R.string.light_selection).setIcon(R.drawable.menubulb),
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            // The tint uses the menu stored in onCreateOptionsMenu, which now holds the item just
            // added.
            tintLightsMenuItem(lightService.isHueEntertainmentStarted());
        }

        menu.add(0, MENU_SM,0, R.string.scenemaker_name).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_MATRIX,0, R.string.matrix_name) .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_CONFIG,0, R.string.configuration) .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_ABOUT, 0, R.string.about_light_dj) .setIcon(android.R.drawable.ic_menu_help);
        // The unlock item appears only in demo builds while the app is locked. It sits in its own
        // group 1, and its title is painted entirely in the primary yellow.
        if (BuildConfig.DEMO && !Content.isAppUnlocked()) {
            SpannableString s = new SpannableString(getString(R.string.unlock_controller));
            int defaultPrimaryYellow = getResources().getColor(R.color.primaryYellow);
            s.setSpan(new ForegroundColorSpan(defaultPrimaryYellow), 0, s.length(), 0);

            menu.add(1, MENU_UPGRADE, 0, s).setIcon(R.drawable.lockoff);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Each item except the upgrade item opens its screen with a plain intent and reports
            // the event as handled. Unknown ids go to the superclass.
            case MENU_LIGHTSEL:
                Intent i = new Intent(this, ComplexLightConfigActivity.class);
                startActivity(i);
                return true;
            case MENU_SM:
                i = new Intent(this, SceneMakerConfigActivity.class);
                startActivity(i);
                return true;
            case MENU_MATRIX:
                i = new Intent(this, MatrixActivity.class);
                startActivity(i);
                return true;
            case MENU_CONFIG:
                i=new Intent(this,SetupActivity.class);
                startActivity(i);
                return true;
            case MENU_ABOUT:
                i=new Intent(this,AboutActivity.class);
                startActivity(i);
                return true;
            case MENU_UPGRADE:
                this.showSubscribeActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void showSubscribeActivity() {
        Intent i = new Intent(this,SubscriptionActivity.class);
        startActivity(i);
    }

    /**
     * The spinner is found by id, and its position is mapped to an enum that is then saved.
     * Unexpected positions fall back to a default: SWIRL for mellow, FIREWORKS for active, LINEAR
     * for fill mode.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Spinner thisSpinner = (Spinner) parent;
        if (thisSpinner.getId() == R.id.mellowSpinner) {
            AmbientType newValue;
            switch (pos) {
                case 0:
                    newValue = AmbientType.SWIRL;
                    break;
                case 1:
                    newValue = AmbientType.WAVE;
                    break;
                case 2:
                    newValue = AmbientType.SOLID;
                    break;
                case 3:
                    newValue = AmbientType.NONE;
                    // Choosing NONE also asks the sound-reactive controller to switch the lights
                    // off on its next pass. This happens only when the analysis service and the
                    // controller exist.
                    if (application != null && application.audioAnalysisService != null) {
                        if (application.getPlayService().getSoundReactiveController() != null) {
                            application.getPlayService().getSoundReactiveController().setTurnLightsOffNextIteration();
                        }
                    }
                    break;
                default:
                    newValue = AmbientType.SWIRL;
            }
            prefs.setMellowEffect(newValue);
        } else if (thisSpinner.getId() == R.id.activeSpinner) {
            ActiveEffectType newValue;
            switch (pos) {
                case 0:
                    newValue = ActiveEffectType.SPLOTCHES;
                    break;
                case 1:
                    newValue = ActiveEffectType.FIREWORKS;
                    break;
                case 2:
                    newValue = ActiveEffectType.PULSES;
                    break;
                case 3:
                    newValue = ActiveEffectType.FLASHES;
                    break;
                case 4:
                    newValue = ActiveEffectType.MIX;
                    break;
                default:
                    newValue = ActiveEffectType.FIREWORKS;
                    break;
            }
            prefs.setActiveEffect(newValue);
        } else if (thisSpinner.getId() == R.id.fillModeSpinner) {
            NanoleafConstants.NanoleafVisualizerDisplayMode visualizerDisplayMode;
            switch (pos) {
                case 0:
                    visualizerDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR;
                    break;
                case 1:
                    visualizerDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.CENTROID;
                    break;
                case 2:
                    visualizerDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.BISECT;
                    break;
                case 3:
                    visualizerDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.SOLID;
                    break;
                case 4:
                    visualizerDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.MATCH_BULBS;
                    break;
                default:
                    visualizerDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR;
                    break;
            }
            // The fill mode is saved and also applied live: the Nanoleaf manager re-sorts all
            // panels for the new mode when the light service exists.
            prefs.setNanoleafVizEffect(visualizerDisplayMode);
            MBLightService lightService = application.getLightService();
            if (lightService != null) {
                lightService.getNanoleafConnectionManager().sortAllNanoleafPanels(visualizerDisplayMode);
            }
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Handles drags over the color wells. Plain-text drags are accepted, and a drop replaces that
     * well's color with the hue carried in the clip label.
     */
    private class DotDragEventListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction())
            {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false here means this well gets no more events for a drag that
                    // does not carry plain text.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                    {
                        v.invalidate();
                        return true;
                    } else {
                        return false;
                    }
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.invalidate();
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.invalidate();
                    return true;
                case DragEvent.ACTION_DROP:
                    // The label is the dot's hue tag as text, set in dotDragHandler. A non-numeric
                    // label would throw NumberFormatException.
                    String hueColorString = event.getClipDescription().getLabel().toString();
                    int hueColorValue = Integer.parseInt(hueColorString);
                    Integer viewIndex = (Integer)v.getTag(R.id.color_well_tag);
                    ArrayList<HSBColor> colors = Content.getVisualizerColors();
                    // The color at this well's index in the list from Content.getVisualizerColors
                    // is replaced, and all wells are redrawn from that list.
                    colors.set(viewIndex, new HSBColor(hueColorValue));
                    updateSelectedVisualizerColors(colors);
                    // Dims the wells' background after a drop. The flag check makes sure a later
                    // ACTION_DRAG_ENDED does not reverse it a second time.
                    if (colorWellTranstion != null && colorWellLit) {
                        colorWellTranstion.reverseTransition(250);
                        colorWellLit = false;
                    }
                    v.invalidate();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    v.invalidate();
                    // Reverses the highlight when a drag ends without a drop on a well. Because
                    // every well gets this event, the flag lets only the first one reverse it.
                    if (colorWellTranstion != null && colorWellLit) {
                        colorWellTranstion.reverseTransition(250);
                        colorWellLit = false;
                    }
                    return true;
                default:
                    return false;
            }
            return true;
        }
    }
}
