/*
 * Drives Hue Entertainment areas and single Hue bulbs through the application's play and light
 * services, then reads the outcome from SimulatedBridge for the configured address. The
 * application class named in @Config saves a bridge connection, so setUp waits until the light
 * service reports Hue connected. startWithSavedBridge and waitFor are public and static so other
 * tests can reuse them. Each test first saves an area or a light to preferences as the selection
 * the services then use. The work runs on background threads, so checks poll through waitFor while
 * idling the main looper.
 */
package com.lannonia.lightdj;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.lighting.hue.sdk.wrapper.domain.SimulatedBridge;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightState;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Hue Entertainment and Hue bulbs on the Hue SDK stand-in's bridge (127.0.0.1, stubs/hue-bridges.properties). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestLightDJApplication.WithSavedConnections.class)
public class HueTest {
    /**
     * Loopback address and id of the configured bridge; HueConnectionActivityTest checks the same
     * id.
     */
    public static final String IP = "127.0.0.1";
    public static final String BRIDGE_ID = "001788fffe100491";

    private LightDJApplication app;
    private LightDJSharedPreferences prefs;
    /**
     * The light service, already connected to the bridge before each test.
     */
    private MBLightService ls;

    @Before
    public void setUp() throws Exception {
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        prefs = LightDJSharedPreferences.getInstance(app);
        ls = startWithSavedBridge(app);
    }

    /** The saved bridge connects when the light service starts (the test application saved it). */
    public static MBLightService startWithSavedBridge(LightDJApplication app) throws InterruptedException {
        // Idling first lets the application's posted start-up work run, including connecting its
        // services, before the light service is read.
        shadowOf(getMainLooper()).idle();
        MBLightService ls = app.getLightService();
        waitFor(ls::isHueConnected);
        return ls;
    }

