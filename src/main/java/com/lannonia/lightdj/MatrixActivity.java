/*
 * Shows a touchable grid of colored cells and turns the cells under the user's fingers into light
 * effects run by the PlayService. The touch listener maps each pointer to a cell and collects the
 * cells' colors. When that set of colors changes, it converts them to HSB and runs the effect
 * chosen in the segmented button group. Lifting the last finger stops the lights unless the matrix
 * is locked; while locked, touched cells merge into a selection the service keeps. Solid mode is
 * throttled by a timer that holds back updates and replays the last chosen colors. Two local
 * broadcast receivers show toasts, tint the lights menu icon and rebuild the menu when purchases
 * change.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.billing.ui.SubscriptionActivity;
import com.lannonia.lightdj.config.lightconfig.ComplexLightConfigActivity;
import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;

import java.util.ArrayList;

public class MatrixActivity extends AppCompatActivity {
    private static final String TAG = "MatrixActivity";
    /**
     * Set true at the end of every recalculation and false in stopMatrix. The mode listener and
     * solidAllowed read it to decide whether a mode change or a held-back solid update should
     * relight at once.
     */
    private boolean matrixIsBeingPressed = false;

    private BroadcastReceiver hueEntStatusListener;
    private BroadcastReceiver purchaseStatusListener;
    private LightDJApplication application;
    private ImageButton lockButton;
    /**
     * The lock button is tinted white when unlocked and pink when locked; pink stays 0 until
     * onCreate loads it from resources.
     */
    private final int white = Color.argb(255, 255, 255, 255);
    private @ColorInt
    int pink = 0;
    private LightDJSharedPreferences prefs;
    /**
     * Both intents are handed to the notification that is shown when the lock engages.
     */
    private Intent openIntent;
    private Intent stopIntent;
    /**
     * Decided once on ACTION_DOWN and kept for the rest of the gesture; it gates both
     * recalculateMatrix and stopMatrix.
     */
    private boolean lightsAvailable = false;
    private Menu menu;
    private Context context;
    private MatrixView matrixView;
    /**
     * solidTooSoon is set by resetSolidTooSoonTimer and cleared by solidAllowed;
     * solidUpdatePending records that a solid update was skipped inside that window.
     */
    private boolean solidTooSoon = false;
    private boolean solidUpdatePending = false;
    private MBTimer solidTooSoonTimer;
    /**
     * Overwritten by every timer reset with the interval computed in updateMatrixEffect.
     */
    private float solidTooSoonLimit = .3F;   //three tenths of a second until solid mode will be updated

    /**
     * MENU_LIGHTSEL is also the id tintLightsMenuItem looks up.
     */
    private static final int MENU_LIGHTSEL = 1;
    private static final int MENU_VIS = 2;
    private static final int MENU_SM = 3;
    private static final int MENU_CONFIG = 4;
    private static final int MENU_ABOUT = 5;
    private static final int MENU_UPGRADE = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.tag(TAG).d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matrix);

        context = getApplicationContext();

        // The cast relies on the application context being LightDJApplication; the activity then
        // registers itself with the application.
        application = (LightDJApplication) context;
        application.setMatrixActivityReference(this);
        prefs = LightDJSharedPreferences.getInstance(context);

        pink = ContextCompat.getColor(context, R.color.secondaryPink);

        openIntent = new Intent(context, MatrixActivity.class);
        stopIntent = new Intent(context, StopMatrixReceiver.class);

        PlayService ps = application.getPlayService();

        // FIREWORKS is used when the service is not yet available; the chosen mode sets the
        // initial segment below.
        MatrixPlayMode mpm = MatrixPlayMode.FIREWORKS;
        if (ps != null)
            mpm = ps.getMatrixPlayMode();

        MyOnTouchListener mOnTouchListener = new MyOnTouchListener();
        matrixView = findViewById(R.id.matrixView);
        if (matrixView != null) {

            matrixView.setOnTouchListener(mOnTouchListener);
            Palette p = Content.getMatrixPalette();
            if (p == null) {
                p = new Palette();
            }
            // Locked: restore the highlight of the selection the service kept. Unlocked: drop any
            // stale selection so the next gesture starts fresh.
            if (ps != null) {
                if (ps.isMatrixIsLocked()) {
                    ArrayList<MatrixCell> selectedCellList = ps.getSelectedList();
                    matrixView.setSelectedCells(selectedCellList);
                } else {
                    ps.clearSelectedList();
                }
            }
            matrixView.regenerateMatrix(p);

        }

        // A display message takes precedence; only when it is absent is the hueentstarted flag
        // read, and a missing value defaults to false, which tints the icon white.
        hueEntStatusListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(getString(R.string.displaymessage))) {
                    String text = intent.getStringExtra(getString(R.string.displaymessage));
                    Toast.makeText(MatrixActivity.this, text, Toast.LENGTH_SHORT).show();
                } else if (intent.hasExtra(getString(R.string.hueentstarted))) {
                    boolean entStarted = intent.getBooleanExtra(getString(R.string.hueentstarted), false);
                    tintLightsMenuItem(entStarted);
                }
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(hueEntStatusListener, new IntentFilter(getString(R.string.hueentstatus)));

        // Rebuilding the title and menu makes onPrepareOptionsMenu run again, so the upgrade item
        // disappears once the app is unlocked.
        purchaseStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTitleBar();
                invalidateOptionsMenu();
                supportInvalidateOptionsMenu();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseStatusListener,
                new IntentFilter(getString(R.string.purchasesupdated)));


        SegmentedButtonGroup effectsButtonGroup = findViewById(R.id.mtxEffectSeg);
        effectsButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
            }
        });

        // Positions 0 to 4 map to the five modes; any other position leaves the mode unchanged. If
        // a finger is down or the matrix is locked, the last chosen colors are replayed at once in
        // the new mode.
        effectsButtonGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                PlayService ps1 = application.getPlayService();
                switch (position) {
                    case 0:
                        setMatrixPlayMode(MatrixPlayMode.FIREWORKS);
                        break;
                    case 1:
                        setMatrixPlayMode(MatrixPlayMode.FLASHES);
                        break;
                    case 2:
                        setMatrixPlayMode(MatrixPlayMode.PULSES);
                        break;
                    case 3:
                        setMatrixPlayMode(MatrixPlayMode.CYCLE);
                        break;
                    case 4:
                        setMatrixPlayMode(MatrixPlayMode.SOLID);
                        break;
                }
                if (matrixIsBeingPressed || (ps1 != null && ps1.isMatrixIsLocked())) {
                    ArrayList<Integer> colors = ps1.getMatrixLastChosenColors();
                    ArrayList<HSBColor> hsbcolors = getHSBFromPixelColors(colors);
                    if (hsbcolors.size() > 0) {
                        updateMatrixEffect(ps1, ps1.getMatrixPlayMode(), hsbcolors);
                    }
                }
            }
        });

        effectsButtonGroup.setPosition(mpm.getValue(), 0);

        ImageButton shuffleButton = findViewById(R.id.shuffleButton);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doShufflePressed();
                }
            });
        }

        ImageButton paletteButton = findViewById(R.id.paletteButton);

        if (paletteButton != null) {
            paletteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doPalettePressed();
                }
            });
        }

        lockButton = findViewById(R.id.lockButton);
        if (lockButton != null) {
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lockButtonPressed();
                }
            });
        }

        // Makes the lock button's look, the foreground status and the notification match the
        // service's lock state when the screen opens.
        checkLockButtonState();

        // The photosensitivity warning is checked only when checkForPromo returns false.
        if (!application.checkForPromo(this)) {
            application.checkForPhotosensitivityWarning(this);
        }

        // Entertainment streaming is started automatically only when the preference is on and the
        // service exists.
        if (prefs.getAutoStartHueEnt()) {
            if (ps != null) {
                ps.initializeHueEntertainment();
            }
        }


        application.listenForPurchases(this);
    }

    /**
     * Does nothing until the menu has been created. The lights icon is pink while entertainment is
     * streaming and white otherwise.
     */
    private void tintLightsMenuItem(boolean entStarted) {
        if (menu != null) {

            MenuItem lightsMenuItem = menu.findItem(MENU_LIGHTSEL);
            if (lightsMenuItem != null) {
                if (entStarted) {
                    LightDJApplication.tintMenuIcon(MatrixActivity.this, lightsMenuItem, R.color.secondaryPink);
                } else {
                    LightDJApplication.tintMenuIcon(MatrixActivity.this, lightsMenuItem, R.color.white);
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so the broadcast receiver can tint the lights item later.
        this.menu = menu;
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            boolean entisStreaming = lightService.isHueEntertainmentStarted();
            tintLightsMenuItem(entisStreaming);
        }

        return true;
    }

    /**
     * Toggles the lock. When unlocking, the flag is cleared before stopMatrix runs, because
     * stopMatrix only blacks out the lights and clears the selection when the matrix is not
     * locked.
     */
    private void lockButtonPressed() {
        PlayService ps = application.getPlayService();
        if (ps != null) {
            if (ps.isMatrixIsLocked()) {
                ps.setMatrixIsLocked(false);
                stopMatrix();    //Send a stop command so the lights we were using in rotation will go black
            } else {
                ps.setMatrixIsLocked(true);
            }
            checkLockButtonState();
        }
    }

    /**
     * Locked: pink tint, border, foreground services and a notification. Unlocked: only the look
     * is reset; stopMatrix is what drops the foreground status.
     */
    private void checkLockButtonState() {
        PlayService ps = application.getPlayService();
        if (ps != null && lockButton != null) {
            if (ps.isMatrixIsLocked()) {
                lockButton.setColorFilter(pink);
                application.setServicesAsForeground(true);
                NotificationCreator.updateNotification(this, "Matrix", openIntent, stopIntent);
                lockButton.setBackgroundResource(R.drawable.matrixpinborder);

            } else {
                lockButton.setColorFilter(white);
                lockButton.setBackgroundResource(0);
            }
        }
    }

    /**
     * Clears the lock and resets the button's look without calling stopMatrix. Lights, selection
     * and foreground status are left as they are.
     */
    public void forceUnlockMatrix() {
        PlayService ps = application.getPlayService();
        if (ps != null) {
            ps.setMatrixIsLocked(false);
            if (lockButton != null) {
                lockButton.setColorFilter(white);
                lockButton.setBackgroundResource(0);
            }

        }
    }

    /**
     * Does nothing when no palettes are saved. The bounds passed to getRandom are the first and
     * last valid index.
     */
    private void doShufflePressed() {
        ArrayList<Palette> savedPalettes = prefs.getSavedPalettes();
        if (savedPalettes.isEmpty()) {
            return;
        }
        int rPI = MBLightService.getRandom(0, savedPalettes.size() - 1);          //Pick one of the saved palettes at random
        Palette newPalette = savedPalettes.get(rPI);
        // Storing the palette in Content as well means onResume regenerates the grid with the same
        // palette.
        Content.setMatrixPalette(newPalette);
        matrixView.regenerateMatrix(newPalette);
    }

    /**
     * Opens the palette picker in matrix mode, where disabling is not offered.
     */
    private void doPalettePressed() {
        Intent pLS = new Intent(this, PaletteSelectActivity.class);
        pLS.putExtra(getString(R.string.allowdisable), false);
        pLS.putExtra(getString(R.string.asmatrix), true);
        startActivity(pLS);
    }

    private void setMatrixPlayMode(MatrixPlayMode mpm) {
        PlayService ps = application.getPlayService();
        if (ps != null) {
            ps.setMatrixPlayMode(mpm);
        }
    }

    /**
     * When locked, only the press flag is cleared, so the lights keep running. Unlocked: SOLID and
     * CYCLE black the lights out and the other modes stop everything. Then the foreground status
     * is dropped and the last colors, the view highlight and the service selection are cleared.
     * With the last colors cleared, the next touch always counts as a change.
     */
    private void stopMatrix() {
        PlayService ps = application.getPlayService();
        if (!ps.isMatrixIsLocked()) {
            MatrixPlayMode mpm = ps.getMatrixPlayMode();
            if (mpm == MatrixPlayMode.SOLID || mpm == MatrixPlayMode.CYCLE) {
                ps.blackoutLights(true);
            } else {
                ps.stopEverything();
            }
            application.setServicesAsForeground(false);  //Then turn off the foreground status
            ps.clearMatrixLastChosenColors();
            matrixView.clearSelectedCellsList();
            ps.clearSelectedList();
        }
        matrixIsBeingPressed = false;
    }

    /**
     * Builds one cell per pointer; a point outside the grid yields null, which stays in the list
     * but contributes no color. When locked, the new cells merge into the service's selection, and
     * a clone of the whole selection drives the colors. The result is that every kept cell takes
     * part, not just those under the fingers.
     */
    private synchronized void recalculateMatrix(View view, MotionEvent event) {
        PlayService ps = application.getPlayService();
        int pointCount = event.getPointerCount();
        ArrayList<Integer> pixelColors = new ArrayList<>();
        ArrayList<MatrixCell> selectedCells;

        if (pointCount > 0) {
            selectedCells = new ArrayList<>(pointCount);

            for (int i = 0; i < pointCount; i++) {
                int xpoint = (int) event.getX(i);
                int ypoint = (int) event.getY(i);
                MatrixCell mCh = getMatrixCellForPoint(xpoint, ypoint);
                selectedCells.add(mCh);
            }

            if (ps.isMatrixIsLocked()) {
                ps.mergeSelectedCells(selectedCells);
                selectedCells = (ArrayList<MatrixCell>) ps.getSelectedList().clone();
            }

            XLog.tag(TAG).v("Selected cells:" + selectedCells.size());
            for (MatrixCell mc : selectedCells) {
                if (mc != null) {
                    int pixelColor = mc.getDisplayableColor();
                    if (pixelColor != -1) {
                        pixelColors.add(pixelColor);
                    }
                }
            }

            // Updates only when the color list differs in size or order; an empty color list
            // leaves the last colors and the highlight untouched. Example: old [red, blue] and new
            // [blue, red] counts as changed.
            if (colorsHaveChanged(pixelColors, ps.getMatrixLastChosenColors())) {
                if (pixelColors.size() > 0) {
                    XLog.tag(TAG).v("Matrix colors have changed");
                    ps.setMatrixLastChosenColors(pixelColors);
                    ArrayList<HSBColor> hsbColors = getHSBFromPixelColors(pixelColors);
                    if (hsbColors.size() > 0) {
                        updateMatrixEffect(application.getPlayService(), ps.getMatrixPlayMode(), hsbColors);
                    }
                    matrixView.setSelectedCells(selectedCells);
                }
            }
        }
        // Set even when nothing changed, so mode changes during a press replay the colors.
        matrixIsBeingPressed = true;
    }

    /**
     * Each cell spans the view size divided by the grid count. Example: a 1080 px width with 12
     * columns gives 90 px cells, so x = 200 maps to floor(200 / 90) = column 2. Pointers that move
     * off the view give negative or too-large indexes and return null.
     */
    private MatrixCell getMatrixCellForPoint(int xpoint, int ypoint) {

        int MatrixW = matrixView.getMatrixW();
        int MatrixH = matrixView.getMatrixH();

        int Width = matrixView.getWidth();
        int Height = matrixView.getHeight();

        int gx = (int) Math.floor((float) xpoint / ((float) Width / (float) MatrixW));
        int gy = (int) Math.floor((float) ypoint / ((float) Height / (float) MatrixH));

        if ((gx < MatrixW) && (gx >= 0) && (gy < MatrixH) && (gy >= 0)) {
            return matrixView.getCellAtLocation(gx, gy);
        } else {
            return null;
        }
    }

    private ArrayList<HSBColor> getHSBFromPixelColors(ArrayList<Integer> pixelColors) {
        ArrayList<HSBColor> hsbColors = new ArrayList<>();

        for (int i = 0; i < pixelColors.size(); i++) {
            hsbColors.add(getHSBFromPixelColor(pixelColors.get(i)));
        }

        return hsbColors;
    }

    /**
     * Alpha is dropped. Hue is truncated to whole degrees, and saturation and brightness are
     * scaled from 0..1 to 0..65535. Example: pure red gives (0, 65535, 65535); gray 128,128,128
     * gives saturation 0 and brightness 128 / 255 * 65535 = 32896.
     */
    private HSBColor getHSBFromPixelColor(int pixel) {
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);

        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        return new HSBColor((int) hsv[0], (int) (hsv[1] * 65535), (int) (hsv[2] * 65535));
    }

    /**
     * Compares element by element, so order matters; lists of different sizes are always changed,
     * and two empty lists are not.
     */
    private boolean colorsHaveChanged(ArrayList<Integer> newColors, ArrayList<Integer> oldColors) {
        int nsize = newColors.size();
        if (nsize == oldColors.size()) {
            for (int i = 0; i < nsize; i++) {
                if (!newColors.get(i).equals(oldColors.get(i))) {
                    return true;
                }
            }
            return false;

        } else {
            return true;
        }
    }

    /**
     * A SOLID call inside the throttle window only marks the update pending and returns before
     * stopEverything, so the current solid color stays lit. Every other call stops everything
     * first and then starts the chosen mode.
     */
    private void updateMatrixEffect(PlayService ps, MatrixPlayMode mpm, ArrayList<HSBColor> hsbcolors) {
        if (mpm == MatrixPlayMode.SOLID && solidTooSoon) {
            solidUpdatePending = true;
            return;
        }
        ps.stopEverything();  //Gonna stop everything no matter what

        switch (mpm) {
            case FIREWORKS:
                ps.runActiveEffect(ActiveEffectType.FIREWORKS, hsbcolors);
                break;
            case FLASHES:
                ps.runActiveEffect(ActiveEffectType.FLASHES, hsbcolors);
                break;
            case PULSES:
                ps.runActiveEffect(ActiveEffectType.PULSES, hsbcolors);
                break;
            case SOLID:
                // Solid updates are throttled. A call inside the window is held back, and the last
                // chosen colors are sent when solidTooSoonRunnable clears the flag.
                if (!solidTooSoon) {
                    float allowEvery = 0.3F;  //This is light delay.  Since a lot of lights will be sent out there's a significant lag
                    // Interval: 0.02 with entertainment effects, 0.1 when only LIFX is connected,
                    // otherwise the light count divided by 10 (25 lights gives 2.5). It stays 0.3
                    // when there is no light service.
                    if (ps.willPerformEntertainmentEffects()) {
                        allowEvery= 0.02F;     //Much faster but we still need a little lag regardless
                    }else{
                        MBLightService lightService = application.getLightService();
                        if (lightService != null) {
                            if (lightService.isLIFXConnected() && !lightService.isHueConnected())
                                allowEvery=.1F;
                            else
                                allowEvery=(float) lightService.getSortedLightArray(false).size() / 10F;
                        }
                    }
                    ps.setAllLightsToColors(hsbcolors, true);
                    // The window starts after the colors are sent, so the next solid update waits
                    // the full interval.
                    resetSolidTooSoonTimer(allowEvery);
                }
                break;
            case CYCLE:
                // An empty color list starts nothing, although the earlier stopEverything has
                // already run.
                if(hsbcolors.size() > 0) {
                    Palette matrixPalette = new Palette(hsbcolors, "Multicolor Strobe Cycle Palette");
                    Effect matrixEffect = new Effect(EffectType.StrobeCycle, "Multicolor Strobe Cycle", "", matrixPalette, "All", Integer.MAX_VALUE, null);
                    ps.runEffect(matrixEffect);
                }
                break;
        }
    }

    /**
     * Invalidates any running timer first, so only one window is ever pending and the newest
     * interval wins.
     */
    private void resetSolidTooSoonTimer(float solidTouchTime) {
        solidTooSoon = true;
        solidTooSoonLimit = solidTouchTime;
        if(solidTooSoonTimer != null) {
            solidTooSoonTimer.invalidate();
            solidTooSoonTimer = null;
        }
        solidTooSoonTimer = MBTimer.scheduledTimerWithTimeInterval(solidTooSoonLimit, solidTooSoonRunnable, null, false);
    }

    /**
     * Reopens the window. A held-back update is replayed only if the mode is still SOLID and a
     * finger is down or the matrix is locked. That replay goes through updateMatrixEffect and
     * starts a new window.
     */
    private void solidAllowed() {
        solidTooSoon = false;
        if (solidUpdatePending) {
            solidUpdatePending = false;
            PlayService ps = application.getPlayService();
            if (ps != null && ps.getMatrixPlayMode() == MatrixPlayMode.SOLID && (matrixIsBeingPressed || ps.isMatrixIsLocked())) {
                ArrayList<HSBColor> hsbcolors = getHSBFromPixelColors(ps.getMatrixLastChosenColors());
                if (hsbcolors.size() > 0) {
                    updateMatrixEffect(ps, MatrixPlayMode.SOLID, hsbcolors);
                }
            }
        }
    }

    /**
     * The timer callback posts solidAllowed to the UI thread, where the touch and button handlers
     * that read the same flags also run.
     */
    private final MBTimer.Runnable solidTooSoonRunnable = new MBTimer.Runnable() {
        @Override
        public void run(MBTimer timer, Object[] userInfo) {
            runOnUiThread(MatrixActivity.this::solidAllowed);
        }
    };

    /**
     * The menu is rebuilt from scratch on every prepare. The lights item shows as an action when
     * there is room. The upgrade item appears only in demo builds while the app is locked, and a
     * foreground span colors its whole title yellow.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem lightsMenuItem = menu.add(Menu.NONE, MENU_LIGHTSEL, Menu.NONE, R.string.light_selection).setIcon(R.drawable.menubulb);
        MenuItemCompat.setShowAsAction(lightsMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            tintLightsMenuItem(lightService.isHueEntertainmentStarted());
        }


        menu.add(Menu.NONE, MENU_VIS, Menu.NONE, R.string.visualizer_name).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, MENU_SM, Menu.NONE, R.string.scenemaker_name).setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(Menu.NONE, MENU_CONFIG, Menu.NONE, R.string.configuration).setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about_light_dj).setIcon(android.R.drawable.ic_menu_help);

        if(BuildConfig.DEMO) {
            if(!Content.isAppUnlocked()) {
                //Make the upgrade item's text appear yellow in the menu
                SpannableString upgradeMessage = new SpannableString(getString(R.string.unlock_controller));
                @ColorInt int fColor = getResources().getColor(R.color.primaryYellow);

                upgradeMessage.setSpan(new ForegroundColorSpan(fColor), 0, upgradeMessage.length(), 0);
                menu.add(Menu.FIRST, MENU_UPGRADE, Menu.NONE, upgradeMessage).setIcon(R.drawable.lockoff);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id opens its screen; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case MENU_LIGHTSEL:
                startActivity(new Intent(this, ComplexLightConfigActivity.class));
                return true;
            case MENU_VIS:
                startActivity(new Intent(this, VisualizerActivity.class));
                return true;
            case MENU_SM:
                startActivity(new Intent(this, SceneMakerConfigActivity.class));
                return true;
            case MENU_CONFIG:
                startActivity(new Intent(this, SetupActivity.class));
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case MENU_UPGRADE:
                showSubscribeActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void showSubscribeActivity() {
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    /**
     * Also re-tints the lights icon so it matches the current entertainment state after a purchase
     * or resume.
     */
    private void updateTitleBar() {
        this.setTitle(R.string.matrix_name);
        getSupportActionBar().setTitle(R.string.matrix_name);

        MBLightService lightService = application.getLightService();
        if (lightService != null) {
            boolean entisStreaming = lightService.isHueEntertainmentStarted();
            tintLightsMenuItem(entisStreaming);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitleBar();
        prefs.setLastViewedController(2);  //What activity were we in when we left

        // Re-applies the lock selection as in onCreate, since the lock may have changed while the
        // screen was away.
        PlayService ps = application.getPlayService();

        if (ps != null) {
            if (ps.isMatrixIsLocked()) {
                ArrayList<MatrixCell> selectedCellList = ps.getSelectedList();
                matrixView.setSelectedCells(selectedCellList);
            } else {
                ps.clearSelectedList();

            }
        }

        // Picks up a palette chosen while away; unlike onCreate, a null palette leaves the grid
        // unchanged.
        Palette p = Content.getMatrixPalette();
        if (p != null) {
            matrixView.regenerateMatrix(p);

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unregisters both receivers registered in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(hueEntStatusListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(purchaseStatusListener);
    }
    /**
     * ACTION_DOWN checks that lights are connected and that some lights, entertainment groups or
     * Nanoleafs are selected, and records the result in lightsAvailable. Down, pointer down, move
     * and pointer up then recalculate the matrix. Up and cancel stop the matrix and return early.
     * Every event is consumed.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:      // First finger down
                    XLog.tag(TAG).d("Pointer Down");
                    MBLightService ls = application.getLightService();
                    if (!ls.isConnected()) {
                        lightsAvailable = false;
                        AlertBuilders.showLightsNotConnected(MatrixActivity.this);
                    } else if ((ls.getSortedLightArray(false).size() == 0) && (ls.getSelectedEntGroups(false).size() == 0) && (ls.getSelectedNanoleafs(false).size() == 0)){
                        lightsAvailable = false;
                        AlertBuilders.showLightsNotSelected(MatrixActivity.this);
                    } else {
                        lightsAvailable = true;
                        // In demo builds the demo timer is started, or its alert shown, only when
                        // neither the matrix nor the app is unlocked and no timer is already
                        // running.
                        if (BuildConfig.DEMO) {
                            if(!Content.matrixUnlocked) {
                                if(!Content.isAppUnlocked()) {
                                    if (!application.isDemoTimerActive()) {
                                        application.startDemoTimerOrShowAlert(context, MatrixActivity.this);
                                    }
                                }
                            }
                        }
                    }

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:  // Second or more fingers down
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:        // Last finger up
                    if (lightsAvailable) {
                        XLog.tag(TAG).d("Last Pointer up");
                        stopMatrix();
                    }
                    return true;

                default:
                    XLog.tag(TAG).d("Event: " + event.getActionMasked());
                    return true;
            }

            if (lightsAvailable)
                recalculateMatrix(view, event);
            return true;
        }
    }


}
