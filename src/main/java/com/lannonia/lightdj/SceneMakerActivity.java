/*
 * Shows the scene-maker effect list and lets the user start, stop, pause and skip automatic effect
 * playback, which is carried out by the application's PlayService. onCreate registers six local
 * broadcast receivers and wires the buttons. onResume loads the saved effects, rebuilds the list
 * and then syncs the buttons with the service. Status broadcasts update currentlyPlayingID, which
 * a list tap reads to decide between stopping and playing. The options menu is rebuilt on each
 * prepare, and its light item is tinted by Hue entertainment state. onDestroy unregisters the
 * receivers that onCreate registered.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lannonia.lightdj.lightconfig.ComplexLightConfigActivity;

import java.util.ArrayList;

public class SceneMakerActivity extends AppCompatActivity {
    private static String TAG = "SceneMakerActivity";
    /**
     * Fully opaque white. It tints the play and pause buttons when they are inactive.
     */
    private final int white              = Color.argb(255, 255, 255, 255);
    /**
     * Stays 0 until onCreate reads the secondaryPink resource. It tints the buttons while they are
     * active.
     */
    private       int pink               = 0;
    private Bitmap stopIcon              = null;
    private Bitmap playIcon              = null;
    /**
     * Id of the effect the latest status broadcast reported as playing. It is -1 before any
     * broadcast or when the extra is absent. A list tap compares against it, so tapping the
     * playing effect stops playback.
     */
    private int currentlyPlayingID       = -1;
    /**
     * Scroll and selection state of the list view, saved in onPause and reapplied when
     * populateEffectList rebuilds the list.
     */
    private Parcelable state;
    private Context context;
    /**
     * Full effect list as stored in preferences. It is the list written back when effects change.
     */
    private ArrayList<Effect> unfilteredEffects;
    /**
     * Either the hardware-filtered copy or the very same object as unfilteredEffects, depending on
     * the hide-incompatible preference. The adapter, playback and scrolling all use this list.
     */
    private ArrayList<Effect> filteredEffects;
    private LightDJApplication application;
    /**
     * Menu handed to onCreateOptionsMenu, kept so that receivers can tint items later. It stays
     * null until then.
     */
    private Menu menu;
    private LightDJSharedPreferences prefs;
    private DynamicEffectListView     effectListView;
    private SceneMakerListAdapter effectListAdapter;
    private BroadcastReceiver     sceneMakerStatusReceiver;
    private BroadcastReceiver     effectsUpdatedReceiver;
    private BroadcastReceiver     hueEntStatusListener;
    private BroadcastReceiver     sceneMakerProgressReceiver;
    private BroadcastReceiver     lightConfigUpdatedReceiver;
    private BroadcastReceiver     purchaseStatusListener;
    private ImageButton pauseSMButton;
    private ImageButton playStopSMButton;
    private ProgressBar effectProgress;


    /**
     * Item ids numbered upward from Menu.FIRST, so each id differs from the others in the switch
     * of onOptionsItemSelected.
     */
    private static final int MENU_LIGHTSEL = Menu.FIRST;
    private static final int MENU_VIS = Menu.FIRST + 1;
    private static final int MENU_MATRIX = MENU_VIS + 1;
    private static final int MENU_SM_ADV = MENU_MATRIX + 1;
    private static final int MENU_CONFIG = MENU_SM_ADV + 1;
    private static final int MENU_ABOUT = MENU_CONFIG + 1;
    private static final int MENU_UPGRADE = MENU_ABOUT + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_maker);

        context = getApplicationContext();
        // The application context is cast to the app's own Application subclass, which holds the
        // services and demo state used below.
        application = (LightDJApplication) context;
        application.setSceneMakerActivityReference(this);

        prefs = LightDJSharedPreferences.getInstance(context);

        // Both icons are decoded once here and then swapped onto the play/stop button by
        // setActivityUIState.
        stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_media_stop);

        playIcon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);

        pink = ContextCompat.getColor(context, R.color.secondaryPink);

        // Both ids default to -1 when the broadcast omits them.
        sceneMakerStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int curPlayingID = intent.getIntExtra(getString(R.string.smCurPlayingID), -1);
                int finishedID = intent.getIntExtra(getString(R.string.smFinishedPlayingID), -1);
                sceneMakerStatusReceived(curPlayingID, finishedID);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(sceneMakerStatusReceiver, new IntentFilter(this.getString(R.string.scenemakerstatus)));

        // Progress broadcasts may arrive off the UI thread, so updateSceneMakerProgress posts the
        // bar update with runOnUiThread.
        sceneMakerProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int progress = intent.getIntExtra(getString(R.string.smProgress), 0);
                updateSceneMakerProgress(progress);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(sceneMakerProgressReceiver, new IntentFilter(getString(R.string.smProgressBroadcast)));

        // Refreshes the buttons and then persists the unfiltered list. When no filter is active,
        // that list is the same object the list view edits.
        effectsUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setActivityUIState();
                prefs.saveSceneMakerEffects(unfilteredEffects);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(effectsUpdatedReceiver, new IntentFilter(this.getString(R.string.effectsUpdated)));

        // A display message takes precedence: it is toasted, and the started flag is then ignored
        // even if present. Otherwise the flag picks the light item's tint.
        hueEntStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(getString(R.string.displaymessage))) {
                    String message = intent.getStringExtra(getString(R.string.displaymessage));
                    Toast.makeText(SceneMakerActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (intent.hasExtra(getString(R.string.hueentstarted))) {
                    boolean uiState = intent.getBooleanExtra(getString(R.string.hueentstarted), false);
                    tintLightsMenuItem(uiState);
                }
            }
        };
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(hueEntStatusListener, new IntentFilter(getString(R.string.hueentstatus)));


        // After a purchase the title is reset and the menu invalidated, so onPrepareOptionsMenu
        // rebuilds it. The upgrade item is added only while no purchase has been made.
        purchaseStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTitleBar();
                SceneMakerActivity.this.invalidateOptionsMenu();
                SceneMakerActivity.this.supportInvalidateOptionsMenu();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseStatusListener, new IntentFilter(this.getString(R.string.purchasesupdated)));

        // A light configuration change can alter which effects pass the hardware filter, so the
        // list is rebuilt on the UI thread.
        lightConfigUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SceneMakerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateEffectList();
                    }
                });

            }
        };

        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(lightConfigUpdatedReceiver, new IntentFilter(getString(R.string.lightconfigupdated)));


        // Each button lookup is null-checked, so a layout lacking a button leaves it unwired.
        ImageButton nextEffectButton = (ImageButton) this.findViewById(R.id.nextEffectButton);
        if (nextEffectButton != null) {
            nextEffectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PlayService s = application.getPlayService();
                    s.nextEffect();
                    setActivityUIState();
                }
            });
        }

        ImageButton controlsButton = (ImageButton) this.findViewById(R.id.controlsButton);
        if (controlsButton != null) {
            controlsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openControlsPanel();
                }
            });
        }


        // Pausing is delegated to the service, then the button tints are refreshed from its new
        // state.
        pauseSMButton = (ImageButton) this.findViewById(R.id.pauseSMButton);
        if (pauseSMButton != null) {
            pauseSMButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PlayService s = application.getPlayService();
                    s.pauseSceneMaker();
                    setActivityUIState();
                }
            });
        }


        playStopSMButton = (ImageButton) this.findViewById(R.id.playStopSMButton);
        if (playStopSMButton != null) {
            playStopSMButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleStartStopSceneMaker();
                    // Blocks the UI thread for 100 ms after the toggle, before the buttons read
                    // the service state. Any interruption is ignored.
                    try {
                        Thread.sleep(100);
                    } catch (Throwable t) {

                    }
                    setActivityUIState();
                }
            });
        }

        // The progress bar starts empty.
        effectProgress = (ProgressBar) this.findViewById(R.id.effectProgress);
        if (effectProgress != null) {
            updateSceneMakerProgress(0);
        }

        application.checkForPromo(this);

    }

    /**
     * Tints the light selection item pink while Hue entertainment is running and white otherwise.
     */
    private void tintLightsMenuItem(boolean uiState) {
        if (menu != null) {
            // Looks up the light selection item added in onPrepareOptionsMenu for tinting. Does
            // nothing until onCreateOptionsMenu has stored a menu.
            MenuItem m = (MenuItem) menu.findItem(MENU_LIGHTSEL);
            if (m != null) {
                if (uiState) {
                    LightDJApplication.tintMenuIcon(this, m, R.color.secondaryPink);
                } else {
                    LightDJApplication.tintMenuIcon(this, m, R.color.white);
                }

            }
        }
    }


    /**
     * Only stores the menu and tints it. Items are added in onPrepareOptionsMenu. Returning true
     * lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;

        MBLightService lightService = application.getLightService();

        if (lightService != null) {
            boolean hueStarted = lightService.isHueEntertainmentStarted();
            tintLightsMenuItem(hueStarted);
        }
        return true;
    }

    /**
     * Sets the title on both the activity and the support action bar, then re-tints the light item
     * if a light service exists.
     */
    private void updateTitleBar() {
        this.setTitle(R.string.scenemaker_name);
        this.getSupportActionBar().setTitle(R.string.scenemaker_name);
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            boolean hueStarted = lightService.isHueEntertainmentStarted();
            tintLightsMenuItem(hueStarted);
        }
    }

    /**
     * The list is reloaded before setActivityUIState, because that method scrolls within
     * filteredEffects. Controller value 1 marks this screen as the last one viewed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTitleBar();
        populateEffectList();
        setActivityUIState();
        prefs.setLastViewedController(1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void openControlsPanel() {
        Intent in = new Intent(this, SceneMakerControlsActivity.class);
        startActivity(in);
    }

    /**
     * The stored id feeds the tap handler. notifyDataSetChanged redraws the rows, and the
     * service's progress timer is reset for the reported effect.
     */
    private void sceneMakerStatusReceived(int currentPlayingID, int finishedID) {
        currentlyPlayingID = currentPlayingID;
        Log.v(TAG, "SceneMaker Status Updated - Current:" + currentPlayingID + " Finished: " + finishedID);
        effectListAdapter.notifyDataSetChanged();
        setActivityUIState();
        PlayService s = application.getPlayService();
        s.smController.resetProgressTimer(currentPlayingID);
    }

    /**
     * Can be called from any thread. The value is passed to the bar unchanged.
     */
    private void updateSceneMakerProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                effectProgress.setProgress(progress);
            }
        });
    }

    /**
     * Stops playback if it is running. Otherwise it checks the connection and that at least one
     * light, entertainment group or Nanoleaf is selected.
     */
    private void toggleStartStopSceneMaker() {

        final PlayService s = application.getPlayService();
        if (s.isSceneMakerPlaying()) {
            s.stopSceneMaker();
        } else {
            MBLightService lightService = application.getLightService();
            if (lightService == null || !lightService.isConnected()) {
                AlertBuilders.showLightsNotConnected(context, this);
            } else if (lightService.getSortedLightArray(false).size() == 0 && lightService.getSelectedEntGroups(false).size() == 0 && lightService.getSelectedNanoleafs(false).size() == 0) {
                AlertBuilders.showLightsNotSelected(context, this);
            } else {
                // In the demo build without an unlock or a running timer, this announces demo mode
                // or starts the timer. Playback continues either way.
                if (BuildConfig.DEMO && !LightDJApplication.sceneMakerUnlocked && !application.isDemoTimerActive()) {
                    startDemoTimerOrShowAlert();
                }
                Effect effect = null;
                int effectSize = filteredEffects.size();
                Effect playEffect = null;
                // Plays from the first enabled effect in filtered order. With A disabled, B
                // enabled and C enabled, runEffects receives the whole list and B.
                for (int effectIndex = 0; effectIndex < effectSize; effectIndex++) {
                    effect = filteredEffects.get(effectIndex);
                    if (effect.isEffectEnabled()) {
                        playEffect = effect;
                        break;
                    }
                }
                if (playEffect != null) {
                    s.runEffects(filteredEffects, playEffect);
                } else {
                    Toast.makeText(this, "No effects enabled for auto-play.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Does nothing without a PlayService. Otherwise it sets the play/stop icon and tint from the
     * playing state and the pause tint from the paused state.
     */
    private void setActivityUIState() {
        PlayService s = application.getPlayService();
        if (s != null) {
            if (playStopSMButton != null) {
                if (s.isSceneMakerPlaying()) {
                    playStopSMButton.setImageBitmap(stopIcon);
                    playStopSMButton.setColorFilter(pink);
                } else {
                    playStopSMButton.setImageBitmap(playIcon);
                    playStopSMButton.setColorFilter(white);
                }
            }
            if (pauseSMButton != null) {
                if (s.isSceneMakerPaused()) {
                    pauseSMButton.setColorFilter(pink);
                } else {
                    pauseSMButton.setColorFilter(white);
                }
            }

            // Scrolls to the playing effect by matching ids. The loop does not stop at the first
            // match.
            if (effectListAdapter != null) {

                int size = filteredEffects.size();
                Effect playingEffect = s.smController.getPlayingEffect();
                if (playingEffect != null) {
                    for (int i = 0; i < size; i++) {
                        if (filteredEffects.get(i).getId() == playingEffect.getId()) {
                            effectListView.smoothScrollToPosition(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads effects from preferences each call, applying the hardware filter only when the
     * preference is set and a light service exists. It replaces the adapter and the click handler
     * each time. A null list leaves the view as it was.
     */
    public void populateEffectList() {
        MBLightService lightService = application.getLightService();

        unfilteredEffects = prefs.getSavedSceneMakerEffects();
        if (prefs.getHideIncompatibleCells() && lightService != null) {
            filteredEffects = lightService.filterEffectsForHardware(unfilteredEffects);
        } else {
            filteredEffects = unfilteredEffects;
        }

        if (filteredEffects != null) {
            effectListAdapter = new SceneMakerListAdapter(this, 0, filteredEffects);

            effectListView = (DynamicEffectListView) this.findViewById(R.id.sceneMakerEffectList);
            effectListView.setAdapter(effectListAdapter);
            effectListView.setEffectList(filteredEffects);
            effectListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            effectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position,
                                        long arg3) {

                    // The tap is ignored unless both services exist. It then runs the same
                    // connection and selection checks as the play button.
                    MBLightService lightService = application.getLightService();
                    PlayService s = application.getPlayService();
                    if (lightService != null && s != null) {
                        Effect effect = (Effect) effectListView.getItemAtPosition(position);
                        if (!lightService.isConnected()) {
                            AlertBuilders.showLightsNotConnected(context, SceneMakerActivity.this);
                        } else if (lightService.getSortedLightArray(false).size() == 0 && lightService.getSelectedEntGroups(false).size() == 0 && lightService.getSelectedNanoleafs(false).size() == 0) {
                            AlertBuilders.showLightsNotSelected(context, SceneMakerActivity.this);
                        } else {
                            // For an incompatible effect, the alert appears only once. Setting the
                            // flag suppresses every later alert.
                            boolean canPlay = lightService.canPlayEffect(effect);
                            if (!canPlay) {
                                if (!prefs.getHideIncompatibleMessage()) {
                                    AlertBuilders.showIncompatibleEffect(effect, context, SceneMakerActivity.this);
                                    prefs.setHideIncompatibleMessage(true);
                                }
                            } else {
                                if (BuildConfig.DEMO && !LightDJApplication.sceneMakerUnlocked && !application.isDemoTimerActive()) {
                                    startDemoTimerOrShowAlert();
                                }
                                // Tapping the effect the last status reported as playing stops
                                // playback. Any other tap restarts the sequence from the tapped
                                // effect.
                                if (currentlyPlayingID == effect.getId()) {
                                    s.stopSceneMaker();
                                } else {
                                    s.runEffects(filteredEffects, effect);
                                }
                            }
                        }
                    }
                }
            });

            // Restores the scroll position saved in onPause, if any.
            if (state != null) {
                Log.d(TAG, "trying to restore listview state..");
                effectListView.onRestoreInstanceState(state);
            }

        }
    }

    /**
     * The menu is cleared and rebuilt on each prepare, so the upgrade item appears or vanishes
     * with purchase state. Advanced settings and upgrade use separate groups 1 and 2.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, MENU_LIGHTSEL, 0, R.string.light_selection).setIcon(R.drawable.menubulb)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_VIS, 0, R.string.visualizer_name).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_MATRIX, 0, R.string.matrix_name).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_CONFIG, 0, R.string.configuration).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_ABOUT, 0, R.string.about_light_dj).setIcon(android.R.drawable.ic_menu_help);
        menu.add(1, MENU_SM_ADV, 0, R.string.advanced_settings).setIcon(android.R.drawable.ic_menu_preferences);
        // In the demo build, until a purchase is made, this adds an unlock item whose whole label
        // is colored primaryYellow.
        if (BuildConfig.DEMO && !LightDJApplication.hasMadePurchase()) {
            SpannableString s = new SpannableString(this.getString(R.string.unlock_controller));
            int color = this.getResources().getColor(R.color.primaryYellow);
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
            menu.add(2, MENU_UPGRADE, 0, s).setIcon(R.drawable.lockoff);
        }
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            tintLightsMenuItem(lightService.isHueEntertainmentStarted());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each known id starts its activity and consumes the event. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_LIGHTSEL:
                Intent complexControllerActivity = new Intent(this, ComplexLightConfigActivity.class);
                startActivity(complexControllerActivity);
                return true;
            case MENU_VIS:
                Intent visualizerActivity = new Intent(this, VisualizerActivity.class);
                startActivity(visualizerActivity);
                return true;
            case MENU_MATRIX:
                Intent matrixActivity = new Intent(this, MatrixActivity.class);
                startActivity(matrixActivity);
                return true;
            case MENU_CONFIG:
                // Launch Configuration Activity
                Intent configActivity = new Intent(this, SetupActivity.class);
                startActivity(configActivity);
                return true;
            case MENU_ABOUT:
                Intent aboutActivity = new Intent(this, AboutActivity.class);
                startActivity(aboutActivity);
                return true;
            case MENU_SM_ADV:
                Intent effectSettings = new Intent(this, SceneMakerAdvancedSettingsActivity.class);
                startActivity(effectSettings);
                return true;
            case MENU_UPGRADE:
                showSubscribeActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void showSubscribeActivity() {
        Intent upgradeActivity = new Intent(this, SubscribeActivity.class);
        startActivity(upgradeActivity);
    }

    /**
     * The first call shows the demo alert. Calls after the announcement start the pro demo timer.
     */
    void startDemoTimerOrShowAlert() {
        if (!application.hasDemoModeBeenAnnounced()) {
            application.showDemoAlert(context, this);
        } else {
            application.startProDemoTimer();
        }
    }


    /**
     * Keeps the list's scroll state so that populateEffectList can restore it after the adapter is
     * replaced.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "saving listview state @ onPause");
        state = effectListView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * Unregisters the six receivers registered in onCreate, so that later broadcasts no longer
     * reach this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sceneMakerStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sceneMakerProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(effectsUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hueEntStatusListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseStatusListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lightConfigUpdatedReceiver);
    }
}
