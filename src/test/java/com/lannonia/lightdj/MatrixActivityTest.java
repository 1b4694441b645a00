/*
 * Drives MatrixActivity with synthetic touches on its MatrixView and checks the colour that the
 * LifxBulbStandIn bulb receives over loopback. Setup installs a three-colour Triad palette with
 * hues 0, 120 and 240, selects the bulb through LifxJobTest.selectBulb, builds the activity and
 * draws the matrix once. Each test picks an effect from the segmented control, then presses a row
 * in the first column and polls the bulb's colour array with waitFor. Teardown stops playback and
 * restores the palette that was read when the test instance was built.
 */
package com.lannonia.lightdj;

import static com.lannonia.lightdj.LifxJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import wo.lf.lifx.standin.LifxBulbStandIn;

/** Touching the colour matrix drives the LIFX bulb stand-in, on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class MatrixActivityTest {
    // rows of the triad matrix's first column: pure green and pure blue
    private static final int GREEN = 3, BLUE = 5;
    /**
     * Child positions in the effect segmented control (mtxEffectSeg) that selectMode clicks.
     */
    private static final int FIREWORKS = 0, FLASHES = 1, PULSES = 2, CYCLE = 3, SOLID = 4;

    private final Palette palette = Content.getMatrixPalette();
    private final LifxBulbStandIn lifx = new LifxBulbStandIn(30);
    private final LifxBulbStandIn.Bulb bulb = lifx.addBulb(LifxJobTest.MAC, LifxJobTest.LABEL);
    private LightDJApplication app;
    private MatrixActivity activity;
    private MatrixView matrix;

    @Before
    public void setUp() throws Exception {
        lifx.start();
        Content.setMatrixPalette(new Palette(new ArrayList<>(Arrays.asList(new HSBColor(0), new HSBColor(120), new HSBColor(240))), "Triad"));
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
        LifxJobTest.selectBulb(app.getLightService());
        activity = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        matrix = activity.findViewById(R.id.matrixView);
        // Draws once into a bitmap of the view's own size, so the view's drawing code has run
        // before any touch arrives.
        matrix.draw(new Canvas(Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @After
    public void tearDown() {
        app.getPlayService().stopEverything();
        Content.setMatrixPalette(palette);
        lifx.stop();
    }

    @Test
    public void touchGivesTheLightTheCellsColourAndStartsTheDemo() throws Exception {
        selectMode(SOLID);
        assertFalse(app.isDemoTimerActive());
        touch(MotionEvent.ACTION_DOWN, GREEN);
        assertTrue(app.isDemoTimerActive());
        // Green's hue of 120 gives 120 * 182 = 21840 as the bulb's first value; saturation and
        // brightness are then 65535 and the fourth value is 5000.
        waitFor(() -> bulb.getColor()[0] == 120 * 182);
        assertArrayEquals(new int[] {21840, 65535, 65535, 5000}, bulb.getColor());
    }

    @Test
    public void solidMoveWithinTheThrottleStillSendsTheNewColour() throws Exception {
        // a move to another cell inside the solid throttle window reaches the bulb once the window ends
        selectMode(SOLID);
        touch(MotionEvent.ACTION_DOWN, GREEN);
        touch(MotionEvent.ACTION_MOVE, BLUE);
        waitFor(() -> bulb.getColor()[0] == 240 * 182); // idles the main looper the timer posts to
        assertArrayEquals(new int[] {240 * 182, 65535, 65535, 5000}, bulb.getColor());
    }

    @Test
    public void eachEffectModeReachesTheLight() throws Exception {
        // Each entry holds a mode, a row and the expected hue; the finger is lifted before the
        // next mode, so every mode starts from an up state.
        int[][] modeCellHue = {{FIREWORKS, GREEN, 120}, {FLASHES, BLUE, 240}, {PULSES, GREEN, 120}, {CYCLE, BLUE, 240}};
        for (int[] m : modeCellHue) {
            selectMode(m[0]);
            touch(MotionEvent.ACTION_DOWN, m[1]);
            waitFor(() -> bulb.getColor()[0] == m[2] * 182);
            touch(MotionEvent.ACTION_UP, m[1]);
        }
    }

    /**
     * Native graphics mode makes Robolectric render real pixels, and the contrast check on the
     * lock button runs under it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lockKeepsItRunningUntilStop() throws Exception {
        PlayService ps = app.getPlayService();
        selectMode(CYCLE);
        touch(MotionEvent.ACTION_DOWN, GREEN);
        assertTrue(Contrast.of(activity.findViewById(R.id.lockButton)) >= 3); // the white lock shows on its bar
        activity.findViewById(R.id.lockButton).performClick();
        assertNotNull(shadowOf(ps).getLastForegroundNotification());
        touch(MotionEvent.ACTION_UP, GREEN);
        // the strobe goes on turning the bulb off and on after the finger is up
        waitFor(() -> bulb.getColor()[0] == 120 * 182 && bulb.getColor()[2] == 0);
        // Brightness 0 at hue 120, followed by brightness above 0, shows the cycle is still
        // switching the bulb after ACTION_UP.
        waitFor(() -> bulb.getColor()[2] > 0);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Stop is the second entry in the notification's action array; its title is checked before
        // its PendingIntent is sent.
        Notification.Action stop = shadowOf(manager).getNotification(NotificationCreator.getNotificationId()).actions[1];
        assertEquals("Stop", stop.title);
        stop.actionIntent.send();
        // Idling lets the sent intent be handled before the unlock and the foreground stop are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ps.isMatrixIsLocked());
        assertTrue(shadowOf(ps).isForegroundStopped());
    }

    private void selectMode(int position) {
        ((ViewGroup) activity.findViewById(R.id.mtxEffectSeg)).getChildAt(position).performClick();
    }

    private void touch(int action, int row) {
        // Down and event times are 0 with no meta state. The x position is a twelfth of the width,
        // inside the first column, and y is the middle of one sixth of the height; for example,
        // row 3 on a 600 px tall view gives y = 350.
        matrix.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, matrix.getWidth() / 12f, (row + .5f) * matrix.getHeight() / 6, 0));
    }
}
