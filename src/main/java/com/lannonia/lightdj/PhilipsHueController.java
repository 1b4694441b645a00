/*
 * Keeps the set of Hue bridges the app talks to and sends light commands either to a legacy
 * per-light path or to streaming entertainment sessions. The constructor builds a connection
 * manager and Bridge for each saved connection and connects it. It then starts an optional HTTP
 * discovery task; the JSON reply corrects bridge addresses, saves them and broadcasts that the
 * bridge list changed. Entertainment requests enter through performEntertainmentEffect, which
 * starts at most one session per group and keeps one active group per bridge. It then hands each
 * effect to runEntertainmentEffect, which dispatches by effect family. The synchronized methods
 * share startedEntertainments, entertainmentStarting and bridgeActiveGroup, and the start callback
 * locks the same object before touching them.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionType;
import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.BridgeBuilder;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Area;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Entertainment;
import com.philips.lighting.hue.sdk.wrapper.entertainment.StartCallback;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.ColorAnimationEffect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhilipsHueController
{
    /**
     * Tag attached to every log line written by this class and by its REST task.
     */
    private static final String TAG = "PhilipsHueController";
    /**
     * The constructor casts the passed context to this type, so a context of any other class
     * throws ClassCastException. It supplies app strings, the light and play services, and the
     * application context used for broadcasts.
     */
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;
    /**
     * Receives every non-streaming light command, after any running entertainment session has been
     * shut down.
     */
    private HueLegacyController legacyController;
    /**
     * Keyed by the lowercased bridge id and wrapped with Collections.synchronizedMap. Single calls
     * lock the map by themselves, but iteration must hold the map's own monitor, as the loops in
     * getBulbCount and the methods after it do.
     */
    private Map<String, HueBridgeConnectionManager> managedBridges;

    /**
     * Broadcast action sent with no extras whenever the discovered list or a saved bridge address
     * changes; receivers re-read whatever lists they need.
     */
    private static final String BRIDGES_UPDATED = "BridgesUpdated";
    /**
     * Replaced by a new list on each parsed discovery rather than edited in place, so a caller
     * still holding an old reference keeps the old results.
     */
    private ArrayList<HueBridgeConnection> httpDiscoveredConnections = new ArrayList<>();
    /**
     * Keyed by MBLightGroup.hashCode(). Holds one controller per group whose entertainment start
     * succeeded, and shutdownEntertainment empties it.
     */
    private HashMap<Integer, HueEntertainmentController> startedEntertainments;
    /**
     * Also keyed by group hash. The value is true only between a start request and its callback,
     * which lets performEntertainmentEffect drop requests for a group that is still starting.
     */
    private HashMap<Integer, Boolean> entertainmentStarting;
    /**
     * Maps a Bridge.hashCode() to the hash of the group last started on it.
     * performEntertainmentEffect uses it to stop a different group's session on that bridge first.
     */
    private HashMap<Integer, Integer> bridgeActiveGroup;

    /**
     * Read once by each PhilipsHueRESTTask when the task is constructed; onPostExecute skips all
     * work if the referent has been cleared.
     */
    private WeakReference<PhilipsHueController> mActivityWeakReference = new WeakReference<PhilipsHueController>(this);

    /**
     * Saved connections are registered and connected here before discovery runs. A bridge that
     * discovery later reports at a new address is therefore already managed, and
     * processDiscoveryData can move it.
     */
    public PhilipsHueController(Context context)
    {
        XLog.tag(TAG).d("onCreate");

        application = (LightDJApplication)context;
        prefs = LightDJSharedPreferences.getInstance(context);
        legacyController = new HueLegacyController(context);

        managedBridges = Collections.synchronizedMap(new HashMap<String, HueBridgeConnectionManager>());
        // These three maps are plain HashMaps; their writes happen inside synchronized methods or
        // inside the start callback's synchronized block.
        startedEntertainments = new HashMap<>();
        entertainmentStarting = new HashMap<>();
        bridgeActiveGroup = new HashMap<>();


        ArrayList<HueBridgeConnection> savedHueConnections = prefs.getSavedHueConnections();
        for (HueBridgeConnection bc : savedHueConnections)
        {
            String storedIpAddress = bc.ipAddress;
            String storedUniqueId = bc.uniqueId;

            // A 12-character saved id is widened to 16 characters by inserting fffe after its
            // sixth character. For example, abcdef123456 becomes abcdeffffe123456, while ids of
            // any other length pass through unchanged.
            if (storedUniqueId.length() == 12)
            {
                storedUniqueId = new StringBuilder(storedUniqueId).insert(6, "fffe").toString();
            }
            // Lowercasing makes this identifier equal the key that addBridgeManager computes with
            // getBridgeID().toLowerCase().
            String internalIdentifier = storedUniqueId.toLowerCase();

            // The manager is created before the Bridge because the builder below takes the
            // manager's callbacks; setBridge then links the two.
            HueBridgeConnectionManager bcm = new HueBridgeConnectionManager(storedIpAddress,
                    internalIdentifier,null,null);

            // Local connection to the stored address, identified by the app name and device model.
            // The manager's connection and state callbacks receive this bridge's events.
            Bridge bridge = new BridgeBuilder(application.getString(R.string.app_name), Build.MODEL)
                    .setIpAddress(storedIpAddress)
                    .setBridgeId(internalIdentifier)
                    .setConnectionType(BridgeConnectionType.LOCAL)
                    .setBridgeConnectionCallback(bcm.bridgeConnectionCallback)
                    .addBridgeStateUpdatedCallback(bcm.bridgeStateUpdatedCallback)
                    .build();

            bcm.setBridge(bridge);
            // Registration happens before connect, so the manager is already in managedBridges if
            // its callbacks fire.
            this.addBridgeManager(bcm,storedIpAddress);

            bridge.connect();
        }

        // Does nothing unless the Hue HTTP preference is on; any results arrive later on the main
        // thread.
        doHttpDiscovery();
    }

    /**
     * Only starts an asynchronous request when the preference allows. Results come back through
     * PhilipsHueRESTTask.onPostExecute, not through a return value.
     */
    public void doHttpDiscovery()
    {
        if (prefs.getHueHTTP())
        {
            String discoveryURL = System.getProperty("hue.discovery.url", "https://discovery.meethue.com"); // the system property hue.discovery.url overrides it (tests use loopback)
            XLog.tag(TAG).d("Performing Hue HTTP discovery");

            // THREAD_POOL_EXECUTOR runs this in parallel with other AsyncTasks instead of queueing
            // behind them on the default serial executor. The command is passed as the enum's
            // toString(), which for this enum is the constant name that valueOf in doInBackground
            // needs.
            new PhilipsHueRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,PhilipsHueRESTCommand.DISCOVERY.toString(), discoveryURL, null);
        }

    }

    /**
     * Returns the live field, not a copy; it stays empty until a discovery reply has been parsed.
     */
    public ArrayList<HueBridgeConnection> getHttpDiscoveredConnections()
    {
        return httpDiscoveredConnections;
    }

    /**
     * Names the request a PhilipsHueRESTTask performs; DISCOVERY is the only constant.
     */
    public enum PhilipsHueRESTCommand {
        /**
         * value holds a display string only. doInBackground resolves commands by constant name
         * with valueOf, so passing getValue() there would throw IllegalArgumentException.
         */
        DISCOVERY("Discovery");
        private final String value;

        PhilipsHueRESTCommand(String s) {
            value = s;
        }

        public String getValue() { return value; }
    }

    /**
     * Performs a GET off the main thread and hands the first line of the body to onPostExecute,
     * which parses it on the main thread. The first parameter is the command name and the second
     * is the URL.
     */
    public class PhilipsHueRESTTask extends AsyncTask<String, String, String> {

        /**
         * Captured when the task object is created, which is on the thread that calls
         * doHttpDiscovery.
         */
        PhilipsHueController activity = mActivityWeakReference.get();
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
         */
        PhilipsHueRESTCommand command;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            XLog.tag(TAG).v("PhilipsHueController.onPreExecute()");
        }

        @Override
        protected String doInBackground(String... params) {

            // Stays -1 when no connection could be made. The flow then takes the non-success
            // branch with urlConnection null, so nothing more is logged there.
            Integer result = -1;
            HttpURLConnection urlConnection = null;
            // Ends up holding either the first body line or the message of the last exception
            // caught, and onPostExecute receives whichever was written last.
            String response = "";

            // params[0] must be a constant name such as DISCOVERY; any other string makes valueOf
            // throw.
            command = PhilipsHueRESTCommand.valueOf(params[0]);

            if (command == PhilipsHueRESTCommand.DISCOVERY)
            {

                String url = params[1];

                try {
                    // createGetRequest can also return null without throwing, when setting up the
                    // request fails. That case skips the response-code step just like a thrown
                    // exception does.
                    urlConnection = createGetRequest(url);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    XLog.tag(TAG).v(msg);
                    response = msg;
                    urlConnection = null;
                }
            }

            if (urlConnection != null)
            {
                try {
                    // getResponseCode performs the actual network exchange. An IOException here
                    // keeps result at -1 and stores the exception message as the response.
                    result = urlConnection.getResponseCode();
                    XLog.tag(TAG).d("Received response from Hue: " + result);
                } catch (IOException e) {
                    String msg = e.getMessage();
                    XLog.tag(TAG).v(msg);
                    response = msg;
                }
            }

            // 204 counts as success too. Its empty body makes readLine return null, which
            // onPostExecute turns into an empty string and ignores.
            if (result == HttpURLConnection.HTTP_OK
                    || result == HttpURLConnection.HTTP_NO_CONTENT
                    )
            {
                InputStream responseIn = null;
                // urlConnection cannot be null here, because result only leaves -1 after a
                // successful getResponseCode on a non-null connection.
                if (urlConnection != null)
                {
                    try {
                        responseIn = urlConnection.getInputStream();
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        XLog.tag(TAG).v(msg);
                        response = msg;
                    }
                }

                // Decodes the body with the Content-Encoding header value when one is present, and
                // with UTF-8 otherwise.
                String charset = (urlConnection.getContentEncoding() == null ? "UTF-8" : urlConnection.getContentEncoding());
                if (responseIn != null)
                {
                    try {
                        BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseIn,charset));
                        // Only the first line is read, so the discovery JSON must arrive on one
                        // line. A reply spread over several lines reaches the parser cut short and
                        // fails there.
                        String line = responseStreamReader.readLine();
                        response = line;
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        // getMessage can return null, and the substitution keeps null from
                        // reaching the logger and onPostExecute through this path.
                        if (msg == null)
                        {
                            msg = "";
                        }
                        XLog.tag(TAG).v(msg);
                        response = msg;
                    }
                } else {
                    XLog.tag(TAG).v(response);
                }

            } else {
                // Non-success codes only log the server's status message; response keeps any
                // earlier value, normally the empty string.
                if (urlConnection != null)
                {
                    try {
                        XLog.tag(TAG).e(urlConnection.getResponseMessage());
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        XLog.tag(TAG).v(msg);
                        response = msg;
                    }
                }
            }

            if (urlConnection != null)
            {
                // Every opened connection is disconnected before returning, including on error
                // paths.
                urlConnection.disconnect();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // If the controller has been collected, the result is dropped.
            if(activity != null) {
                // A null line, as from an empty 200 or 204 reply, becomes "" so the equals checks
                // below cannot throw.
                if (result == null)
                {
                    result = "";
                }

                // Only these two exact strings are skipped silently. Any other exception message
                // falls through to JSON parsing, fails there, and is logged by the catch below.
                if (result.equals("Host unreachable") || result.equals("null"))
                {
                    return;
                }

                // The catch covers JSONException from processDiscoveryData and anything else
                // raised while handling the reply, so a bad reply never throws out of
                // onPostExecute on the main thread.
                try {
                    switch (command) {
                        case DISCOVERY:

                            if (!result.equals(""))
                            {
                                XLog.tag(TAG).d("Hue Discovery data received:");
                                XLog.tag(TAG).json(result);
                                processDiscoveryData(result);
                            }

                            break;
                    }
                } catch (Exception e)
                {
                    XLog.tag(TAG).e(e.getMessage());
                }
            }
        }
    }

    /**
     * Configures the request but does not send it; the network exchange happens when the caller
     * asks for the response code. Returns null if configuring throws, while a malformed URL or a
     * failure to open the connection throws to the caller.
     */
    public static HttpURLConnection createGetRequest(String urlstring) throws Exception
    {
        java.net.URL url = new URL(urlstring);
        XLog.tag(TAG).v("URL: " + urlstring);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty( "Content-Language", "en-US");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        } catch (Exception e)
        {
            e.printStackTrace();
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * Expects a JSON array of objects that each carry id and internalipaddress. Without a light
     * service the data is ignored entirely, leaving the previous list in place and sending no
     * broadcast.
     */
    private void processDiscoveryData(String result) throws JSONException
    {
        MBLightService ls = application.getLightService();
        if (ls != null)
        {
            ArrayList<HueBridgeConnection> discoveryResult = new ArrayList<>();

            // A reply that is not a JSON array throws JSONException here, before any state
            // changes.
            JSONArray jsonArr = new JSONArray(result);
            for (int i = 0; i < jsonArr.length(); i++)
            {
                JSONObject jsonOBJ = jsonArr.getJSONObject(i);
                // getString throws when a key is missing, which ends the loop. Address changes
                // already applied for earlier entries stay applied, but the result list is not
                // replaced and no broadcast is sent.
                String uniqueID = jsonOBJ.getString("id");
                String ip = jsonOBJ.getString("internalipaddress");

                XLog.tag(TAG).d("Hue HTTP Discovery found: " + uniqueID + ", " + ip);

                HueBridgeConnection hbc = new HueBridgeConnection(ip,uniqueID);
                discoveryResult.add(hbc);

                // find the linked HueBridge manager for this bridge
                HueBridgeConnectionManager hbcm = ls.getHueController().getManagedBridges().get(uniqueID);

                // The lookup above uses the id exactly as the reply gives it, while
                // addBridgeManager stores lowercased keys, so a manager is found only when the two
                // strings are equal. Bridges without a manager still go into the discovered list
                // but are not reconnected.
                if (hbcm != null)
                {
                    String hbcmIP = hbcm.getIpAddress();
                    // Addresses are compared as strings, so an unchanged address causes no
                    // reconnect. On a change, updateBridgeManagerIP disconnects, rebuilds and
                    // reconnects the bridge, saves the new address, and broadcasts.
                    if (!hbcmIP.equals(ip))
                    {
                        // IP has changed
                        ls.getHueController().updateBridgeManagerIP(hbcm, ip);

                        XLog.tag(TAG).i("Updated Hue Bridge: " + uniqueID + " with new IP: " + ip);
                    }
                }
            }

            // Swapped in only after every entry has parsed, so readers see either the whole old
            // list or the whole new one.
            httpDiscoveredConnections = discoveryResult;

            notifyBridgesUpdated();
        }
    }

    /**
     * Sent from here after discovery and also from updateSavedConnectionIP after any saved address
     * change.
     */
    private void notifyBridgesUpdated()
    {
        // Let listeners know the bridge list changed
        Intent intent = new Intent(BRIDGES_UPDATED);
        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
    }



    public boolean isHueEntertainmentStarted()
    {
        // True while at least one group's controller is registered; the null check only guards the
        // field itself.
        return !(startedEntertainments == null) && !startedEntertainments.isEmpty();
    }

    /**
     * Adds up each manager's bulb count; with no managed bridges the result is 0.
     */
    public int getBulbCount()
    {
        int bulbCount = 0;
        Set<String> bridgeKeySet = managedBridges.keySet();
        Iterator<String> iterator = bridgeKeySet.iterator();

        // Iterating a synchronizedMap view requires holding the map's monitor, which also blocks
        // its other synchronized calls while the loop runs.
        synchronized(managedBridges) {
            while (iterator.hasNext()) {
                bulbCount += managedBridges.get(iterator.next()).getBridgeBulbCount();
            }
        }

        return bulbCount;
    }

    /**
     * Appends without checking for an entry with the same id, so adding one twice stores two
     * entries; removeSavedConnection later drops all of them.
     */
    public void addAndSaveConnection(HueBridgeConnection connection)
    {
        ArrayList<HueBridgeConnection> savedConnections = prefs.getSavedHueConnections();
        savedConnections.add(connection);

        prefs.saveHueConnectionsList(savedConnections);
    }

    public void removeSavedConnection(String id)
    {
        ArrayList<HueBridgeConnection> savedConnections = prefs.getSavedHueConnections();
        ArrayList<HueBridgeConnection> updated = new ArrayList<>();

        for (HueBridgeConnection bc : savedConnections)
        {
            // Only the saved id is lowercased, so id must already be lowercase to match, and every
            // matching entry is dropped. This changes only the saved list; the live manager in
            // managedBridges is left alone.
            if (!bc.getUniqueId().toLowerCase().equals(id))
            {
                // As long as we aren't removing that one, save it
                updated.add(bc);
            }
        }

        prefs.saveHueConnectionsList(updated);
    }

    /**
     * Rewrites the address of every saved entry whose normalised id equals id, saves the whole
     * list, and broadcasts BRIDGES_UPDATED even when nothing matched.
     */
    public void updateSavedConnectionIP(String id, String ip)
    {
        ArrayList<HueBridgeConnection> savedConnections = prefs.getSavedHueConnections();

        for (HueBridgeConnection bc : savedConnections)
        {
            // id must be lowercase to match; a 12-character saved id is widened as in the constructor.
            // Every saved entry with that id gets the new address.
            String normalID = bc.getUniqueId().toLowerCase().replaceFirst("^(.{6})(.{6})$", "$1fffe$2");
            if (normalID.equals(id))
            {
                bc.setIpAddress(ip);
            }
        }

        prefs.saveHueConnectionsList(savedConnections);

        notifyBridgesUpdated();
    }


    /**
     * Keeps at most one manager per lowercased id. A second manager for a known id is not stored;
     * instead, the existing manager is moved to the new address when ip differs from its current
     * one.
     */
    public void addBridgeManager(HueBridgeConnectionManager manager, String ip)
    {
        // The lowercase key matches the normalised ids built in the constructor and the lookups in
        // getBridgeManagerWithID and removeBridgeManager.
        String key = manager.getBridgeID().toLowerCase();

        HueBridgeConnectionManager bridgeManager = managedBridges.get(key);

        if (bridgeManager != null)
        {
            // Bridge pre-exists, lets do an update to newest IP
            String oldIP = bridgeManager.getIpAddress();

            if (!oldIP.equals(ip))
            {
                // IP has changed, time to update it for real
                updateBridgeManagerIP(bridgeManager,ip);
            }
        } else {
            // Bridge is net new
            managedBridges.put(key, manager);
        }
    }

    /**
     * Replaces the manager's Bridge rather than changing the old one's address. The old bridge is
     * disconnected, and a new one is built with the same id and the same manager callbacks, so
     * events keep arriving at the same manager, and is then connected.
     */
    public void updateBridgeManagerIP(HueBridgeConnectionManager manager, String newIP)
    {
        Bridge oldBridge = manager.getBridge();
        oldBridge.disconnect();
        Bridge bridge = new BridgeBuilder(application.getString(R.string.app_name), Build.MODEL)
                .setIpAddress(newIP)
                .setBridgeId(manager.getBridgeID())
                .setConnectionType(BridgeConnectionType.LOCAL)
                .setBridgeConnectionCallback(manager.bridgeConnectionCallback)
                .addBridgeStateUpdatedCallback(manager.bridgeStateUpdatedCallback)
                .build();

        // The manager's address is updated before connect, so callbacks from the new connection
        // see the new address.
        manager.setIpAddress(newIP);
        manager.setBridge(bridge);

        bridge.connect();

        // The manager is put again under getBridgeID(). The saved-list update that follows
        // rewrites the stored address and sends BRIDGES_UPDATED.
        managedBridges.put(manager.getBridgeID(), manager);
        updateSavedConnectionIP(manager.getBridgeID(), newIP);

    }

    /**
     * Disconnects and forgets the manager for this session only. The saved list is untouched, so
     * unless removeSavedConnection is also called, the constructor reconnects the bridge on the
     * next start.
     */
    public void removeBridgeManager(String id)
    {
        id = id.toLowerCase();

        HueBridgeConnectionManager hbcm = managedBridges.get(id);
        if (hbcm != null)
        {
            hbcm.getBridge().disconnect();
        }

        // Removing a key that is not present changes nothing, so an unknown id does no harm.
        managedBridges.remove(id);

    }

    /**
     * Returns the synchronized map itself, so callers that iterate it must synchronize on it as
     * the loops here do.
     */
    public Map<String, HueBridgeConnectionManager> getManagedBridges()
    {
        return managedBridges;
    }

    /**
     * Lowercases id, so callers may pass any case.
     */
    public HueBridgeConnectionManager getBridgeManagerWithID(String id)
    {
        return managedBridges.get(id.toLowerCase());
    }

    /**
     * Returns true at the first connected manager, and false when none is connected or no bridges
     * are managed.
     */
    public boolean verifyHueConnected()
    {
        boolean connected = false;

        Set<String> bridgeKeySet = managedBridges.keySet();
        Iterator<String> iterator = bridgeKeySet.iterator();

        synchronized(managedBridges) {
            while (iterator.hasNext()) {
                HueBridgeConnectionManager hbcm = managedBridges.get(iterator.next());
                if (hbcm.isConnected())
                {
                    connected = true;
                    break;
                }
            }
        }

        return connected;
    }

    /**
     * Joins every manager's lights in the map's iteration order, which HashMap leaves unspecified,
     * and logs one line per bridge with the number added.
     */
    public ArrayList<MBLight> getAllManagedLights()
    {
        ArrayList<MBLight> allManagedLights = new ArrayList<>();

        Set<String> bridgeKeySet = managedBridges.keySet();
        Iterator<String> iterator = bridgeKeySet.iterator();

        synchronized(managedBridges) {
            while (iterator.hasNext()) {
                ArrayList<MBLight> retrievedLights = managedBridges.get(iterator.next()).getManagedLights();
                allManagedLights.addAll(retrievedLights);
                XLog.tag(TAG).d("Imported " + retrievedLights.size() + " lights.");
            }
        }

        return allManagedLights;
    }

    /**
     * Follows the same pattern as getAllManagedLights, but collects each manager's groups.
     */
    public ArrayList<MBLightGroup> getAllManagedEntertainmentGroups()
    {
        ArrayList<MBLightGroup> allManagedEntertainmentLights = new ArrayList<>();

        Set<String> bridgeKeySet = managedBridges.keySet();
        Iterator<String> iterator = bridgeKeySet.iterator();

        synchronized(managedBridges) {
            while (iterator.hasNext()) {
                ArrayList<MBLightGroup> retrievedLights = managedBridges.get(iterator.next()).getManagedGroups();
                allManagedEntertainmentLights.addAll(retrievedLights);
                XLog.tag(TAG).d("Imported " + retrievedLights.size() + " entertainment groups.");
            }
        }

        return allManagedEntertainmentLights;
    }

    /**
     * Linear search that returns the first light whose Hue reference has exactly this identifier,
     * or null if none does. Every light in the list needs a non-null reference, or getIdentifier
     * throws.
     */
    public LightPoint getPHSLightPointForID(String id, ArrayList<MBLight> lights)
    {
        for (MBLight light : lights)
        {
            LightPoint point = light.getHueReference();
            String identifier = point.getIdentifier();
            if (identifier.equals(id))
            {
                return point;
            }
        }

        return null;
    }


    /**
     * setLightsToColor, setLightsOff, identifyLight, setLightOff and setLightToColor each stop all
     * entertainment sessions first, so streamed effects and legacy commands never drive lights at
     * the same time. Passing false also broadcasts the stopping status message.
     */
    public void setLightsToColor(HSBColor color, Float transitionTime, ArrayList<MBLight> lightArray, Float brightness)
    {
        shutdownEntertainment(false);
        legacyController.setLightsToColor(color, transitionTime, lightArray, brightness);
    }

    public void setLightsOff(ArrayList<MBLight> lightArray, int color, float transitionTime)
    {
        shutdownEntertainment(false);
        legacyController.setLightsOff(lightArray, color, transitionTime);
    }

    public void identifyLight(MBLight light)
    {
        shutdownEntertainment(false);
        legacyController.identifyLight(light);
    }

    /**
     * Groups that are not entertainment groups are ignored silently here, whereas
     * performEntertainmentEffect logs such calls.
     */
    public void identifyGroup(MBLightGroup group)
    {
        //only do these on entertainment Groups
        if (group.entertainmentGroup)
        {
            identifyEntertainmentGroup(group);
        }
    }

    public void setLightOff(MBLight light, HSBColor color, float transitionTime)
    {
        shutdownEntertainment(false);
        legacyController.setLightOff(light, color, transitionTime);
    }

    public void setLightToColor(HSBColor color, MBLight light, float transitionTime, Float brightness)
    {
        shutdownEntertainment(false);
        legacyController.setLightToColor(color, light, transitionTime, brightness);
    }


    /**
     * Ends every registered session and empties startedEntertainments; immediate only suppresses
     * the stopping status message. The entries in entertainmentStarting and bridgeActiveGroup are
     * kept.
     */
    public synchronized void shutdownEntertainment(boolean immediate)
    {
        if (startedEntertainments.size() > 0)
        {
            if (!immediate)
            {
                broadcastHueEntStatus("Stopping Hue Entertainment...");
            }
            Collection<HueEntertainmentController> ents = startedEntertainments.values();
            for (HueEntertainmentController hec : ents)
            {
                hec.shutdownEntertainment(hec.entertainment);
                // Sent once per session ended, so two running sessions produce two started=false
                // broadcasts.
                broadcastHueEntStarted(false);
            }
            startedEntertainments.clear();
        }
    }

    /**
     * Makes a group show the DoubleWave effect twice, a doSleep(4) apart, on a new thread so the
     * caller returns at once. Nothing happens when there is no play service.
     */
    public void identifyEntertainmentGroup(final MBLightGroup group)
    {
        final PlayService playService = application.getPlayService();

        if (playService != null) {

            // The two colors differ only in hue, 0 versus 195, with the same saturation and
            // brightness arguments; the wave alternates between them.
            final HSBColor offColor = new HSBColor(0, 65535, 32000);
            final HSBColor onColor = new HSBColor(195, 65535, 32000);

            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    ArrayList<HSBColor> effectColors = new ArrayList<>();
                    effectColors.add(offColor);
                    effectColors.add(onColor);
                    // reset true clears other effects first. If the session has not started, this
                    // first call only begins the start. The second call then either runs on the
                    // started session or is dropped because the start is still pending.
                    performEntertainmentEffect(group, EffectType.DoubleWave, effectColors,true,null);
                    playService.doSleep(4);
                    performEntertainmentEffect(group, EffectType.DoubleWave, effectColors,true,null);

                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Entry point for streamed effects. Groups and bridges are identified by hashCode(), so the
     * same objects must be passed on each call for their state to be found. Runs under this
     * object's lock, as does the start callback.
     */
    public synchronized void performEntertainmentEffect(final MBLightGroup group, final EffectType effect, final ArrayList<HSBColor> colors, final boolean reset, final Area forcedArea)
    {
        // only entertainment groups are supported
        if (group.entertainmentGroup) {
            final Group reference = group.group;
            final int groupID = group.hashCode();
            final Bridge bridge = group.bridge;
            // A group with no bridge uses -1 as its bridge key.
            final int bridgeID = (bridge != null) ? bridge.hashCode() : -1;

            // A request that arrives while this group's start is still pending is dropped, not
            // queued.
            if (entertainmentStarting.containsKey(groupID))
            {
                if (entertainmentStarting.get(groupID))
                {
                    XLog.tag(TAG).d("Can't start because entertainment is already starting.");
                    return;
                }
            }

            // Keeps one session per bridge: a different group's registered session on this bridge
            // is shut down and unregistered before this group goes on. bridgeActiveGroup itself is
            // rewritten only when a new start succeeds.
            if (bridgeActiveGroup.containsKey(bridgeID)) {
                int activeGroupHash = bridgeActiveGroup.get(bridgeID);
                if (activeGroupHash != groupID)
                {
                    // We have a different group active on this bridge, so shut it down... Assume only one can run at a time
                    if (startedEntertainments.containsKey(activeGroupHash))
                    {
                        HueEntertainmentController controller = startedEntertainments.get(activeGroupHash);
                        if (controller != null)
                        {
                            XLog.tag(TAG).d("Stopping other entertainment instance.");
                            controller.shutdownEntertainment(controller.entertainment);
                            startedEntertainments.remove(activeGroupHash);
                        }
                    }

                }
            }

            // Without a light service no effect runs and no start is attempted.
            MBLightService lightService = application.getLightService();
            if (lightService != null) {
                // Master brightness is read now. When a start is needed, the effect that triggered
                // it runs later with this captured value.
                final float brightness = lightService.getMasterBrightness();

                // A registered controller means the session is live, so the effect runs on it at
                // once.
                if (startedEntertainments.containsKey(groupID)) {
                    HueEntertainmentController controller = startedEntertainments.get(groupID);
                    if (controller != null)
                    {
                        runEntertainmentEffect(controller, reference, effect, colors, brightness, reset,forcedArea);
                    }

                } else {
                    broadcastHueEntStatus("Starting Hue Entertainment...");

                    // Set before startEntertainment so that later requests see it; the callback
                    // clears it on success and on failure.
                    entertainmentStarting.put(groupID, true);

                    XLog.tag(TAG).d("Entertainment starting.");

                    final HueEntertainmentController entertainmentController = new HueEntertainmentController(application);
                    entertainmentController.startEntertainment(new StartCallback() {
                        @Override
                        public void handleCallback(StartCallback.StartStatus status) {
                          // The callback takes this object's lock, so its updates to the shared
                          // maps cannot interleave with performEntertainmentEffect or
                          // shutdownEntertainment running on another thread.
                          synchronized (PhilipsHueController.this) {
                            // Check status of Start callback
                            if (status != StartCallback.StartStatus.Success) {

                                XLog.tag(TAG).d("Entertainment failed starting.");
                                broadcastHueEntStatus("Entertainment failed starting.");

                                // On failure nothing is registered, so the next request for this
                                // group tries a fresh start.
                                entertainmentStarting.put(groupID, false);

                                return;
                            }

                            XLog.tag(TAG).d("Entertainment started.");

                            startedEntertainments.put(groupID, entertainmentController);
                            entertainmentStarting.put(groupID, false);

                            // After a successful start, the controller has been registered and the
                            // started flag broadcast. This group is then recorded as the bridge's
                            // active group, and the effect that triggered the start runs.
                            broadcastHueEntStarted(true);

                            // assume one group running per bridge.
                            bridgeActiveGroup.put(bridge.hashCode(), groupID);

                            runEntertainmentEffect(entertainmentController, reference, effect, colors, brightness, reset,forcedArea);
                          }
                        }
                    }, bridge, reference);
                }
            }

        } else {
            XLog.tag(TAG).d("Tried to run Hue Entertainment on non-entertainment area.");
        }
    }


    /**
     * Sends a display text on the shared entertainment-status action. broadcastHueEntStarted uses
     * the same action with a boolean extra instead, so receivers tell the two apart by extra key.
     */
    private void broadcastHueEntStatus(String message)
    {
        Context context = application.getApplicationContext();
        Intent intent = new Intent(context.getString(R.string.hueentstatus));
        intent.putExtra(context.getString(R.string.displaymessage),message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastHueEntStarted(boolean started)
    {
        Context context = application.getApplicationContext();
        Intent intent = new Intent(context.getString(R.string.hueentstatus));
        intent.putExtra(context.getString(R.string.hueentstarted),started);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



    /**
     * Builds the effect list for the chosen manual type, optionally retires the previous manual
     * effects, and adds the new ones to the mixer. It then records them as the controller's
     * current manual set. Single-color builders use only colors.get(0).
     */
    private synchronized void runManualIterationEffect(HueEntertainmentController controller, EffectType effect, ArrayList<HSBColor> colors, float brightness, boolean reset, Area forcedArea)
    {
        ArrayList<Effect> runningEffects = new ArrayList<>();

        // Types with no case here, such as Tap, leave the list empty. Nothing is added, but the
        // controller's current manual set still becomes empty.
        switch (effect) {
            case StrobeCycle:
                runningEffects = controller.makeStrobeCycle(colors, brightness);
                break;
            case FadeCycle:
                runningEffects = controller.makeFadeCycle(colors.get(0), brightness);
                break;
            case FillCycle:
                runningEffects = controller.makeFillCycle(colors, brightness);
                break;
            case QuickFlash:
                runningEffects = controller.makeQuickFlash(colors,brightness);
                break;
            case GrowCycle:
                runningEffects = controller.makeGrowCycle(colors.get(0), brightness);
                break;
            case SoftStrobe:
                runningEffects = controller.makeSoftStrobe(colors.get(0),brightness);
                break;
            case Split:
                runningEffects = controller.makeSplit(colors,brightness);
                break;
            case DoubleFill:
                runningEffects = controller.makeDoubleFill(colors,brightness);
                break;
            case Flip:
                runningEffects = controller.makeFlip(colors,brightness);
                break;
            case Blur:
                runningEffects = controller.makeBlur(colors,brightness);
                break;
            case CrossFade:
                runningEffects = controller.makeCrossFade(colors,brightness);
                break;
            case Drip:
                runningEffects = controller.makeDrip(colors,brightness);
                break;
            case Glow:
                runningEffects = controller.makeGlow(colors,brightness);
                break;
            case MatrixSolid:
                runningEffects = controller.makeMatrixSolid(colors, brightness, 1);
                break;
            case VisualizerSolid:
                runningEffects = controller.makeVisualizerSolid(colors,brightness,1);
                break;
            case America:
                runningEffects = controller.makeAmerica(brightness);
                break;
            case FrontBack:
                runningEffects = controller.makeFrontBack(colors,brightness);
                break;
            case TriPulse:
                runningEffects = controller.makeTriPulse(colors.get(0),brightness);
                break;
            case DoubleWave:
                runningEffects = controller.makeDoubleWave(colors, brightness);
                break;
            case BigRoomWave:
                runningEffects = controller.makeBigRoomWave(colors,brightness);
                break;
            case Swagger:
                runningEffects = controller.makeSwagger(colors,brightness);
                break;
            // BeatPulse1 and BeatPulse4 share one builder and differ only in the last argument,
            // 4.0 versus 0.5.
            case BeatPulse1:
                runningEffects = controller.makeBeatPulse(colors.get(0), brightness,4.0d);
                break;
            case BeatPulse4:
                runningEffects = controller.makeBeatPulse(colors.get(0), brightness,0.5d);
                break;
            case Sketch:
                runningEffects = controller.makeSketch(colors.get(0), brightness);
                break;
            // DoSiDo uses the strobe-cycle builder, so it produces the same effects as
            // StrobeCycle.
            case DoSiDo:
                runningEffects = controller.makeStrobeCycle(colors, brightness);
                break;
            case DoubleDrip:
                runningEffects = controller.makeDoubleDrip(colors, brightness);
                break;
            case Trance:
                runningEffects = controller.makeTrance(colors, brightness);
                break;
            case RotatingHalfs:
                runningEffects = controller.makeRotatingHalfs(colors, brightness);
                break;
            case TwoCorners:
                runningEffects = controller.makeTwoCorners(colors, brightness);
                break;
            default:
                break;
        }


        final ArrayList<Effect> oldEffectsToRemove = new ArrayList<>();


        // DoubleDrip takes this path even when reset is false. The other effect families are
        // stopped, and earlier manual effects, except any named doubleDrip, drop to layer 0 and
        // are queued for removal. Without this path, earlier manual effects are not disabled here.
        if (reset || effect == EffectType.DoubleDrip)
        {
            controller.stopRunningTimelineEffects();
            controller.stopRunningStudioMasterEffects();
            controller.stopRunningManagedIteratorEffects();

            if (controller.runningManualIterationEffects.size() > 0)
            {
                for (Effect oldEffect : controller.runningManualIterationEffects)
                {
                    if (!oldEffect.getName().equals("doubleDrip")) {
                        oldEffect.setLayer(0);

                        oldEffectsToRemove.add(oldEffect);
                    }
                }
            }
        }

        Entertainment ent = controller.entertainment;

        for (Effect ef : runningEffects)
        {
            ef.enable();
            String efName = ef.getName();


            // Each addition holds the mixer lock only for its own call, so the mixer can run
            // between additions.
            ent.lockMixer();
            ent.addEffect(ef);
            ent.unlockMixer();

        }


        // old effects are disabled shortly after on their own threads
        for (final Effect staleEffect : oldEffectsToRemove)
        {
            String name = staleEffect.getName();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // The new effects are already in the mixer when each old one is disabled
                        // and finished, so old and new overlap for about 10 ms; each stale effect
                        // gets its own thread.
                        Thread.sleep(10);
                    } catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }

                    staleEffect.disable();
                    staleEffect.finish();
                }
            };
            Thread removalThread = new Thread(runnable);
            removalThread.start();
        }

        controller.runningManualIterationEffects = runningEffects;
        controller.lastEffectType = effect;
        // clone makes a new list holding the same HSBColor objects. colorArraysMatch compares
        // elements by identity, so later edits to the caller's list do not change what is
        // compared.
        controller.lastEffectColors = (ArrayList<HSBColor>)colors.clone();
    }


    /**
     * Starts one short-lived effect per call on a fresh layer; these effects are not added to any
     * running list. resetOld stops everything first.
     */
    private void runInstanceEffect(HueEntertainmentController controller, Group reference, EffectType effect, ArrayList<HSBColor> colors, float brightness, boolean resetOld, Area forcedArea)
    {
        Entertainment entertainment = controller.entertainment;
        if (resetOld)
        {
            controller.stopEntertainmentEffects();
        }

         MBLightService ls = application.getLightService();

        if (ls != null) {
            // The channel count is the light count capped at 4, so 7 lights give 4 channels and 3
            // lights give 3.
            int numLights = reference.getLightIds().size();
            int numChannels = numLights;
            if (numChannels > 4) {
                numChannels = 4;
            }

            // Each call puts its effect one layer above the previous one. stopEntertainmentEffects
            // resets the counter to 10, so the next effect after that lands on layer 11.
            controller.visualizerLayer++; // increase layer each time
            int visualizerLayer = controller.visualizerLayer;

            switch (effect) {
                case VisualizerFirework:
                    // Visualizer and SceneMaker types pick a random color from the list. Matrix
                    // types and Cauldron always use the first color and pass -1 where the
                    // visualizer types pass a channel from getRandomDifferentChannel.
                    controller.makeVisualizerFirework(entertainment, colors.get(MBLightService.getRandom(0, colors.size() - 1)), brightness, visualizerLayer, numLights);
                    break;
                case VisualizerSplotch:
                    int channelID = controller.getRandomDifferentChannel(numChannels);
                    controller.makeVisualizerSplotch(entertainment, colors.get(MBLightService.getRandom(0, colors.size() - 1)), brightness, visualizerLayer, numChannels, channelID);
                    break;
                case VisualizerFlash:
                    channelID = controller.getRandomDifferentChannel(numChannels);
                    controller.makeVisualizerFlash(entertainment, colors.get(MBLightService.getRandom(0, colors.size() - 1)), brightness, visualizerLayer, numChannels, channelID);
                    break;
                case VisualizerPulse:
                    channelID = controller.getRandomDifferentChannel(numChannels);
                    controller.makeVisualizerPulse(entertainment, colors.get(MBLightService.getRandom(0, colors.size() - 1)), brightness, visualizerLayer, numChannels, channelID);
                    break;
                case MatrixFirework:
                    controller.makeMatrixFirework(entertainment, colors.get(0), brightness, visualizerLayer, numLights);
                    break;
                case SceneMakerFirework:
                    controller.makeMatrixFirework(entertainment, colors.get(MBLightService.getRandom(0, colors.size() - 1)), brightness, visualizerLayer, numLights);
                    break;
                case MatrixPulse:
                    controller.makeMatrixPulse(entertainment, colors.get(0), brightness, visualizerLayer, numChannels, -1);
                    break;
                case MatrixFlash:
                    controller.makeMatrixFlash(entertainment, colors.get(0), brightness, visualizerLayer, numChannels, -1);
                    break;
                case MatrixSplotch:
                    controller.makeMatrixSplotch(entertainment, colors.get(0), brightness, visualizerLayer, numChannels, -1);
                    break;
                case Cauldron:
                    controller.makeCauldron(entertainment, colors.get(0), brightness, visualizerLayer, numChannels, -1);
                    break;
                // TapFade and TapPulse are sent here by runEntertainmentEffect but have no case,
                // so they only produce this log line.
                default:
                    XLog.tag(TAG).v("Effect code not found.");
                    break;
            }
        }

    }



    /**
     * Three outcomes: return when nothing changed; update the running timeline effects in place
     * when the same type gets new colors, brightness or tempo; or build and start a new timeline
     * when the type changed. runEntertainmentEffect refreshes lastBeatDelay and lastBrightness
     * after this returns.
     */
    private void runTimelineEffect(HueEntertainmentController controller, EffectType effect, ArrayList<HSBColor> colors, float brightness, boolean reset)
    {

        // Tempo comes from a static field on PlayService that every controller shares.
        double bd = PlayService.beatDelay;

        // An identity comparison: only the same HSBColor objects in the same order count as a
        // match.
        boolean colorsMatch = colorArraysMatch(colors, controller.lastEffectColors);
        boolean beatDelayChanged = bd != controller.lastBeatDelay;
        boolean brightnessChanged = brightness != controller.lastBrightness;

        // A single color whose colorKey is 501 marks Circuit as random. That forces the update
        // branch on every call, so a new random color is picked each time.
        boolean colorsAreRandom = ((colors.size() == 1) && (colors.get(0).colorKey == 501));

        // For example, a call with the same type, the same color objects, and unchanged brightness
        // and beat delay returns here without touching the mixer.
        if (!beatDelayChanged && !brightnessChanged && effect == controller.lastEffectType && colorsMatch && !(effect == EffectType.Circuit && colorsAreRandom))
        {
            return;
        }
        else if (effect == controller.lastEffectType && (beatDelayChanged || !colorsMatch || brightnessChanged || (effect == EffectType.Circuit && colorsAreRandom)))
        {
            // Only the types named below are changed in place; VisualizerSwirl, for instance, has
            // no branch and keeps running unchanged.
            if (controller.runningTimelineEffects.size() > 0) {
                for (HueTimelineReferences currentTimelineRef : controller.runningTimelineEffects) {
                    ArrayList<ColorAnimationEffect> timelineAniEffects = currentTimelineRef.getEffects();

                    int numTAEs = timelineAniEffects.size();
                    for (int i = 0; i < numTAEs; i++) {
                        ColorAnimationEffect ae = timelineAniEffects.get(i);
                        if (effect == EffectType.GrooveWave || effect == EffectType.Ascent || effect == EffectType.Impact || effect == EffectType.Vortex) {
                            ColorWaveHueEntEffect hueEff = (ColorWaveHueEntEffect) ae.getDelegate();
                            // These wave delegates receive a copy of the list, whereas the
                            // rotation group below shares the caller's list object.
                            hueEff.colors = new ArrayList<>(colors);
                            hueEff.brightness = brightness;
                        } else if (effect == EffectType.VisualizerWave) {
                            ColorWaveHueEntEffect hueEff = (ColorWaveHueEntEffect) ae.getDelegate();
                            // With master brightness 0.8, the wave runs at 0.2.
                            hueEff.colors = new ArrayList<>(colors);

                            // lower brightness for visualizer
                            hueEff.brightness = 0.25f * brightness;
                        } else if (effect == EffectType.Swirl || effect == EffectType.Rotation || effect == EffectType.Beacon || effect == EffectType.NorthernLights || effect == EffectType.Perlin) {
                            MultiRotationHueEntEffect hueEff = (MultiRotationHueEntEffect) ae.getDelegate();
                            hueEff.colors = colors;
                            hueEff.brightness = brightness;
                        } else if (effect == EffectType.MatrixCycle) {
                            RGBColorDouble color = colors.get(0).getRGBDouble(brightness);

                            // Rebuilds the color animation from the first color and the
                            // matrix-cycle pulse time, and swaps it into the existing effect.
                            RGBTweenAnimation oneAnimation = controller.makeMatrixCycleAnimation(color, PlayService.matrixCyclePulseTimeMs);

                            ae.setColorAnimation(oneAnimation.getR(), oneAnimation.getG(), oneAnimation.getB());

                        } else if (effect == EffectType.Circuit || effect == EffectType.ScatterStrobe) {

                            RGBColorDouble color;
                            HSBColor hsbColor = colors.get(0);
                            // A random color is picked again through the helpers on each update,
                            // then converted at the current brightness.
                            if (hsbColor.random) {
                                HueEntertainmentHelpers.pickNewRandomColors(1);
                                HSBColor hsbRandom = HueEntertainmentHelpers.getRandomColor(0);

                                color = hsbRandom.getRGBDouble(brightness);
                            } else {
                                color = hsbColor.getRGBDouble(brightness);
                            }

                            double animationSpeed = PlayService.matrixCyclePulseTimeMs;
                            // ScatterStrobe uses the scatter-strobe time in place of the pulse
                            // time; Circuit keeps the matrix-cycle time.
                            if(effect == EffectType.ScatterStrobe){
                                animationSpeed =PlayService.scatterStrobeStrobeTimeMs;
                            }

                            RGBTweenAnimation oneAnimation = controller.makeMatrixCycleAnimation(color, animationSpeed);
                            ae.setColorAnimation(oneAnimation.getR(), oneAnimation.getG(), oneAnimation.getB());


                        }
                    }
                }
            }
        } else {

            // Without reset, the new timeline is added alongside whatever is still running.
            if (reset)
            {
                controller.stopEntertainmentEffects();
            }
            HueTimelineReferences newReferences = null;
            // Single-color builders here use colors.get(0). Types with no case leave newReferences
            // null, so nothing is added, but lastEffectType and lastEffectColors are still updated
            // below.
            switch (effect) {
                case Swirl:
                    newReferences = controller.makeSwirl(colors.get(0), brightness);
                    break;
                case Rotation:
                    newReferences = controller.makeRotation(colors, brightness);
                    break;
                case Beacon:
                    newReferences = controller.makeBeacon(colors, brightness);
                    break;
                case NorthernLights:
                    newReferences = controller.makeNorthernLights(colors, brightness);
                    break;
                case Perlin:
                    newReferences = controller.makePerlin(colors, brightness);

                    break;
                case ScatterStrobe:
                    newReferences = controller.makeScatterStrobe(colors.get(0), brightness);
                    break;
                case VisualizerSwirl:
                    newReferences = controller.makeVisualizerSwirl(colors.get(0), brightness);
                    break;
                case Vortex:
                    newReferences = controller.makeVortex(colors, brightness);
                    break;
                case MatrixCycle:
                    newReferences = controller.makeMatrixCycle(colors, brightness, 1);
                    break;
                case Circuit:
                    newReferences = controller.makeCircuit(colors, brightness, 1);
                    break;
                case GrooveWave:
                    newReferences = controller.makeGrooveWave(colors, brightness);
                    break;
                case Impact:
                    newReferences = controller.makeImpact(colors, brightness);

                    break;
                case Ascent:
                    newReferences = controller.makeAscent(colors, brightness);

                    break;
                case VisualizerWave:
                    newReferences = controller.makeVisualizerWave(colors, brightness);

                    break;
                default:
                    XLog.tag(TAG).v("Effect code not found.");
                    break;
            }


            Entertainment ent = controller.entertainment;

            if (newReferences != null) {
                String name = newReferences.getScript().getName();
                // The script is added under the mixer lock, then its timeline is started and
                // tracked so later updates and stopRunningTimelineEffects can find it.
                ent.lockMixer();
                ent.addLightScript(newReferences.getScript());
                ent.unlockMixer();


                newReferences.getTimeline().start();

                controller.runningTimelineEffects.add(newReferences);
            }

            controller.lastEffectType = effect;
            controller.lastEffectColors = (ArrayList<HSBColor>)colors.clone();
        }

    }


    /**
     * Iterator-managed effects share one running multi-iteration timeline, which is advanced with
     * each new effect type and color list.
     */
    private void runManagedIteratorEffect(HueEntertainmentController controller, EffectType effect, ArrayList<HSBColor> colors, float brightness, boolean reset)
    {
        // Whether the previous type belongs to this family decides between advancing the existing
        // timeline and building a new one.
        boolean currentIterator = HueEntertainmentHelpers.isIteratorManagedEffect(controller.lastEffectType);

        // Any running manual or studio effect, or timeline effects left by a different family,
        // stops everything first.
        if ((!currentIterator && controller.runningTimelineEffects.size() > 0) || controller.runningManualIterationEffects.size() > 0 || controller.runningStudioMasterEffects.size() > 0)
        {
            controller.stopEntertainmentEffects();
        }

        // If the last type was iterator-managed but nothing is tracked, a new timeline is built
        // instead.
        if (currentIterator && (controller.runningManagedIteratorEffects.size() > 0)) {

            for (HueTimelineReferences currentTimelineRef : controller.runningManagedIteratorEffects) {
                ArrayList<ColorAnimationEffect> timelineAniEffects = currentTimelineRef.getEffects();

                int numTAEs = timelineAniEffects.size();
                for (int i = 0; i < numTAEs; i++) {
                    ColorAnimationEffect ae = timelineAniEffects.get(i);
                    MultiIterationHueEntEffect hueEff = (MultiIterationHueEntEffect) ae.getDelegate();
                    if (hueEff.getTypeName().equals("MultiIterationHueEntEffect")) {
                        hueEff.performIteration(effect, colors);
                    }
                }
            }
        } else {
            // lastEffectType is written only when a new timeline is built. In the advancing branch
            // it keeps the earlier iterator-managed type, which still marks the family.
            HueTimelineReferences newReferences = controller.makeMultiIteration(effect, colors);

            controller.lastEffectType = effect;

            Entertainment ent = controller.entertainment;

            String name = newReferences.getScript().getName();
            ent.lockMixer();
            ent.addLightScript(newReferences.getScript());
            ent.unlockMixer();

            newReferences.getTimeline().start();

            controller.runningManagedIteratorEffects.add(newReferences);
        }
    }



    /**
     * True for the C, N and 5x studio pulse types and for FadeToBaseline, false for every other
     * type.
     */
    private boolean isStudioEffect(EffectType effect)
    {
        boolean result = false;

        switch (effect) {
            case StudioC1:
            case StudioC2:
            case StudioC3:
            case StudioC4:
            case StudioC5:

            case StudioN1:
            case StudioN2:
            case StudioN3:
            case StudioN4:
            case StudioN5:

            case Studio5x1:
            case Studio5x2:
            case Studio5x3:
            case Studio5x4:
            case Studio5x5:

            case FadeToBaseline:

                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * All studio types share one master timeline. Once it is running, each later studio type acts
     * as a command to its delegates; otherwise a new master effect is built from the first color,
     * with this type as its starting effect.
     */
    private void runStudioInstanceEffect(HueEntertainmentController controller, EffectType effectOne, ArrayList<HSBColor> colors, float brightness, boolean reset, Area forcedArea)
    {
        // Both conditions are needed: if the master was marked but nothing is tracked, the call
        // builds a new one.
        if (controller.lastEffectType == EffectType.StudioMaster && (controller.runningStudioMasterEffects.size() > 0)) {
            for (HueTimelineReferences currentTimelineRef : controller.runningStudioMasterEffects) {
                ArrayList<ColorAnimationEffect> timelineAniEffects = currentTimelineRef.getEffects();

                for (int i = 0; i < timelineAniEffects.size(); i++)
                {
                    ColorAnimationEffect ae = timelineAniEffects.get(i);

                    StudioMasterHueEntEffect hueEff = (StudioMasterHueEntEffect) ae.getDelegate();

                    switch (effectOne) {
                        case FadeToBaseline:
                            HSBColor color = colors.get(0);
                            hueEff.performFadeToBaseline(color,brightness);
                            break;
                        case ToggleDirection:
                            hueEff.toggleDirection();
                            break;
                        case ComboBreak:
                            hueEff.comboBroken();
                            break;
                        case SetPulserBaselineColor:
                            HSBColor newColor = colors.get(0);

                            hueEff.baselinePulserLights(newColor);
                            break;
                        case StudioSwirl:
                            hueEff.performSwirl(colors.get(0));
                            break;
                        case StudioWave:
                            hueEff.performWave(colors.get(0),0.0d,4.0d);
                            break;
                        case StudioFireworks:
                            hueEff.performFireworks(colors.get(0));
                            break;
                        case StudioFlashes:
                            hueEff.performFlashes(colors.get(0));
                            break;
                        case StudioStop:
                            hueEff.performStop();
                            break;
                        // Pulse types, Inactive and StudioMaster fall through to a single pulse,
                        // limited to forcedArea when one is given. Every command here uses only
                        // the first color.
                        default:
                            hueEff.performSinglePulseEffect(effectOne,colors.get(0),forcedArea);

                    }
                }
            }
        } else {
            // A null result adds nothing, yet lastEffectType still becomes StudioMaster; the size
            // check above then sends the next call back here.
            HueTimelineReferences newReferences = controller.makeStudioMasterEffect(colors.get(0),brightness,0.0f,3.0f, effectOne, forcedArea);

            Entertainment ent = controller.entertainment;

            if (newReferences != null) {
                String name = newReferences.getScript().getName();
                ent.lockMixer();
                ent.addLightScript(newReferences.getScript());
                ent.unlockMixer();


                newReferences.getTimeline().start();

                controller.runningStudioMasterEffects.add(newReferences);
            }

            // Recorded as StudioMaster whatever effectOne was, so the next studio call goes to the
            // command branch.
            controller.lastEffectType = EffectType.StudioMaster;
            controller.lastEffectColors = (ArrayList<HSBColor>)colors.clone();

        }

    }


    /**
     * Stops the effects of every registered session but leaves the sessions streaming, unlike
     * shutdownEntertainment, which ends them.
     */
    public synchronized void stopAllEntertainmentEffects()
    {
        Collection<HueEntertainmentController> ents = startedEntertainments.values();
        for (HueEntertainmentController hec : ents)
        {
            hec.stopEntertainmentEffects();

            // The multiSolid effect has to be removed separately
            Effect multiSolidFX = hec.entertainment.getEffectByName("multiSolid");
            // A null lookup skips the extra removal step.
            if (multiSolidFX != null)
            {
                XLog.tag(TAG).v("Doing special multisolid delete.");
                multiSolidFX.disable();
                multiSolidFX.finish();
            }
        }


    }


    /**
     * Sends one effect to the handler for its family, then records beat delay and brightness for
     * change detection in runTimelineEffect. Stop is handled even with no colors; otherwise a null
     * or empty color list returns before dispatch and before anything is recorded.
     */
    private void runEntertainmentEffect(HueEntertainmentController controller, Group reference, EffectType effect, ArrayList<HSBColor> colors, float brightness, boolean reset, Area forcedArea)
    {
        if (effect == EffectType.Stop)
        {
            stopEntertainmentEffects(controller);
            return;
        }

        if ((colors == null) || (colors.size() == 0))
        {
            return;
        }

        switch (effect) {

            case StrobeCycle:
            case FadeCycle:
            case FillCycle:
            case QuickFlash:
            case GrowCycle:
            case SoftStrobe:
            case Split:
            case DoubleFill:
            case Flip:
            case Blur:
            case CrossFade:
            case Drip:
            case Glow:
            case VisualizerSolid:
            case America:
            case FrontBack:
            case TriPulse:
            case DoubleWave:
            case BigRoomWave:
            case Swagger:
            case BeatPulse1:
            case BeatPulse4:
            case Sketch:
            case DoSiDo:
            case DoubleDrip:
            case Trance:
            case RotatingHalfs:
            case TwoCorners:
            case Tap:
                runManualIterationEffect(controller, effect, colors, brightness, reset,forcedArea);
                break;


            case MatrixSolid:

                // Compares by identity with the object returned by HSBColor.getHsbOff(). Passing
                // that exact object as the first color clears all effects instead of drawing a
                // solid.
                if (colors.get(0) != HSBColor.getHsbOff()) {
                    runManualIterationEffect(controller, effect, colors, brightness, reset,forcedArea);
                } else {
                    stopEntertainmentEffects(controller);
                }
                break;

            case VisualizerFirework:
            case VisualizerSplotch:
            case VisualizerFlash:
            case VisualizerPulse:
            case MatrixFirework:
            case SceneMakerFirework:
            case MatrixPulse:
            case MatrixFlash:
            case MatrixSplotch:
            case Cauldron:
            case TapFade:
            case TapPulse:
                runInstanceEffect(controller, reference, effect, colors, brightness, reset,forcedArea);
                break;

            case Swirl:
            case Rotation:
            case Beacon:
            case NorthernLights:
            case Perlin:

            case ScatterStrobe:

            case VisualizerSwirl:

            case Vortex:

            case MatrixCycle:
            case Circuit:

            case GrooveWave:
            case Impact:
            case Ascent:

            case VisualizerWave:
                runTimelineEffect(controller, effect, colors, brightness,reset);

                break;


            case StudioC1:
            case StudioC2:
            case StudioC3:
            case StudioC4:
            case StudioC5:

            case StudioN1:
            case StudioN2:
            case StudioN3:
            case StudioN4:
            case StudioN5:

            case Studio5x1:
            case Studio5x2:
            case Studio5x3:
            case Studio5x4:
            case Studio5x5:

            case FadeToBaseline:

            case ToggleDirection:
            case ComboBreak:
            case SetPulserBaselineColor:

            case StudioSwirl:
            case StudioWave:
            case StudioFireworks:
            case StudioFlashes:
            case StudioStop:

            case Inactive:
            case StudioMaster:
                runStudioInstanceEffect(controller, effect, colors, brightness, reset, forcedArea);
                break;

            case PaletteFill:
            case PaletteStrobe:
            case PaletteTrail:

            case BLFadeCycle:
            case BLGrowCycle:
            case BLScatterFade:
            case BLScatterGrow:
            case BLScatterStrobe:
            case BLStrobeCycle:
            case ScatterFade:
            case ScatterFill:
            case ScatterGrow:
            case DAndBStrobe:
            case HouseStrobe:
            case TechnoStrobe:
            case DubstepStrobe:
            case ElectroStrobe:
            case TrueStrobe:
            case PaletteTrueStrobe:
            case PaletteDrip:
            case PaletteGlow:
            case PaletteFlare:
            case DoubleScatterStrobe:
            case ThreeStageStrobe:
            case ThreeStageFade:
            case FiveStageStrobe:
            case FiveStageFade:
            case ThreeStageFlare:
            case ThreeStageGlow:
            case ThreeStageFill:
            case FiveStageFlare:
            case FiveStageGlow:
            case FiveStageFill:
            case PalettePartyStrobe:
            case DoubleStrobeCycle:
            case PaletteSplit:
            case ThreeStageStrobeMod:
            case ThreeStageFlareMod:
            case ThreeStageFadeMod:
            case DoubleFillStrobe:
            case SMStudioN1Pulse:
            case SMStudioN2Pulse:
            case SMStudioN3Pulse:
            case SMStudioN4Pulse:
            case SMStudioN5Pulse:
            case SMStudioN2PulseMulti:
            case SMStudioN3PulseMulti:
            case SMStudioN4PulseMulti:
            case SMStudioN5PulseMulti:
            case SMStudioN1Fill:
            case SMStudioN2Fill:
            case SMStudioN3Fill:
            case SMStudioN4Fill:
            case SMStudioN5Fill:
            case Popcorn:
            case ThreeStrobeAndFade:
            case FlareAndBreak:
            case BrtSinStrobe:
            case BrtSinScatter:
                // Always passes true for reset, whatever the caller asked for.
                runManagedIteratorEffect(controller, effect, colors, brightness, true);
                break;

            // These two are accepted but do nothing, though beat delay and brightness are still
            // recorded below.
            case PartyStrobe:
            case Fireworks:
                break;

            case Stop:
            // Initialize ends here without recording beat delay or brightness.
            case Initialize:
                return;

            // Unsupported types are logged as errors, and beat delay and brightness are still
            // recorded.
            default:
                XLog.tag(TAG).e("Error: Unsupported effect attempted: " + effect.toString());
                break;
        }

        // Stored per controller, so the next runTimelineEffect call can tell whether tempo or
        // brightness changed.
        controller.lastBeatDelay = PlayService.beatDelay;
        controller.lastBrightness = brightness;
    }

    /**
     * Besides stopping effects, clears lastEffectColors so the next timeline effect cannot match,
     * since colors reaching it are never empty. It also resets the layer counter to 10.
     */
    private void stopEntertainmentEffects(HueEntertainmentController controller)
    {
        controller.stopEntertainmentEffects();
        controller.lastEffectColors = new ArrayList<>();
        controller.visualizerLayer = 10;

    }

    /**
     * Needs equal sizes and the same object at every index. Two empty lists match, and a size
     * difference returns false before any element is read.
     */
    public boolean colorArraysMatch(ArrayList<HSBColor> one, ArrayList<HSBColor> two)
    {
        boolean lengthMatch = one.size() == two.size();

        if (!lengthMatch)
        {
            return false;
        }

        int colorCount = one.size();

        for (int i = 0; i < colorCount; i++)
        {
            // != checks object identity, not color values, so two separate HSBColor objects with
            // equal values count as different.
            if (one.get(i) != two.get(i))
            {
                return false;
            }
        }

        return true;
    }
}
