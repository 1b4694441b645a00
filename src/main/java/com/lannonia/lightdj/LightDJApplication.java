/*
 * Acts as the process-wide hub for the app. onCreate sets the static instance, logging, analytics
 * and push setup, then binds PlayService and AudioAnalysisService. MBLightService is bound only
 * once PlayService connects, and that light connection starts the DNS-SD discovery. Other classes
 * reach the bound services, the billing repository and the pairing state through getInstance(). A
 * demo session runs on an MBTimer whose callback is posted back to the main thread, where it may
 * stop playback and show the demo alert on the last controller activity. Store purchases and cloud
 * lookups write static fields in Content, and each batch ends with the purchasesupdated local
 * broadcast.
 */
package com.lannonia.lightdj;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;
import com.github.druk.rx2dnssd.BonjourService;
import com.google.api.services.androidpublisher.model.ProductPurchase;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.lannonia.lightdj.billing.BillingClientLifecycle;
import com.lannonia.lightdj.billing.BillingConstants;
import com.lannonia.lightdj.billing.data.SubscriptionRepository;
import com.lannonia.lightdj.billing.ui.SubscriptionActivity;
import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;
import com.lannonia.lightdj.databinding.HuePromoDialogBinding;
import com.lannonia.lightdj.nanoleaf.NanoleafConnection;
import com.onesignal.OneSignal;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Binds the three services, owns the demo timer, the purchase state and the Nanoleaf discovery,
 * and shows the dialogs every controller screen asks for at start.
 */
public class LightDJApplication extends Application {

    /**
     * Log tag used by every XLog call in this class.
     */
    private static final String TAG = "LightDJApplication";
    /**
     * Length of one demo session. When it runs out on a locked build, playback stops and the demo
     * alert offers the upgrade.
     */
    private static final float DEMO_SESSION_SECONDS = 300f;
    /**
     * Service type browsed by startNanoleafBonjourListener; each resolved instance becomes a
     * BonjourService keyed by its service name.
     */
    private static final String NANOLEAF_SERVICE_TYPE = "_nanoleafapi._tcp.";

    /**
     * This class only stores the value given to setNanoleafPairingStatus and never moves it from
     * one step to the next itself.
     */
    public enum NanoleafPairingStatus { NOT_YET_SEARCHING, SEARCHING, FOUND_AWAITING_NAME, FINISHING }

    /**
     * Set in onCreate, so getInstance() returns null to anything that runs before the Application
     * object is created.
     */
    private static LightDJApplication instance;
    /**
     * Static so reportLIFXUser and other classes can log events through it; it stays null until
     * onCreate runs.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Keyed by service name, so a panel announced again replaces its earlier entry and
     * onServiceLost removes it by the same key; synchronized because NsdManager callbacks arrive
     * off the main thread.
     */
    public static final Map<String, BonjourService> foundNanoleafs = Collections.synchronizedMap(new HashMap<>());

    /**
     * Public and read directly as well as through getAAService; null until aaConnection connects.
     */
    public AudioAnalysisService audioAnalysisService;
    /**
     * True from aaConnection's connect callback until its disconnect callback.
     */
    public boolean aaServiceIsBound = false;
    /**
     * Null until lightConnection connects, which happens only after PlayService is bound, and null
     * again after a disconnect.
     */
    private MBLightService lightService;
    private PlayService playService;
    /**
     * Created lazily by getRepository on first use.
     */
    private SubscriptionRepository repository;
    /**
     * Loaded in onCreate before the logging setup that reads the debug-logging choice.
     */
    private LightDJSharedPreferences prefs;
    /**
     * Moves timer and discovery callbacks, which arrive on background threads, onto the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lets setVisualizerEnabled call stopVisualizer only when the visualizer was turned on.
     */
    private boolean visualizerEnabled = false;
    /**
     * Non-null while a demo session counts down; demoSessionEnded clears it, and isDemoTimerActive
     * reports exactly that.
     */
    private MBTimer demoTimer;
    /**
     * Keeps the lifx_user event to one per process; it is not saved, so a new launch may log it
     * again.
     */
    private boolean lifxUserReported = false;
    /**
     * Weak references let a finished activity be collected; the matrix screen fills both fields,
     * the other screens only controllerActivity.
     */
    private WeakReference<MatrixActivity> matrixActivity = new WeakReference<>(null);
    /**
     * The screen the demo alert appears on when a session ends; each setter and
     * startDemoTimerOrShowAlert replace it.
     */
    private WeakReference<Activity> controllerActivity = new WeakReference<>(null);

