/*
 * Bound Android service that owns the app's Hue, LIFX and Nanoleaf connections and turns color,
 * off, split-color and swirl requests into calls on each platform's controller, with LIFX and
 * Nanoleaf work started on new threads. It keeps lazily rebuilt caches of all lights,
 * entertainment groups and Nanoleaf controllers. A dirty flag per cache forces a rebuild, and the
 * selected flags on the cached objects are set from selection lists stored in
 * LightDJSharedPreferences. The selection getters return items in saved order, optionally followed
 * by the unselected ones, and some of them send local light-count broadcasts as they go.
 * createLightConfigDatabase turns those lists into the adapter items in mItems, and the update and
 * swap methods write the user's edits back to the preferences.
 */
package com.lannonia.lightdj;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.config.lightconfig.model.BulbItem;
import com.lannonia.lightdj.config.lightconfig.model.HeaderItem;
import com.lannonia.lightdj.config.lightconfig.model.HueEntActiveItem;
import com.lannonia.lightdj.config.lightconfig.model.HueEntertainmentAreaItem;
import com.lannonia.lightdj.config.lightconfig.model.NanoleafItem;
import com.lannonia.lightdj.nanoleaf.NanoleafConnection;
import com.lannonia.lightdj.nanoleaf.NanoleafConnectionManager;
import com.lannonia.lightdj.nanoleaf.NanoleafController;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import wo.lf.lifx.api.Light;
import wo.lf.lifx.domain.HSBK;
import wo.lf.lifx.domain.PowerState;

import static com.lannonia.lightdj.LightType.HUE;
import static com.lannonia.lightdj.LightType.LIFX;

/**
 * Each NanoleafConnectionManager this class creates gets the service as its connectedListener, so
 * discovery and connection callbacks arrive in onNanoleafFound and onNanoleafConnected.
 */
public class MBLightService extends Service implements NanoleafConnectionManager.NanoleafConnectedListener {

    private static final String TAG = "MBLightService";
    
    /**
     * Fixed color temperature placed in every HSBK that determineAssignedLIFXColor builds.
     */
    private static final short LIFX_COLOR_KELVIN = (short) 5000;

    // Binder given to clients
    private IBinder binder = new LightBinder();

    /**
     * Created in onCreate and again lazily by getHueController; several methods such as
     * isHueConnected read the field directly instead of going through the getter.
     */
    private PhilipsHueController hueController;
    /**
     * Replaced wholesale by restartNanoleafConnections; most Nanoleaf pass-through methods skip
     * their work while it is null, while getNanoleafConnectionManager creates one on demand.
     */
    private NanoleafConnectionManager nanoleafConnectionManager;
    /**
     * Candidate hues for selectNewColor, picked by index, so the range given to getRandom follows
     * the array length automatically.
     */
    public static final int[] randomColorSet = new int[]{0, 36, 60, 120, 195, 250, 280, 325};
    /**
     * Static, so one generator serves getRandom for every caller.
     */
    private static Random rand = new Random();
    /**
     * Set on the first addLIFXBulb call and not cleared anywhere in this class; isLIFXConnected
     * also requires a non-empty lifxBulbs.
     */
    private boolean lifxConnected = false;
    /**
     * Kept free of duplicates by addLIFXBulb; every light-cache rebuild wraps each entry in a
     * fresh MBLight.
     */
    private ArrayList<Light> lifxBulbs = new ArrayList<>();

    //Controls when the cached lists are reloaded when getSortedLightArray, getSelectedEntGroups or getSelectedNanoleafs is called.
    private boolean lightsChanged = false, groupsChanged = false, nanoleafsChanged = false;

    //Caching for list-generation
    private ArrayList<MBLight> allLightsList;
    /**
     * Cache behind getCachedEntGroupsList, rebuilt when null or when groupsChanged is set.
     */
    private ArrayList<MBLightGroup> allEntGroupsList;
    /**
     * Cache behind getCachedNanoleafsList; after a rebuild it is the manager's own
     * nanoleafControllers list, not a copy.
     */
    private ArrayList<NanoleafController> allNanoleafsList;

    /**
     * Last hue returned by selectNewColor; because it starts at 0, the first non-random pick can
     * never be hue 0.
     */
    private int lastRandomColor = 0;

    /**
     * Assigned in onCreate; methods that use application or prefs assume onCreate has already run.
     */
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    /**
     * Flat item list built by createLightConfigDatabase. Header items are only referenced by the
     * items, not stored here, and the updateSaved methods read selection state back out of this
     * list.
     */
    private List<AbstractFlexibleItem> mItems = new ArrayList<>();
    /**
     * Flips to true on the first addLIFXBulb call, so that call's first-bulb block runs only once.
     */
    public boolean addLIFXConnectionItem = false;

    //For Firebase event reporting.
    private int hueCountForFirebaseEvent = 0;
    /**
     * These four counters hold the results of the most recent
     * getHardwareStringAndSetLightCountStrings call and stay 0 until it runs.
     */
    private int hueEntCountForFirebaseEvent = 0;
    private int lifxCountForFirebaseEvent = 0;
    private int nanoleafCountForFirebaseEvent = 0;

    /**
     * Keyed by Nanoleaf MAC address; records which panels already ran their connect animation
     * during this service instance's lifetime.
     */
    private HashMap<String,Boolean> animationPlayed = new HashMap<>();

    //Light Config Strings
    private String subtitle = "Press to pulse light";
    /**
     * Display strings applied by the item factory methods near the end of the class.
     */
    private String subtitleGroup = "Press to pulse group";
    private String titleEntActive = "Hue Entertainment Active";
    private String subtitleEntActive = "Press here to deactivate Hue Entertainment.";
    private String subtitleNanoleaf = "Press to pulse light";

    /**
     * Local binder: a client in the same process casts the IBinder from onBind to this class and
     * calls getService to reach the instance directly.
     */
    public class LightBinder extends Binder {
        MBLightService getService() {
            // Return this service instance so clients can call public methods
            return MBLightService.this;
        }
    }
    
    /**
     * Order matters: application and prefs are used by nearly every other method, so they are set
     * first. The Nanoleaf manager is rebuilt before its status is checked, and a connection
     * broadcast goes out only if it already reports a connection.
     */
    @Override
    public void onCreate () {
        super.onCreate();
        
        XLog.tag(TAG).d("onCreate");

        application = (LightDJApplication) getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(getApplicationContext());
        // permitAll lifts every StrictMode thread check for the thread running onCreate, which for
        // a service is the main thread, so blocking calls made there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        hueController = new PhilipsHueController(getApplicationContext());
        // Starts the LIFX service, passing this instance.
        LifxServiceKt.startService(this);
        restartNanoleafConnections();
        if(verifyNanoleafConnectionStatus()) {
            broadcastConnectionUpdated();
        }
    }

    /**
     * Recreates the Hue controller if it is null, so callers using this getter always get a
     * non-null controller.
     */
    public PhilipsHueController getHueController() {
        if (hueController == null) {
            hueController = new PhilipsHueController(getApplicationContext());
        }
        return hueController;
    }

    /**
     * Unlike isNanoleafConnected, this never creates a manager; with none it reports false.
     */
    private Boolean verifyNanoleafConnectionStatus() {
        if (nanoleafConnectionManager != null) {
            return nanoleafConnectionManager.verifyNanoleafConnected();
        }
        return false;
    }

