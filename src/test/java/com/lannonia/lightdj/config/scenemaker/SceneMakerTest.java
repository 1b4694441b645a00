/*
 * Robolectric tests for the scene maker screen. One test plays on the saved simulated bridge and
 * records the lit bulb from a background sampler thread. Another edits the playlist with clicks
 * and synthetic touch gestures and reads the saved result back through prefs. Others check the
 * tempo controls against PlayService.beatDelay, the bpm label and prefs, and count the bonus
 * playlist across time zones. Robolectric's main looper runs only when idled, so broadcasts,
 * adapter updates and frames need the idle calls in the tests and in waitFor. tearDown undoes the
 * static Content state and stops playback for the next test.
 */
package com.lannonia.lightdj.config.scenemaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannonia.lightdj.CheckedLightListInfo;
import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.Contrast;
import com.lannonia.lightdj.Effect;
import com.lannonia.lightdj.EffectType;
import com.lannonia.lightdj.HSBColor;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLight;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.NotificationCreator;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.TestLightDJApplication;
import com.lannonia.lightdj.SMPlaylist;
import com.lannonia.lightdj.SceneMakerViewMode;
import com.lannonia.lightdj.config.scenemaker.model.SceneMakerItem;
import com.philips.lighting.hue.sdk.wrapper.domain.SimulatedBridge;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import eu.davidea.flexibleadapter.FlexibleAdapter;

@RunWith(RobolectricTestRunner.class)
public class SceneMakerTest {

    private LightDJApplication app;
    /**
     * Set in setUp once the services are connected; the tests and helpers save and read playlists,
     * light selection and tempo through it.
     */
    private LightDJSharedPreferences prefs;

    @Before
    public void setUp() {
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        shadowOf(getMainLooper()).idle(); // connects the services
        prefs = LightDJSharedPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        // Stopping here keeps a failed play test from leaving the beat running into later tests.
        app.getPlayService().stopSceneMaker();
        // Content is set through static calls, so the playlist and view mode are reset here and
        // the next test starts in play mode with no playlist.
        Content.setCurrentPlaylist(null);
        Content.setViewMode(SceneMakerViewMode.PLAY);
    }

    /** Play lights the stand-in bridge's bulbs one a beat, in order and in each effect's colour; Stop ends it. */
    @Test
    @Config(application = TestLightDJApplication.WithSavedConnections.class)
    public void playCyclesTheBulbsOnTheBeatAndStopEndsIt() throws Exception {
        List<LightPoint> bulbs = connectAndSelectHueBulbs();
        // Two strobe effects across three bulbs give the six beats the sampler expects: each
        // effect lights bulbs 0, 1 and 2 in turn.
        useAsCurrentPlaylist(strobe(0), strobe(120));
        SceneMakerConfigActivity activity = Robolectric.buildActivity(SceneMakerConfigActivity.class).setup().get();
        activity.findViewById(R.id.doubleTimeButton).performClick(); // 240 bpm: a beat is 250 ms

        // Each beat turns the lit bulb off and the next one on: bulb index and hue in degrees.
        List<List<Integer>> seen = new ArrayList<>();
        Thread sampler = new Thread(() -> {
            // Polls about every millisecond and stops after six distinct states or 10 s of wall
            // time, whichever comes first.
            for (long end = System.currentTimeMillis() + 10000; seen.size() < 6 && System.currentTimeMillis() < end; ) {
                List<Integer> lit = litBulb(bulbs);
                // Skips nulls (no bulb or several lit, as when one goes off and the next comes on)
                // and repeats, so each beat is recorded once.
                if (lit != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(lit))) seen.add(lit);
                LockSupport.parkNanos(1000000);
            }
        });
        sampler.start();
        // The sampler is already running when play starts, so the first beat is not missed.
        activity.findViewById(R.id.playStopSMButton).performClick();
        assertTrue(app.isDemoTimerActive());
        // Waits slightly longer than the sampler's own 10 s limit, so a slow run fails at the
        // assertion below rather than hanging.
        sampler.join(11000);
        // The hue read back through xy and HSV is 2 and 125 degrees, not the 0 and 120 the effects
        // ask for, so those are the expected values.
        assertEquals(Arrays.asList(Arrays.asList(0, 2), Arrays.asList(1, 2), Arrays.asList(2, 2),
                Arrays.asList(0, 125), Arrays.asList(1, 125), Arrays.asList(2, 125)), seen);

        activity.findViewById(R.id.playStopSMButton).performClick();
        assertFalse(app.getPlayService().isSceneMakerPlaying());
        assertUnchangedForTwoBeats(bulbs);

