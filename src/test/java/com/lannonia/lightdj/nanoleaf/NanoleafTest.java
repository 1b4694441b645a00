package com.lannonia.lightdj.nanoleaf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lannonia.lightdj.CheckedNanoleafInfo;
import com.lannonia.lightdj.HSBColor;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.NanoleafConfigActivity;
import com.lannonia.lightdj.NanoleafHelpers;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.RGBColor;
import com.lannonia.lightdj.SetupActivity;
import com.lannonia.lightdj.TestLightDJApplication;
import com.lannonia.standin.NanoleafDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NanoleafTest {

    private static final String IP = "127.0.0.1";
    private NanoleafDevice device;
    private LightDJApplication app;
    private LightDJSharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        prefs = LightDJSharedPreferences.getInstance(app);
        shadowOf(getMainLooper()).idle();
        device = new NanoleafDevice("Panels", "S123", NanoleafController.canvasModel, "1.5.0");
        device.addPanel(11, 0, 0, 0, 2);
        device.addPanel(22, 100, 0, 0, 2);
        device.addPanel(33, 200, 0, 0, 2);
        device.addPanel(99, 300, 0, 0, 1); // not a light shape
        device.start(16021, 60222, 60);
    }

    @After
    public void tearDown() {
        device.stop();
        // The preferences object and the discovered panels are process-wide, so they outlive this test's application.
        prefs.saveNanoleafConnectionsList(new ArrayList<>());
        prefs.saveNanoleafList(new ArrayList<>());
        LightDJApplication.foundNanoleafs.clear();
    }

    /**
     * With one panel saved and the Configuration screen open, a second is refused until it is in
     * pairing mode, then named and saved with its token; both are listed.
     */
    @Test
    @Config(application = TestLightDJApplication.WithSavedConnections.class)
    public void pairsByManualIp() throws Exception {
        Robolectric.buildActivity(SetupActivity.class).setup();
        NanoleafPairingActivity activity = Robolectric.buildActivity(NanoleafPairingActivity.class).setup().get();
        Thread.sleep(1500); // pairing attempts start after 1 s
        activity.findViewById(R.id.kitkatNotConnecting).performClick();
        answerLatestDialog(IP);
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, manager().nanoleafControllers.size());

        device.setPairingMode(true);
        waitFor(() -> manager().nanoleafControllers.size() == 2);
        answerLatestDialog("Shelf");

        List<NanoleafConnection> saved = prefs.getSavedNanoleafConnections();
        assertEquals(2, saved.size());
        assertEquals(IP, saved.get(1).getHost());
        assertEquals("Shelf", saved.get(1).getName());
        assertTrue(device.hasToken(saved.get(1).getAuthToken()));
        waitFor(() -> LightDJSharedPreferences.CONNECTIONS_LIST.stream().filter(c -> c.getNanoleafReference() != null).count() == 2);
    }

    /** Brightness reaches the panel; remove drops the saved connection and its controller. */
    @Test
    public void setsBrightnessAndRemoves() throws Exception {
        NanoleafController controller = pair();
        controller.setDeviceBrightness(40);
        waitFor(() -> device.getBrightness() == 40);

        prefs.saveNanoleafConnectionsList(new ArrayList<>(List.of(controller.connectionData)));
        Intent intent = new Intent(app, NanoleafConfigActivity.class).putExtra(app.getString(R.string.requestedNanoleafInfo), IP);
        NanoleafConfigActivity activity = Robolectric.buildActivity(NanoleafConfigActivity.class, intent).setup().get();
        activity.findViewById(R.id.nanoRemoveButton).performClick();

        assertTrue(prefs.getSavedNanoleafConnections().isEmpty());
        assertTrue(prefs.getNanoleafList().isEmpty());
        assertTrue(manager().nanoleafControllers.isEmpty());
        assertTrue(activity.isFinishing());
    }

    /** Removing a panel whose connection was never saved keeps the other saved panel. */
    @Test
    public void removeKeepsTheOtherSavedPanel() throws Exception {
        pair();
        CheckedNanoleafInfo other = new CheckedNanoleafInfo();
        other.setName("Shelf");
        other.setMacAddr("bb");
        ArrayList<CheckedNanoleafInfo> list = prefs.getNanoleafList();
        list.add(other);
        prefs.saveNanoleafList(list);
        prefs.saveNanoleafConnectionsList(new ArrayList<>(List.of(new NanoleafConnection("bb", "127.0.0.2", 16021, "t2"))));
        Intent intent = new Intent(app, NanoleafConfigActivity.class).putExtra(app.getString(R.string.requestedNanoleafInfo), IP);
        Robolectric.buildActivity(NanoleafConfigActivity.class, intent).setup().get().findViewById(R.id.nanoRemoveButton).performClick();

        assertEquals(1, prefs.getNanoleafList().size());
        assertEquals("bb", prefs.getNanoleafList().get(0).getMacAddr());
        assertEquals(1, prefs.getSavedNanoleafConnections().size());
    }

    /** A streamed colour arrives at every light panel of the layout and nowhere else. */
    @Test
    public void streamsColourToItsPanels() throws Exception {
        NanoleafController controller = pair();
        HSBColor red = new HSBColor(0, 65535, 65535);
        RGBColor rgb = NanoleafHelpers.getRGBColor(red, controller.deviceBrightness, 1f, null);
        int[] want = {rgb.getRed(), rgb.getGreen(), rgb.getBlue(), 0};
        waitFor(() -> {
            controller.setLightsToColor(red, 0, 1f);
            return Arrays.equals(want, device.getPanelColor(11)) && Arrays.equals(want, device.getPanelColor(22))
                    && Arrays.equals(want, device.getPanelColor(33));
        });
        assertNull(device.getPanelColor(99));
    }

    /** An Elements hexagon still lights its corners after its layout is read again, as the config screen does. */
    @Test
    public void elementsCornersLightAfterLayoutIsReadAgain() throws Exception {
        useElementsDevice(new int[][] {{150, 100}, {125, 143}, {75, 143}, {50, 100}, {75, 57}, {125, 57}});
        NanoleafController controller = pair();
        List<NanoleafPanel> firstRead = controller.panelsForIteration;
        controller.retrieveDeviceBrightness();
        waitFor(() -> controller.panelsForIteration != firstRead);

        HSBColor green = new HSBColor(21845, 65535, 65535);
        RGBColor rgb = NanoleafHelpers.getRGBColor(green, controller.deviceBrightness, 1f, null);
        int[] want = {rgb.getRed(), rgb.getGreen(), rgb.getBlue(), 0};
        waitFor(() -> {
            controller.setLightsToColor(green, 0, 1f);
            return Arrays.equals(want, device.getPanelColor(1)) && Arrays.equals(want, device.getPanelColor(4));
        });
    }

    /** Lightning on an Elements layout with no whole hexagon waits for panels instead of crashing its play thread. */
    @Test
    public void lightningWithoutWavePanelsDoesNotCrash() throws Exception {
        useElementsDevice(new int[][] {{150, 100}});
        NanoleafController controller = pair();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            controller.startLightningEffect(new HSBColor(0, 65535, 65535));
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
        } finally {
            controller.stopAllEffects();
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** Discovery runs from the app's start: the saved panel, found at a new address, reconnects there. */
    @Test
    @Config(application = TestLightDJApplication.WithSavedConnections.class)
    public void savedPanelFoundAtANewAddressReconnects() throws Exception {
        device.addToken("token");
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        NsdServiceInfo panel = new NsdServiceInfo();
        panel.setServiceName(TestLightDJApplication.WithSavedConnections.NANOLEAF_MAC);
        panel.setServiceType("_nanoleafapi._tcp.");
        nsd.getDiscoveryListeners("_nanoleafapi._tcp.").get(0).onServiceFound(panel);
        panel.setHost(InetAddress.getByName(IP));
        panel.setPort(16021);
        nsd.getResolveListeners(panel).get(0).onServiceResolved(panel);

        NanoleafController controller = manager().nanoleafControllers.get(0);
        waitFor(() -> controller.isConnected);
        assertEquals(IP, controller.connectionData.getHost());
    }

    /** Reconnect: a saved connection whose host already has a controller is skipped, not the rest. */
    @Test
    public void reconnectSkipsOnlyTheDuplicateHost() {
        NanoleafConnection first = new NanoleafConnection("aa", IP, 16021, "t1");
        NanoleafConnection second = new NanoleafConnection("bb", "127.0.0.2", 16021, "t2");
        prefs.saveNanoleafConnectionsList(new ArrayList<>(List.of(first)));
        manager().pairManualNanoleafs();
        prefs.saveNanoleafConnectionsList(new ArrayList<>(List.of(first, second)));
        manager().pairManualNanoleafs();

        assertEquals(2, manager().nanoleafControllers.size());
        assertEquals("127.0.0.2", manager().nanoleafControllers.get(1).connectedHost);
    }

    /** Notes whether PlayService was handed over when the light service, which animates panels, was bound. */
    public static class BindOrderApp extends TestLightDJApplication {
        boolean playServiceFirst;

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (intent.getComponent().getClassName().equals(MBLightService.class.getName())) playServiceFirst = getPlayService() != null;
            return super.bindService(intent, connection, flags);
        }
    }

    /** The connect animation of a saved panel reads PlayService: the app starts the light service after it. */
    @Test
    @Config(application = BindOrderApp.class)
    public void lightServiceStartsOncePlayServiceIsThere() {
        assertTrue(((BindOrderApp) app).playServiceFirst);
    }

    private NanoleafConnectionManager manager() {
        return app.getLightService().getNanoleafConnectionManager();
    }

    /** Pairs as the pairing screen does, without the screen. */
    private NanoleafController pair() throws Exception {
        device.setPairingMode(true);
        manager().startPairing((controller, connection, date) -> { });
        manager().pairingInfoResolved(new PairingInfo(IP, IP, 16021));
        waitFor(() -> !manager().nanoleafControllers.isEmpty() && manager().nanoleafControllers.get(0).isConnected);
        return manager().nanoleafControllers.get(0);
    }

    /** Replaces the device with an Elements one whose corners 1, 2, ... sit at the given x, y. */
    private void useElementsDevice(int[][] corners) throws InterruptedException {
        device.stop();
        device = new NanoleafDevice("Hex", "S456", NanoleafController.elementsWoodModel, "6.0.0");
        for (int i = 0; i < corners.length; i++) device.addPanel(i + 1, corners[i][0], corners[i][1], 0, NanoleafController.elementsHexagonCornerShapeType);
        // The old stream socket is freed only once its reader thread wakes, so binding is retried.
        waitFor(() -> {
            try {
                device.start(16021, 60222, 60);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Types into the newest dialog's text field and presses its positive button. */
    private static void answerLatestDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
