/*
 * Drives the SceneMaker screen, where the user plays, edits and reorders the effects of the
 * current playlist and steers tempo, brightness, palette and shuffle. onCreate wires every button
 * and registers local broadcast receivers. Those receivers, and the button handlers, change shared
 * state in Content and the play service, then call refreshList to rebuild the adapter's items from
 * Content and setActivityUIState to repaint controls for the current view mode. The adapter only
 * arrives later, through onFragmentChange from the hosted fragment, so several paths check
 * mAdapter for null. Playlist edits are written back through prefs.updatePlaylist so that onResume
 * can compare the stored playlist with the one held in Content.
 */
package com.lannonia.lightdj.config.scenemaker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.transition.Fade;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.AboutActivity;
import com.lannonia.lightdj.BuildConfig;
import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.EditEffectActivity;
import com.lannonia.lightdj.Effect;
import com.lannonia.lightdj.EffectType;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.MBTimer;
import com.lannonia.lightdj.MatrixActivity;
import com.lannonia.lightdj.Palette;
import com.lannonia.lightdj.PaletteSelectActivity;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.PlaylistOptionsActivity;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.RepeatListener;
import com.lannonia.lightdj.SMPlaylist;
import com.lannonia.lightdj.SMPlaylistOptions;
import com.lannonia.lightdj.SceneMakerAdvancedSettingsActivity;
import com.lannonia.lightdj.SceneMakerViewMode;
import com.lannonia.lightdj.SetupActivity;
import com.lannonia.lightdj.TempoController;
import com.lannonia.lightdj.VisualizerActivity;
import com.lannonia.lightdj.billing.ui.SubscriptionActivity;
import com.lannonia.lightdj.config.fragments.AbstractFragment;
import com.lannonia.lightdj.config.fragments.OnFragmentInteractionListener;
import com.lannonia.lightdj.config.lightconfig.ComplexLightConfigActivity;
import com.lannonia.lightdj.config.playlistconfig.PlaylistConfigActivity;
import com.lannonia.lightdj.config.scenemaker.model.SceneMakerItem;
import com.lannonia.lightdj.config.utils.Utils;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SceneMakerConfigActivity extends AppCompatActivity
		implements FlexibleAdapter.OnUpdateListener,
		FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener,
		FlexibleAdapter.OnItemMoveListener, FlexibleAdapter.OnItemSwipeListener, FastScroller.OnScrollStateChangeListener,
		EmptyViewHelper.OnEmptyViewListener, OnFragmentInteractionListener {
	//Constants
	private static final String STATE_ACTIVE_FRAGMENT = "active_fragment";
	/**
	 * These ids must stay equal to the literal ids passed to menu.add in onPrepareOptionsMenu,
	 * because onOptionsItemSelected dispatches on these constants while the items are created with
	 * plain numbers.
	 */
	private static final int MENU_SM_ADV = 4;
	private static final int MENU_CONFIG = 5;
	private static final int MENU_ABOUT = 6;
	private static final int MENU_UPGRADE = 7;
	private static final int MENU_MATRIX = 3;
	private static final int MENU_VIS = 2;
	private static final int MENU_LIGHTSEL = 1;
	public final static String TAG = SceneMakerConfigActivity.class.getSimpleName();
	//Fields
	private FlexibleAdapter<AbstractFlexibleItem> mAdapter;
	/**
	 * Restored from the saved state bundle or created in initializeFragment; setActivityUIState
	 * casts it to SceneMakerConfigFragment to scroll the list.
	 */
	private AbstractFragment mFragment;
	private Context context;
	private LightDJApplication application;
	private LightDJSharedPreferences prefs;
	private ImageButton controlsButton, playStopSMButton, editDoneButton, randomizeButton, pauseSMButton, paletteButton;
	private BroadcastReceiver sceneMakerStatusReceiver, sceneMakerPlaylistStatusReceiver, effectsUpdatedReceiver, hueEntStatusListener, sceneMakerProgressReceiver, purchaseStatusListener;
	private Bitmap stopIcon, playIcon, checkIcon, pencilIcon;
	private ProgressBar effectProgress;
	private TextView playlistTitleLabel, bpmTextView;
	private BroadcastReceiver bpmReceiver;
	private LinearLayout tempoControls;
	private ImageView star1, star2, star3, star4, star5;
	private Drawable starOn, starOff;
	private TransitionDrawable starTransition;
	/**
	 * Pending two-second timer that clears the tap-tempo counter; startOrResetTempoTimer cancels
	 * it and schedules a new one on every tap.
	 */
	private MBTimer resetTimer;
	private LinearLayout editLayout, playlistLayout, addingEffectsLayout;
	private BroadcastReceiver lightConfigUpdatedReceiver;
	private SegmentedButtonGroup segmentedButtonGroup;
	/**
	 * Flipped by the controls button; setActivityUIState shows or hides the tempo panel from it.
	 */
	private boolean tempoControlsShown = false;
	private final int white = Color.argb(255, 255, 255, 255);
	private int pink = 0, orange = 0;
	/**
	 * Set to ADD when the user opens the all-effects list, so that onResume can tell it is
	 * returning from adding mode.
	 */
	private SceneMakerViewMode lastViewMode = SceneMakerViewMode.PLAY;
	/**
	 * Edit tab last chosen in the segmented control (EDIT or EDIT_DURATION); the edit/done and
	 * add-done buttons return to this mode rather than always to EDIT.
	 */
	private SceneMakerViewMode lastEditMode = SceneMakerViewMode.EDIT;
	/**
	 * Segment index that matches lastEditMode: 0 for EDIT, 1 for EDIT_DURATION.
	 */
	private int lastEditPosition = 0;
	/**
	 * Kept so tintLightsMenuItem rebuilds the menu only once the menu exists.
	 */
	private Menu menu;
	/**
	 * Drives the tint of the light selection menu item; written by the Hue Entertainment receiver,
	 * updateTitleBar and onCreateOptionsMenu, read by onPrepareOptionsMenu.
	 */
	private boolean lightsConnected = false;
	/**
	 * Runs when two seconds pass with no tap: it resets the tap counter and turns all five tap
	 * indicators off.
	 */
	private final MBTimer.Runnable resetTapCounterRunnable = new MBTimer.Runnable() {
		@Override
		public void run(MBTimer timer, Object[] userInfo) {
			PlayService pService = application.getPlayService();
			pService.getTempoController().resetTapCounter();
			setStars(0);
		}
	};

	private SMPlaylist currentPlaylist;

	@SuppressLint("CheckResult")
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Support TransitionFramework
		if (Utils.hasLollipop()) {
			// Window features must be requested before super.onCreate and setContentView install
			// the content, so this check comes first.
			requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		}

		super.onCreate(savedInstanceState);

		if (Utils.hasLollipop()) {
			// Fades the screen in when it is opened with an activity transition.
			Fade enterFade = new Fade();
			getWindow().setEnterTransition(enterFade);
		}

		setContentView(R.layout.activity_scenemaker_config);

		context = getApplicationContext();
		application = (LightDJApplication)getApplicationContext();
		prefs = LightDJSharedPreferences.getInstance(getApplicationContext());

		// Set up the logger
		FlexibleAdapter.enableLogs(10);
		XLog.tag(TAG).d("onCreate");
		// Lets the application call back into this screen, for example to pass playlist load
		// options or to stop the UI.
		application.setSceneMakerActivityReference(this);

		prefs = LightDJSharedPreferences.getInstance(context);

		stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.stop);
		playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.play);
		checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.checkmark);
		pencilIcon = BitmapFactory.decodeResource(getResources(), R.drawable.pencil);

		starOn = getResources().getDrawable(R.drawable.tempodoton);
		starOff = getResources().getDrawable(R.drawable.tempodotoff);
		// One shared drawable that starts on starOn and cross-fades to starOff; setStars uses it
		// for the fifth indicator.
		starTransition = new TransitionDrawable(new Drawable[]{starOn, starOff});

		pink = ContextCompat.getColor(context, R.color.secondaryPink);
		orange = ContextCompat.getColor(context, R.color.ldjCyan);

		// Listen for updates to the SceneMaker effect status
		sceneMakerStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives -1, which Content treats as nothing playing.
				int instance = intent.getIntExtra(getString(R.string.smCurPlayingID), -1);
				sceneMakerStatusReceived(instance);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(sceneMakerStatusReceiver, new IntentFilter(getString(R.string.scenemakerstatus)));

		// This allows the UI to update to reflects that a SceneMaker playlist has finished playing
		sceneMakerPlaylistStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean randomizePalette = intent.getBooleanExtra(getString(R.string.randomizePalette), false);
				boolean randomizeInitialPalette = intent.getBooleanExtra(getString(R.string.randomizeInitialPalette), false);

				// -1 means no fixed starting palette; otherwise the id is matched against
				// getInstance() of each saved palette, and an id with no match also leaves
				// initialPalette null.
				int initialPaletteID = intent.getIntExtra(getString(R.string.setInitialPalette),-1);

				Palette initialPalette = null;

				if (initialPaletteID != -1) {
					List<Palette> pList = prefs.getSavedPalettes();
					for (Palette p : pList) {
						if (p.getInstance() == initialPaletteID) {
							initialPalette = p;
							break;
						}
					}
				}

				sceneMakerPlaylistStatusReceived(randomizePalette, randomizeInitialPalette, initialPalette);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(sceneMakerPlaylistStatusReceiver, new IntentFilter(getString(R.string.playlistfinshed)));

		// This allows the SceneMaker effect progress bar to update
		sceneMakerProgressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int progress = intent.getIntExtra(getString(R.string.smProgress), 0);
				updateSceneMakerProgress(progress);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(sceneMakerProgressReceiver, new IntentFilter(getString(R.string.smProgressBroadcast)));

		// Allow this activity to know when effects have been edited
		effectsUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Edits were made elsewhere, so the current playlist in Content is saved first and
				// then the list is rebuilt from it with animation.
				setActivityUIState();

				SMPlaylist playList = Content.getCurrentPlaylist();
				prefs.updatePlaylist(playList);

				List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase();
				mAdapter.updateDataSet(db, true);
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(effectsUpdatedReceiver, new IntentFilter(getString(R.string.effectsUpdated)));


		// Listening for Hue Entertainment status notifications
		hueEntStatusListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isConnected;

				// A message extra takes precedence: an intent that carries both a message and a
				// started flag only shows the toast and leaves the light menu tint as it is.
				if (intent.hasExtra(getString(R.string.displaymessage))) {
					String message = intent.getStringExtra(getString(R.string.displaymessage));
					Toast.makeText(SceneMakerConfigActivity.this, message, Toast.LENGTH_SHORT).show();
				} else if (intent.hasExtra(getString(R.string.hueentstarted))) {
					isConnected = intent.getBooleanExtra(getString(R.string.hueentstarted), false);
					tintLightsMenuItem(isConnected);
				}
			}
		};
		// LocalBroadcastManager.getInstance returns one shared manager per process, so this
		// receiver registered through the application context is the same one onDestroy
		// unregisters through the activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(hueEntStatusListener, new IntentFilter(getString(R.string.hueentstatus)));

		// Listening for changes to purchases
		purchaseStatusListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateTitleBar();

				// Both the framework and the support variants are invalidated so that
				// onPrepareOptionsMenu runs again and adds or drops the upgrade item after a
				// purchase.
				invalidateOptionsMenu();
				supportInvalidateOptionsMenu();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(purchaseStatusListener, new IntentFilter(getString(R.string.purchasesupdated)));

		// Listening for changes to the light configuration
		lightConfigUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The list rebuild touches the adapter, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshList(true);
					}
				});
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lightConfigUpdatedReceiver, new IntentFilter(getString(R.string.lightconfigupdated)));

		ImageButton button = findViewById(R.id.nextEffectButton);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Skips to the next effect, then repaints so the play and pause tints and the
					// list scroll position follow the new effect.
					application.getPlayService().nextEffect();
					setActivityUIState();
				}
			});
		}

		controlsButton = findViewById(R.id.controlsButton);
		if (controlsButton != null) {
			controlsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					openControlsPanel();
				}
			});
		}

		paletteButton = findViewById(R.id.paletteButton);
		if (paletteButton != null) {
			paletteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					openPaletteSelect();
				}
			});
		}

		pauseSMButton = findViewById(R.id.pauseSMButton);
		if (pauseSMButton != null) {
			pauseSMButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					pauseSMButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					application.getPlayService().pauseSceneMaker();
					setActivityUIState();
				}
			});
		}

		randomizeButton = findViewById(R.id.randomizeButton);
		if (randomizeButton != null) {
			randomizeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					randomizeButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Toggles shuffle: reads the current setting from the play service and writes
					// its negation, so each tap flips it once.
					boolean randomizeOption = !application.getPlayService().getSceneMakerShuffleEnabled();
					application.getPlayService().setSceneMakerShuffle(randomizeOption);
					setActivityUIState();
				}
			});
		}

		playStopSMButton = findViewById(R.id.playStopSMButton);
		if (playStopSMButton != null) {
			playStopSMButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					playStopSMButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Starts or stops playback depending on the play service's current state; the
					// sleep below gives the service time to change that state before
					// setActivityUIState reads it.
					toggleStartStopSceneMaker();

					// Small wait for SceneMaker to start
					try {
						Thread.sleep(100);
					} catch (Throwable ignored) {
					}

					setActivityUIState();
				}
			});
		}

		editDoneButton = findViewById(R.id.editDoneButton);
		if (editDoneButton != null) {
			editDoneButton.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("CheckResult")
				public void onClick (View v) {
					// Toggles between play and editing: from PLAY it reopens the last chosen edit
					// tab and saves the playlist, from either edit mode it returns to PLAY, and in
					// ADD mode it only repaints the controls.
					SceneMakerViewMode viewMode = Content.getViewMode();
					switch (viewMode) {
						case ADD:
							// do nothing
							break;
						case PLAY:
							// The segmented control is moved back to the remembered tab so it
							// matches lastEditMode.
							segmentedButtonGroup.setPosition(lastEditPosition, 0);
							Content.setViewMode(lastEditMode);
							refreshList(false);

							SMPlaylist playList = Content.getCurrentPlaylist();
							prefs.updatePlaylist(playList);
							break;
						case EDIT_DURATION:
						case EDIT:
							Content.setViewMode(SceneMakerViewMode.PLAY);
							refreshList(false);
							break;
						default:
							break;
					}

					setActivityUIState();
				}
			});
		}

		ImageButton addButton = findViewById(R.id.addButton);
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					//populate all effects list
					ArrayList<Effect> freeEffects = prefs.generateFreeEffectsList();
					ArrayList<Effect> bonusEffects = prefs.getMonthlyBonusEffects(true);

					freeEffects.addAll(bonusEffects);

					SMPlaylist allPlaylist = new SMPlaylist(freeEffects, "All Effects");

					Content.setViewMode(SceneMakerViewMode.ADD);
					List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(allPlaylist);
					mAdapter.updateDataSet(db);

					// Recorded so that onResume knows the screen was in adding mode.
					lastViewMode = SceneMakerViewMode.ADD;
					setActivityUIState();
				}
			});
		}

		ImageButton selectPlaylistButton = findViewById(R.id.selectPlaylistButton);
		if (selectPlaylistButton != null) {
			selectPlaylistButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					openPlaylistConfig();
				}
			});
		}

		ImageButton optionsButton = findViewById(R.id.optionsButton);
		if (optionsButton != null) {
			optionsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openPlaylistOptionsConfig();
				}
			});
		}

		segmentedButtonGroup = findViewById(R.id.editModeSeg);
		segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
			public void onClickedButton(int position) {

			}
		});
		segmentedButtonGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
			// Position 0 selects EDIT and 1 selects EDIT_DURATION; any other position keeps the
			// current view mode but still refreshes the list. Nothing happens to the list until
			// the fragment has handed over the adapter.
			public void onPositionChanged(int position) {
				PlayService pService = application.getPlayService();

				if (mAdapter != null) {
					switch (position) {
						case 0:
							Content.setViewMode(SceneMakerViewMode.EDIT);
							lastEditMode = SceneMakerViewMode.EDIT;
							lastEditPosition = 0;

							break;
						case 1:
							Content.setViewMode(SceneMakerViewMode.EDIT_DURATION);
							lastEditMode = SceneMakerViewMode.EDIT_DURATION;
							lastEditPosition = 1;
							break;
						default:
							break;
					}

					refreshList(true);
				}

				setActivityUIState();
			}
		});


		ImageButton addDoneButton = findViewById(R.id.addDoneButton);
		if (addDoneButton != null) {
			addDoneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					// Leaves adding mode: switches back to the last edit tab, shows the real
					// current playlist again and resyncs the segmented control. If there is no
					// current playlist the button does nothing.
					SMPlaylist currentPlaylist = Content.getCurrentPlaylist();
					if (currentPlaylist != null) {
						lastViewMode = SceneMakerViewMode.ADD;
						Content.setViewMode(lastEditMode);

						List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(currentPlaylist);
						mAdapter.updateDataSet(db);

						setActivityUIState();
						segmentedButtonGroup.setPosition(lastEditPosition, 0);
					}
				}
			});
		}

		playlistTitleLabel = findViewById(R.id.playlistTitleLabel);
		editLayout = findViewById(R.id.editLayout);
		playlistLayout = findViewById(R.id.playlistLayout);
		addingEffectsLayout = findViewById(R.id.addingEffectsLayout);
		tempoControls = findViewById(R.id.tempoLayout);
		bpmTextView = findViewById(R.id.bpmTextView);

		PlayService pService = application.getPlayService();
		if (pService != null) {
			TempoController tController = pService.getTempoController();
			if (tController != null) {
				int tempoBPM = tController.getTempo();
				// Shows the tempo the controller already has, so the label is right before the
				// first BPM broadcast arrives.
				updateBPM(tempoBPM);
			}
		}

		bpmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the BPM extra passes -1, which is shown as is.
				int bpm = intent.getIntExtra(context.getString(R.string.currentBPM),-1);
				updateBPM(bpm);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(bpmReceiver, new IntentFilter(getString(R.string.bpm_broadcast)));

		SeekBar smBrtSlider = findViewById(R.id.smBrtSlider);
		if (smBrtSlider != null) {
			smBrtSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					// Maps slider progress to a 0 to 1 brightness: progress 75 gives 0.75f.
					prefs.setMasterBrightness(((float) progress) / 100.0f);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			float currentBrightness = prefs.getMasterBrightness();
			// Inverse of the mapping above: a stored 0.75 puts the slider at 75.
			int progress = (int) (currentBrightness * 100.0f);
			smBrtSlider.setProgress(progress);
		}

		ImageButton tempoUpButton = findViewById(R.id.tempoUpButton);
		if (tempoUpButton != null) {
			tempoUpButton.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tempoUpButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					application.getPlayService().getTempoController().incrementTempo();
				}
			}));
		}

		ImageButton tempoDownButton = findViewById(R.id.tempoDownButton);
		if (tempoDownButton != null) {
			tempoDownButton.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tempoDownButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					application.getPlayService().getTempoController().decrementTempo();
				}
			}));
		}

		ImageButton doubleTimeButton = findViewById(R.id.doubleTimeButton);
		if (doubleTimeButton != null) {
			doubleTimeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doubleTimeButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					application.getPlayService().getTempoController().doubleTime();
				}
			});
		}

		ImageButton halfTimeButton = findViewById(R.id.halfTimeButton);
		if (halfTimeButton != null) {
			halfTimeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					halfTimeButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					application.getPlayService().getTempoController().halfTime();
				}
			});
		}

		ImageButton tapBeatsButton = findViewById(R.id.tapBeatsButton);
		if (tapBeatsButton != null) {
			tapBeatsButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Only the press counts as a tap. Returning true consumes the down event; each
					// tap restarts the two-second reset timer, records the tap and lights as many
					// indicators as the controller reports.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						startOrResetTempoTimer();
						int beatCount = application.getPlayService().getTempoController().recordTap();
						setStars(beatCount);

						return true;
					}

					return false;
				}
			});
		}

		Button blackoutButton = findViewById(R.id.blackoutButton);
		if (blackoutButton != null) {
			blackoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					blackoutButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Playback is stopped before the lights are blacked out, and the reload flag
					// makes the next start reapply the playlist's load options such as its initial
					// palette.
					stopSceneMaker();
					application.getPlayService().blackoutLights(true);
					Content.setPerformPlaylistLoadAtNextAction(true);
				}
			});
		}


		star1 = findViewById(R.id.star1);
		star2 = findViewById(R.id.star2);
		star3 = findViewById(R.id.star3);
		star4 = findViewById(R.id.star4);
		star5 = findViewById(R.id.star5);

		effectProgress = findViewById(R.id.effectProgress);
		if (effectProgress != null) {
			// A negative progress clears the bar to 0 until the first progress broadcast.
			updateSceneMakerProgress(-1);
		}

		// The photosensitivity warning is checked only when checkForPromo returns false.
		if (!application.checkForPromo(this)) {
			application.checkForPhotosensitivityWarning(this);
		}

		SMPlaylist currentPlaylist = prefs.getCurrentSMPlaylist();
		// Content is seeded with the stored playlist before the fragment is created so the
		// fragment's first list has data.
		Content.setCurrentPlaylist(currentPlaylist);

		this.initializeFragment(savedInstanceState);

		if (prefs.getAutoStartHueEnt() && pService != null) {
			// Hue Entertainment is started automatically only when the preference is on and the
			// play service already exists.
			pService.initializeHueEntertainment();
		}

		application.listenForPurchases(this);
	}

	private void tintLightsMenuItem(boolean isConnected) {
		// The flag is stored even if the menu is not built yet; onPrepareOptionsMenu reads it when
		// the menu is first created.
		lightsConnected = isConnected;
		if (menu != null) {
			invalidateOptionsMenu();
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only keeps the menu and reads the current connection state; the items themselves are
		// rebuilt from scratch in onPrepareOptionsMenu on every invalidation.
		this.menu = menu;

		MBLightService lightService = application.getLightService();
		if (lightService != null) {
			boolean isConnected = lightService.isHueEntertainmentStarted();
			lightsConnected = isConnected;
		}

		return true;
	}

	private void updateTitleBar() {
		// Sets the title on both the activity and the support action bar, then syncs the light
		// menu tint with the live Hue Entertainment state.
		setTitle(R.string.scenemaker_name);
		getSupportActionBar().setTitle(R.string.scenemaker_name);

		MBLightService lightService = application.getLightService();
		if (lightService != null) {
			boolean isConnected = lightService.isHueEntertainmentStarted();
			tintLightsMenuItem(isConnected);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reconciles the playlist stored in prefs with the one held in Content, since other
		// screens may have changed either one while this screen was in the background.
		SMPlaylist prefsPlaylist = prefs.getCurrentSMPlaylist();
		SMPlaylist contentPlaylist = Content.getCurrentPlaylist();

		if (prefsPlaylist == null) {
			//create default playlists
			ArrayList<SMPlaylist> smPlaylists = prefs.getSavedPlaylists(); //playlists will be empty first time through

			// On first run there are no saved playlists, so the generated defaults are saved and
			// the first one becomes current.
			if (smPlaylists == null || smPlaylists.size() == 0) {
				smPlaylists = prefs.populateGeneratedEffectLists(null); // initialize playlists in case they are not yet instantiated
				prefs.saveSceneMakerPlaylists(smPlaylists);
			}

			if (smPlaylists.size() > 0) {
				prefsPlaylist = smPlaylists.get(0);

				// save the current playlist
				Content.setCurrentPlaylist(prefsPlaylist);
				// Read back from Content rather than using prefsPlaylist directly, so any state
				// Content applies is reflected.
				contentPlaylist = Content.getCurrentPlaylist(); //update to reflect any editing
			}
		}

		if (contentPlaylist == null) {
			Content.setCurrentPlaylist(prefsPlaylist);
			contentPlaylist = Content.getCurrentPlaylist();
		}

		if (mAdapter == null) {
			// While the fragment has not yet handed over the adapter, only Content is updated; the
			// fragment's list is built later.
			Content.setCurrentPlaylist(prefsPlaylist);
			// The adapter is set once the fragment reports it
			if (mAdapter != null) {
				List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(prefsPlaylist);
				mAdapter.updateDataSet(db, false);
			}

		} else if (lastViewMode == SceneMakerViewMode.ADD && Content.getViewMode() != SceneMakerViewMode.ADD) {
			// Returning from adding mode: the tracker is reset, and the list is reloaded from
			// prefs only when the stored playlist differs from Content's.
			lastViewMode = Content.getViewMode();

			if (!prefsPlaylist.equals(contentPlaylist)) {
				Content.setCurrentPlaylist(prefsPlaylist);

				List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(prefsPlaylist);
				mAdapter.updateDataSet(db, false);
			}
		} else if (!prefsPlaylist.equals(contentPlaylist)) {
			Content.setCurrentPlaylist(prefsPlaylist);

			List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(Content.getCurrentPlaylist());
			mAdapter.updateDataSet(db, false);

		} else {
			// Nothing changed between prefs and Content, so the list is rebuilt from Content with
			// animation to pick up any in-place edits.
			List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(contentPlaylist);
			mAdapter.updateDataSet(db, true);
		}

		this.updateTitleBar();
		this.setActivityUIState();

		prefs.setLastViewedController(1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void refreshList(boolean animate) {
		// Rebuilds the items from Content's current playlist and view mode; callers need the
		// adapter to be set, which only happens after onFragmentChange.
		List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase();
		mAdapter.updateDataSet(db, animate);
	}

	private void openControlsPanel() {
		tempoControlsShown = !tempoControlsShown;
		setActivityUIState();
	}

	private void openPaletteSelect() {
		Intent myIntent = new Intent(this, PaletteSelectActivity.class);
		this.startActivity(myIntent);
	}

	private void openPlaylistConfig() {
		Intent myIntent = new Intent(this, PlaylistConfigActivity.class);
		this.startActivity(myIntent);
	}

	private void openPlaylistOptionsConfig() {
		Intent myIntent = new Intent(this, PlaylistOptionsActivity.class);
		this.startActivity(myIntent);
	}

	// This allows the UI to update to reflect the current effect
	private void sceneMakerStatusReceived(final int instance) {
		// Records the playing effect first, so the rebuilt list and the repainted controls both
		// reflect it.
		Content.setCurrentlyPlayingID(instance);

		refreshList(true);
		setActivityUIState();

		runOnUiThread(new Runnable() {
			public void run() {
				Effect runningEffect = Content.getEffectFromCurrentPlaylist(instance);

				// A null lookup, such as for instance -1, means playback stopped; the progress
				// timer is then reset with null.
				if (runningEffect == null) {
					XLog.tag(TAG).d("SceneMaker stopped.");
				} else {
					XLog.tag(TAG).d("Running SceneMaker effect: " + runningEffect.getEffectName());
				}

				PlayService pService = application.getPlayService();
				pService.resetSMProgressTimer(runningEffect);
			}
		});
	}

	// This allows the UI to update to reflect that a SceneMaker playlist has finished playing
	private void sceneMakerPlaylistStatusReceived(boolean randomizeOptions, boolean randomizeInitialPalette, Palette initialPalette) {
		// A fixed initial palette wins. Otherwise the palette is randomized only when
		// randomizeOptions is true and randomizeInitialPalette is false: (true, false, null)
		// randomizes, while (true, true, null) leaves the palette as it is.
		if (initialPalette != null) {
			Content.setActivePalette(initialPalette);
		} else if (!randomizeInitialPalette && randomizeOptions) {
			randomizePalette();
		}

		refreshList(true);
		setActivityUIState();
	}

	public void setPlaylistLoadOptions(SMPlaylistOptions options, boolean initialLoad) {
		// Options are applied only on the first load or after a stop or blackout has set the
		// reload flag. The flag is then cleared, so later calls do nothing until the next stop.
		boolean performLoad = Content.getPerformPlaylistLoadAtNextAction();

		if (performLoad || initialLoad) {
			// A fixed initial palette takes precedence over randomizing it; with neither, the
			// active palette is kept.
			Palette initialPalette = options.getInitialPalette();

			if (initialPalette != null) {
				Content.setActivePalette(initialPalette);
			} else if (options.getRandomizeInitialPalette()) {
				randomizePalette();
			}

			Content.setPerformPlaylistLoadAtNextAction(false);

			refreshList(true);
			setActivityUIState();
		}
	}

	private void randomizePalette() {
		// If Content has no random palette to offer, the active palette is kept, but the list and
		// controls are still refreshed.
		Palette randomPalette = Content.getRandomPalette(context);

		if (randomPalette != null) {
			Content.setActivePalette(randomPalette);
		}

		refreshList(true);
		setActivityUIState();
	}

	private void updateSceneMakerProgress(final int progress) {
		int value = 0;
		PlayService pService = application.getPlayService();

		if (pService != null) {
			if (progress >= 0) {
				Effect playingEffect = pService.getPlayingSMEffect();

				if (playingEffect != null) {
					// Progress is snapped up to the end of the beat it falls in. With 8 beats the
					// increment is 12.5, so progress 30 gives beat (int)(30 / 12.5) = 2 and a
					// value of (int)(3 * 12.5) = 37. With 0 beats the increment is infinite, the
					// cast gives Integer.MAX_VALUE, and the clamp below turns it into 100.
					float increment = 100.0f / ((float) playingEffect.getBeatCount());
					int beat = (int) (progress / increment);

					value = (int) ((beat + 1) * increment);
				}
			}
		}

		final int clampedValue = value > 100 ? 100 : value;

		// Receivers can call this from any thread, so the bar is updated on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				effectProgress.setProgress(clampedValue);
			}
		});

	}

	@SuppressLint("CheckResult")
	private void toggleStartStopSceneMaker() {
		PlayService pService = application.getPlayService();
		boolean playing = pService.isSceneMakerPlaying();

		if (playing) {
			// Stopping sets the reload flag so that the next start reapplies the playlist's
			// initial palette options.
			stopSceneMaker();

			// Set to reload playlist
			Content.setPerformPlaylistLoadAtNextAction(true);
		} else {
			MBLightService lService = application.getLightService();

			if (!lService.isConnected()) {
				application.showLightsNotConnected(this);
			} else {
				// A start needs at least one selected light, entertainment group or Nanoleaf
				// panel.
				if (lService.getSortedLightArray(false).size() == 0
						&& lService.getSelectedEntGroups(false).size() == 0
						&& lService.getSelectedNanoleafs(false).size() == 0) {
					application.showLightsNotSelected(this);
				} else {
					boolean demo = BuildConfig.DEMO;
					boolean licensed = Content.sceneMakerUnlocked;
					boolean appPurchased = Content.isAppUnlocked();

					// DEMO CODE
					if (demo && !licensed && !appPurchased) {
						if (!application.isDemoTimerActive()) {
							application.startDemoTimerOrShowAlert(context, this);
						}
					}

					Effect lastEffect = pService.getLastSceneMakerEffectBeforeStop();
					SMPlaylist cPlaylist = Content.getCurrentPlaylist();
					ArrayList<Effect> effects = cPlaylist.getEffects();
					boolean canPlayEffect = false;

					// Playback resumes at the effect that was playing before the last stop;
					// without one it starts at the first effect in playlist order that the light
					// service can play, such as the second effect when the first is incompatible.
					if (lastEffect == null) {
						int effectCount = effects.size();

						for (int i = 0; i < effectCount; i++) {
							Effect tempEffect = effects.get(i);
							canPlayEffect = lService.canPlayEffect(tempEffect);

							if (canPlayEffect) {
								lastEffect = tempEffect;
								break;
							}
						}
					}

					if (lastEffect != null) {
						pService.setMatrixIsLocked(false);

						SMPlaylistOptions options = cPlaylist.getOptions();
						if (options != null) {
							// Passed as an initial load, so the options are applied whether or not
							// the reload flag is set.
							setPlaylistLoadOptions(options, true);
						}

						pService.runPlaylist(cPlaylist, lastEffect);
					} else {
						Toast.makeText(this, "No effects can be played.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	public void stopSceneMaker() {
		PlayService pService = application.getPlayService();
		pService.stopSceneMaker();

		stopSceneMakerUI();
	}

	public void stopSceneMakerUI() {
		// -1 marks nothing as playing, so the list drops its highlight; a null effect resets the
		// progress timer.
		Content.setCurrentlyPlayingID(-1);
		setActivityUIState();
		refreshList(true);
		PlayService pService = application.getPlayService();
		pService.resetSMProgressTimer(null);
	}

	private void setActivityUIState() {
		// Repaints every control from the play service and Content: pink marks an active state
		// (playing, paused, shuffle, fixed palette) and white an inactive one. Nothing changes
		// while the play service is null.
		PlayService pService = application.getPlayService();

		if (pService != null) {
			if (playStopSMButton != null) {
				if (pService.isSceneMakerPlaying()) {
					playStopSMButton.setImageBitmap(stopIcon);
					playStopSMButton.setColorFilter(pink);
				} else {
					playStopSMButton.setImageBitmap(playIcon);
					playStopSMButton.setColorFilter(white);
				}
			}

			if (pauseSMButton != null) {
				if (pService.isSceneMakerPaused()) {
					pauseSMButton.setColorFilter(pink);
				} else {
					pauseSMButton.setColorFilter(white);
				}
			}

			if (randomizeButton != null) {
				if (pService.isSceneMakerShuffleEnabled()) {
					randomizeButton.setColorFilter(pink);
				} else {
					randomizeButton.setColorFilter(white);
				}
			}

			if (paletteButton != null) {
				boolean activePaletteIsSet = Content.activePaletteIsSet();

				if (activePaletteIsSet) {
					paletteButton.setColorFilter(pink);
				} else {
					paletteButton.setColorFilter(white);
				}

			}

			SMPlaylist tempPlaylist = Content.getCurrentPlaylist();

			if (tempPlaylist != null) {
				if (mAdapter != null) {
					// While not paused, the list scrolls to the playing effect, found by matching
					// getInstance() in playlist order, which assumes list position i shows
					// playlist effect i.
					if (!pService.isSceneMakerPaused()) {
						ArrayList<Effect> tempEffects = tempPlaylist.getEffects();
						int effectCount = tempEffects.size();
						Effect currentEffect = pService.getPlayingSMEffect();

						if (currentEffect != null) {
							for (int i = 0; i < effectCount; i++) {
								Effect tempEffect = tempEffects.get(i);

								if (tempEffect.getInstance() == currentEffect.getInstance()) {
									((SceneMakerConfigFragment) mFragment).smoothScrollToPosition(i);
									break;
								}
							}
						}
					}
				}

				playlistTitleLabel.setText(tempPlaylist.getTitle());
			}

			if (tempoControlsShown) {
				tempoControls.setVisibility(View.VISIBLE);
				controlsButton.setColorFilter(pink);
			} else {
				tempoControls.setVisibility(View.GONE);
				controlsButton.setColorFilter(white);
			}

			if (mAdapter != null) {
				SceneMakerViewMode viewMode = Content.getViewMode();

				// ADD shows only the adding bar; EDIT and EDIT_DURATION show the edit bar and turn
				// the edit button into a checkmark; PLAY hides the edit bar and shows the pencil.
				switch (viewMode) {
					case ADD:
						editLayout.setVisibility(View.GONE);
						playlistLayout.setVisibility(View.GONE);
						addingEffectsLayout.setVisibility(View.VISIBLE);
						break;
					case EDIT:
					case EDIT_DURATION:
						editLayout.setVisibility(View.VISIBLE);
						playlistLayout.setVisibility(View.VISIBLE);
						addingEffectsLayout.setVisibility(View.GONE);

						editDoneButton.setColorFilter(orange);
						editDoneButton.setImageBitmap(checkIcon);
						break;
					case PLAY:
						editLayout.setVisibility(View.GONE);
						playlistLayout.setVisibility(View.VISIBLE);
						addingEffectsLayout.setVisibility(View.GONE);

						editDoneButton.setColorFilter(white);
						editDoneButton.setImageBitmap(pencilIcon);
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_LIGHTSEL:
				startActivity(new Intent(this,ComplexLightConfigActivity.class));
				return true;
			case MENU_MATRIX:
				startActivity(new Intent(this,MatrixActivity.class));
				return true;
			case MENU_VIS:
				startActivity(new Intent(this, VisualizerActivity.class));
				return true;
			case MENU_UPGRADE:
				startActivity(new Intent(this, SubscriptionActivity.class));
				return true;
			case MENU_CONFIG:
				startActivity(new Intent(this, SetupActivity.class));
				return true;
			case MENU_SM_ADV:
				startActivity(new Intent(this, SceneMakerAdvancedSettingsActivity.class));
				return true;
			case MENU_ABOUT:
				startActivity(new Intent(this, AboutActivity.class));
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void showSubscribeActivity() {
		Intent myIntent = new Intent(this, SubscriptionActivity.class);
		startActivity(myIntent);
	}

	@Override
	public void initSearchView(final Menu menu) {
		return;
	}

	@Override
	public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		return;
	}

	@Override
	public boolean onItemClick(View view, int position) {
		AbstractFlexibleItem item = mAdapter.getItem(position);
		return false;
	}

	@Override
	public void onItemLongClick(int position) {
		return;
	}

	@Override
	public boolean shouldMoveItem(int fromPosition, int toPosition) {
		// A drag is accepted only between two items of the same view type that are both draggable;
		// before the adapter exists every move is refused.
		if(mAdapter != null) {
			IFlexible i = mAdapter.getItem(fromPosition);
			IFlexible j = mAdapter.getItem(toPosition);

			int iType = i.getItemViewType();
			int jType = j.getItemViewType();
			boolean iDraggable = i.isDraggable();
			boolean jDraggable = j.isDraggable();

			if(iType == jType && iDraggable && jDraggable) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		IFlexible toItem = mAdapter.getItem(toPosition);
		IFlexible fromItem = mAdapter.getItem(fromPosition);

		// Adapter positions are used directly as indexes into the playlist's effects, so this
		// relies on list position i showing effect i. The swap is saved to prefs and written back
		// to Content so that onResume sees the two as equal.
		boolean isEffect = toItem instanceof SceneMakerItem && fromItem instanceof SceneMakerItem;
		if(isEffect) {
			SMPlaylist cPlaylist = Content.getCurrentPlaylist();
			ArrayList<Effect> effects = cPlaylist.getEffects();

			XLog.tag(TAG).v("Swapping: " + effects.get(fromPosition).getEffectName() + " with " + effects.get(toPosition).getEffectName() + ". From: " + fromPosition + " To: " + toPosition);

			Collections.swap(effects, fromPosition, toPosition);
			cPlaylist.setEffects(effects);
			prefs.updatePlaylist(cPlaylist);
			Content.setCurrentPlaylist(cPlaylist);
		}
	}

	@Override
	public void onItemSwipe(final int position, int direction) {
		XLog.tag(TAG).v("onItemSwipe position="+position + " direction="+(direction==ItemTouchHelper.LEFT?"LEFT":"RIGHT"));
	}

	public void setBeatCount(Effect effect, int beatCount) {
		// The beat count is set on the playlist's own effect, found by instance, not on the item
		// passed in; the playlist is then saved and the list redrawn.
		Effect playlistEffect = Content.getEffectFromCurrentPlaylist(effect.getInstance());
		playlistEffect.setBeatCount(beatCount);

		SMPlaylist cPlaylist = Content.getCurrentPlaylist();
		prefs.updatePlaylist(cPlaylist);

		List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(cPlaylist);
		mAdapter.updateDataSet(db, true);
	}

	@SuppressLint("CheckResult")
	private void startOrResetTempoTimer() {
		if (resetTimer != null) {
			// Cancels the pending reset so that only the newest tap's two-second window counts.
			resetTimer.invalidate();
			resetTimer = null;
		}

		resetTimer = MBTimer.scheduledTimerWithTimeInterval(2.0f, resetTapCounterRunnable, null, false);
	}

	private void updateBPM(int bpm) {
		if (bpmTextView != null) {
			bpmTextView.setText(getString(R.string.bpm_display_string, bpm));
		}
	}

	/**
	 * Lights the first N indicators: 3 taps light stars 1 to 3 and leave 4 and 5 off. From 5 taps
	 * on, the fifth star plays the shared transition from on to off over 400 ms.
	 */
	private void setStars(final int numTaps) {
		runOnUiThread(new Runnable() {
			public void run() {

				if (numTaps > 0) {
					star1.setImageDrawable(starOn);
				} else {
					star1.setImageDrawable(starOff);
				}

				if (numTaps > 1) {
					star2.setImageDrawable(starOn);
				} else {
					star2.setImageDrawable(starOff);
				}

				if (numTaps > 2) {
					star3.setImageDrawable(starOn);
				} else {
					star3.setImageDrawable(starOff);
				}

				if (numTaps > 3) {
					star4.setImageDrawable(starOn);
				} else {
					star4.setImageDrawable(starOff);
				}

				if (numTaps > 4) {
					star5.setImageDrawable(starTransition);
					starTransition.startTransition(400);
				} else {
					star5.setImageDrawable(starOff);
				}

			}
		});
	}

	@Override
	public void onFastScrollerStateChange(boolean scrolling) {
		return;
	}

	@Override
	public void onUpdateEmptyView(int size) {
		XLog.tag(TAG).v("onUpdateEmptyView size=" + size);
		FastScroller fastScroller = findViewById(R.id.fast_scroller);
		TextView noItemsView = findViewById(R.id.empty_text);
		noItemsView.setText(getString(R.string.no_items));

		// The fast scroller and the empty-list text are never shown together: with items only the
		// scroller shows, with none only the text.
		if (size > 0) {
			//Show the fast scroller!
			fastScroller.setVisibility(View.VISIBLE);
			//Hide Empty View text
			noItemsView.setVisibility(View.GONE);
		} else {
			//Hide the fast scroller!
			fastScroller.setVisibility(View.GONE);
			//Show Empty View with Text
			noItemsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUpdateEmptyDataView(int size) {
		return;
	}

	@Override
	public void onUpdateEmptyFilterView(int size) {
		return;
	}

	public void openEffectEditActivity(Effect effect) {
		if (effect != null) {
			// With a global palette set, the palette picker opens in its normal mode. Otherwise an
			// effect that has its own palette opens the picker in native-effect mode with
			// disabling off, and any other effect except Blackout opens the effect editor. A
			// Blackout effect without a palette opens nothing.
			boolean activePaletteIsSet = Content.activePaletteIsSet();

			if (activePaletteIsSet) {
				//select a palette
				Intent myIntent = new Intent(this, PaletteSelectActivity.class);
				this.startActivity(myIntent);
			} else if(effect.getPalette(true) != null) {
				// The editing effect is the playlist's own entry, found by instance, so changes
				// made on the next screen land in the playlist.
				Effect playlistEffect = Content.getEffectFromCurrentPlaylist(effect.getInstance());
				Content.setEditingEffect(playlistEffect);

				Intent myIntent = new Intent(this, PaletteSelectActivity.class);
				myIntent.putExtra(getString(R.string.allowdisable),false);
				myIntent.putExtra(getString(R.string.asnativeeffect),true);
				this.startActivity(myIntent);
			} else if (effect.getType() != EffectType.Blackout) {
				Effect playlistEffect = Content.getEffectFromCurrentPlaylist(effect.getInstance());
				Content.setEditingEffect(playlistEffect);

				startActivity(new Intent(this, EditEffectActivity.class));
			}
		}
	}

	public void addEffectToCurrentPlaylist(Effect effect) {
		SMPlaylist cPlaylist = Content.getCurrentPlaylist();
		ArrayList<Effect> effects = cPlaylist.getEffects();
		// The playlist receives the result of copyObject(false), not the effect from the add list;
		// it is appended at the end and the playlist is saved.
		Effect tempEffect = effect.copyObject(false);
		effects.add(tempEffect);
		cPlaylist.setEffects(effects);
		prefs.updatePlaylist(cPlaylist);

		refreshList(true);
	}

	public void deleteEffectFromCurrentPlaylist(Effect effect) {
		SMPlaylist cPlaylist = Content.getCurrentPlaylist();
		ArrayList<Effect> effects = cPlaylist.getEffects();
		int len = effects.size();

		// Only the first effect that isEqualWithInstance matches is removed, so with duplicates
		// one copy remains. With no match the playlist is saved and redrawn unchanged.
		for(int i = 0; i < len; i++) {
			Effect e = effects.get(i);
			boolean isEqual = e.isEqualWithInstance(effect);
			if(isEqual) {
				effects.remove(i);
				break;
			}
		}

		cPlaylist.setEffects(effects);
		prefs.updatePlaylist(cPlaylist);

		List<AbstractFlexibleItem> db = Content.createSceneMakerConfigDatabase(Content.getCurrentPlaylist());
		mAdapter.updateDataSet(db, true);
	}

	public void showIncompatibleEffect(Effect e) {
		application.showIncompatibleEffect(e, this);
	}
	@Override
	protected void onPause() {
		XLog.tag(TAG).v("saving listview state @ onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each receiver registered in onCreate is removed here, eight in all.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sceneMakerStatusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sceneMakerPlaylistStatusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sceneMakerProgressReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.effectsUpdatedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.hueEntStatusListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.purchaseStatusListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.lightConfigUpdatedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.bpmReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		XLog.tag(TAG).v("onSaveInstanceState!");
		// Saves the adapter state and the fragment reference under STATE_ACTIVE_FRAGMENT;
		// initializeFragment reads the fragment back by the same key.
		mAdapter.onSaveInstanceState(outState);

		getSupportFragmentManager().putFragment(outState, STATE_ACTIVE_FRAGMENT, mFragment);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The adapter may not exist yet when state is restored, in which case its saved state is
		// skipped.
		if (savedInstanceState != null && mAdapter != null) {
			//Restore the state of the Adapter
			mAdapter.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onFragmentChange(final SwipeRefreshLayout swipeRefreshLayout,
								 final RecyclerView recyclerView, int mode) {
		// The only place where mAdapter is assigned: the fragment reports its RecyclerView, and
		// the adapter is taken from it.
		this.mAdapter = (FlexibleAdapter<AbstractFlexibleItem>) recyclerView.getAdapter();
		mAdapter.setLongPressDragEnabled(true); // effect rows have no drag handle
	}

	private void initializeFragment(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			FragmentManager fm = getSupportFragmentManager();
			// After recreation the existing fragment is reused from the bundle; a new one is made
			// only when there is no saved state or nothing was stored.
			mFragment = (AbstractFragment) fm.getFragment(savedInstanceState,STATE_ACTIVE_FRAGMENT);
		}

		if(mFragment == null) {
			mFragment = SceneMakerConfigFragment.newInstance(2);
		}

		FragmentManager fm = getSupportFragmentManager();
		// The fragment is placed into the container with replace, so a restored fragment is not
		// added a second time.
		fm.beginTransaction().replace(R.id.recycler_view_container, this.mFragment).commit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every call, so changes to lightsConnected or to the
		// purchase state show up after each invalidation.
		menu.clear();

		// Id 1 matches MENU_LIGHTSEL; the icon is tinted pink while Hue Entertainment is connected
		// and white otherwise.
		MenuItem lightselect = menu.add(Menu.NONE, 1, Menu.NONE, R.string.light_selection).setIcon(R.drawable.menubulb);
		MenuItemCompat.setShowAsAction(lightselect, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		if (lightsConnected) {
			LightDJApplication.tintMenuIcon(SceneMakerConfigActivity.this, lightselect, R.color.secondaryPink);
		} else {
			LightDJApplication.tintMenuIcon(SceneMakerConfigActivity.this, lightselect, R.color.white);
		}

		MenuItem visualizer = menu.add(Menu.NONE, 2, Menu.NONE, R.string.visualizer_name).setIcon(android.R.drawable.ic_menu_preferences);
		MenuItem matrix = menu.add(Menu.NONE, 3, Menu.NONE, R.string.matrix_name).setIcon(android.R.drawable.ic_menu_preferences);

		MenuItem config = menu.add(Menu.NONE, 5, Menu.NONE, R.string.configuration).setIcon(android.R.drawable.ic_menu_preferences);
		MenuItem about = menu.add(Menu.NONE, 6, Menu.NONE, R.string.about_light_dj).setIcon(android.R.drawable.ic_menu_help);

		MenuItem scenemakerAdvancedSettings = menu.add(1, 4, Menu.NONE, R.string.advanced_settings).setIcon(android.R.drawable.ic_menu_preferences);

		boolean demo = BuildConfig.DEMO;
		boolean appPurchased = Content.isAppUnlocked();

		// The upgrade item, id 7 (MENU_UPGRADE), with yellow text, appears only in demo builds
		// where the app has not been purchased.
		if(demo && !appPurchased) {
			SpannableString span = new SpannableString(getString(R.string.unlock_controller));
			int textColor = getResources().getColor(R.color.primaryYellow);
			span.setSpan(new ForegroundColorSpan(textColor), 0, span.length(), 0);

			MenuItem upgrade = menu.add(2, 7, Menu.NONE, span).setIcon(R.drawable.lockoff);
		}

		return super.onPrepareOptionsMenu(menu);
	}
}
