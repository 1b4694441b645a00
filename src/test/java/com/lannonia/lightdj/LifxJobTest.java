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

/** The app finds the LIFX stand-in's bulbs on loopback, lists them and drives them. */
@RunWith(RobolectricTestRunner.class)
public class LifxJobTest {
    static final String LABEL = "Desk";
    static final long MAC = 0x0000040201d573d0L;

    private final ArrayList<HSBColor> visualizerColors = Content.getVisualizerColors();
    private final LifxBulbStandIn lifx = new LifxBulbStandIn(30);
    private final LifxBulbStandIn.Bulb bulb = lifx.addBulb(MAC, LABEL);
    private final LifxBulbStandIn.Bulb shelf = lifx.addBulb(0x0000050201d573d0L, "Shelf");
    private LightDJApplication app;

    @Before
    public void setUp() throws IOException {
        lifx.start();
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
    }

    @After
    public void tearDown() {
        app.setVisualizerEnabled(false, false);
        Content.setVisualizerColors(visualizerColors);
        lifx.stop();
    }

    /** Two bulbs at one address: both are listed, and only the selected one takes the colour. */
    @Test
    public void listsBothBulbsAndColoursOnlyTheSelected() throws Exception {
        MBLightService ls = app.getLightService();
        selectBulb(ls);
        listed(ls, "Shelf");
        ls.setLightsToColor(ls.getSortedLightArray(false), new HSBColor(195), 1f, 1f, false);
        waitFor(() -> bulb.getColor()[0] == 195 * 182);
        assertArrayEquals(new int[] {0, 0, 0, 3500}, shelf.getColor());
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

    /** Waits until the light list shows the stand-in's bulb by its label, then selects it as its row's switch does. */
    static void selectBulb(MBLightService ls) throws InterruptedException {
        ls.setLightSelected(listed(ls, LABEL), true);
        ls.updateSavedLightArray();
    }

    /** Waits until the light list shows a light with this label, and returns it. */
    private static MBLight listed(MBLightService ls, String label) throws InterruptedException {
        ArrayList<MBLight> found = new ArrayList<>();
        waitFor(() -> {
            ls.createLightConfigDatabase();
            for (AbstractFlexibleItem item : ls.getDatabaseList()) {
                if (item instanceof BulbItem && ((BulbItem) item).getLight().getName().equals(label)) {
                    found.add(((BulbItem) item).getLight());
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
