/*
 * Discovers, pairs and drives Nanoleaf controllers on the local network, and sends each lighting
 * effect to the controllers the light service reports as selected. Discovered services reach
 * connectWithService, either through startPairing's walk over the shared Bonjour results or from
 * outside callers. In pairing mode each service starts a POST to the device's /api/v1/new
 * endpoint, and a timer repeats that POST until PairNanoleafTask gets a JSON reply and
 * addNanoleafController builds the controller and stops every retry timer. Outside pairing mode,
 * services and saved connections are matched by MAC address or host so the shared
 * nanoleafControllers list gains a controller for each new device. Effect methods either call the
 * selected controllers in turn on the caller's thread, or start one thread that waits through
 * sleepThreadForNanoleaf before calling them.
 */
package com.lannonia.lightdj.nanoleaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.github.druk.rx2dnssd.BonjourService;
import com.lannonia.lightdj.EffectType;
import com.lannonia.lightdj.HSBColor;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.MBTimer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NanoleafConnectionManager {

    /**
     * Log tag for every XLog call in this class, including the static request builders and the
     * pairing task.
     */
    private static final String TAG = "NanoleafConnManager";
    private final Context mContext;
    private final LightDJApplication application;
    private final LightDJSharedPreferences prefs;
    /**
     * Handed to every controller created here and called with onNanoleafFound after controllers
     * are added, so it must be set before pairManualNanoleafs, connectWithService or a pairing
     * reply runs.
     */
    public NanoleafConnectedListener connectedListener;
    /**
     * Set only by startPairing and read only in addNanoleafController when a newly paired device
     * is reported.
     */
    private NanoleafPairingListener pairingListener;
    /**
     * Read by each PairNanoleafTask when it is constructed; onPostExecute drops the reply if the
     * reference gave null.
     */
    private WeakReference<NanoleafConnectionManager> mActivityWeakReference = new WeakReference<>(this);
    /**
     * Chooses the branch in connectWithService: true from startPairing until addNanoleafController
     * creates a new controller. Updating an already known MAC there returns early and leaves it
     * true.
     */
    private Boolean pairingMode = false;
    /**
     * Shared list of live controllers that every lookup, status check and whole-list effect here
     * walks; effects on the selection instead use whatever list the light service returns.
     */
    public ArrayList<NanoleafController> nanoleafControllers = new ArrayList<>();
    /**
     * Receives audio levels sent as local broadcasts with the "NanoleafLevel" action and forwards
     * them to updateVisualizerLevel.
     */
    public BroadcastReceiver audioLevelReceiver;

    /**
     * Callback for the repeating retry timers. params[0] is the PairingInfo that
     * startPairingRetryTimer stored, and the timer itself is passed on so pairNanoleaf can stop
     * this one retry once its device has a controller.
     */
    private final MBTimer.Runnable pairNanoleafRunnable = new MBTimer.Runnable() {
        @Override
        public void run(MBTimer timer, Object[] params) {
            PairingInfo pairingInfo = (PairingInfo)params[0];
            pairNanoleaf(timer, pairingInfo);
            XLog.tag(TAG).v("pairNanoleafRunnable started...");
        }
    };
    /**
     * Every retry timer started during pairing. stopPairingRetryTimer only invalidates entries;
     * the list is emptied only by stopAllPairingRetryTimers.
     */
    private ArrayList<MBTimer> timers = new ArrayList<>();

    public NanoleafConnectionManager(Context context) {
        this.mContext = context;
        // The context is cast to LightDJApplication, so callers must pass the application object
        // itself; an Activity context would throw ClassCastException here.
        this.application = (LightDJApplication)context;
        this.prefs = LightDJSharedPreferences.getInstance(context);
        // LocalBroadcastManager delivers on the main thread, so each level update reaches the
        // selected controllers on that thread. A missing "Level" extra arrives as 0.
        audioLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double percent = intent.getDoubleExtra("Level", 0);
                updateVisualizerLevel(percent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(audioLevelReceiver, new IntentFilter("NanoleafLevel"));
    }

    /**
     * Turns on pairing mode and sends every non-null service already found by discovery to
     * connectWithService, which in this mode starts a pairing attempt and its own retry timer for
     * each one. Two found devices therefore give two timers running at once.
     */
    public void startPairing(
            NanoleafPairingListener pl
    ) {
        pairingMode = true;
        this.pairingListener = pl;
        Map<String, BonjourService> foundServices = LightDJApplication.foundNanoleafs;
        Iterator<String> keys = foundServices.keySet().iterator();
        // Holds the shared map's monitor while it is walked, so any code that locks the same map
        // cannot change it during the loop.
        synchronized (foundServices) {
            while (keys.hasNext()) {
                BonjourService service = foundServices.get(keys.next());
                if (service != null) {
                    connectWithService(service);
                }
            }
        }
    }

    /**
     * Adds a controller for each saved connection whose host matches no existing controller,
     * whether or not the connection was added by hand. onNanoleafFound fires once at the end, and
     * only if at least one controller was added.
     */
    public void pairManualNanoleafs() {
        boolean controllerWasFound = false;
        ArrayList<NanoleafConnection> savedNlbConnections = prefs.getSavedNanoleafConnections();
        nextConnection: for (NanoleafConnection connection : savedNlbConnections) {
            NanoleafController nc = new NanoleafController(mContext);
            nc.connectedHost = connection.getHost();
            nc.connectedPort = connection.getPort();
            nc.connectedListener = connectedListener;
            nc.connectionData = connection;

            for (NanoleafController nanoleafController : nanoleafControllers) {
                if (nanoleafController.connectedHost.equals(nc.connectedHost)) {
                    continue nextConnection;
                }
            }
            nanoleafControllers.add(nc);
            // The controller is added to the list before its info request, so lookups in this
            // class can find it while that request is still running.
            nc.getAuroraInfo();
            controllerWasFound = true;
        }
        if (controllerWasFound) {
            connectedListener.onNanoleafFound();
        }
    }

    /**
     * The Bonjour service name serves as the MAC address. In pairing mode every service goes
     * straight to pairing. Otherwise a known MAC only has its host refreshed, and an unknown MAC
     * is rebuilt from saved connections that were found automatically and not added by hand.
     */
    public void connectWithService(BonjourService service) {
        int port = service.getPort();
        InetAddress inetAddr = service.getInet4Address();
        String macAddr = service.getServiceName();
        if (pairingMode) {
            // Either add a new Nanoleaf Controller or pair this one from previous
            pairingInfoResolved(new PairingInfo(macAddr, inetAddr.getHostAddress(), port));
        } else {
            // Check whether a controller for this service already exists
            for (NanoleafController nanoleafController : nanoleafControllers) {
                // Matches by MAC rather than host, so a device that moved to a new address keeps
                // its controller. Only an address change triggers a new info request; either way
                // the method ends here without consulting saved connections.
                if (nanoleafController.connectionData.getMacAddr().equals(macAddr)) {
                    // Controller already exists, attempt to update host
                    if (!nanoleafController.connectionData.getHost().equals(inetAddr.getHostAddress())) {
                        nanoleafController.connectionData.setHost(inetAddr.getHostAddress());
                        nanoleafController.connectedHost = inetAddr.getHostAddress();
                        nanoleafController.getAuroraInfo();
                    }
                    return;
                }
            }
            // No existing nanoleaf with this service - find saved connection
            boolean gotConnection = false;
            ArrayList<NanoleafConnection> savedNlbConnections = prefs.getSavedNanoleafConnections();
            application.getLightService();
            nextConnection: for (NanoleafConnection connection : savedNlbConnections) {
                // Only saved entries that were discovered automatically and share this MAC are
                // rebuilt. The live address and port from the service are used rather than the
                // saved ones.
                if (connection.getMacAddr().equals(macAddr) && !connection.isManuallyAdded()) {
                    NanoleafController nc = new NanoleafController(mContext);
                    nc.connectedHost = inetAddr.getHostAddress();
                    nc.connectedPort = port;
                    nc.connectedListener = connectedListener;
                    nc.connectionData = connection;

                    // A controller already bound to the same host means this saved entry is
                    // skipped, so the same address never gets two controllers from this loop.
                    for (NanoleafController nanoleafController : nanoleafControllers) {
                        if (nanoleafController.connectedHost.equals(nc.connectedHost)) {
                            continue nextConnection;
                        }
                    }
                    nanoleafControllers.add(nc);
                    nc.getAuroraInfo();
                    gotConnection = true;
                }
            }
            // The listener hears about new devices once per call, not once per rebuilt controller.
            if (gotConnection) {
                connectedListener.onNanoleafFound();
            }
        }
    }

    /**
     * The retry timer starts before the first attempt, so retries continue if the immediate
     * request fails. The first attempt passes a null timer and so skips the check for an existing
     * controller.
     */
    void pairingInfoResolved(PairingInfo pairingInfo) {
        startPairingRetryTimer(pairingInfo);
        pairNanoleaf(null, pairingInfo);
    }

    private void startPairingRetryTimer(PairingInfo pairingInfo) {
        // Repeating timer with an interval argument of 1 that carries the pairing info as its
        // single parameter.
        MBTimer timer = MBTimer.scheduledTimerWithTimeInterval(1f,pairNanoleafRunnable,new Object[] { pairingInfo }, true);
        timers.add(timer);
        XLog.tag(TAG).d("Pairing Timer Retry Started");
    }

    /**
     * Compares with equals and invalidates every match, but leaves the timers in the list until
     * stopAllPairingRetryTimers clears it.
     */
    public void stopPairingRetryTimer(MBTimer timer) {
        for (MBTimer mbTimer : timers) {
            if (mbTimer.equals(timer)) {
                mbTimer.invalidate();
            }
        }
    }

    /**
     * Stops every pending retry, so one successful pairing also ends the retries for any other
     * device found in the same session.
     */
    public void stopAllPairingRetryTimers() {
        for (MBTimer timer : timers) {
            timer.invalidate();
        }
        timers.clear();
    }

    /**
     *
     * @param timer Nullable timer (when first calling)
     * @param pairingInfo MAC address, host and port of the Nanoleaf to pair
     */
    private void pairNanoleaf(MBTimer timer, PairingInfo pairingInfo) {
        // Only retries driven by the timer look for an existing controller with this MAC. A match
        // stops only that timer and sends no request.
        if (timer != null) {
            for (NanoleafController nanoleafController : nanoleafControllers) {
                if (nanoleafController.connectionData.getMacAddr().equals(pairingInfo.mac)) {
                    XLog.tag(TAG).v("Existing connection found, not attempting pair.");
                    stopPairingRetryTimer(timer);
                    return;
                }
            }
        }
        // Assemble request and post
        String macAddr = pairingInfo.mac;
        String host = pairingInfo.host;
        Integer port = pairingInfo.port;
        String url = "http://" + host + ":" + port + "/api/v1/new";
        XLog.tag(TAG).d("Attempting Nanoleaf pairing: " + url);
        // Send pairing request
        new PairNanoleafTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url, macAddr, host, port+"");
    }

    /**
     * Runs on the main thread from PairNanoleafTask.onPostExecute. A MAC that already has a
     * controller only gets its saved host updated and its info refreshed: the new token is
     * dropped, connectedHost is unchanged and no listener is called. A new MAC gets a controller
     * whose connection carries the token, is marked selected and is announced to both listeners.
     */
    private void addNanoleafController(
            String macAddr,
            String host,
            Integer port,
            String token
    ) {
        XLog.tag(TAG).v("Adding Nanoleaf Controller: " + macAddr);
        // First, halt retry timers
        stopAllPairingRetryTimers();
        Date dateAdded = new Date();
        // Add or update connection
        for (NanoleafController nl : nanoleafControllers) {
            if (nl.connectionData.getMacAddr().equals(macAddr)) {
                // Already exist - update with information
                nl.connectionData.setHost(host);
                nl.getAuroraInfo();
                return;
            }
        }
        // Doesn't exist yet, create new connection
        NanoleafController nl = new NanoleafController(mContext);
        nl.connectedHost = host;
        nl.connectedPort = port;
        NanoleafConnection connection = new NanoleafConnection(
                macAddr,
                host,
                port,
                token
        );
        // Named until the pairing screen names it: the connection list sorts by name.
        connection.setName(NanoleafPairingActivity.DEFAULT_NANOLEAF_PRODUCT_NAME);
        connection.setSelected(true);
        nl.setConnectionData(connection);
        nl.connectedListener = connectedListener;
        nanoleafControllers.add(nl);
        // pairingListener is set only by startPairing, so this line relies on pairing having begun
        // through startPairing.
        pairingListener.onNanoleafPaired(nl, nl.connectionData, dateAdded);
        // The true flag is passed only for a freshly paired controller; reconnects elsewhere call
        // the no-argument form.
        nl.getAuroraInfo(true);
        // Pairing mode ends only after the listeners and info request for the new controller are
        // under way; later services are then matched against saved connections again.
        pairingMode = false;
        connectedListener.onNanoleafFound();
    }

    /**
     * Builds the connection without sending it; the request goes out when the caller reads the
     * response. Exceptions from URL parsing or openConnection propagate, but a failure while
     * setting the method or headers returns null, so callers must handle both.
     */
    public static HttpURLConnection createGetRequest(String strUrl) throws Exception {
        URL url = new URL(strUrl);
        XLog.tag(TAG).v("URL: " + strUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            conn = null;
        }
        return conn;
    }

    /**
     * Opening and closing the output stream without writing connects and sends a POST with an
     * empty body. The caller then reads the status, as PairNanoleafTask does. Any failure after
     * openConnection is logged and turns into a null return.
     */
    public static HttpURLConnection createPostRequest(String strUrl) throws Exception {
        URL url = new URL(strUrl);
        XLog.tag(TAG).v("URL: " + strUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            conn = null;
        }
        return conn;
    }

    /**
     * Writes the message as the body when one is given, then reads the input stream to force the
     * exchange. HttpURLConnection throws there for error status codes, so a null return covers
     * setup failures, write failures and server errors alike.
     */
    public static HttpURLConnection createPutRequest(String strURL, String message) throws Exception {
        URL url = new URL(strURL);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            if (message != null) {
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(message);
                out.close();
            }
            connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            connection = null;
        }
        return connection;
    }

    /**
     * Finds the controller by reference, not by MAC. An equal but separate NanoleafConnection
     * object finds nothing and gives false, the same as an unknown device.
     */
    public Boolean isNanoleafConnected(NanoleafConnection nlConnection) {
        for (NanoleafController nc : nanoleafControllers) {
            if (nc.connectionData == nlConnection) {
                return nc.isConnected;
            }
        }
        return false;
    }

    /**
     * True if any controller in the list is connected, selected or not.
     */
    public boolean verifyNanoleafConnected() {
        for (NanoleafController nc : nanoleafControllers) {
            if (nc.isConnected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on every controller in the list, not only the selected ones.
     */
    public void stopAllNanoleafEffects() {
        for (NanoleafController nc : nanoleafControllers) {
            nc.stopAllEffects();
        }
    }

    /**
     * Uses the same reference match as isNanoleafConnected; returns null when no controller holds
     * this exact object.
     */
    public NanoleafController getNanoleafController(NanoleafConnection nlConnection) {
        for (NanoleafController nc : nanoleafControllers) {
            if (nc.connectionData == nlConnection) {
                return nc;
            }
        }
        return null;
    }

    /**
     * Matches by MAC, so every controller sharing the connection's MAC is asked to identify
     * itself.
     */
    public void identifyNanoleaf(NanoleafConnection nl) {
        for (NanoleafController nc : nanoleafControllers) {
            if (nc.connectionData.getMacAddr().equals(nl.getMacAddr())) {
                nc.identifyAurora();
            }
        }
    }

    /**
     * Only controllers the light service reports as selected are blacked out.
     */
    public void blackoutNanoleafControllers() {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.blackout();
        }
    }

    /*

    Effect stuff

     */

    public void resortNanoleafPanels() {
        for (NanoleafController nc : nanoleafControllers) {
            nc.resortPanels();
        }
    }

    /**
     * Uses the saved rotation preference for every controller, whereas
     * updateNanoleafVisualizerAngle passes a caller-supplied value to the selected controllers
     * only.
     */
    public void sortAllNanoleafPanels(NanoleafConstants.NanoleafVisualizerDisplayMode displayMode) {
        for (NanoleafController nc : nanoleafControllers) {
            nc.sortPanelsByAngle(prefs.getNanoleafVisualizerRotation(), displayMode);
        }
    }

    /**
     * Runs on the caller's thread; each selected controller starts the combo in turn with the same
     * color, fades and combo index.
     */
    public void performComboEffectOnSelectedNanoleafs(HSBColor mixedColor, float fadeInDuration, float fadeOutDuration, int comboIndex) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.performComboEffect(mixedColor, fadeInDuration, fadeOutDuration, comboIndex);
        }
    }

    public void updateNanoleafVisualizerAngle(double percent, NanoleafConstants.NanoleafVisualizerDisplayMode displayMode) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.sortPanelsByAngle(percent, displayMode);
        }
    }

    /**
     * The selection is read on the caller's thread before the worker starts, so later selection
     * changes do not affect this run. The double strobe types skip the light service's sleep and
     * start at once. Controllers are then driven one after another on the single worker thread, so
     * a slow controller delays the next.
     */
    public void iterateNanoleafCycleStrobe(final ArrayList<HSBColor> colors, final float duration, final EffectType effectType) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                if (effectType != EffectType.DoubleScatterStrobe && effectType != EffectType.DoubleStrobeCycle) {
                    ls.sleepThreadForNanoleaf();
                }
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateCycleStrobeLights(colors, duration, effectType);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Follows the same pattern as the cycle strobe but always waits through the light service's
     * sleep first; the fill direction is passed unchanged to each controller.
     */
    public void iterateNanoleafFillCycle(
            ArrayList<HSBColor> colors,
            final NanoleafConstants.NanoleafFillDirection fillDirection
    ) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateNanoleafFillCycle(colors, fillDirection);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * One color is shared by all selected controllers; the work runs after the sleep on a new
     * thread, in list order.
     */
    public void iterateNanoleafSoftStrobe(final HSBColor color) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateNanoleafSoftStrobe(color);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * The two flags set which half of the panels, odd or even by index, starts lit; both go
     * unchanged to every controller.
     */
    public void iterateNanoleafSplitEffect(final ArrayList<HSBColor> colors, final boolean startOddIndexOn, final boolean startEvenIndexOn) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateNanoleafSplitEffect(colors, startOddIndexOn, startEvenIndexOn);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Same threading as the other iterate methods: a snapshot of the selection, one worker thread,
     * and the sleep before the first controller.
     */
    public void iterateNanoleafDoubleFill(final ArrayList<HSBColor> colors) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateNanoleafDoubleFill(colors);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * fillBack is captured by the anonymous Runnable, which works because it is never reassigned
     * in this method.
     */
    public void iterateSnakeEffect(final ArrayList<HSBColor> colors, boolean fillBack) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateSnakeEffect(colors, fillBack);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * The effect type is passed through so one controller method can serve several three-stage
     * variants.
     */
    public void iterateThreeStageEffect(final ArrayList<HSBColor> colors, EffectType effectType) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateThreeStageEffect(colors, effectType);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * changeColorAfterChanges goes to every controller unchanged; how it is counted is decided per
     * controller.
     */
    public void iterateThreeStrobeAndFadeEffect(final ArrayList<HSBColor> colors, int changeColorAfterChanges) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateThreeStrobeAndFadeEffect(colors, changeColorAfterChanges);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Shares the worker-thread pattern of iterateThreeStrobeAndFadeEffect and passes the same kind
     * of counter.
     */
    public void iterateFlareAndBreakEffect(final ArrayList<HSBColor> colors, int changeColorAfterChanges) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iterateFlareAndBreakEffect(colors, changeColorAfterChanges);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Each controller gets the same color list; the thread starts after the snapshot of the
     * selection is taken.
     */
    public void iteratePopcornEffect(final ArrayList<HSBColor> colors) {
        final MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iteratePopcornEffect(colors);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Starts directly on the caller's thread with no sleep, unlike the iterate methods.
     */
    public void performSwaggerEffectOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startSwaggerEffect(colors);
        }
    }

    /**
     * Starts one thread per selected controller and skips the light service's sleep, so all
     * controllers begin their fade at about the same time instead of one after another.
     */
    public void performWaveFillOnNanoleaf(
            final HSBColor color,
            final double fillDirection,
            final double waveAmount,
            final Float duration
    ) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (final NanoleafController nanoleafController : selected) {
            final Runnable r = new Runnable() {
                public void run() {
                    nanoleafController.fadePanelsTo(color, fillDirection, waveAmount, duration, false, false);
                }
            };
            new Thread(r).start();
        }
    }

    /**
     * Fill, strobe and trail all go to iteratePaletteStrobeEffect on the controller and differ
     * only in the EffectType they pass.
     */
    public void performPaletteFillOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iteratePaletteStrobeEffect(colors, EffectType.PaletteFill);
                }
            }
        };
        new Thread(r).start();
    }

    public void performPaletteStrobeOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iteratePaletteStrobeEffect(colors, EffectType.PaletteStrobe);
                }
            }
        };
        new Thread(r).start();
    }

    public void performPaletteTrailOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.iteratePaletteStrobeEffect(colors, EffectType.PaletteTrail);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Runs on a worker after the sleep; the caller's transition values and combo index go to every
     * selected controller.
     */
    public void performStudioPulseOnNanoleaf(HSBColor color, int transitionOn, int transitionOff, int comboIndex) {
        MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.startStudioPulseEffect(color, transitionOn, transitionOff, comboIndex);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * The explicit five-times effect; performConfettiOnNanoleaf reuses the same controller method
     * with fixed transitions.
     */
    public void performStudio5xOnNanoleaf(final HSBColor color, int transitionOn, int transitionOff) {
        MBLightService ls = application.getLightService();
        final ArrayList<NanoleafController> controllers = ls.getSelectedNanoleafs(false);
        final Runnable r = new Runnable() {
            public void run() {
                ls.sleepThreadForNanoleaf();
                for (NanoleafController nanoleafController : controllers) {
                    nanoleafController.startStudio5xEffect(color, transitionOn, transitionOff);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Starts directly on the caller's thread for each selected controller, one after another.
     */
    public void performSwirlEffectOnNanoleaf(HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startSwirlMode(color);
        }
    }

    public void performWaveEffectOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startWaveEffect(colors);
        }
    }

    public void performAscentEffectOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startAscentEffect(colors);
        }
    }

    public void performVortexEffectOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startVortexEffect(colors);
        }
    }

    public void performImpactEffectOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startImpactEffect(colors);
        }
    }

    public void performFireworksEffectOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startFireworksEffect(colors);
        }
    }

    /**
     * Called for each audio level broadcast; only selected controllers receive the level.
     */
    public void updateVisualizerLevel(double percentage) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.updateVisualizerLevel(percentage);
        }
    }

    /**
     * Takes no colors; each selected controller picks its own palette for this mode.
     */
    public void performAmericaEffectOnNanoleaf() {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startAmericaMode();
        }
    }

    public void performLightningEffectOnNanoleaf(final HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startLightningEffect(color);
        }
    }

    public void performHighlightEffectOnNanoleaf(HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startHighlightMode(color);
        }
    }

    public void performExplodeEffectOnNanoleaf(HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startExplodeMode(color);
        }
    }

    /**
     * Confetti is the five-times studio effect with fixed transitions of 5 on and 10 off.
     */
    public void performConfettiOnNanoleaf(HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startStudio5xEffect(color, 5, 10);
        }
    }

    /**
     * Blooms is the studio pulse with fixed transitions of 3 on and 10 off and combo index 0.
     */
    public void performBloomsOnNanoleaf(final HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startStudioPulseEffect(color, 3, 10, 0);
        }
    }

    /**
     * Counts beat-wave calls and is never reset here. Every selected controller gets the same
     * value in one call: the first call passes 0 and the second passes 1.
     */
    int comboCount = 0;
    public void performBeatWaveOnNanoleaf(final HSBColor color) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startStudioPulseEffect(color, 15, 4, comboCount);
        }
        comboCount++;
    }

    /**
     * The rotation angle is passed unchanged to every selected controller.
     */
    public void performRotationOnNanoleaf(ArrayList<HSBColor> colors, Double degrees) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startRotationEffect(colors, degrees);
        }
    }

    /**
     * Starts on the caller's thread with no sleep, like the other perform methods that call start
     * methods directly.
     */
    public void performPerlinOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startPerlinEffect(colors);
        }
    }

    public void performNorthernLightsOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startNorthernLightsEffect(colors);
        }
    }

    public void performZinOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startZinEffect(colors);
        }
    }

    public void performZoutOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startZoutEffect(colors);
        }
    }

    /**
     * Each selected controller starts the scan with the same colors, in the order the light
     * service returns them.
     */
    public void performScanOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startScanEffect(colors);
        }
    }

    public void performPongOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startPongEffect(colors);
        }
    }

    /**
     * Same direct pattern: no worker thread and no sleep before the controllers start.
     */
    public void performRainOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startRainEffect(colors);
        }
    }

    public void performRiversOnNanoleaf(ArrayList<HSBColor> colors) {
        MBLightService lightService = application.getLightService();
        ArrayList<NanoleafController> selected = lightService.getSelectedNanoleafs(false);
        for (NanoleafController nanoleafController : selected) {
            nanoleafController.startRiversEffect(colors);
        }
    }

    /**
     * This class calls only onNanoleafFound itself; the listener is also handed to each controller
     * it creates.
     */
    public interface NanoleafConnectedListener {
        void onNanoleafConnected(
                NanoleafController nanoleafController,
                NanoleafConnection connection
        );

        void onNanoleafFound();
    }

    /**
     * Called once per newly paired device with the time addNanoleafController started, just before
     * its info request goes out.
     */
    public interface NanoleafPairingListener {
        void onNanoleafPaired(
                NanoleafController nanoleafController,
                NanoleafConnection connection,
                Date date
        );
    }

    /**
     * Inner class, so it calls the manager's own methods directly. Parameters must arrive in the
     * order url, MAC, host and port as text; the fields are set in doInBackground and read back in
     * onPostExecute.
     */
    public class PairNanoleafTask extends AsyncTask<String, String, String> {
        NanoleafConnectionManager activity;
        String macAddr;
        String host;
        Integer port;

        public PairNanoleafTask() {
            activity = mActivityWeakReference.get();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            XLog.tag(TAG).v("PairNanoleafTask.onPreExecute()");
        }

        @Override
        protected String doInBackground(String... string) {
            // Stays empty for any status other than 200, which makes onPostExecute return without
            // pairing; on an exception it becomes that exception's message, which may be null.
            String response = "";
            try {
                String url = string[0];
                macAddr = string[1];
                host = string[2];
                port = Integer.parseInt(string[3]);
                HttpURLConnection connection = createPostRequest(url);
                int responseCode = connection.getResponseCode();
                XLog.tag(TAG).d("Received response from Nanoleaf: "+responseCode);
                // Only a 200 reply is read, and only its first line is kept as the JSON text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    connection.getInputStream();
                    String contentEncoding = connection.getContentEncoding();
                    if (contentEncoding == null) {
                        contentEncoding = "UTF-8";
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), contentEncoding));
                    response = br.readLine();
                    br.close();
                } else {
                    XLog.tag(TAG).e(connection.getResponseMessage());
                }
                connection.disconnect();
            } catch (Exception e) {
                response = e.getMessage();
                String error = e.getMessage();
                if (error != null) {
                    XLog.tag(TAG).e(error);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null manager reference means the task was built without one, so the reply is
            // dropped.
            if (activity == null) {
                return;
            }
            // The response carries the auth token, so it is not logged
            XLog.tag(TAG).d("Fresh pairing data received");
            // An empty or null result, from a non-200 status or a failed request, ends here and
            // the retry timers keep running.
            if (result == null || result.equals("")) {
                return;
            }
            try {
                JSONObject jObject = new JSONObject(result);
                // optString gives an empty token instead of throwing when auth_token is missing,
                // so any reply that parses as JSON still adds a controller. A reply that is not
                // JSON throws and is only logged.
                String token = jObject.optString("auth_token");
                stopAllPairingRetryTimers();
                addNanoleafController(macAddr, host, port, token);
            } catch (Exception e) {
                XLog.tag(TAG).e(e.getMessage());
            }
        }
    }
}
