/*
 * Tests the demo session of a locked build, and how billing purchases unlock parts of the app, by
 * calling LightDJApplication directly with purchases read back from the billing client. setUp
 * idles the main looper once after the application is created. tearDown stops the visualizer,
 * waits for the AsyncTask serial queue to drain, destroys the activity and calls restoreUnpaid,
 * which AccountTest also uses. Purchases are added with BillingClient.addTestPurchase and read
 * through queryPurchases, and document() returns a Firestore document's fields for the checks.
 * endDemoSession reaches the private demoTimer and its MBTimer future by reflection so the session
 * end runs at once.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lannonia.lightdj.billing.BillingConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/** The demo session of a locked build, and how store purchases unlock the app. */
@RunWith(RobolectricTestRunner.class)
public class DemoAndPurchasesTest {
    private LightDJApplication app;
    private ActivityController<VisualizerActivity> visualizer;

    @Before
    public void setUp() {
        app = (LightDJApplication) RuntimeEnvironment.getApplication();
        // Idling once lets work the application posted while starting up finish before each test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        app.setVisualizerEnabled(false, false);
        // The visualizer's audio task runs on AsyncTask's serial executor: its levels must not
        // reach the next test's application.
        FutureTask<Void> audioEnded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(audioEnded);
        // The serial executor runs one task at a time in submission order, so this empty task
        // completes only after the audio task queued before it; a task still stuck after five
        // seconds makes teardown fail with a TimeoutException.
        audioEnded.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // visualizer stays null in tests that never start it.
        if (visualizer != null) visualizer.destroy();
        restoreUnpaid();
    }

    /** Puts back the unpaid, signed-out state that every test starts from. */
    static void restoreUnpaid() {
        BillingClient.clearTestPurchases();
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.reset();
        // Every unlock flag and subscription field is a static member of Content, so values set by
        // one test would otherwise carry over into the next.
        Content.fullIAP = Content.visualizerUnlocked = Content.matrixUnlocked = Content.sceneMakerUnlocked = false;
        Content.nativeSubscriptionExpiration = Content.cloudSubscriptionExpiration = 0L;
        // These two go back to an empty string, while the cloud fields below go back to null.
        Content.currentNativeSubscription = Content.licensedUserId = "";
        Content.cloudProductId = Content.cloudUserDisplayName = Content.cloudUserEmail = null;
    }

    /**
     * When the demo timer fires, the visualizer stops, the timer is no longer active, and a new
     * dialog shows R.string.demo_message formatted with 5.
     */
    @Test
    public void demoSessionEndStopsPlaybackAndShowsTheDemoAlert() throws Exception {
        VisualizerActivity activity = startVisualizer();
        assertTrue(app.isDemoTimerActive());
        // The dialog shown before the session ends is kept to prove that the alert is a new one.
        Dialog before = ShadowDialog.getLatestDialog();

        endDemoSession();

        assertFalse(app.isVisualizerEnabled());
        assertFalse(app.isDemoTimerActive());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotSame(before, alert);
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.demo_message, 5),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * If Content.fullIAP becomes true during the session, the timer firing leaves the visualizer
     * on and opens no new dialog.
     */
    @Test
    public void unlockedDuringTheSessionItsEndStopsNothing() throws Exception {
        startVisualizer();
        Content.fullIAP = true;
        Dialog before = ShadowDialog.getLatestDialog();

        endDemoSession();

        assertTrue(app.isVisualizerEnabled());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /**
     * With a user signed in, a pending yearly subscription sets no expiry. A paid monthly one sets
     * nativeSubscriptionExpiration to one calendar month after its purchase time and is written to
     * purchases under its order id. A yearly purchase registered later moves the expiry to one
     * year after its own purchase time.
     */
    @Test
    public void liveSubscriptionsRunToTheEndOfTheirPeriodAndAreRegistered() throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().signInWithEmail("sub@mail.example", "Sub", "secret");
        app.getUserDataFromCloud();
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, BillingConstants.SKU_SUB_YEARLY2, "pending-token",
                false, Purchase.PurchaseState.PENDING);
        // At this point the query returns only the pending purchase, so the expiry must stay 0.
        app.registerSubscriptionPurchases(BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
        assertEquals(0L, Content.nativeSubscriptionExpiration);
        Purchase monthly = bought(BillingClient.SkuType.SUBS, BillingConstants.SKU_SUB_MONTHLY3, true);

        app.registerSubscriptionPurchases(Arrays.asList(monthly));
        shadowOf(Looper.getMainLooper()).idle();

        long monthEnd = periodEnd(monthly, Calendar.MONTH);
        assertEquals(monthEnd, Content.nativeSubscriptionExpiration);
        Map<String, Object> registered = document("purchases", monthly.getOrderId());
        assertEquals(user.getUid(), registered.get("userId"));
        assertEquals(BillingConstants.SKU_SUB_MONTHLY3, registered.get("productId"));
        // expiresOn is stored as the decimal string of the millisecond value, hence the
        // concatenation with an empty string.
        assertEquals("" + monthEnd, registered.get("expiresOn"));

        Purchase yearly = bought(BillingClient.SkuType.SUBS, BillingConstants.SKU_SUB_YEARLY2, true);
        app.registerSubscriptionPurchases(Arrays.asList(yearly));
        assertEquals(periodEnd(yearly, Calendar.YEAR), Content.nativeSubscriptionExpiration);
    }