    /**
     * Only marks the light cache stale; the rebuild happens on the next getCachedAllLightsArray
     * call, for example from getSortedLightArray.
     */
    public void notifyLightsChanged () {
        this.lightsChanged = true;
    }

    /**
     * Only marks the group cache stale; getCachedEntGroupsList rebuilds on its next call.
     */
    public void notifyGroupsChanged () {
        this.groupsChanged = true;
    }

    /**
     * Called when connecting to a new LIFX gateway to update
     * the list of LIFX bulbs this service keeps track of.
     * @param b - The LIFX bulb to be added to the 'lifxBulbs' list.
     */
    public void addLIFXBulb (Light b) {
        // Duplicates are detected by comparing the ids of bulbs already tracked; a duplicate only
        // logs.
        boolean found = false;

        //First check to see if the bulb hasn't already been added
        for (Light lifxLight : lifxBulbs) {
            if (lifxLight.getId() == b.getId()) {
                found = true;
                break;
            }
        }
        if (!found) {
            lifxBulbs.add(b);
            lightsChanged = true; //Call getSortedLightArray to get a reference to this bulb.
            // A new bulb also invalidates the light cache and sends the bulbs-connected broadcast,
            // while the connection-status broadcast below goes out on every call, duplicate or
            // not.
            broadcastBulbsConnected();
            application.reportLIFXUser();
            XLog.tag(TAG).i("Adding LIFX bulb: " + b.getId());
        } else {
            XLog.tag(TAG).i("LIFX Bulb already added.");
        }

        broadcastConnectionUpdated();

        // Runs on the first call only, because addLIFXConnectionItem is not reset in this class;
        // for a new first bulb, broadcastBulbsConnected therefore fires twice.
        if (!addLIFXConnectionItem) {
            XLog.tag(TAG).d("LIFX Gateway found");

            //First LIFX bulb
            lifxConnected = true;
            broadcastBulbsConnected();
            addLIFXConnectionItem = true;
        }
    }

    /**
     * Returns TRUE if the user is connected to the Hue bridge,
     * a LIFX gateway or a Nanoleaf.
     */
    public boolean isConnected () {
        // Evaluation stops at the first true, so isNanoleafConnected, which can create a Nanoleaf
        // manager, runs only when neither Hue nor LIFX is connected.
        return isHueConnected() || isLIFXConnected() || isNanoleafConnected();
    }

    /**
     * Goes through getNanoleafConnectionManager, so calling it creates and starts pairing on a
     * manager if none exists.
     */
    public boolean isNanoleafConnected() {
        NanoleafConnectionManager nlcm = getNanoleafConnectionManager();
        return nlcm.verifyNanoleafConnected();
    }

    /**
     * The flag alone is not enough: the list size confirms that at least one bulb is still
     * tracked.
     */
    public boolean isLIFXConnected() {
        return lifxConnected && lifxBulbs.size() > 0;
    }


    public boolean isHueConnected () {
        return hueController.verifyHueConnected();
    }

    /**
     * Reports false while no Hue controller exists.
     */
    public boolean isHueEntertainmentStarted() {
        if(hueController != null) return hueController.isHueEntertainmentStarted();
        return false;
    }

    /**
     * True only when LIFX is connected, at least one light is selected and every selected light is
     * LIFX; getSortedLightArray(false) returns only selected lights, so unselected ones are
     * ignored. Example: two selected LIFX bulbs and one selected Hue light give 2 of 3, so false.
     */
    public boolean isLIFXOnly() {
        if (isLIFXConnected()) {
            ArrayList<MBLight> sortedLightArray = getSortedLightArray(false);
            int totalLightsCount = sortedLightArray.size(), lifxCount = 0;
            if (totalLightsCount > 0) {
                for (MBLight light : sortedLightArray) {
                    if (light.getType() == LIFX) lifxCount++;
                }

                if (lifxCount == totalLightsCount) return true;
            }
        }
        return false;
    }

    /**
     * Counts the selected hardware, stores the counts in the four counter fields and returns
     * platform names comma-joined in the fixed order hue, hueEntertainment, lifx, nanoleaf.
     * Example: 2 Hue lights, no groups, 1 LIFX bulb and 1 Nanoleaf give counts 2, 0, 1, 1 and the
     * string "hue,lifx,nanoleaf"; with nothing selected the result is an empty string.
     */
    public String getHardwareStringAndSetLightCountStrings() {
        ArrayList<MBLight> sortedLightList = getSortedLightArray(false);
        ArrayList<MBLightGroup> entGroupList = getSelectedEntGroups(false);
        ArrayList<NanoleafController> nanoleafList = getSelectedNanoleafs(false);
        String eventName = "";

        int hueCount = 0, hueEntCount = 0, lifxCount = 0, nanoleafCount = 0;

        // Any light that is not LIFX is counted as Hue.
        for (MBLight light: sortedLightList) {
            if (light.getType() == LIFX) {
                lifxCount++;
            } else{
                hueCount++;
            }
        }

        // Entertainment counts are member lights, not groups: two areas of 3 and 5 lights give 8.
        for (MBLightGroup group: entGroupList) {
            hueEntCount = hueEntCount + group.getGroupSize();
        }

        nanoleafCount = nanoleafList.size();

        hueCountForFirebaseEvent = hueCount;
        hueEntCountForFirebaseEvent = hueEntCount;
        lifxCountForFirebaseEvent = lifxCount;
        nanoleafCountForFirebaseEvent = nanoleafCount;

        if (hueCountForFirebaseEvent > 0) eventName = eventName + "hue";
        if (hueEntCountForFirebaseEvent > 0) {
            // A comma is added only after an earlier name, so the result never starts with one.
            if (!eventName.isEmpty()) eventName = eventName + ",";
            eventName = eventName + "hueEntertainment";
        }
        if (lifxCountForFirebaseEvent > 0) {
            if (!eventName.isEmpty()) eventName = eventName + ",";
            eventName = eventName + "lifx";
        }

        if (nanoleafCountForFirebaseEvent > 0) {
            if (!eventName.isEmpty()) eventName = eventName + ",";
            eventName = eventName + "nanoleaf";
        }

        return eventName;
    }

    public int getHueCountForFirebaseEvent() {
        return hueCountForFirebaseEvent;
    }

    public int getLifxCountForFirebaseEvent() {
        return lifxCountForFirebaseEvent;
    }

    public int getHueEntCountForFirebaseEvent() {
        return hueEntCountForFirebaseEvent;
    }

    public int getNanoleafCountForFirebaseEvent() {
        return nanoleafCountForFirebaseEvent;
    }

