package com.lannonia.lightdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannonia.lightdj.config.lightconfig.model.BulbItem;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wo.lf.lifx.standin.LifxBulbStandIn;

/** The app finds the LIFX bulb stand-in on loopback, lists it and drives it. */
@RunWith(RobolectricTestRunner.class)
public class LifxJobTest {
    static final String LABEL = "Desk";

    private final ArrayList<HSBColor> visualizerColors = Content.getVisualizerColors();
    private LifxBulbStandIn bulb;
    private LightDJApplication app;

    @Before
    public void setUp() throws IOException {
        bulb = startBulb();
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
    }

    @After
    public void tearDown() {
        app.setVisualizerEnabled(false, false);
        Content.setVisualizerColors(visualizerColors);
        bulb.stop();
    }

    @Test
    public void findsListsAndColoursTheBulb() throws Exception {
        MBLightService ls = app.getLightService();
        selectBulb(ls);
        ls.setLightsToColor(ls.getSortedLightArray(false), new HSBColor(195), 0.5f, 0.25f, false);
        waitFor(() -> bulb.getColor()[0] == 195 * 182);
        assertArrayEquals(new int[] {35490, 65535, 32767, 5000}, bulb.getColor());
        assertEquals(250, bulb.getDuration());
        assertEquals(65535, bulb.getPower());
    }

    /** The visualizer's ambient swirl sends a white palette entry without saturation. */
    @Test
    public void swirlSendsWhiteUnsaturated() throws Exception {
        selectBulb(app.getLightService());
        Content.setVisualizerColors(new ArrayList<>(Collections.singletonList(new HSBColor(500))));
        app.setVisualizerEnabled(true, false);
        // the first step is dark (brightness 0 means off); the second shows the white
        waitFor(() -> bulb.getColor()[2] > 0);
        assertEquals(250 * 182, bulb.getColor()[0]);
        assertEquals(0, bulb.getColor()[1]);
    }

    static LifxBulbStandIn startBulb() throws IOException {
        LifxBulbStandIn bulb = new LifxBulbStandIn("0.0.0.0", 0x0000040201d573d0L, LABEL, 30);
        bulb.start();
        return bulb;
    }

    /** Waits until the light list shows the stand-in by its label, then selects it as its row's switch does. */
    static void selectBulb(MBLightService ls) throws InterruptedException {
        ArrayList<MBLight> found = new ArrayList<>();
        waitFor(() -> {
            ls.createLightConfigDatabase();
            for (AbstractFlexibleItem item : ls.getDatabaseList()) {
                if (item instanceof BulbItem && ((BulbItem) item).getLight().getName().equals(LABEL)) {
                    found.add(((BulbItem) item).getLight());
                }
            }
            return !found.isEmpty();
        });
        ls.setLightSelected(found.get(0), true);
        ls.updateSavedLightArray();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