    /**
     * Kept on the application object, so one screen can read the pairing step and start time
     * another screen set.
     */
    private NanoleafPairingStatus nanoleafPairingStatus = NanoleafPairingStatus.NOT_YET_SEARCHING;
    private Date nanoleafPairingStartTime;
    private NanoleafConnection pendingNanoleafConnection;
    /**
     * Kept so stopNanoleafBonjourListener can pass the same listener to stopServiceDiscovery; null
     * when no discovery is running or its start failed.
     */
    private NsdManager.DiscoveryListener nanoleafDiscoveryListener;
    /**
     * Tokens this process has already asked to acknowledge, so a purchase list delivered again is
     * not acknowledged twice.
     */
    private final Set<String> acknowledgedPurchaseTokens = new HashSet<>();

    public static LightDJApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the services are bound, so anything they start can reach the application
        // through getInstance().
        instance = this;
        prefs = LightDJSharedPreferences.getInstance(this);
        // With debug logging on, the log also goes to the file that SetupActivity sends to support.
        Printer filePrinter = new FilePrinter.Builder(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath())
                .fileNameGenerator(new ChangelessFileNameGenerator(Content.logFilename)).build();
        // LogLevel.ALL is used in both cases; the debug setting only decides whether the file
        // printer joins the Android printer.
        XLog.init(LogLevel.ALL, prefs.getDebugLogging() ? new Printer[]{new AndroidPrinter(), filePrinter} : new Printer[]{new AndroidPrinter()});
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The platform's ANDROID_ID for this device, later sent by registerDevice together with
        // the user id.
        Content.androidPurchaseKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Notifications that arrive while the app is in front are shown as system notifications,
        // and the device unsubscribes when the user turns notifications off.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // Only PlayService and AudioAnalysisService are bound here; MBLightService waits for
        // playConnection.
        bindService(new Intent(this, PlayService.class), playConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioAnalysisService.class), aaConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Connected third in the chain, after playConnection has bound it.
     */
    private final ServiceConnection lightConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            lightService = ((MBLightService.LightBinder) service).getService();
            // Discovery reconnects saved panels, also at a new address, and fills foundNanoleafs for pairing.
            startNanoleafBonjourListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lightService = null;
        }
    };

    private final ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playService = ((PlayService.PlayBinder) service).getService();
            // Only now the light service: its Nanoleaf connections animate through PlayService.
            bindService(new Intent(LightDJApplication.this, MBLightService.class), lightConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playService = null;
        }
    };

    private final ServiceConnection aaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference and the flag are set together, so aaServiceIsBound true means
            // audioAnalysisService is usable.
            audioAnalysisService = ((AudioAnalysisService.AABinder) service).getService();
            aaServiceIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            aaServiceIsBound = false;
        }
    };

    public MBLightService getLightService() {
        return lightService;
    }

    public PlayService getPlayService() {
        return playService;
    }

    public AudioAnalysisService getAAService() {
        return audioAnalysisService;
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        // BillingClientLifecycle.getInstance is asked on every call; this class keeps no reference
        // of its own.
        return BillingClientLifecycle.getInstance(this);
    }

    public SubscriptionRepository getRepository() {
        // Built on the first call with the billing lifecycle; later calls return the same
        // repository.
        if (repository == null) {
            repository = new SubscriptionRepository(this, getBillingClientLifecycle());
        }
        return repository;
    }

    //region Activity references
    public void setMatrixActivityReference(MatrixActivity activity) {
        // The matrix screen also counts as the controller screen, so a demo session ending there
        // shows its alert on it.
        matrixActivity = new WeakReference<>(activity);
        controllerActivity = new WeakReference<>(activity);
    }

    public MatrixActivity getMatrixActivity() {
        return matrixActivity.get();
    }

    public void setSceneMakerActivityReference(SceneMakerConfigActivity activity) {
        // Replaces any earlier controller screen; the matrix reference is left as it was.
        controllerActivity = new WeakReference<>(activity);
    }

    public void setVisualizerActivityReference(VisualizerActivity activity) {
        controllerActivity = new WeakReference<>(activity);
    }
    //endregion

    //region Visualizer and background running
    public boolean isVisualizerEnabled() {
        return visualizerEnabled;
    }

    /**
     * Enabling always calls startVisualizer, even when already on; disabling calls stopVisualizer
     * only if it was on, passing stoppingHueEnt through unchanged.
     */
    public void setVisualizerEnabled(boolean enabled, boolean stoppingHueEnt) {
        if (enabled) {
            visualizerEnabled = true;
            playService.startVisualizer();
        } else if (visualizerEnabled) {
            visualizerEnabled = false;
            playService.stopVisualizer(stoppingHueEnt);
        }
    }

    public void setServicesAsForeground(boolean foreground) {
        // A service whose binding has not connected is null here and is skipped in the loop below.
        Service[] services = {lightService, playService, audioAnalysisService};
        // A notification is built only when going foreground: from Build.VERSION_CODES.O on the
        // getAPI27Notification one, before that the basic one.
        Notification notification = foreground ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationCreator.getAPI27Notification(this) : NotificationCreator.getBasicNotification(this)) : null;
        for (Service service : services) {
            if (service == null) {
                continue;
            }
            if (foreground) {
                // All three services use the same notification id, so they post one shared
                // notification rather than three.
                service.startForeground(NotificationCreator.getNotificationId(), notification);
            } else {
                // Passing true also removes the notification.
                service.stopForeground(true);
            }
        }
    }
    //endregion

    //region Demo
    public boolean isDemoTimerActive() {
        return demoTimer != null;
    }

    public boolean hasDemoModeBeenAnnounced() {
        // The demo start date is saved the first time the demo alert shows, so its presence alone
        // marks the demo as announced.
        return prefs.getDemoStartDate() != null;
    }

    /**
     * Starts a demo session. The first time, the demo alert explains the limit before it starts.
     */
    public void startDemoTimerOrShowAlert(Context context, Activity activity) {
        // Remembered so the end-of-session alert can appear on this screen.
        controllerActivity = new WeakReference<>(activity);
        // The first time, the alert shows and the timer still starts right after, so the session
        // already runs while the alert is open.
        if (!hasDemoModeBeenAnnounced()) {
            prefs.setDemoStartDate();
            showDemoAlert(context, activity);
        }
        startProDemoTimer();
    }

    public void startProDemoTimer() {
        // One-shot timer of DEMO_SESSION_SECONDS (300 s), with no userInfo and no repeat.
        demoTimer = MBTimer.scheduledTimerWithTimeInterval(DEMO_SESSION_SECONDS, new MBTimer.Runnable() {
            @Override
            public void run(MBTimer timer, Object[] userInfo) {
                // MBTimer calls back on its own background thread, so the session end is posted to
                // the main thread, where dialogs and services are touched.
                mainHandler.post(LightDJApplication.this::demoSessionEnded);
            }
        }, null, false);
    }

    private void demoSessionEnded() {
        // Cleared first, so isDemoTimerActive turns false even when the app has been unlocked in
        // the meantime.
        demoTimer = null;
        // Unlocked during the session: it simply lapses, with nothing stopped and no alert.
        if (Content.isAppUnlocked()) {
            return;
        }
        XLog.tag(TAG).i("Demo session ended");
        // PlayService may not be bound yet; then only the foreground state is dropped.
        if (playService != null) {
            playService.stopEverything(true);
        }
        setServicesAsForeground(false);
        Activity activity = controllerActivity.get();
        // A finishing activity cannot host a dialog, so the alert is skipped while playback stays
        // stopped.
        if (activity != null && !activity.isFinishing()) {
            showDemoAlert(activity, activity);
        }
    }

    public void showDemoAlert(Context context, Activity activity) {
        // The message gets whole minutes: 300 / 60 = 5. Buy starts SubscriptionActivity from the
        // given activity; cancel only closes the dialog.
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(R.string.unlock_controller)
                .setMessage(getString(R.string.demo_message, (int) (DEMO_SESSION_SECONDS / 60)))
                .setPositiveButton(R.string.button_buy, (dialog, which) ->
                        activity.startActivity(new Intent(context, SubscriptionActivity.class)))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
    //endregion

    //region Start-of-screen dialogs
    /**
     * Shows the promo once to a locked build. Returns whether it showed.
     */
    public boolean checkForPromo(Activity activity) {
        // Shows only in DEMO builds that are not yet unlocked, and only if the promo was never
        // viewed before.
        if (!BuildConfig.DEMO || Content.isAppUnlocked() || prefs.getHuePromoViewed()) {
            return false;
        }
        // Marked viewed before showing, so the promo does not come back even when the dialog is
        // closed without a tap.
        prefs.setHuePromoViewed(true);
        HuePromoDialogBinding binding = HuePromoDialogBinding.inflate(LayoutInflater.from(activity));
        // show() returns the dialog, which the layout's buttons below need in order to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle).setView(binding.getRoot()).show();
        binding.btnClose.setOnClickListener(v -> dialog.dismiss());
        binding.btnBuy.setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, SubscriptionActivity.class));
        });
        return true;
    }

    public void checkForPhotosensitivityWarning(Activity activity) {
        // Returns early only after the user chose don't-show-again; tapping OK leaves the warning
        // to appear again on the next screen start.
        if (prefs.getHidePhotosensitivityDialog()) {
            return;
        }
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(R.string.photosensitivity_title)
                .setMessage(R.string.photosensitivity_message)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.dont_show_again, (dialog, which) -> prefs.setHidePhotosensitivityDialog(true))
                .show();
    }
    //endregion

    //region Alerts
    public void showLightsNotConnected(Activity activity) {
        AlertBuilders.showLightsNotConnected(activity);
    }

    public void showLightsNotSelected(Activity activity) {
        AlertBuilders.showLightsNotSelected(activity);
    }

    public void showIncompatibleEffect(Effect effect, Activity activity) {
        AlertBuilders.showIncompatibleEffect(effect, activity);
    }

    /**
     * DrawableCompat.wrap may return a different drawable, so the tinted one is set back on the
     * item.
     */
    public static void tintMenuIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        // Items without an icon are left unchanged.
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes));
            item.setIcon(wrapped);
        }
    }
    //endregion

    //region Purchases
    /**
     * Follows the store's purchases and the cloud registrations while the activity lives; each
     * result updates the unlock state and sends the purchasesupdated broadcast.
     */
    public void listenForPurchases(Activity activity) {
        BillingClientLifecycle billing = getBillingClientLifecycle();
        LifecycleOwner owner = (LifecycleOwner) activity;
        // Registers the billing object for the activity's lifecycle events.
        owner.getLifecycle().addObserver(billing);
        // Observing with the activity as owner ends delivery when it is destroyed; each update
        // runs the matching register method again.
        billing.subPurchases.observe(owner, this::registerSubscriptionPurchases);
        billing.inAppPurchases.observe(owner, this::registerInAppPurchases);
        // The cloud lookup starts once per call, alongside the store lists.
        getUserDataFromCloud();
    }

    /**
     * The store lists only live subscriptions: each paid one counts as active to the end of its
     * current billing period.
     */
    public void registerSubscriptionPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            String sku = purchase.getSku();
            boolean monthly = BillingConstants.isMonthlySubscription(sku);
            // Only the monthly and yearly SKUs count here; any other SKU is skipped.
            if (!monthly && !BillingConstants.isYearlySubscription(sku)) {
                continue;
            }
            // Expiry is the purchase time stepped forward by whole months or years until it passes
            // now. Example: monthly, bought Jan 15, today Mar 20: Feb 15, Mar 15, then Apr 15,
            // which is after today, so it expires Apr 15.
            Calendar expiry = Calendar.getInstance();
            expiry.setTimeInMillis(purchase.getPurchaseTime());
            while (expiry.getTimeInMillis() <= System.currentTimeMillis()) {
                expiry.add(monthly ? Calendar.MONTH : Calendar.YEAR, 1);
            }
            // With several subscriptions, the one ending latest wins; this loop only ever raises
            // nativeSubscriptionExpiration.
            if (expiry.getTimeInMillis() > Content.nativeSubscriptionExpiration) {
                Content.nativeSubscriptionExpiration = expiry.getTimeInMillis();
                Content.currentNativeSubscription = sku;
            }
            // Without a signed-in user the subscription still counts locally but is not sent to
            // the cloud.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                // The Android Publisher model is filled with the expiry computed above, not with
                // one read from the store.
                SubscriptionPurchase subscription = new SubscriptionPurchase()
                        .setOrderId(purchase.getOrderId())
                        .setStartTimeMillis(purchase.getPurchaseTime())
                        .setExpiryTimeMillis(expiry.getTimeInMillis())
                        .setAutoRenewing(purchase.isAutoRenewing());
                FirebaseService.getInstance().registerNativeSubscription(user.getUid(), user.getEmail(),
                        purchase.getPurchaseToken(), sku, subscription, this::purchaseRegistered);
            }
        }
        // Sent once after the loop, also for an empty list, so listeners refresh either way.
        broadcastPurchasesUpdated();
    }

    /**
     * Unlocks what the paid in-app purchases hold, acknowledging the new ones. Returns true when
     * this call acknowledged a purchase for the first time.
     */
    public boolean registerInAppPurchases(List<Purchase> purchases) {
        boolean acknowledged = false;
        for (Purchase purchase : purchases) {
            String sku = purchase.getSku();
            // Each paid SKU sets its own unlock flag; flags are only set here, never cleared, and
            // an unknown SKU skips acknowledgement and registration.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            } else if (sku.equals(BillingConstants.SKU_FULL)) {
                Content.fullIAP = true;
            } else if (sku.equals(BillingConstants.SKU_VISUALIZER)) {
                Content.visualizerUnlocked = true;
            } else if (sku.equals(BillingConstants.SKU_MATRIX)) {
                Content.matrixUnlocked = true;
            } else if (sku.equals(BillingConstants.SKU_SCENEMAKER)) {
                Content.sceneMakerUnlocked = true;
            } else {
                continue;
            }
            // The LiveData replays a purchase object as it was first listed, still unacknowledged.
            if (!purchase.isAcknowledged() && acknowledgedPurchaseTokens.add(purchase.getPurchaseToken())) {
                getBillingClientLifecycle().acknowledgePurchase(purchase.getPurchaseToken());
                acknowledged = true;
            }
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                // Registered on every call, acknowledged or not; purchaseRegistered only logs the
                // result.
                FirebaseService.getInstance().registerPurchase(user.getUid(), user.getEmail(),
                        purchase.getPurchaseToken(), sku, new ProductPurchase()
                                .setOrderId(purchase.getOrderId())
                                .setPurchaseTimeMillis(purchase.getPurchaseTime()),
                        this::purchaseRegistered);
            }
        }
        // Sent once after the loop, also when nothing matched.
        broadcastPurchasesUpdated();
        return acknowledged;
    }

    private void purchaseRegistered(boolean success, String otherUserEmail, String otherUserId) {
        // The email appears only when another account owns the purchase; otherUserId is not
        // logged.
        XLog.tag(TAG).d("Purchase registered: " + success + (otherUserEmail != null ? ", owned by " + otherUserEmail : ""));
    }

    /**
     * Reads the signed-in user's profile and cloud registrations into Content.
     */
    public void getUserDataFromCloud() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Signed out: nothing is read, and Content keeps its previous values.
        if (user == null) {
            return;
        }
        Content.licensedUserId = user.getUid();
        Content.cloudUserDisplayName = user.getDisplayName();
        Content.cloudUserEmail = user.getEmail();
        Content.cloudUserPhotoUrl = user.getPhotoUrl();
        FirebaseService firebase = FirebaseService.getInstance();
        // registerDevice runs only after getUserData answers; launchCount is not used here.
        firebase.getUserData(launchCount ->
                firebase.registerDevice(user.getUid(), Content.androidPurchaseKey, Locale.getDefault().toString()));
        // The first lookup passes false; if nothing is registered there, the handler made with
        // true starts one more lookup passing true.
        firebase.getCloudProductExpiration(false, new CloudExpirationHandler(true));
    }

    /**
     * Handles one cloud lookup: success stores the expiration and product id and broadcasts, while
     * the not-registered case may start one more lookup.
     */
    private class CloudExpirationHandler implements CheckCloudRegistrationHandler {
        /**
         * False on the second handler, so the chain ends after at most two lookups.
         */
        private final boolean tryByEmailNext;

        CloudExpirationHandler(boolean tryByEmailNext) {
            this.tryByEmailNext = tryByEmailNext;
        }

        @Override
        public void onSuccess(long expiration, String productId) {
            Content.cloudSubscriptionExpiration = expiration;
            Content.cloudProductId = productId;
            broadcastPurchasesUpdated();
        }

        @Override
        public void onProductNotRegisteredFailure() {
            if (tryByEmailNext) {
                FirebaseService.getInstance().getCloudProductExpiration(true, new CloudExpirationHandler(false));
            }
        }
    }

    private void broadcastPurchasesUpdated() {
        // A local broadcast, heard only by receivers inside this process; the action string comes
        // from resources.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.purchasesupdated)));
    }

    public void reportLIFXUser() {
        if (!lifxUserReported) {
            lifxUserReported = true;
            mFirebaseAnalytics.logEvent("lifx_user", null);
        }
    }
    //endregion

    //region Nanoleaf discovery and pairing state
    public NanoleafPairingStatus getNanoleafPairingStatus() {
        return nanoleafPairingStatus;
    }

    /**
     * Any caller can set any status; no transition is checked.
     */
    public void setNanoleafPairingStatus(NanoleafPairingStatus status) {
        nanoleafPairingStatus = status;
    }

    public Date getNanoleafPairingStartTime() {
        return nanoleafPairingStartTime;
    }

    public void setNanoleafPairingStartTime(Date startTime) {
        nanoleafPairingStartTime = startTime;
    }

    public NanoleafConnection getPendingNanoleafConnection() {
        return pendingNanoleafConnection;
    }

    public void setPendingNanoleafConnection(NanoleafConnection connection) {
        pendingNanoleafConnection = connection;
    }

    /**
     * Browses the network for Nanoleaf panels. Each one found goes into foundNanoleafs and to the
     * Nanoleaf connection manager.
     */
    public void startNanoleafBonjourListener() {
        NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        // A new listener on each call; the field keeps the newest one, which is what
        // stopNanoleafBonjourListener stops.
        nanoleafDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Resolving finds the host and port behind the name that was found.
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        // Only IPv4 hosts are kept, since BonjourService takes an Inet4Address;
                        // other hosts are dropped without a log.
                        if (info.getHost() instanceof Inet4Address) {
                            BonjourService service = new BonjourService(info.getServiceName(), (Inet4Address) info.getHost(), info.getPort());
                            // put replaces an earlier entry under the same name, so a panel seen
                            // at a new address updates its entry.
                            foundNanoleafs.put(service.getServiceName(), service);
                            // Resolve callbacks arrive on a background thread, so connecting is
                            // posted to the main thread.
                            mainHandler.post(() -> lightService.getNanoleafConnectionManager().connectWithService(service));
                        }
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        XLog.tag(TAG).w("Nanoleaf resolve failed: " + errorCode);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Removed by name only; a connection made earlier is left untouched.
                foundNanoleafs.remove(serviceInfo.getServiceName());
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                XLog.tag(TAG).d("Nanoleaf discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                XLog.tag(TAG).d("Nanoleaf discovery stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                XLog.tag(TAG).w("Nanoleaf discovery failed: " + errorCode);
                // Cleared only if this is still the current listener, so a failed older start does
                // not wipe a newer one.
                if (nanoleafDiscoveryListener == this) nanoleafDiscoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                XLog.tag(TAG).w("Nanoleaf discovery stop failed: " + errorCode);
            }
        };
        nsdManager.discoverServices(NANOLEAF_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, nanoleafDiscoveryListener);
    }

    public void stopNanoleafBonjourListener() {
        // A null field means nothing to stop; clearing it after the stop makes a second call do
        // nothing.
        if (nanoleafDiscoveryListener != null) {
            ((NsdManager) getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(nanoleafDiscoveryListener);
            nanoleafDiscoveryListener = null;
        }
    }
    //endregion
}