    /** The selected area's lights show the effect's colours by position; stop reports it ended. */
    @Test
    public void entertainmentColoursTheAreaUntilStopped() throws Exception {
        CheckedEntGroupInfo area = new CheckedEntGroupInfo();
        area.setName("TV Area");
        area.setBridgeId(BRIDGE_ID);
        prefs.saveEntGroupList(new ArrayList<>(List.of(area)));
        List<Boolean> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only status broadcasts carrying the hueentstarted extra are recorded, in arrival
                // order, so started holds true when streaming began and false when it ended.
                if (intent.hasExtra(app.getString(R.string.hueentstarted))) started.add(intent.getBooleanExtra(app.getString(R.string.hueentstarted), false));
            }
        }, new IntentFilter(app.getString(R.string.hueentstatus)));

        // Hues 0 and 240, red and blue; the checks expect the first colour on channel 1 and the
        // second on channel 2.
        ArrayList<HSBColor> leftRedRightBlue = new ArrayList<>(List.of(new HSBColor(0), new HSBColor(240)));
        assertTrue(app.getPlayService().checkAndPerformEntertainmentEffect(EffectType.MatrixSolid, leftRedRightBlue, true, null));
        SimulatedBridge bridge = SimulatedBridge.forIp(IP);
        // Colours reach the bridge asynchronously, so both channels and the start broadcast are
        // polled for.
        waitFor(() -> bridge.getEntertainmentColor("1") != null && bridge.getEntertainmentColor("2") != null && !started.isEmpty());
        Color left = bridge.getEntertainmentColor("1");
        Color right = bridge.getEntertainmentColor("2");
        // Components are compared loosely: the main one must exceed 0.5 while the other stays
        // exactly zero.
        assertTrue(left.getRed() > 0.5 && left.getBlue() == 0);
        assertTrue(right.getBlue() > 0.5 && right.getRed() == 0);
        assertNull(bridge.getEntertainmentColor("3")); // not in the area
        assertEquals(List.of(true), started);

        // Stopping must send a second status broadcast whose started value is false.
        ls.getHueController().shutdownEntertainment(false);
        waitFor(() -> started.size() == 2);
        assertFalse(started.get(1));
        assertFalse(ls.isHueEntertainmentStarted());
    }

    /** A second random-channel pulse on an entertainment area whose lights were all removed returns instead of hanging. */
    @Test
    public void pulseTwiceOnAnAreaWithoutLights() throws Exception {
        // Empties the light list of group 1 on the bridge before the area is saved, so the area
        // has no lights.
        SimulatedBridge.forIp(IP).getGroup("1").getLightIds().clear();
        CheckedEntGroupInfo area = new CheckedEntGroupInfo();
        area.setName("TV Area");
        area.setBridgeId(BRIDGE_ID);
        prefs.saveEntGroupList(new ArrayList<>(List.of(area)));
        ArrayList<HSBColor> red = new ArrayList<>(List.of(new HSBColor(0)));

        assertTrue(app.getPlayService().checkAndPerformEntertainmentEffect(EffectType.MatrixPulse, red, false, null)); // starts, first pulse
        waitFor(ls::isHueEntertainmentStarted);
        MBLightGroup group = ls.getSelectedEntGroups(false).get(0);
        // The second pulse goes straight to the Hue controller on its own thread, with the group
        // the light service selected, so a hang shows as join timing out and does not block the
        // test; as a daemon it cannot keep the JVM alive.
        Thread second = new Thread(() -> ls.getHueController().performEntertainmentEffect(group, EffectType.MatrixPulse, red, false, null));
        second.setDaemon(true);
        second.start();
        second.join(5000);
        assertFalse("second pulse hangs", second.isAlive());
    }

    /** Studio: a session whose first command is a multi effect (a wave) keeps drawing, so a later swirl shows. */
    @Test
    public void studioBegunWithAWaveShowsALaterSwirl() throws Exception {
        CheckedEntGroupInfo area = new CheckedEntGroupInfo();
        area.setName("TV Area");
        area.setBridgeId(BRIDGE_ID);
        prefs.saveEntGroupList(new ArrayList<>(List.of(area)));
        ArrayList<HSBColor> red = new ArrayList<>(List.of(new HSBColor(0)));
        SimulatedBridge bridge = SimulatedBridge.forIp(IP);

        assertTrue(app.getPlayService().checkAndPerformEntertainmentEffect(EffectType.StudioWave, red, false, null));
        waitFor(() -> bridge.getEntertainmentColor("1") != null); // first frame drawn (off)
        Thread.sleep(200); // and several more
        assertTrue(app.getPlayService().checkAndPerformEntertainmentEffect(EffectType.StudioSwirl, red, false, null));
        // The swirl shows when channel 1 gains red after the wave's frames.
        waitFor(() -> bridge.getEntertainmentColor("1").getRed() > 0);
    }

    /** Hue bulbs: a colour for a selected bulb arrives as its on state, brightness and colour. */
    @Test
    public void colourReachesASelectedHueBulb() {
        // The bulb is matched by bridge id and UUID, and the type HUE marks it as a Hue bulb.
        CheckedLightListInfo hallway = new CheckedLightListInfo();
        hallway.setName("Hallway");
        hallway.setBridgeId(BRIDGE_ID);
        hallway.setUUID("00:17:88:01:00:10:04:93-0b");
        hallway.setType("HUE");
        prefs.saveLightList(new ArrayList<>(List.of(hallway)));

        ArrayList<MBLight> selected = ls.getSortedLightArray(false);
        assertEquals(1, selected.size());
        // Going by the checks below, 0.5f arrives as brightness 127 and 0.3f as transition time 3,
        // the Hue unit being 100 ms, so 0.3 s.
        ls.setLightsToColor(selected, new HSBColor(120), 0.5f, 0.3f, false);

        LightState state = SimulatedBridge.forIp(IP).getLights().get(2).getLightState(); // light 3, off at start
        assertTrue(state.isOn());
        assertEquals(127, (int) state.getBrightness());
        // Hue 120 degrees is a third of the circle, 0.333, allowed to drift by 0.02 through the xy
        // conversion; saturation must be full within 0.01.
        assertEquals(120 / 360.0, state.getXy().getHSV().h, 0.02); // green
        assertEquals(1, state.getXy().getHSV().s, 0.01);
        assertEquals(3, (int) state.getTransitionTime());
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Here the condition is checked, then the looper is idled, and the sleep comes last in the
        // update part, before the next check.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }
}