    /**
     * True when a Nanoleaf connection exists and no ordinary lights or entertainment groups are
     * selected; whether any Nanoleaf is selected is not checked.
     */
    public boolean isNanoleafOnly() {
        if (isNanoleafConnected()) {
            ArrayList<MBLight> sortedLightArray = getSortedLightArray(false);
            ArrayList<MBLightGroup> entGroupsArray = getSelectedEntGroups(false);
            int lightCount = sortedLightArray.size();
            if (lightCount == 0 && entGroupsArray.size() == 0 ) return true;
        }
        return false;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this app's
     * process see it.
     */
    public void broadcastBulbsConnected () {
        Intent intent = new Intent(getApplicationContext().getString(R.string.lightconfigupdated));
        intent.putExtra(getApplicationContext().getString(R.string.includesbulbs), true); //For easy detection of LIFX bulbs being found
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Carries no extras; receivers have to query the service for the actual connection state.
     */
    public void broadcastConnectionUpdated () {
        Intent intent = new Intent(getString(R.string.connectionstatus));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void broadcastHueFirmwareExpired () {
        Intent intent = new Intent(getString(R.string.huefirmwarewarning));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }



    /**
     * Read from prefs on every call, so a stored change takes effect on the next color
     * computation.
     */
    public float getMasterBrightness () {
        return prefs.getMasterBrightness();
    }
    
    /**
     * Decides by the effect's platform string, matched exactly against five fixed combinations
     * plus "All"; any other string, and any effect of Unknown type, is refused. Plain selected Hue
     * lights satisfy only "All", and "LIFX" needs every selected light to be LIFX. Example: an
     * effect for "Hue Entertainment,Nanoleaf" with one selected Nanoleaf and no groups is
     * playable.
     */
    public boolean canPlayEffect(Effect ef) {

        if(ef.getType() == EffectType.Unknown) return false;

        switch(ef.getPlatform()) {
            case "All":
                return true;
            case "Hue Entertainment,Nanoleaf,LIFX":
                // Each getSelected call rebuilds a selected list, and the entertainment one can
                // send a light-count broadcast, so this check has side effects.
                if (getSelectedNanoleafs(false).size() > 0 || getSelectedEntGroups(false).size() > 0 || isLIFXOnly())
                    return true;
                break;
            case "Hue Entertainment,Nanoleaf":
                if (getSelectedNanoleafs(false).size() > 0 || getSelectedEntGroups(false).size() > 0)
                    return true;
                break;
            case "Hue Entertainment":
                if (getSelectedEntGroups(false).size() > 0)
                    return true;
                break;
            case "Nanoleaf":
                if (getSelectedNanoleafs(false).size() > 0)
                    return true;
                break;
            case "LIFX":
                if (isLIFXOnly())
                    return true;
                break;
            default:
                return false;
        }
        return false;

    }

    /**
     * Playable as soon as one effect is; a playlist with no effects returns false.
     */
    public boolean canPlayPlaylist(SMPlaylist playlist) {
        for(Effect ef : playlist.getEffects()){
            if (canPlayEffect(ef)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one playlist has a playable effect; an empty list gives false.
     */
    public boolean canPlayPlaylists(ArrayList<SMPlaylist> playlists) {
        for (SMPlaylist playlist : playlists) {
            if (canPlayPlaylist(playlist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the playable effects in their original order in a new list and leaves inEffects
     * untouched.
     */
    public ArrayList<Effect> filterEffectsForHardware(ArrayList<Effect> inEffects) {
        ArrayList<Effect> ef = new ArrayList<>();

        for (Effect effect : inEffects) {
            if (canPlayEffect(effect)) {
                ef.add(effect);
            }
        }

        return ef;
    }

    /**
     * Builds fresh entries: Hue lights first, then one new MBLight per tracked LIFX bulb, each
     * marked selected if the saved light list contains it.
     */
    private ArrayList<MBLight> getAllLightsArray () {
        ArrayList<MBLight> lights = new ArrayList<>();
        if (isHueConnected()) lights.addAll(hueController.getAllManagedLights());
        if (isLIFXConnected()) {
            for(Light lifxBulb : lifxBulbs) {
                MBLight light = new MBLight(lifxBulb);
                lights.add(light);
            }
        }
        for (MBLight light : lights) {
            checkListForLightEnabled(light);
        }
        return lights;
    }

    /**
     * Only ever sets the flag to true; clearing is done by getSortedLightArray(true),
     * clearSavedLightArray and setLightSelected.
     */
    private void checkListForLightEnabled(MBLight light) {
        ArrayList<CheckedLightListInfo> lightList = prefs.getSavedLightList();
        for (CheckedLightListInfo info : lightList) {
            if (infoMatchesLight(info, light)) {
                light.setSelected(true);
            }
        }
    }

    /**
     * @return Number of LIFX bulbs tracked.
     */
    public int getLIFXBulbCount() {
        return lifxBulbs.size();
    }

    /**
     * Rebuilds when never built or when lightsChanged is set, clearing the flag first. Callers
     * share the returned objects and change their selected flags in place.
     */
    private ArrayList<MBLight> getCachedAllLightsArray () {
        if (allLightsList == null || lightsChanged) {
            lightsChanged = false;
            allLightsList = getAllLightsArray();
        }
        return allLightsList;
    }

    
    
    /**
     * Result order follows the saved light list, not discovery order: each saved entry adds the
     * first cached light that matches it, and saved entries with no connected light are skipped,
     * while a saved entry listed twice adds its light twice. With shouldReturnDisabledLights,
     * every remaining cached light is appended and marked unselected. Example: saved [B, A] and
     * cached [A, B, C] give [B, A], or [B, A, C] with C deselected.
     */
    public ArrayList<MBLight> getSortedLightArray (boolean shouldReturnDisabledLights) {
        
        ArrayList<MBLight> unsortedLights = getCachedAllLightsArray();
        ArrayList<CheckedLightListInfo> savedLightList = prefs.getSavedLightList();
        boolean containsHue = false, containsLIFX = false;
        ArrayList<MBLight> sortedLights = new ArrayList<>();
        
        if (savedLightList.size() > 0) {

            for (int i = 0; i < savedLightList.size(); i++) {
                CheckedLightListInfo li = savedLightList.get(i);

                for (int j = 0; j < unsortedLights.size(); j++) {
                    MBLight bulb = unsortedLights.get(j);

                    if (infoMatchesLight(li, bulb)) {
                        bulb.setSelected(true);
                        sortedLights.add(bulb);
                        if (bulb.getType() == HUE) {
                            containsHue = true;
                        } else {
                            containsLIFX = true;
                        }
                        break;
                    }
                }
            }
        }

        // result means LIFX-only among the selected lights: some non-Hue light matched and no Hue
        // light did.
        boolean result = false;
        if (containsLIFX && !containsHue) result = true;

        int lightCt = sortedLights.size();
        // A light-count broadcast goes out on every call that has selected lights; with none, it
        // goes out only when entertainment groups are selected, and getSelectedEntGroups sends its
        // own broadcast as well.
        if (lightCt == 0) {
            ArrayList<MBLightGroup> entGroups = getSelectedEntGroups(false);
            if (entGroups.size() > 0) {
                broadcastLightStatus(lightCt, result, true);
            }
        } else {
            broadcastLightStatus(lightCt, result,false);
        }

        if (shouldReturnDisabledLights) {
            for (int i = 0; i < unsortedLights.size(); i++) {
                MBLight light = unsortedLights.get(i);
                // contains relies on MBLight equality; lights already placed keep their selected
                // flag.
                if (!sortedLights.contains(light)) {
                    light.setSelected(false);
                    sortedLights.add(light);
                }
            }
        }
        return sortedLights;
    }

    /**
     * Persists the selection in the order BulbItems appear in mItems, which is how a reordered
     * list is saved. Unselected lights are dropped, and each entry stores the four fields that
     * infoMatchesLight later compares.
     */
    public void updateSavedLightArray () {
        ArrayList<CheckedLightListInfo> lightList = new ArrayList<>();

        for (int i = 0; i < mItems.size(); i++) {
            AbstractFlexibleItem abstractItem = mItems.get(i);
            if (abstractItem instanceof BulbItem) {
                MBLight light = ((BulbItem)abstractItem).getLight();
                if (light.isSelected()) {
                    CheckedLightListInfo li = new CheckedLightListInfo();
                    li.setName(light.getName());
                    li.setBridgeId(light.getBridgeId());
                    li.setUUID(light.getUuid());
                    li.setType(light.getType().toString());

                    lightList.add(li);
                }
            }
        }
        prefs.saveLightList(lightList);
    }

    /**
     * Clears only the in-memory flags of the cached lights; the list stored in prefs is not
     * changed here.
     */
    public void clearSavedLightArray() {
        ArrayList<MBLight> lights = getCachedAllLightsArray();
        for (MBLight light : lights) {
            light.setSelected(false);
        }
    }

    /**
     * All four fields must be equal, so a light whose name changes on its bridge no longer matches
     * its saved entry.
     */
    private boolean infoMatchesLight(CheckedLightListInfo li, MBLight light) {
        return li.getName().equals(light.getName()) && li.getBridgeId().equals(light.getBridgeId())
                && li.getUUID().equals(light.getUuid()) && li.getType().equals(light.getTypeString());
    }
    
    
    
    /**
     * Entertainment groups come only from the Hue controller, so without a Hue connection the list
     * is empty.
     */
    private ArrayList<MBLightGroup> getAllEntGroupsArray () {
        ArrayList<MBLightGroup> groups = new ArrayList<>();
        if (isHueConnected()) groups.addAll(hueController.getAllManagedEntertainmentGroups());
        for (MBLightGroup group : groups) {
            checkListForGroupEnabled(group);
        }
        return groups;
    }

    /**
     * Same cache rule as the light cache, driven by groupsChanged.
     */
    private ArrayList<MBLightGroup> getCachedEntGroupsList () {
        if (allEntGroupsList == null || groupsChanged) {
            groupsChanged = false;
            allEntGroupsList = getAllEntGroupsArray();
        }
        return allEntGroupsList;
    }
    /**
     * Sets selected only; never clears it.
     */
    private void checkListForGroupEnabled(MBLightGroup group) {
        ArrayList<CheckedEntGroupInfo> entGroupList = prefs.getEntGroupList();
        for (CheckedEntGroupInfo info : entGroupList) {
            if (infoMatchesGroup(info, group)) {
                group.setSelected(true);
            }
        }
    }

    /**
     * Get all selected and enabled entertainment groups
     * @param shouldReturnDisabledGroups True if you want all unselected groups appended to the end of the list.
     * @return List of entertainment groups
     */
    public ArrayList<MBLightGroup> getSelectedEntGroups (boolean shouldReturnDisabledGroups) {

        // Works like getSortedLightArray: saved order first, unmatched saved entries skipped, and
        // unselected groups appended and deselected when asked. The labeled continue moves to the
        // next saved entry after the first match.
        ArrayList<MBLightGroup> unsortedGroups = getCachedEntGroupsList();
        ArrayList<CheckedEntGroupInfo> checkedList = prefs.getEntGroupList();
        ArrayList<MBLightGroup> sortedGroups = new ArrayList<>();

        if (checkedList.size() > 0) {

            outer:
            for (int i = 0; i < checkedList.size(); i++) {
                CheckedEntGroupInfo li = checkedList.get(i);

                for (int j = 0; j < unsortedGroups.size(); j++) {
                    MBLightGroup group = unsortedGroups.get(j);

                    if (infoMatchesGroup(li, group)) {
                        group.setSelected(true);
                        sortedGroups.add(group);
                        continue outer;
                    }
                }
            }
        }
        // Any selected group triggers a light-count broadcast with count 0 and the entertainment
        // flag set.
        if (sortedGroups.size() > 0) broadcastLightStatus(0,false,true);

        if (shouldReturnDisabledGroups) {
            for (int i = 0; i < unsortedGroups.size(); i++) {
                MBLightGroup group = unsortedGroups.get(i);
                if (!sortedGroups.contains(group)) {
                    group.setSelected(false);
                    sortedGroups.add(group);
                }
            }
        }

        return sortedGroups;
    }

    /**
     * Marks saved Nanoleafs selected in place and returns the manager's own controller list, so
     * the cache and the manager share one list object.
     */
    private ArrayList<NanoleafController> getAllNanoleafsArray() {
        ArrayList<NanoleafController> ncList = nanoleafConnectionManager.nanoleafControllers;
        for (NanoleafController nc : ncList) {
            NanoleafConnection nl = nc.connectionData;
            checkListForNanoleafEnabled(nl);
        }

        return ncList;
    }

    /**
     * Rebuilt when nanoleafsChanged is set, which initializeNanoleafConnectionManager and
     * onNanoleafConnected do.
     */
    private ArrayList<NanoleafController> getCachedNanoleafsList() {
        if(allNanoleafsList == null || nanoleafsChanged) {
            nanoleafsChanged = false;
            allNanoleafsList = getAllNanoleafsArray();
        }
        return allNanoleafsList;
    }
    private void checkListForNanoleafEnabled(NanoleafConnection nl) {
        ArrayList<CheckedNanoleafInfo> nlni = prefs.getNanoleafList();
        for (CheckedNanoleafInfo info : nlni) {
            if (infoMatchesNanoleaf(info, nl)) {
                nl.setSelected(true);
            }
        }
    }


    /**
     * Same ordering rules as the other selection getters, matching by MAC address only; unlike
     * them, it sends no broadcast.
     */
    public ArrayList<NanoleafController> getSelectedNanoleafs(boolean shouldReturnDisabledNanoleafs) {
        ArrayList<NanoleafController> unsortedNanoleafs = getCachedNanoleafsList();
        ArrayList<CheckedNanoleafInfo> checkedList = prefs.getNanoleafList();
        ArrayList<NanoleafController> sortedNanoleafs = new ArrayList<>();

        if (checkedList.size() > 0) {
            for (int i = 0; i < checkedList.size(); i++) {
                for (int j = 0; j < unsortedNanoleafs.size(); j++){
                    NanoleafController nc = unsortedNanoleafs.get(j);
                    NanoleafConnection nl = nc.connectionData;
                    if (infoMatchesNanoleaf(checkedList.get(i), nl)) {
                        nl.setSelected(true);
                        sortedNanoleafs.add(nc);
                        break;
                    }
                }
            }
        }

        if (shouldReturnDisabledNanoleafs) {
            for (int i = 0; i < unsortedNanoleafs.size(); i++ ) {
                NanoleafController nc = unsortedNanoleafs.get(i);
                NanoleafConnection nl = nc.connectionData;
                if (!sortedNanoleafs.contains(nc)) {
                    nl.setSelected(false);
                    sortedNanoleafs.add(nc);
                }
            }
        }

        return sortedNanoleafs;
    }

    /**
     * Only the MAC address identifies a Nanoleaf, so a renamed panel still matches its saved
     * entry.
     */
    private boolean infoMatchesNanoleaf(CheckedNanoleafInfo info, NanoleafConnection nl) {
        return info.getMacAddr().equals(nl.getMacAddr());
    }

    /**
     * Saves selected Nanoleafs in mItems order with name and MAC; the name is stored but matching
     * uses only the MAC.
     */
    public void updateSavedNanoleafsFromList() {
        ArrayList<CheckedNanoleafInfo> nlList = new ArrayList<>();

        for (int i = 0; i < mItems.size(); i++) {
            AbstractFlexibleItem abstractItem = mItems.get(i);
            if (abstractItem instanceof NanoleafItem) {
                NanoleafConnection nl = ((NanoleafItem) abstractItem).getNanoleaf();
                if (nl.isSelected()) {
                    CheckedNanoleafInfo ni = new CheckedNanoleafInfo();
                    ni.setName(nl.getName());
                    ni.setMacAddr(nl.getMacAddr());
                    nlList.add(ni);
                }
            }
        }

        prefs.saveNanoleafList(nlList);
    }

    /**
     * Matches by reference identity against the current manager's controllers, so a connection
     * object from an earlier manager is not found and nothing changes.
     */
    public void setNanoleafSelected(NanoleafConnection nl1, boolean selected) {

        ArrayList<NanoleafController> ncList = nanoleafConnectionManager.nanoleafControllers;
        for (NanoleafController nc : ncList) {
            NanoleafConnection nl = nc.connectionData;
            if (nl == nl1) {
                nl.setSelected(selected);
                break;
            }
        }
    }

    /**
     * Allows at most one selected area per bridge: returns false if a selected group with a
     * different name sits on the same bridge. The same group again, or a group on another bridge,
     * is allowed.
     */
    public boolean canAddEntertainmentArea (MBLightGroup group) {
        ArrayList<MBLightGroup> selectedGroups = getCachedEntGroupsList();
        for (MBLightGroup group1 : selectedGroups) {
            if (group1.isSelected() && group1.getBridgeId().equals(group.getBridgeId())
                            && !group1.getName().equals(group.getName())) return false;
        }
        return true;
    }

    /**
     * Saves selected groups in mItems order by name and bridge id, the two fields infoMatchesGroup
     * compares.
     */
    public void updateSavedEntGroupsFromList () {
        ArrayList<CheckedEntGroupInfo> groupList = new ArrayList<>();

        for (int i = 0; i < mItems.size(); i++) {
            AbstractFlexibleItem abstractItem = mItems.get(i);
            if (abstractItem instanceof HueEntertainmentAreaItem) {
                MBLightGroup group = ((HueEntertainmentAreaItem)abstractItem).getGroup();
                if (group.isSelected()) {
                    CheckedEntGroupInfo gi = new CheckedEntGroupInfo();
                    gi.setName(group.getName());
                    gi.setBridgeId(group.getBridgeId());

                    groupList.add(gi);
                }
            }
        }
        prefs.saveEntGroupList(groupList);
    }

    /**
     * Clears in-memory flags only, like clearSavedLightArray; prefs are untouched.
     */
    public void clearSavedEntGroups() {
        ArrayList<MBLightGroup> groups = getCachedEntGroupsList();
        for (MBLightGroup group : groups) {
            group.setSelected(false);
        }
    }

    /**
     * A group is identified by name plus bridge id.
     */
    private boolean infoMatchesGroup(CheckedEntGroupInfo li, MBLightGroup group) {
        return li.getName().equals(group.getName()) && li.getBridgeId().equals(group.getBridgeId());
    }

    /**
     * Uses equals and keeps scanning after a hit, so every cached light equal to light1 is
     * updated.
     */
    public void setLightSelected(MBLight light1, boolean selected) {
        ArrayList<MBLight> lights = getCachedAllLightsArray();
        for (MBLight light : lights) {
            if (light.equals(light1)) {
                light.setSelected(selected);
            }
        }
    }

    /**
     * Uses equals and updates every cached group equal to group1.
     */
    public void setGroupSelected(MBLightGroup group1, boolean selected) {
        ArrayList<MBLightGroup> groups = getCachedEntGroupsList();
        for (MBLightGroup group : groups) {
            if (group.equals(group1)) {
                group.setSelected(selected);
            }
        }
    }

    /**
     * Picks the group with the most lights; on a tie the earliest in cache order wins because the
     * comparison is strict. That group becomes the only saved selection, the saved light list is
     * emptied and the items are rebuilt, which deselects all other groups through
     * getSelectedEntGroups(true). With no groups nothing changes.
     */
    public void setLargestEntGroupAsSelected() {
        MBLightGroup largestGroup = null;
        ArrayList<MBLightGroup> groups = getCachedEntGroupsList();

        for (MBLightGroup group : groups) {
            if (largestGroup == null || largestGroup.getGroupSize() < group.getGroupSize()) {
                largestGroup = group;
            }
        }

        if (largestGroup != null) {
            largestGroup.setSelected(true);

            ArrayList<CheckedEntGroupInfo> selectedList = new ArrayList<>();
            CheckedEntGroupInfo info = new CheckedEntGroupInfo();
            info.setName(largestGroup.getName());
            info.setBridgeId(largestGroup.getBridgeId());
            info.setEnabled(true);
            selectedList.add(info);
            // Clears the in-memory light flags so they agree with the empty saved list written
            // below.
            clearSavedLightArray();

            ArrayList<CheckedLightListInfo> empty = new ArrayList<>();

            prefs.saveEntGroupList(selectedList);
            prefs.saveLightList(empty);
            createLightConfigDatabase();
        }
    }

    /**
     * Extras: how many lights are selected, whether they are all LIFX, and whether entertainment
     * groups are in use.
     */
    private void broadcastLightStatus(int lightCount, boolean lifxOnly, boolean usingEntGroups) {
        Intent intent = new Intent(getString(R.string.lightcountevent));
        intent.putExtra(getString(R.string.lightcount), lightCount);
        intent.putExtra(getString(R.string.lifxonly), lifxOnly);
        intent.putExtra(getString(R.string.using_ent_groups), usingEntGroups);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A LIFX bulb is flashed on a new thread: one color, an 800 ms pause, then another, each faded
     * over 0.3 s with a brightness override of 1. Hue lights are handed to the Hue controller, and
     * any other type is ignored.
     */
    public void identifyLight (final MBLight light) {
        if (light.getType() == LIFX) {
            final HSBColor offColor = new HSBColor(0, 65535, 32000);
            final HSBColor onColor = new HSBColor(195, 65535, 32000);

            Runnable flash = new Runnable() {
                @Override
                public void run() {
                    setLightToColor(light, onColor, 1f, .3f);
                    // The pause runs on the worker thread, so the caller is not blocked.
                    SystemClock.sleep(800);
                    setLightToColor(light, offColor, 1f, .3f);
                }
            };

            Thread thread = new Thread(flash);
            thread.start();
        } else if (light.getType() == HUE) {
            hueController.identifyLight(light);
        }
    }

    public void identifyHueEntGroup(MBLightGroup group) {
        if (hueController != null) {
            hueController.identifyGroup(group);
        }
    }

    /**
     * Drops the reference to any existing manager and builds a new one.
     */
    void restartNanoleafConnections() {
        if (nanoleafConnectionManager != null) {
            nanoleafConnectionManager = null;
        }
        initializeNanoleafConnectionManager();
    }

    /**
     * Registers this service as listener before pairing starts, and marks the Nanoleaf cache stale
     * so the next read picks up the new manager's list.
     */
    void initializeNanoleafConnectionManager() {
        nanoleafConnectionManager = new NanoleafConnectionManager(getApplicationContext());
        nanoleafConnectionManager.connectedListener = this;
        nanoleafsChanged = true;
        nanoleafConnectionManager.pairManualNanoleafs();
    }

    /**
     * Because of this lazy creation, callers such as isNanoleafConnected and onDestroy can start a
     * manager as a side effect.
     */
    public NanoleafConnectionManager getNanoleafConnectionManager() {
        if (nanoleafConnectionManager == null) initializeNanoleafConnectionManager();
        return nanoleafConnectionManager;
    }

    /**
     * Returns null while no manager exists.
     */
    NanoleafController getNanoleafController(NanoleafConnection nl) {
        if (nanoleafConnectionManager != null) {
            return nanoleafConnectionManager.getNanoleafController(nl);
        } else {
            return null;
        }
    }

    /**
     * This and the following pass-through methods do nothing while no manager exists.
     */
    public void identifyNanoleaf(NanoleafConnection nl) {
        if (nanoleafConnectionManager != null) {
            nanoleafConnectionManager.identifyNanoleaf(nl);
        }
    }

    void blackoutNanoleafControllers() {
        if (nanoleafConnectionManager != null) {
            nanoleafConnectionManager.blackoutNanoleafControllers();
        }
    }

    void resortNanoleafPanels() {
        if (nanoleafConnectionManager != null) nanoleafConnectionManager.resortNanoleafPanels();
    }

    public void performComboEffectOnSelectedNanoleafs(HSBColor color, float fadeIn, float fadeOut, int delayMS) {
        if (nanoleafConnectionManager != null)
            nanoleafConnectionManager.performComboEffectOnSelectedNanoleafs(color, fadeIn, fadeOut, delayMS);
    }

    /**
     * Blocks the calling thread for the configured delay, but only while Hue Entertainment runs;
     * the Nanoleaf runnables call it before sending colors. An interruption is printed and
     * swallowed, and catching it clears the thread's interrupted status.
     */
    public void sleepThreadForNanoleaf() {
        //When Hue entertainment is started, add offset to the Nanoleaf Threads.
        if (isHueEntertainmentStarted()) {
            try {
                Thread.sleep(LightDJSharedPreferences.nanoleafHueEntSyncDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when a Nanoleaf is found.
     */
    @Override
    public void onNanoleafFound() {
        broadcastConnectionUpdated();
    }

    @Override
    public void onNanoleafConnected(NanoleafController nc, NanoleafConnection nl) {

        // The connect animation runs at most once per MAC address per service instance, only when
        // the pref allows it and the panel is selected. An unselected panel is not recorded, so it
        // can still animate on a later connection once selected.
        if(prefs.getNLConnectionAnimation()){
            Boolean hasPlayed = animationPlayed.get(nl.getMacAddr());
            if(hasPlayed == null || !hasPlayed){
                if (nl.isSelected()){
                    nc.doConnectAnimation(45.0);
                    animationPlayed.put(nl.getMacAddr(), true);
                }
            }
        }
        broadcastConnectionUpdated();
        // Marks the Nanoleaf cache stale so the next getSelectedNanoleafs rebuilds it.
        nanoleafsChanged = true;
    }

    /**
     * Hue lights go through the Hue controller. LIFX lights get an HSBK from
     * determineAssignedLIFXColor and a new thread that powers the bulb on if it is off and then
     * sends the color. Duration is in seconds, so 0.3 becomes 300 ms; a null brightness falls back
     * to the master level or the color's own level.
     */
    public void setLightToColor(final MBLight light, HSBColor color, Float brightness, float duration) {
        if (light.getType() == HUE) {

            hueController.setLightToColor(color, light, duration, brightness);

        } else if (light.getType() == LIFX) {
            final int d = (int) (duration * 1000); //Convert duration time to milliseconds.
            final HSBK k = determineAssignedLIFXColor(color, brightness, false);
            final Light l = light.getLifxReference();
            // A LIFX light with no bulb reference only logs and returns.
            if (l == null) {
                XLog.tag(TAG).e("LIFX bulb is null.");
                return;
            }
            Runnable lifxRunnable = new Runnable() {
                @Override
                public void run() {
                    if (l.getPower() == PowerState.OFF) LifxServiceKt.setPower(l, true);
                    LifxServiceKt.setColor(l, k, d);
                }
            };

            Thread lifxThread = new Thread(lifxRunnable);
            lifxThread.start();
        }
    }

    /**
     * Set all the lights to the provided color.
     *  @param lights - List of lights to set colors.
     * @param color - The color for the lights
     * @param brightness - The luminosity of the lights, provide null to use the master brightness or the color's own brightness
     * @param duration   - The time the lights will take to fade to the new color.
     * @param excludeNanoleaf - Skip this action on Nanoleafs.
     * @param excludeBulbs - Override effect to not interact with any light bulbs.
     * @param syncNLandHue - Delays the Nanoleaf update while Hue Entertainment is running so both stay in sync.
     */
    public void setLightsToColor(ArrayList<MBLight> lights, HSBColor color, Float brightness, float duration, boolean excludeNanoleaf, boolean excludeBulbs, boolean syncNLandHue) {
        // Bulbs are updated one by one on the calling thread; the Nanoleaf update afterwards
        // starts its own thread.
        if (!excludeBulbs) {
            for (int i = 0; i < lights.size(); i++) {
                MBLight light = lights.get(i);
                setLightToColor(light, color, brightness, duration);
            }
        }

        if (!excludeNanoleaf) {
            setNanoleafsToColor(color, brightness, duration, syncNLandHue);
        }
    }

    /**
     * The selected controllers are read on the calling thread before the worker starts, so
     * selection changes made afterwards do not affect this update.
     */
    public void setNanoleafsToColor(final HSBColor color, final Float brightness, final float duration, final boolean syncNLandHue) {
        final ArrayList<NanoleafController> controllers = getSelectedNanoleafs(false);

        Runnable nanoleafRunnable = new Runnable() {
            @Override
            public void run() {
                if (syncNLandHue) sleepThreadForNanoleaf();
                for (NanoleafController nc : controllers) {
                    nc.setLightsToColor(color, duration, brightness);
                }
            }
        };
        Thread nanoleafThread = new Thread(nanoleafRunnable);
        nanoleafThread.start();
    }

    /**
     * Overload that updates both bulbs and Nanoleafs.
     */
    public void setLightsToColor(ArrayList<MBLight> lights, HSBColor color, Float brightness, float duration, boolean syncNLandHue) {
        setLightsToColor(lights, color, brightness, duration, false, false, syncNLandHue);
    }


    /**
     * LIFX bulbs are faded to zero brightness through forceOff rather than powered off, and unlike
     * setLightToColor no power-on is sent first.
     */
    public void setLightOff(MBLight light, HSBColor color, float duration) {
        if (light.getType() == HUE) {

            hueController.setLightOff(light, color, duration);

        } else if ((light.getType() == LIFX)) {
            final int d = (int) (duration * 1000); //Convert duration time to milliseconds.
            final HSBK k = determineAssignedLIFXColor(color, 0f, true);
            final Light l = light.getLifxReference();
            if (l == null) {
                XLog.tag(TAG).e("LIFX bulb is null.");
                return;
            }
            Runnable lifxRunnable = new Runnable() {
                @Override
                public void run() {
                    LifxServiceKt.setColor(l, k, d);

                }
            };

            Thread lifxThread = new Thread(lifxRunnable);
            lifxThread.start();

        }

    }

    /**
     * The int color is converted to one HSBColor that is reused for every bulb.
     */
    public void setLightsOff(ArrayList<MBLight> lights, int color, final float duration, boolean excludeNanoleaf, boolean excludeBulbs, boolean syncNLandHue) {
        if (!excludeBulbs) {
            HSBColor col = new HSBColor(color);
            for (int i = 0; i < lights.size(); i++) {
                setLightOff(lights.get(i), col, duration);
            }
        }

        if (!excludeNanoleaf) {
            setNanoleafsOff(duration, syncNLandHue);
        }
    }

    /**
     * Snapshots the selected controllers before starting the thread, as setNanoleafsToColor does.
     */
    public void setNanoleafsOff( final float duration, final boolean syncNLandHue) {
        final ArrayList<NanoleafController> controllers = getSelectedNanoleafs(false);

        Runnable nanoleafRunnable = new Runnable() {
            @Override
            public void run() {
                if (syncNLandHue) sleepThreadForNanoleaf();
                for (NanoleafController nc : controllers) {
                    nc.setLightsOff(duration);
                }
            }
        };

        Thread nanoleafThread = new Thread(nanoleafRunnable);
        nanoleafThread.start();
    }

    public void setLightsOff(ArrayList<MBLight> lights, int color, float duration, boolean syncNLandHue) {
        setLightsOff(lights, color, duration, false, false, syncNLandHue);
    }

    /**
     * Colors are dealt round-robin by index: five lights with colors [X, Y] get X, Y, X, Y, X. An
     * empty colors list makes the modulo throw ArithmeticException as soon as there is a light.
     * Nanoleafs are always updated here, and each controller receives the whole color list.
     */
    public void setLightsToSplitColors(ArrayList<MBLight> lights, final ArrayList<HSBColor> colors, final float duration, Float brightness, boolean excludeBulbs, boolean syncNLandHue) {

        if (!excludeBulbs) {
            for (int i = 0; i < lights.size(); i++) {
                MBLight light = lights.get(i);
                HSBColor color = colors.get(i % colors.size());
                // With no override, each light uses its color's own level scaled to 0..1; 32768
                // gives about 0.5.
                if (brightness == null) {
                    setLightToColor(light, color, color.brt / 65535f, duration);
                } else {
                    setLightToColor(light, color, brightness, duration);
                }
            }
        }

        final ArrayList<NanoleafController> controllers = getSelectedNanoleafs(false);

        Runnable nanoleafRunnable = new Runnable() {
            @Override
            public void run() {
                if (syncNLandHue) sleepThreadForNanoleaf();
                for (NanoleafController nc : controllers) {
                    nc.setLightsToSplitColors(colors, duration);
                }
            }
        };

        Thread nanoleafThread = new Thread(nanoleafRunnable);
        nanoleafThread.start();
    }

    public void setLightsToSplitColors(ArrayList<MBLight> lights, final ArrayList<HSBColor> colors, final float duration, Float brightness, boolean syncNLandHue) {
        setLightsToSplitColors(lights, colors, duration, brightness, false, syncNLandHue);
    }

    /**
     * Spreads a pattern across lights, offsetting each light's position by iterationCount. For a
     * hue of 501 the hue itself rotates: i=2, iterationCount=10, colorInterval=30 give 360,
     * wrapped to 0. Otherwise the hue is kept and the position sets the level handed to HSBColor:
     * position 180 gives (180/360)*65535, truncated to 32767. A colorKey of 500 drops saturation
     * to 0.
     */
    public void setSwirlLights(ArrayList<MBLight> lights, int iterationCount,  float colorInterval, float brightnessMultiplier, float duration, ArrayList<HSBColor> colorValues) {

        for (int i = 0; i < lights.size(); i++) {
            int color = colorValues.get(i%colorValues.size()).hue;
            int sat = 65535;
            int brightnessValue;

            if (color == 501) {
                color = (int) ((i + iterationCount) * colorInterval);
                // Subtracting in a loop wraps values of 360 or more back below 360.
                while (color >= 360) {
                    color = color - 360;
                }
                brightnessValue = 65535;
            } else {
                float pos = (i + iterationCount) * colorInterval;
                brightnessValue = (int) ((pos/360f) * 65535);
                while (brightnessValue >= 65535) {
                    brightnessValue = brightnessValue - 65535;
                }
            }

            float baseLevel = .2f;

            // LIFX lights start from a base level of 0.4 instead of 0.2 before the multiplier;
            // with multiplier 2 that is 0.8 versus 0.4.
            if (lights.get(i).getType() == LIFX) {
                baseLevel = .4f;
            }

            float brt = baseLevel * brightnessMultiplier;

            if (colorValues.get(i%colorValues.size()).colorKey == 500) sat = 0;

            setLightToColor(lights.get(i), new HSBColor(color, sat, brightnessValue), brt, duration);
        }
    }

    /**
     * Brightness starts at the master level and is replaced by a non-null override. The color's
     * flags then pick one branch in priority order: random hue, off, white, or the color's own
     * level when no override was given. A level outside 0..1 resets to 1, and forceOff zeroes only
     * an in-range level.
     */
    private HSBK determineAssignedLIFXColor(HSBColor col, Float brightness, boolean forceOff) {
        // Hue arrives on the 0..359 scale used by randomColorSet and is multiplied by 182 at the
        // end: 195 becomes 35490, inside 0..65535.
        short hue = (short) col.hue;
        float sat = col.sat / 65535f;
        float brt = getMasterBrightness();

        if (brightness != null) {
            brt = brightness;
        }

        /*
            Color key 501 or the random flag selects a new random color.
         */
        if (col.colorKey == 501 || col.random) {
            // Random picks avoid repeating the previous random hue.
            hue = (short) selectNewColor(false);
        } else if (col.off) { //Bulb is set to "off" or black
            brt = 0;
            sat = 1;
        } else if (col.colorKey == 500) { //Reduce color to white
            sat = 0;
        } else if (col.colorKey == -1 && brightness == null) { //User set brightness level, use it when brightness override is not set
            brt = col.brt / 65535f;
        }


        // Example: 1.4 becomes 1; 0.6 with forceOff becomes 0; 1.4 with forceOff stays 1 because
        // the two branches are exclusive.
        if (brt < 0 || brt > 1) brt = 1;
        else if (forceOff) brt = 0;

        // Casting to short keeps the low 16 bits, so 65535 is stored as -1, the same bit pattern
        // as unsigned 65535.
        final short s = (short) (sat * 65535f);
        final short b = (short) (brt * 65535f);

        /*
            LIFX color format
            hue: 0 to 65535
            sat: 0 to 65535
            brt: 0 to 65535
            kel: 5000
        */

        return new HSBK(
                (short)(hue * 182),
                s,
                b,
                LIFX_COLOR_KELVIN);

    }

    /**
     * Multiplies by the master brightness, fetched through the application's service reference,
     * and truncates: 200 at 0.5 gives 100.
     */
    public int applyMasterBrightnessControl(int brightness) {
        return (int) (brightness * application.getLightService().getMasterBrightness());
    }

    /**
     * Without completelyRandom, draws again until the hue differs from the previous pick; with
     * eight distinct entries each retry succeeds with probability 7 in 8.
     */
    int selectNewColor(boolean completelyRandom) {
        int color = randomColorSet[getRandom(0, randomColorSet.length - 1)];
        if (!completelyRandom) {
            while (lastRandomColor == color) {
                color = randomColorSet[getRandom(0, randomColorSet.length - 1)];
            }
        }
        lastRandomColor = color;
        return color;
    }

    /**
     * Inclusive on both ends: (0, 7) calls nextInt(8) and yields 0..7. Negative or reversed bounds
     * return 0, and equal bounds return min.
     */
    public static int getRandom(int min, int max) {
        if (min < 0 || max < 0 || min > max) return 0;
        else if (min == max) return min;
        return rand.nextInt(max - min + 1) + min;
    }

    /**
     * Builds the light config list of Nanoleafs, entertainment areas and lights.
     */
    public void createLightConfigDatabase() {
        // Called with true, the three getters also set every object's selected flag to match
        // prefs, and the light and group getters can send light-count broadcasts.
        ArrayList<MBLightGroup> groups = getSelectedEntGroups(true);
        ArrayList<MBLight> lights = getSortedLightArray(true);
        ArrayList<NanoleafController> nanoleafs = getSelectedNanoleafs(true);

        mItems.clear();

        // itemIndex also advances for headers, so ids stay unique across sections. Example with
        // Hue Entertainment off, 2 Nanoleafs, 1 group and 3 lights: H0, N1, N2, H3, G4, H5, B6,
        // B7, B8.
        int itemIndex = 0;

        // The alert section and its deactivate item exist only while Hue Entertainment runs.
        if (isHueEntertainmentStarted()) {
            HeaderItem alertHeader = newHeader(itemIndex, "Alerts");
            itemIndex++;

            mItems.add(newHueEntActiveItem(itemIndex, alertHeader));
            itemIndex++;
        }

        // A header is created for every section even when the section is empty, but only the items
        // go into mItems.
        HeaderItem ncHeader = newHeader(itemIndex, "Nanoleaf Light Panels");
        itemIndex++;

        for (int i = 0; i < nanoleafs.size(); i++) {
            NanoleafController nc = nanoleafs.get(i);
            NanoleafConnection nl = nc.connectionData;
            mItems.add(newNanoleafItem((i + itemIndex), nl, ncHeader));
        }
        itemIndex = itemIndex + nanoleafs.size();

        HeaderItem entHeader = newHeader(itemIndex, "Entertainment Areas");
        itemIndex++;
        for (int i = 0; i < groups.size(); i++) {
            MBLightGroup group = groups.get(i);
            mItems.add(newEntAreaItem(i + itemIndex, group, entHeader));
        }
        itemIndex = itemIndex + groups.size();

        HeaderItem header = newHeader(itemIndex, "Ordered Lights");
        itemIndex++;
        for (int i = 0; i < lights.size(); i++) {
            MBLight light = lights.get(i);
            mItems.add(newBulbItem(i + itemIndex, light, header));
        }
    }

    /**
     * BulbItem objects were added in addition to headers so indexing of the list
     * only matches the savedLightArray if you are careful.
     */
    public void swapBulbs(int fromPosition, int toPosition) {
        // Converts adapter positions to mItems indexes by removing one slot for the lights header
        // and one for each optional section present: entertainment groups, the Hue Entertainment
        // alert and Nanoleaf controllers. Example: groups and Nanoleafs present with no alert
        // gives offset 3, so position 10 maps to index 7.
        int posOffset = 1;

        if (getSelectedEntGroups(true).size() > 0) {
            posOffset++;
        }

        if(isHueEntertainmentStarted()) posOffset++;

        if (getNanoleafConnectionManager().nanoleafControllers.size() > 0 ) {
            posOffset++;
        }

        fromPosition = fromPosition - posOffset;
        toPosition = toPosition - posOffset;

        AbstractFlexibleItem item1 = mItems.get(fromPosition);
        AbstractFlexibleItem item2 = mItems.get(toPosition);

        // Only two bulbs can swap; if either light is missing from the saved list, nothing is
        // saved.
        if (item1 instanceof BulbItem && item2 instanceof BulbItem) {
            MBLight light1 = ((BulbItem) item1).getLight();
            MBLight light2 = ((BulbItem) item2).getLight();

            int index1 = -1, index2 = -1;

            ArrayList<CheckedLightListInfo> lightList = prefs.getSavedLightList();

            // Because of the else-if, one saved entry can match only one of the two lights.
            for (int i = 0; i < lightList.size(); i++) {
                CheckedLightListInfo li = lightList.get(i);
                if (infoMatchesLight(li, light1)) {
                    index1 = i;
                } else if (infoMatchesLight(li, light2)) {
                    index2 = i;
                }
            }

            if (index1 != -1 && index2 != -1) {
                // Swapping the saved entries changes the order getSortedLightArray returns, and
                // the rebuild shows the new order.
                Collections.swap(lightList, index1, index2);
                prefs.saveLightList(lightList);
                createLightConfigDatabase();
            }

        }

    }

    /**
     * Ids are a one-letter type prefix plus itemIndex: H for headers, B for bulbs, G for groups, A
     * for the alert, N for Nanoleafs.
     */
    public HeaderItem newHeader (int itemIndex, String name) {
        HeaderItem header = new HeaderItem("H" + itemIndex);
        header.setTitle(name);
        return header;
    }

    /**
     * The header must be a HeaderItem; any other IHeader fails the cast with ClassCastException,
     * and the same holds for the factories below.
     */
    public BulbItem newBulbItem (int itemIndex, MBLight light, IHeader header) {
        BulbItem item = new BulbItem("B" + itemIndex, light, (HeaderItem) header, this);
        item.setName(light.getName());
        item.setSubtitle(subtitle);
        return item;
    }

    public HueEntertainmentAreaItem newEntAreaItem (int itemIndex, MBLightGroup group, IHeader header) {
        HueEntertainmentAreaItem item = new HueEntertainmentAreaItem("G" + itemIndex, group, (HeaderItem) header, this);
        item.setName(group.getName());
        item.setSubtitle(subtitleGroup);
        return item;
    }

    public HueEntActiveItem newHueEntActiveItem(int itemIndex, IHeader header) {
        HueEntActiveItem entenabled = new HueEntActiveItem("A" + itemIndex, (HeaderItem) header, this);
        entenabled.setName(titleEntActive);
        entenabled.setSubtitle(subtitleEntActive);
        return entenabled;
    }

    public NanoleafItem newNanoleafItem (int itemIndex, NanoleafConnection nl, IHeader header) {
        NanoleafItem item = new NanoleafItem("N" + itemIndex, nl, (HeaderItem) header, this);

        item.setName(nl.getName());
        item.setSubtitle(subtitleNanoleaf);

        return item;
    }

    /**
     * Returns the live list, which createLightConfigDatabase clears and refills in place.
     */
    public List<AbstractFlexibleItem> getDatabaseList() {
        return mItems;
    }


    /**
     * Every client receives the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        XLog.tag(TAG).v(application.getString(R.string.onbind));
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        XLog.tag(TAG).v(application.getString(R.string.onrebind));
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        XLog.tag(TAG).v(application.getString(R.string.onunbind));
        return true;
    }

    /**
     * When the app's task is removed, the service leaves the foreground state on API 24 and later
     * and shuts down Hue Entertainment.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(true);
        }
        if (hueController != null) {
            hueController.shutdownEntertainment(true);
        }
    }

    /**
     * With START_NOT_STICKY, a service killed by the system is not recreated until something
     * starts or binds it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.tag(TAG).v("onStartCommand()");
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy () {
        super.onDestroy();
        XLog.tag(TAG).v(application.getString(R.string.ondestroy));
        // Unregisters the manager's audioLevelReceiver from the local broadcast manager; the
        // getter builds a manager first if none exists.
        NanoleafConnectionManager nanoleafConnectionManager = getNanoleafConnectionManager();

        if (nanoleafConnectionManager != null) {
            LocalBroadcastManager.getInstance(MBLightService.this).unregisterReceiver(nanoleafConnectionManager.audioLevelReceiver);
        }
    }

}
