/*
 * Runs the visualizer screen against scripted microphone samples fed through ShadowAudioRecord,
 * with a LIFX bulb from LifxBulbStandIn listening on loopback. The audio callback runs on the
 * app's recording thread and shares the read counter and loud flag with the test thread. The tests
 * poll with waitFor, which keeps idling the paused main looper while background work lands. The
 * first test follows start, quiet output, loud output and Stop. The second drives each tuning
 * control and reads the saved preferences back.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.lannonia.lightdj.nanoleaf.NanoleafConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import wo.lf.lifx.standin.LifxBulbStandIn;

/** The visualizer on made-up microphone audio, driving a LIFX bulb stand-in found on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VisualizerTest {
    /**
     * The same value is the bulb's id and, as its decimal string, the saved light's UUID, which is
     * how the service matches the two.
     */
    private static final long MAC = 0x0000030201d573d0L;

    /**
     * Taken when the test object is built, before any test changes the global colour list, so
     * tearDown can put it back.
     */
    private final ArrayList<HSBColor> visualizerColors = Content.getVisualizerColors();
    /**
     * Counts every read: even counts carry the beat, and the count must stop growing after Stop.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Written by the test thread and read inside the audio callback on another thread, hence
     * volatile.
     */
    private volatile boolean loud;
    private LifxBulbStandIn lifx;
    private LifxBulbStandIn.Bulb bulb;

    @After
    public void tearDown() {
        // Only the first test creates the bulb server, so this is null after the second.
        if (lifx != null) lifx.stop();
        ShadowAudioRecord.clearSource();
        Content.setVisualizerColors(visualizerColors);
    }

    /**
     * Near silence (one full-scale click at the end of each read) moves the gain bar and leaves the
     * ambient solid colour on the bulb; a loud beat pattern then spikes it; the notification's Stop
     * ends the microphone loop.
     */
    @Test
    public void startOnMadeUpAudioDrivesTheBulbAndStopEndsIt() throws Exception {
        lifx = new LifxBulbStandIn(60);
        bulb = lifx.addBulb(MAC, "Desk");
        lifx.start();
        LightDJApplication application = (LightDJApplication) RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(application);
        prefs.setMellowEffect(AmbientType.SOLID);
        CheckedLightListInfo desk = new CheckedLightListInfo();
        desk.setName("Desk");
        desk.setBridgeId("");
        desk.setUUID(String.valueOf(MAC));
        desk.setType("LIFX");
        prefs.saveLightList(new ArrayList<>(List.of(desk)));
        // A single colour with hue 120; the expected first colour field below, 120 × 182 = 21840,
        // follows from it.
        Content.setVisualizerColors(new ArrayList<>(List.of(new HSBColor(120))));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(20); // a microphone read takes time; SystemClock.sleep does not here
                } catch (InterruptedException e) {
                    return 0;
                }
                // Reads 0, 2, 4… are beats, but only once loud is set; before that, and on every
                // odd read, the buffer is zeros.
                boolean beat = reads.getAndIncrement() % 2 == 0 && loud;
                Arrays.fill(data, offset, offset + size, beat ? (short) 20000 : 0);
                // Written after the fill, so every read, beat or not, ends in one full-scale
                // sample.
                data[offset + size - 1] = 32767;
                return size;
            }
        });
        // The service binds asynchronously, and the saved Desk bulb is only in its list once
        // discovery has found it.
        waitFor(() -> application.getLightService() != null && application.getLightService().getSortedLightArray(false).size() == 1);

        VisualizerActivity activity = Robolectric.buildActivity(VisualizerActivity.class).setup().get();
        activity.findViewById(R.id.startStopButton).performClick();
        assertTrue(application.isVisualizerEnabled());
        assertTrue(application.isDemoTimerActive());

        ProgressBar gain = activity.findViewById(R.id.gainProgress);
        // Both the gain bar and the bulb's third colour field start at zero, so this waits for the
        // first processed reads to reach each.
        waitFor(() -> gain.getProgress() > 0 && bulb.getColor()[2] != 0);
        // Expected while quiet: 21840, then 65535 twice, then 5000.
        assertArrayEquals(new int[] {120 * 182, 65535, 65535, 5000}, bulb.getColor());
        assertEquals(250, bulb.getDuration());

        loud = true;
        // The beats must pull the third field below the 65535 it held while quiet.
        waitFor(() -> bulb.getColor()[2] != 65535);

        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(NotificationCreator.getNotificationId());
        // The notification's second action is Stop; sending its PendingIntent posts to the main
        // looper, which the idle then runs.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(application.isVisualizerEnabled());
        // One read sleeps 20 ms, so 100 ms covers a read already under way; a loop still running
        // would add about 15 reads in the next 300 ms.
        Thread.sleep(100); // a read under way at Stop finishes
        int readsAfterStop = reads.get();
        Thread.sleep(300);
        assertEquals(readsAfterStop, reads.get());
    }

    /** Each tuning control on the screen saves its preference. */
    @Test
    public void tuningControlsSaveTheirPreferences() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
        VisualizerActivity activity = Robolectric.buildActivity(VisualizerActivity.class).setup().get();
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(activity);
        ((SeekBar) activity.findViewById(R.id.brightnessSeekBar)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.triggerSeekBar)).setProgress(70);
        View range = activity.findViewById(R.id.nanoleafRangeSeekBar);
        // Two down events, at the bar's left edge and at its right edge, which the assertions
        // expect to save 0 and 100.
        touch(range, 0, 0);
        touch(range, range.getWidth(), 0);
        View knob = activity.findViewById(R.id.rotationKnob);
        // Pressing the knob's bottom centre is expected to save a rotation of 270.
        touch(knob, knob.getWidth() / 2f, knob.getHeight());
        activity.findViewById(R.id.smoothNanoleaf).performClick();
        activity.findViewById(R.id.autoChangeColors).performClick();
        ((Spinner) activity.findViewById(R.id.fillModeSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.activeSpinner)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.mellowSpinner)).setSelection(2);
        // The rotation is the value waited on; the other preferences are read once it has been
        // saved.
        waitFor(() -> prefs.getNanoleafVisualizerRotation() == 270);

        // SeekBar progress 40 is stored as a 0–1 brightness of 0.4.
        assertEquals(0.4f, prefs.getMasterBrightness(), 0);
        assertEquals(70, prefs.getVisualizerTrigger());
        assertEquals(0, prefs.getNanoleafLower());
        assertEquals(100, prefs.getNanoleafUpper());
        // One click turns smoothing off, so it must start on.
        assertFalse(prefs.getNanoleafSmooth());
        assertTrue(prefs.getAutoChangeColors());
        // Fill mode position 2 maps to BISECT, active position 3 to FLASHES and mellow position 2
        // to SOLID.
        assertEquals(NanoleafConstants.NanoleafVisualizerDisplayMode.BISECT, prefs.getNanoleafVizEffect());
        assertEquals(ActiveEffectType.FLASHES, prefs.getActiveEffect());
        assertEquals(AmbientType.SOLID, prefs.getMellowEffect());
    }

    /**
     * Sends only ACTION_DOWN, with zero times and no meta state; the controls are expected to act
     * on the press alone.
     */
    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because the background threads run in real time while
        // the main looper is paused.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails with "timed out" once 10 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the recording and network threads time to move before the next idle.
            Thread.sleep(20);
        }
    }
}
