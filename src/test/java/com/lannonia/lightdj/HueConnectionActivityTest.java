/*
 * Exercises three ways the Hue bridge screen finds a bridge: a typed IP address, HTTP discovery
 * against a local HueDiscoveryServer whose URL goes in through the hue.discovery.url system
 * property, and UPnP plus mDNS switched on in preferences, with the mDNS answers fed in by hand
 * through ShadowNsdManager. Connecting and discovery complete off the main thread, so waitFor
 * polls a condition while idling the main looper. tearDown stops any server it started and puts
 * the system property back for later tests.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lannonia.standin.HueDiscoveryServer;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

/** Connects the Hue SDK stand-in's bridge and finds it through the discovery stand-in, on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class HueConnectionActivityTest {
    /**
     * The id reported by the bridge at the loopback address; manual and discovered connections are
     * both checked against it.
     */
    private static final String BRIDGE_ID = "001788fffe100491";
    /**
     * Read when the test object is built, so tearDown can restore the value the run started with.
     */
    private final String discoveryUrl = System.getProperty("hue.discovery.url");
    private HueDiscoveryServer discovery;

    @After
    public void tearDown() {
        if (discovery != null) discovery.stop();
        System.setProperty("hue.discovery.url", discoveryUrl);
    }

    @Test
    public void connectsByManualIpAndSavesTheBridge() throws Exception {
        HueConnectionActivity activity = start();
        activity.findViewById(R.id.manual_ip_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipAddressTextField)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(activity.getApplicationContext());
        // Connecting runs in the background, so the saved connection list is polled until the
        // bridge appears in it.
        waitFor(() -> !prefs.getSavedHueConnections().isEmpty());
        List<HueBridgeConnection> saved = prefs.getSavedHueConnections();
        assertEquals(1, saved.size());
        assertEquals(BRIDGE_ID, saved.get(0).getUniqueId());
        assertEquals("127.0.0.1", saved.get(0).getIpAddress());
        assertTrue(listed(activity, BRIDGE_ID));
    }

    @Test
    public void httpDiscoveryListsTheBridge() throws Exception {
        // The server is started with 0 and its port then read from getPort to form the URL.
        discovery = new HueDiscoveryServer(30);
        discovery.start(0);
        System.setProperty("hue.discovery.url", "http://127.0.0.1:" + discovery.getPort());

        HueConnectionActivity activity = start();
        // The HTTP results are held by the Hue controller of the application's light service.
        PhilipsHueController controller = ((LightDJApplication) activity.getApplication()).getLightService().getHueController();
        waitFor(() -> !controller.getHttpDiscoveredConnections().isEmpty());
        assertEquals(BRIDGE_ID, controller.getHttpDiscoveredConnections().get(0).getUniqueId());
        assertEquals("127.0.0.1", controller.getHttpDiscoveredConnections().get(0).getIpAddress());
        assertTrue(listed(activity, BRIDGE_ID));
    }

    /** With their switches on, UPnP (answered by the discovery stand-in) and mDNS list their bridges too. */
    @Test
    public void upnpAndMdnsListTheirBridges() throws Exception {
        discovery = new HueDiscoveryServer(30);
        discovery.start(0);
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(LightDJApplication.getInstance());
        prefs.setHueUPNP(true);
        prefs.setHueMDNS(true);
        HueConnectionActivity activity = start();
        waitFor(() -> listed(activity, BRIDGE_ID));

        ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
        NsdServiceInfo bridge = new NsdServiceInfo();
        bridge.setServiceName("Philips Hue - 100492");
        bridge.setServiceType("_hue._tcp.");
        // The first listener registered for _hue._tcp. reports the service; resolving it registers
        // the resolve listener that the next lines answer.
        nsd.getDiscoveryListeners("_hue._tcp.").get(0).onServiceFound(bridge);
        // Host and bridgeid are set only after onServiceFound, as they belong to the resolved
        // service.
        bridge.setHost(InetAddress.getByName("127.0.0.2"));
        bridge.setAttribute("bridgeid", "001788fffe100492");
        nsd.getResolveListeners(bridge).get(0).onServiceResolved(bridge);
        waitFor(() -> listed(activity, "001788fffe100492"));
    }

    /** When mDNS discovery fails to start, the system drops the listener; closing the screen must not stop it then. */
    @Test
    public void closesAfterMdnsDiscoveryFailedToStart() {
        // With mDNS on, opening the screen starts discovery and registers the listener read below.
        LightDJSharedPreferences.getInstance(LightDJApplication.getInstance()).setHueMDNS(true);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<HueConnectionActivity> controller = Robolectric.buildActivity(HueConnectionActivity.class).setup();
        NsdManager.DiscoveryListener listener = shadowOf(controller.get().getSystemService(NsdManager.class))
                .getDiscoveryListeners("_hue._tcp.").get(0);
        ShadowNsdManager.reset(); // the system unregisters a listener whose discovery failed to start
        listener.onStartDiscoveryFailed("_hue._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        // The test passes when destroy returns without throwing while the listener is no longer
        // registered.
        controller.destroy();
    }

    private static HueConnectionActivity start() {
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
        return Robolectric.buildActivity(HueConnectionActivity.class).setup().get();
    }

    /**
     * Scans the result list's adapter for a connection with the given id, casting each item to
     * HueBridgeConnection; false when none matches.
     */
    private static boolean listed(HueConnectionActivity activity, String id) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.bridge_discovery_result_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((HueBridgeConnection) adapter.getItem(i)).getUniqueId().equals(id)) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested first, so one that already holds returns without sleeping;
        // otherwise each pass sleeps 20 ms for the background threads, then idles the main looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
