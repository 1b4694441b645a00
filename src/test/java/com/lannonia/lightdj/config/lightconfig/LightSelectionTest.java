/*
 * Exercises ComplexLightConfigActivity with a saved Hue bridge from SimulatedBridge, a saved
 * Nanoleaf named Desk and a discovered LIFX bulb named Desk Bulb. setUp starts the bulb server
 * before the light service, so discovery can find the bulb, and waits until it is listed. Each
 * test then builds the screen with open and finds rows by name through row. row idles the main
 * looper first, so posted binds and list changes have happened. The assertions read the results
 * back from MBLightService's selected groups, lights and Nanoleafs, from the bridge's light states
 * or from the bulb's colour.
 */
package com.lannonia.lightdj.config.lightconfig;

import static android.os.Looper.getMainLooper;
import static com.lannonia.lightdj.HueTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lannonia.lightdj.CheckedLightListInfo;
import com.lannonia.lightdj.Contrast;
import com.lannonia.lightdj.HueTest;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLight;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.TestLightDJApplication;
import com.lannonia.lightdj.config.lightconfig.model.AbstractItem;
import com.philips.lighting.hue.sdk.wrapper.domain.SimulatedBridge;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightState;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.ArrayList;
import java.util.List;

import wo.lf.lifx.standin.LifxBulbStandIn;