        // Started again, the notification's Stop action ends it through StopSceneMakerReceiver.
        activity.findViewById(R.id.playStopSMButton).performClick();
        assertTrue(app.getPlayService().isSceneMakerPlaying());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // actions[1] is the Stop action; sending its PendingIntent and idling the looper delivers
        // the broadcast to the receiver.
        Notification notification = shadowOf(notifications).getNotification(NotificationCreator.getNotificationId());
        notification.actions[1].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertFalse(app.getPlayService().isSceneMakerPlaying());
        assertUnchangedForTwoBeats(bulbs);
    }

    /** Adding, deleting and dragging effects is saved to the playlist. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addDeleteAndMoveAreSaved() throws Exception {
        useAsCurrentPlaylist(strobe(0), strobe(120));
        SceneMakerConfigActivity activity = Robolectric.buildActivity(SceneMakerConfigActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View pencil = activity.findViewById(R.id.editDoneButton);
        assertTrue(Contrast.of(pencil) >= 3); // the white pencil shows on its bar
        pencil.performClick(); // edit mode, where the add button is

        // The add screen shares the recycler view, so the adapter fetched next now holds the full
        // effect list.
        activity.findViewById(R.id.addButton).performClick(); // lists every effect, the bonus House among them
        shadowOf(getMainLooper()).idle();
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        // Linear scan for the House entry by name; nothing bounds it, so the test depends on House
        // being listed.
        int house = 0;
        while (!((SceneMakerItem) adapter.getItem(house)).getName().equals("House")) house++;
        // Scrolling makes the row get bound, which row() then waits for.
        list.scrollToPosition(house);
        View houseRow = row(list, house, "House", R.id.front_view); // add mode hides delete, as play mode does
        View name = houseRow.findViewById(R.id.effectNameView);
        // The name has room and the colour button starts at or after its right edge, so the two do
        // not overlap in add mode.
        assertTrue(name.getWidth() > 0 && houseRow.findViewById(R.id.effectPrimColorBtn).getLeft() >= name.getRight());
        houseRow.findViewById(R.id.addImageBtn).performClick();
        // The added effect is appended after the existing two.
        assertSaved("Strobe 0", "Strobe 120", "House");

        activity.findViewById(R.id.addDoneButton).performClick(); // back to editing the playlist
        row(list, 0, "Strobe 0", R.id.deleteImageBtn).performClick();
        assertSaved("Strobe 120", "House");

        // A long press picks the first row up, and it is drawn down past the second.
        View first = row(list, 0, "Strobe 120", R.id.front_view);
        // The centre of the first row, in the list's coordinates, since getTop is relative to the
        // list.
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // One down time is shared by every event of the gesture, as a real touch stream has.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout lets the long press fire and start the drag before
        // any move arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Four moves of half a row each: with row height h the finger goes to y+0.5h, y+h, y+1.5h
        // and y+2h. That passes the second row, so two rows end up swapped.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 2f, 0));
            shadowOf(getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 2 * first.getHeight(), 0));
        assertSaved("House", "Strobe 120");
    }

    /** Tempo up, down, double, half and tapped beats set the player's beat and show the bpm. */
    @Test
    public void tempoControlsSetTheBeat() throws Exception {
        SceneMakerConfigActivity activity = Robolectric.buildActivity(SceneMakerConfigActivity.class).setup().get();
        TextView bpm = activity.findViewById(R.id.bpmTextView);

        // One step up gives 121, so the start tempo is 120 and each step is 1 bpm; two steps down
        // give 119.
        press(activity.findViewById(R.id.tempoUpButton));
        assertBpm(activity, bpm, 121);
        press(activity.findViewById(R.id.tempoDownButton));
        press(activity.findViewById(R.id.tempoDownButton));
        assertBpm(activity, bpm, 119);
        activity.findViewById(R.id.doubleTimeButton).performClick();
        // Double time is 119 × 2 = 238, and half time brings it back to 119.
        assertBpm(activity, bpm, 238);
        activity.findViewById(R.id.halfTimeButton).performClick();
        assertBpm(activity, bpm, 119);

        // Four taps 300 ms apart are three 300 ms intervals, that is 200 bpm. Sleep can overrun,
        // so the check below accepts anything above 150 up to 200.
        for (int tap = 0; tap < 4; tap++) {
            if (tap > 0) Thread.sleep(300);
            press(activity.findViewById(R.id.tapBeatsButton));
        }
        int tapped = app.getPlayService().getTempoController().getTempo();
        assertTrue("tapped " + tapped, tapped > 150 && tapped <= 200);
        assertBpm(activity, bpm, tapped);
    }

    private void assertBpm(Context context, TextView label, int bpm) {
        shadowOf(getMainLooper()).idle(); // the bpm broadcast
        // beatDelay is in milliseconds: 60000 / bpm, for example 60000 / 121 ≈ 495.9 ms, allowed
        // to differ by 2 ms.
        assertEquals(60000.0 / bpm, PlayService.beatDelay, 2.0);
        assertEquals(context.getString(R.string.bpm_display_string, bpm), label.getText().toString());
        assertEquals(bpm, prefs.getTempoBPM());
    }

    /** Waits for the saved stand-in bridge to connect, and selects its bulbs. */
    private List<LightPoint> connectAndSelectHueBulbs() throws Exception {
        MBLightService lightService = app.getLightService();
        waitFor(lightService::isHueConnected);
        // Builds the selection from every light the service lists, then saves it so playback
        // drives those bulbs.
        lightService.notifyLightsChanged(); // as the light selection screen's refresh does
        ArrayList<CheckedLightListInfo> selected = new ArrayList<>();
        for (MBLight light : lightService.getSortedLightArray(true)) {
            CheckedLightListInfo info = new CheckedLightListInfo();
            info.setName(light.getName());
            info.setBridgeId(light.getBridgeId());
            info.setUUID(light.getUuid());
            info.setType(light.getTypeString());
            selected.add(info);
        }
        prefs.saveLightList(selected);
        // The bridge's own light objects are returned, so litBulb reads the state the app sent;
        // list position is the bulb index in the expected beats.
        return SimulatedBridge.forIp("127.0.0.1").getLights();
    }

    /** The only lit bulb with a colour sent, as {index, hue in degrees}, or null. */
    private static List<Integer> litBulb(List<LightPoint> bulbs) {
        List<Integer> lit = null;
        for (int i = 0; i < bulbs.size(); i++) {
            LightState state = bulbs.get(i).getLightState();
            // The sampler runs off the main thread, so the state is read under its lock, keeping
            // the on flag and xy from one moment.
            synchronized (state) {
                if (Boolean.TRUE.equals(state.isOn()) && state.getXy() != null) {
                    // A second lit bulb means the switch between beats is in progress; null makes
                    // the caller ignore that sample.
                    if (lit != null) return null;
                    // h is a fraction of the circle: for example 0.347 × 360 = 124.9, rounded to
                    // 125.
                    lit = Arrays.asList(i, (int) Math.round(state.getXy().getHSV().h * 360));
                }
            }
        }
        return lit;
    }

    private static void assertUnchangedForTwoBeats(List<LightPoint> bulbs) throws InterruptedException {
        // At 240 bpm this waits 250 ms for any beat in progress to finish, then compares the lit
        // bulb across another 500 ms.
        Thread.sleep((long) PlayService.beatDelay); // the running beat ends
        List<Integer> before = litBulb(bulbs);
        Thread.sleep(2 * (long) PlayService.beatDelay);
        assertEquals(before, litBulb(bulbs));
    }

    /** Each released bonus pack is added to the Bonus Effects playlist once, even after the time zone changes. */
    @Test
    public void bonusPacksAreAddedOnceAcrossTimeZones() {
        // The default time zone is JVM-wide, so it is saved here and restored in finally whatever
        // the outcome.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            // Reading the saved playlists adds released packs; the count after switching to a zone
            // further ahead must match, so the second read adds nothing.
            int added = bonusEffectCount(prefs.getSavedPlaylists());
            assertTrue(added > 0);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals(added, bonusEffectCount(prefs.getSavedPlaylists()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Only the first playlist titled exactly "Bonus Effects" counts; if none exists an
     * AssertionError fails the test.
     */
    private static int bonusEffectCount(List<SMPlaylist> playlists) {
        for (SMPlaylist playlist : playlists) {
            if (playlist.getTitle().equals("Bonus Effects")) return playlist.getEffects().size();
        }
        throw new AssertionError("no Bonus Effects playlist");
    }

    private static Effect strobe(int hue) {
        // The name encodes the hue, for example strobe(120) gives "Strobe 120", which assertSaved
        // and row() compare against.
        return new Effect(EffectType.StrobeCycle, "Strobe " + hue, "strobecycle", new HSBColor(hue), null, 3, null);
    }

    private void useAsCurrentPlaylist(Effect... effects) {
        // Copied into an ArrayList because Arrays.asList has a fixed size and the test adds and
        // removes effects.
        SMPlaylist playlist = new SMPlaylist(new ArrayList<>(Arrays.asList(effects)), "Test");
        // Saved as the only playlist and as the current one, so the activity opens on it.
        prefs.saveSceneMakerPlaylists(new ArrayList<>(List.of(playlist)));
        prefs.saveCurrentSMPlaylist(playlist);
    }

    /**
     * updatePlaylist saves on a thread of its own, and the prefs getter writes back, so it is read
     * once that is done. The list's animated update (also off the main thread) lands by then too.
     */
    private void assertSaved(String... names) throws InterruptedException {
        // Idle to start the save, sleep for the background save and list update, then idle again
        // to run what they posted.
        shadowOf(getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        List<String> saved = new ArrayList<>();
        for (Effect effect : prefs.getCurrentSMPlaylist().getEffects()) saved.add(effect.getEffectName());
        assertEquals(Arrays.asList(names), saved);
    }

    /** The given view of the list's row at the position, once the row shows the named effect. */
    private static View row(RecyclerView list, int position, String name, int viewId) throws InterruptedException {
        // Rows are rebound after each update, so the loop waits until the holder at that position
        // exists and shows the expected name.
        waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && ((TextView) holder.itemView.findViewById(R.id.effectNameView)).getText().toString().equals(name);
        });
        // Looked up again after the wait because the holder may be replaced while waiting.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private static void press(View button) {
        // Down and up carry the same time at the view's origin, a zero-length tap delivered as
        // touch events rather than a performClick.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Runs the main looper (its frames too) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks, then idles 20 ms of looper time so delayed messages and frame callbacks run,
        // then sleeps 5 ms of real time. Fails with "timed out" once 10 s of wall time pass.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
