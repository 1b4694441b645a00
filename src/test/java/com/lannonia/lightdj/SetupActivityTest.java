/*
 * Runs SetupActivity with the Hue discovery server and LIFX bulb classes on loopback, and with
 * connections saved by TestLightDJApplication.WithSavedConnections or its OldBridgeIdApp subclass.
 * The tests cover the connection list's rows and the activities they open, a bridge saved under a
 * 12-character id gaining a new address through HTTP discovery, and the add-connection choices.
 * They also cover each settings switch against its preference and the intents of the support and
 * social buttons. waitFor polls conditions that background network work makes true.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lannonia.lightdj.nanoleaf.NanoleafPairingActivity;
import com.lannonia.standin.HueDiscoveryServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import wo.lf.lifx.standin.LifxBulbStandIn;

/** The Configuration screen, with the Hue, LIFX and Nanoleaf stand-ins on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * The id the list is expected to show and to pass to HueConnectionActivity, including for the
     * bridge saved with the shorter id.
     */
    private static final String BRIDGE_ID = "001788fffe100491";
    private static final String NANOLEAF_MAC = TestLightDJApplication.WithSavedConnections.NANOLEAF_MAC;

    /**
     * Stays null in tests that start no server, which is why tearDown checks before stopping;
     * JUnit builds a new instance for every test.
     */
    private LifxBulbStandIn lifx;
    private HueDiscoveryServer discovery;
    /**
     * Read when the instance is built, so tearDown can put back the value that the old-id test
     * overwrites.
     */
    private final String discoveryUrl = System.getProperty("hue.discovery.url");

    /** The bridge as an older version saved it: a 12-character id, at an address it has since left. */
    public static class OldBridgeIdApp extends TestLightDJApplication.WithSavedConnections {
        public OldBridgeIdApp() {
            bridgeIp = "127.0.0.2";
            bridgeId = "001788100491";
        }
    }

    @After
    public void tearDown() {
        if (lifx != null) lifx.stop();
        if (discovery != null) discovery.stop();
        System.setProperty("hue.discovery.url", discoveryUrl);
    }

    @Test
    @Config(application = TestLightDJApplication.WithSavedConnections.class)
    public void listsTheConnectionsAndOpensEach() throws Exception {
        SetupActivity activity = start();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.connectionsFragment).getView();

        // The LIFX row comes with the connectionstatus broadcast of the bulb's discovery.
        lifx = new LifxBulbStandIn(30);
        lifx.addBulb(0x0000010000d573d0L, "Kitchen");
        lifx.start();
        // The saved Hue and Nanoleaf rows come from the application; the third row appears only
        // after the bulb started above is found.
        waitFor(() -> list.getChildCount() == 3);

        assertEquals("Stand-in Bridge", ((TextView) list.getChildAt(0).findViewById(R.id.bridgeName)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        // Rows are clicked in list order (bridge, Nanoleaf, LIFX), and each is checked against the
        // activity it starts and the id extra it carries.
        list.getChildAt(0).performClick();
        Intent hue = shadow.getNextStartedActivity();
        assertEquals(HueConnectionActivity.class.getName(), hue.getComponent().getClassName());
        assertEquals(BRIDGE_ID, hue.getStringExtra(activity.getString(R.string.requestedBridgeInfo)));
        list.getChildAt(1).performClick();
        Intent nanoleaf = shadow.getNextStartedActivity();
        assertEquals(NanoleafConfigActivity.class.getName(), nanoleaf.getComponent().getClassName());
        assertEquals(NANOLEAF_MAC, nanoleaf.getStringExtra(activity.getString(R.string.requestedNanoleafInfo)));
        list.getChildAt(2).performClick();
        assertEquals(LIFXTroubleshootingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = OldBridgeIdApp.class)
    public void listsABridgeSavedWithAnOldIdAndSavesItsNewAddress() throws Exception {
        SetupActivity activity = start();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.connectionsFragment).getView();
        waitFor(() -> list.getChildCount() > 0);
        // The row shows the 16-character id even though OldBridgeIdApp set the 12-character one.
        assertEquals("Bridge ID: " + BRIDGE_ID, ((TextView) list.getChildAt(0).findViewById(R.id.bridgeId)).getText().toString());

        discovery = new HueDiscoveryServer(30);
        discovery.start(0);
        // The property is set after start so it carries the port the server reports;
        // doHttpDiscovery below then queries that URL.
        System.setProperty("hue.discovery.url", "http://127.0.0.1:" + discovery.getPort());
        LightDJApplication app = (LightDJApplication) activity.getApplication();
        app.getLightService().getHueController().doHttpDiscovery();
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(app);
        waitFor(() -> prefs.getSavedHueConnections().get(0).getIpAddress().equals("127.0.0.1"));
    }

    @Test
    public void addButtonOpensTheChosenConnectionType() {
        SetupActivity activity = start();
        Class<?>[] opened = {HueConnectionActivity.class, LIFXTroubleshootingActivity.class, NanoleafPairingActivity.class};
        for (int i = 0; i < opened.length; i++) {
            activity.findViewById(R.id.newConnectionButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            assertEquals(opened[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachSwitchShowsAndSavesItsSetting() {
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(LightDJApplication.getInstance());
        // Preferences get a mix of true and false before the activity starts, so switches that
        // start on and switches that start off are both checked.
        prefs.setHidePhotosensitivityDialog(true);
        prefs.setAutoStartHueEnt(false);
        prefs.setDebugLogging(false);
        prefs.setNLConnectionAnimation(true);
        prefs.setHueHTTP(false);
        prefs.setHueUPNP(true);
        prefs.setHueMDNS(false);
        SetupActivity activity = start();

        int[] switches = {R.id.photoSwitch, R.id.autoStartHESwitch, R.id.debugSwitch, R.id.nlConnectSwitch,
                R.id.hueHttpSwitch, R.id.hueUpnpSwitch, R.id.hueMdnsSwitch};
        // The getters follow the same order as the switch ids, so entry i of each list belongs to
        // the same setting.
        List<BooleanSupplier> saved = List.of(prefs::getHidePhotosensitivityDialog, prefs::getAutoStartHueEnt,
                prefs::getDebugLogging, prefs::getNLConnectionAnimation, prefs::getHueHTTP, prefs::getHueUPNP, prefs::getHueMDNS);
        for (int i = 0; i < switches.length; i++) {
            Switch view = activity.findViewById(switches[i]);
            boolean before = saved.get(i).getAsBoolean();
            assertEquals(before, view.isChecked());
            // A click has to flip the switch and also write the inverted value straight to
            // preferences.
            view.performClick();
            assertEquals(!before, saved.get(i).getAsBoolean());
        }
    }

    @Test
    public void supportAndCommunityLinksStartTheirIntents() {
        SetupActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.emailButton).performClick();
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does; only
        // the first recipient is checked.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        activity.findViewById(R.id.debugButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the confirm click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent log = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.lannonia.lightdj.demo.fileprovider/documents/lightdjlog.txt",
                log.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        int[] links = {R.id.facebookButton, R.id.instagramButton, R.id.twitterButton, R.id.facebookGroupButton, R.id.usersGroupText};
        // URLs match the link ids by index; the group button and the users-group text both open
        // the same page.
        String[] urls = {"https://www.facebook.com/LannoNia", "http://instagram.com/lightdj", "https://twitter.com/lannonia",
                "https://www.facebook.com/groups/lightdjusers", "https://www.facebook.com/groups/lightdjusers"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    private static SetupActivity start() {
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline, so a condition already true never idles the
        // looper; each later pass idles the main looper, then sleeps 20 ms so other threads can
        // progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