/** E1, E2 on the light selection screen, with the Hue stand-in bridge, a saved Nanoleaf and a LIFX bulb stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", application = TestLightDJApplication.WithSavedConnections.class) // every row on screen
public class LightSelectionTest {
    /**
     * Built with the test object, so the bulb exists before setUp starts the server.
     */
    private final LifxBulbStandIn lifx = new LifxBulbStandIn(60);
    private final LifxBulbStandIn.Bulb bulb = lifx.addBulb(0x0000030201d573d0L, "Desk Bulb");
    private LightDJSharedPreferences prefs;
    private MBLightService ls;
    private RecyclerView list;
    private FlexibleAdapter<?> adapter;

    @Before
    public void setUp() throws Exception {
        LightDJApplication app = (LightDJApplication) RuntimeEnvironment.getApplication();
        prefs = LightDJSharedPreferences.getInstance(app);
        lifx.start();
        // Starts the light service with the saved bridge and returns it for the assertions.
        ls = HueTest.startWithSavedBridge(app);
        // The true argument asks for every known light, so this waits for LIFX discovery and not
        // for a selection.
        waitFor(() -> names(ls.getSortedLightArray(true)).contains("Desk Bulb"));
    }

    @After
    public void tearDown() {
        lifx.stop();
    }

    /**
     * Caches the list and adapter that row and the drag test read; call it before either.
     */
    private void open() {
        ComplexLightConfigActivity activity = Robolectric.buildActivity(ComplexLightConfigActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        adapter = (FlexibleAdapter<?>) list.getAdapter();
    }

    /** Checked rows are what the services then use; a bulb checked while an area is selected clears the area once confirmed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkedRowsAreSavedAndABulbClearsTheArea() throws Exception {
        open();
        for (String name : List.of("Desk", "TV Area", "TV Left")) { // the names read on the rows' black
            // Each title must reach a contrast ratio of at least 4.5 against the row.
            assertTrue(name, Contrast.of(row(name).findViewById(R.id.title)) >= 4.5);
        }
        row("Desk").findViewById(R.id.nanoleafEnabledBox).performClick();
        row("TV Area").findViewById(R.id.groupEnabledBox).performClick();
        // Ticking a group's box makes it the selected entertainment area.
        assertEquals("TV Area", ls.getSelectedEntGroups(false).get(0).getName());

        row("TV Left").findViewById(R.id.bulbEnabledBox).performClick();
        ShadowDialog.getLatestDialog().cancel(); // back answers No: the box is unticked again
        assertFalse(((CompoundButton) row("TV Left").findViewById(R.id.bulbEnabledBox)).isChecked());
        row("TV Left").findViewById(R.id.bulbEnabledBox).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row("Desk Bulb").findViewById(R.id.bulbEnabledBox).performClick();

        assertTrue(ls.getSelectedEntGroups(false).isEmpty());
        // Selected lights come back in the order they were ticked.
        assertEquals(List.of("TV Left", "Desk Bulb"), names(ls.getSortedLightArray(false)));
        assertEquals("Desk", ls.getSelectedNanoleafs(false).get(0).connectionData.getName());
    }

    /** Dragging a selected bulb onto the next one swaps them in the saved order. */
    @Test
    public void dragReordersTheSavedLights() throws Exception {
        // The saved order is TV Left then Hallway; both UUIDs belong to the bridge from
        // HueTest.BRIDGE_ID.
        prefs.saveLightList(new ArrayList<>(List.of(saved("TV Left", "00:17:88:01:00:10:04:91-0b"), saved("Hallway", "00:17:88:01:00:10:04:93-0b"))));
        open();
        RecyclerView.ViewHolder from = list.getChildViewHolder(row("TV Left"));
        RecyclerView.ViewHolder to = list.getChildViewHolder(row("Hallway"));
        // onMove returns true when it accepts the move, and it also rewrites the saved order,
        // which the service then reports.
        assertTrue(adapter.getItemTouchHelperCallback().onMove(list, from, to));
        assertEquals(List.of("Hallway", "TV Left"), names(ls.getSortedLightArray(false)));
    }

    /** Tapping a Hue row flashes that light cyan then red; a LIFX row does the same on the bulb. */
    @Test
    @Config(shadows = RealSleep.class)
    public void tappingARowIdentifiesTheLight() throws Exception {
        open();
        // Light index 1 on the bridge at HueTest.IP is TV Right.
        LightState tvRight = SimulatedBridge.forIp(HueTest.IP).getLights().get(1).getLightState();
        row("TV Right").performClick();
        // The first flash colour has a hue of 202° (202/360 ≈ 0.561), allowing a 0.01 error; the
        // second has a hue near 0.
        waitFor(() -> tvRight.getXy() != null && Math.abs(tvRight.getXy().getHSV().h - 202 / 360.0) < 0.01);
        waitFor(() -> tvRight.getXy().getHSV().h < 0.01);
        // The flash leaves TV Right at brightness 76.
        assertEquals(76, (int) tvRight.getBrightness());

        row("Desk Bulb").performClick();
        // On the bulb, the first colour field is 195 × 182 = 35490, then 0, with power at 65535.
        waitFor(() -> bulb.getColor()[0] == 195 * 182);
        waitFor(() -> bulb.getColor()[0] == 0);
        assertEquals(65535, bulb.getPower());
    }

    /** SystemClock.sleep takes real time, as on a device, so a flash's two colours arrive 800 ms apart. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        /**
         * Replaces Robolectric's paused SystemClock.sleep, which would otherwise not wait, so the
         * two flash colours are really apart in time.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the sleeping thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The row showing this name, after the main looper has run. */
    private View row(String name) {
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof AbstractItem && name.equals(((AbstractItem<?>) adapter.getItem(i)).getName())) {
                // A view holder exists only for a row that is laid out; the tall screen in the
                // class's Config keeps every row on screen.
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Builds a saved Hue light entry on the test bridge, as the preferences store it.
     */
    private static CheckedLightListInfo saved(String name, String uuid) {
        CheckedLightListInfo info = new CheckedLightListInfo();
        info.setName(name);
        info.setBridgeId(HueTest.BRIDGE_ID);
        info.setUUID(uuid);
        info.setType("HUE");
        return info;
    }

    private static List<String> names(List<MBLight> lights) {
        List<String> names = new ArrayList<>();
        for (MBLight light : lights) names.add(light.getName());
        return names;
    }
}