    /**
     * A pending SKU_FULL purchase unlocks nothing, and registerInAppPurchases returns false. An
     * unknown SKU listed with a paid visualizer purchase unlocks only the visualizer, the full app
     * stays locked, and the result is again false.
     */
    @Test
    public void onlyPaidKnownInAppPurchasesUnlockTheirPart() throws Exception {
        app.getBillingClientLifecycle().create();
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, BillingConstants.SKU_FULL, "pending-token",
                false, Purchase.PurchaseState.PENDING);
        List<Purchase> pending = BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        assertFalse(app.registerInAppPurchases(pending));
        assertFalse(Content.isAppUnlocked());

        assertFalse(app.registerInAppPurchases(Arrays.asList(
                bought(BillingClient.SkuType.INAPP, "unknown_iap", false),
                bought(BillingClient.SkuType.INAPP, BillingConstants.SKU_VISUALIZER, true))));
        assertFalse(Content.isAppUnlocked());
        assertTrue(Content.visualizerUnlocked);
    }

    /** A demo session with the visualizer playing (VisualizerTest presses the real Start). */
    private VisualizerActivity startVisualizer() {
        visualizer = Robolectric.buildActivity(VisualizerActivity.class).setup();
        VisualizerActivity activity = visualizer.get();
        app.startDemoTimerOrShowAlert(activity, activity);
        app.setVisualizerEnabled(true, false);
        return activity;
    }

    /** Fires the demo timer's own scheduled task now instead of after five minutes. */
    private void endDemoSession() throws Exception {
        // Reads LightDJApplication's private demoTimer, then that MBTimer's private future, and
        // runs the future on the test thread; renaming either field breaks this helper.
        Field timerField = LightDJApplication.class.getDeclaredField("demoTimer");
        timerField.setAccessible(true);
        Field futureField = MBTimer.class.getDeclaredField("future");
        futureField.setAccessible(true);
        ((RunnableFuture<?>) futureField.get(timerField.get(app))).run();
        // Idling lets anything the task posted to the main looper, such as showing the alert, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a purchase whose token is the SKU followed by -token, then returns the last entry of
     * the query's list, on the assumption that the newest purchase is listed last.
     */
    private Purchase bought(String type, String sku, boolean acknowledged) {
        BillingClient.addTestPurchase(type, sku, sku + "-token", acknowledged);
        List<Purchase> held = BillingClient.newBuilder(app).build().queryPurchases(type).getPurchasesList();
        return held.get(held.size() - 1);
    }

    /**
     * Adds one unit of the given field to the purchase time in the default time zone; for example,
     * a monthly purchase at 31 January 10:00 ends on 28 February 10:00 in a non-leap year, because
     * Calendar clamps the day to the month's length.
     */
    private static long periodEnd(Purchase purchase, int period) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(purchase.getPurchaseTime());
        end.add(period, 1);
        return end.getTimeInMillis();
    }

    /**
     * Reads synchronously through get().getResult(), so the Firestore client used here must
     * complete the task before returning; a missing document gives null, as AccountTest checks for
     * r1 in content.
     */
    static Map<String, Object> document(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }
}
