/*
 * Keeps the app's settings in one private SharedPreferences store through a process-wide
 * singleton. It offers a typed getter and setter per key and uses Gson JSON for list data such as
 * playlists, palettes, saved connections and light selections. Every setter writes through one
 * shared Editor; all but the tempo setter commit synchronously before returning. getSavedPlaylists
 * reads or seeds the SceneMaker playlists and carries out one-time migrations on them, using
 * populateGeneratedEffectLists and generateFreeEffectsList for defaults and getMonthlyBonusEffects
 * for date-released bonus effects, whose handed-out releases are recorded in the store. The
 * playlist-changing methods are synchronized on the instance and follow one pattern: load, modify,
 * then save through saveSceneMakerPlaylists.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.lannonia.lightdj.nanoleaf.NanoleafConnection;
import com.lannonia.lightdj.nanoleaf.NanoleafConstants;
import com.lannonia.lightdj.nanoleaf.NanoleafController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class LightDJSharedPreferences {

    /**
     * Built by the first getInstance call and kept for the life of the process; the Context passed
     * on any later call is ignored.
     */
    private static LightDJSharedPreferences instance;

    /**
     * Name of the single private preferences file that holds every key below; changing it makes
     * all previously stored values unreachable, and every getter would fall back to its default.
     */
    private static final String LIGHTDJ_SHARED_PREFERENCES_STORE = "LightDJSharedPrefs";

    /**
     * Each key string below is the name a value is stored under in the file. Renaming one leaves
     * the old value stranded, and the matching getter then returns its default as if nothing had
     * been saved.
     */
    private static final String NANOLEAF_CONFIG_LIST = "NanoleafConfigList";
    private static final String LAST_VIEWED_CONTROLLER = "LastViewedController";

    private static final String COMBO_LIGHT_CONFIG_LIST = "ComboLightConfigList";
    private static final String HUE_MDNS = "HueMDNS";
    private static final String HUE_UPNP = "HueUPNP";
    private static final String HUE_HTTP = "HueHTTP";
    private static final String AUTO_START_HUE_ENT = "AutoStartHueEntertainment";

    private static final String WELCOME_VIEWED = "WelcomeViewed";
    private static final String LAST_ACCEPTED_PP_VERSION = "LastAcceptedPPVersion";
    private static final String NL_CONNECTION_ANIMATION = "ShowNLConnectionAnimation";

    private static final String HUE_PROMO_VIEWED = "HuePrimeDay2018PromoViewed";
    private static final String HIDE_PHOTOSENSITIVITY_DIALOG = "HidePhotosensitivityDialog";

    private static final String VISUALIZER_ACTIVE_EFFECT = "VisualizerActiveEffect";
    private static final String VISUALIZER_MELLOW_EFFECT = "VisualizerMellowEffect";
    private static final String VISUALIZER_TRIGGER = "VisualizerTrigger";
    private static final String VISUALIZER_MIC_MAX_LIMIT = "VisualizerMicrophoneMaxLimit";
    private static final String VISUALIZER_AUTOCHANGE_COLORS = "VisualizerAutoChangeColors";
    private static final String MASTER_BRIGHTNESS = "MasterBrightness";

    private static final String APPLIED_BONUS_PACKS_LIST = "AppliedBonusPacksList";
    private static final String SAVED_PALETTES = "SavedPalettes";
    private static final String SCENEMAKER_PLAYLISTS = "SceneMakerPlaylists";
    private static final String SCENEMAKER_CURRENT_PLAYLIST = "SceneMakerCurrentPlaylist";
    private static final String SCENEMAKER_BEAT_COUNT = "SceneMakerBeatCount";
    private static final String SCENEMAKER_EFFECTS_LIST = "SceneMakerEffectsList";
    private static final String SCENEMAKER_AUTOPLAY = "SceneMakerAutoPlay";
    private static final String SCENEMAKER_FINE_TUNING = "SceneMakerFineTuning";
    private static final String SCENEMAKER_TEMPO = "SceneMakerTempo";
    private static final String APP_LAUNCHES = "AppLaunches";
    private static final String ENT_GROUP_CONFIG_LIST = "EntGroupConfigList";
    private static final String NANOLEAF_DISPLAY_MODE = "NanoleafDisplayMode";
    private static final String SAVED_HUE_CONNECTIONS_LIST = "SavedHueConnectionsList";
    private static final String SAVED_NANOLEAF_CONNECTIONS_LIST = "SavedNanoleafConnectionsList";
    private static final String LAST_CONNECTED_USERNAME = "LastConnectedUsername";
    private static final String LAST_CONNECTED_IP = "LastConnectedIP";
    /**
     * Holds the demo start time as epoch milliseconds, written by setDemoStartDate and read by
     * getDemoStartDate.
     */
    private static final String DEMO_MODE_NOTIFIED = "DemoModeNotified3";
    private static final String OPTED_IN_FOR_EMAILS = "OptedInForEmails";
    private static final String HIDE_INCOMPATIBLE_CELLS = "HideIncompatibleCells3";
    private static final String HIDE_INCOMPATIBLE_MESSAGE = "HideIncompatibleMessage";
    private static final String DEBUG_LOGGING = "DebugLogging";
    private static final String SHOULD_SHOW_HUE_LIMIT_WARNING = "ShouldShowHueLimitWarning";
    private static final String NANOLEAF_SMOOTH = "NanoleafSmooth";
    private static final String NANOLEAF_LOWER = "NanoleafLower";
    private static final String NANOLEAF_UPPER = "NanoleafUpper";
    private static final String NANOLEAF_ROTATION = "NanoleafRotation";

    /**
     * Beat counts are built as multiplierMeasureSize times the stored multiplier: the default
     * multiplier 2 gives 16 × 2 = 32 beats. A multiplier kept between minMultiplier and
     * maxMultiplier bounds this to 16 through 256; setSceneMakerBeatCountMultiplier stores
     * whatever it is given, so that range rests on callers.
     */
    static final int maxMultiplier = 16;
    static final int minMultiplier = 1;
    static final int multiplierMeasureSize = 16;

    /**
     * Static and shared: regenerateConnectionsList clears and refills this same list object, so
     * anyone holding the reference sees the new contents, and it is left empty when rebuilt
     * without a light service.
     */
    public static final List<ConnectionItem> CONNECTIONS_LIST = new ArrayList<>();
    public static final long nanoleafHueEntSyncDelay = 150L;
    /**
     * The value setPPAccepted writes. getLastAcceptedPPVersion returns 0 until something is
     * stored, so a stored value below this one means this version has not been accepted yet.
     */
    public final int CURRENT_PP_VERSION = 1;

    /**
     * Opened once in the constructor; every getter reads from it, and it reflects values written
     * through the editor below.
     */
    private SharedPreferences mSharedPreferences = null;
    /**
     * One Editor serves every setter. Edits on a SharedPreferences.Editor accumulate until commit
     * or apply, so each commit also writes any puts still pending from other calls on the same
     * editor.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor = null;
    /**
     * The Context from first creation, cast to LightDJApplication; used to read the string
     * resources that are stored as effect and display-mode names.
     */
    private LightDJApplication application;

    /**
     * Set by setTempoBPM; once it is non-null, getTempoBPM returns it without reading the store.
     * It is null until the first tempo is set in this process.
     */
    private Integer cachedTempo = null;

    private LightDJSharedPreferences(Context applicationContext) {
        // The cast throws ClassCastException unless the Context is the LightDJApplication object,
        // so the first caller of getInstance must pass the application context.
        application = (LightDJApplication)applicationContext;
        // MODE_PRIVATE keeps the file readable only by this app.
        this.mSharedPreferences = applicationContext.getSharedPreferences(LIGHTDJ_SHARED_PREFERENCES_STORE, Context.MODE_PRIVATE);
        // The editor is created once here and reused by every setter rather than opened per write.
        this.mSharedPreferencesEditor = this.mSharedPreferences.edit();
    }

    /**
     * Lazy: the first caller's Context builds the instance and every later call returns that same
     * object.
     */
    public static LightDJSharedPreferences getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new LightDJSharedPreferences(applicationContext);
        }
        return instance;
    }

    public int getAppLaunches() {
        // Returns 0 when no launch count has been stored yet.
        return mSharedPreferences.getInt(APP_LAUNCHES, 0);
    }

    /**
     * Stores the given count as is; any incrementing is left to the caller. commit writes
     * synchronously and returns false if writing to disk failed.
     */
    public boolean setAppLaunches(int launches) {
        mSharedPreferencesEditor.putInt(APP_LAUNCHES, launches);
        return mSharedPreferencesEditor.commit();
    }

    public boolean setPPAccepted() {
        // Writes the CURRENT_PP_VERSION field rather than a parameter, so an acceptance always
        // records the version this code carries.
        mSharedPreferencesEditor.putInt(LAST_ACCEPTED_PP_VERSION, this.CURRENT_PP_VERSION);
        return mSharedPreferencesEditor.commit();
    }

    public int getLastAcceptedPPVersion() {
        // 0 when nothing has been accepted, which is below any real CURRENT_PP_VERSION.
        return mSharedPreferences.getInt(LAST_ACCEPTED_PP_VERSION, 0);
    }

    /**
     * Clears and refills CONNECTIONS_LIST in a fixed order: managed bridges sorted by name, then
     * Nanoleaf controllers sorted by name, then at most one LIFX item. With a null service the
     * list stays empty.
     */
    public synchronized void regenerateConnectionsList(MBLightService lightService) {
        CONNECTIONS_LIST.clear();

        if (lightService != null) {
            // Managers the service currently holds, keyed by id; saved connections are matched
            // against this map, so only bridges that are both saved and managed appear in the
            // list.
            Map<String, HueBridgeConnectionManager> bridgeManagers = lightService.getHueController().getManagedBridges();
            ArrayList<HueBridgeConnection> savedHueConnections = getSavedHueConnections();
            ArrayList<HueBridgeConnectionManager> managersToChoose = new ArrayList<>();
            // Walks the saved connections, so before the sort the order follows the saved list.
            for (HueBridgeConnection hueBridgeConnection: savedHueConnections) {
                // Saved Hue connections are looked up by id as PhilipsHueController keys its managers
                // (lowercased, a 12-character id widened); saved connections without one are left out.
                HueBridgeConnectionManager res = bridgeManagers.get(hueBridgeConnection.getUniqueId().toLowerCase().replaceFirst("^(.{6})(.{6})$", "$1fffe$2"));
                // Example: a saved id "ABCDEF123456" is looked up as "abcdeffffe123456"; an id of
                // any other length is only lowercased. A saved connection whose key finds no
                // manager is skipped here.
                if (res != null) {
                    managersToChoose.add(res);
                }
            }
            // Sorts by manager name for a stable display order. String.compareTo is
            // case-sensitive, so "Zeta" sorts before "alpha" because 'Z' has a lower code than
            // 'a'.
            if(managersToChoose.size() > 1) {
                Collections.sort(managersToChoose, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            }
            for (HueBridgeConnectionManager bridgeManager: managersToChoose) {
                CONNECTIONS_LIST.add(new ConnectionItem(bridgeManager));
            }

            // This is the service's own list object, not a copy, so the sort below reorders it in
            // place for every other holder as well.
            ArrayList<NanoleafController> savedNanoleafConnections = lightService.getNanoleafConnectionManager().nanoleafControllers;
            if(savedNanoleafConnections.size() > 1) {
                Collections.sort(savedNanoleafConnections, (o1, o2) -> o1.connectionData.getName().compareTo(o2.connectionData.getName()));
            }
            // Each controller becomes one ConnectionItem built from its connectionData together
            // with the service.
            for (NanoleafController controller: savedNanoleafConnections) {
                CONNECTIONS_LIST.add(new ConnectionItem(controller.connectionData, lightService));
            }

            // The LIFX entry is added once, after all other entries, only when the service's flag
            // is set.
            if (lightService.addLIFXConnectionItem) {
                CONNECTIONS_LIST.add(new ConnectionItem(true, lightService));
            }
        }
    }

    /**
     * Returns the UI position of the stored active effect: Splotches 0, Fireworks 1, Pulses 2,
     * Flashes 3, Special Mix 4. The switch matches literal English names, so any other stored
     * text, and the default resource string if its text differs from them, falls to 1.
     */
    public int getActiveEffectIndex() {
        String currentLightList = mSharedPreferences.getString(VISUALIZER_ACTIVE_EFFECT, application.getString(R.string.fireworks));
        switch(currentLightList) {
            case "Splotches":
                return 0;
            case "Pulses":
                return 2;
            case "Flashes":
                return 3;
            case "Special Mix":
                return 4;
        }
        return 1;
    }

    /**
     * Uses the same literal matching as getActiveEffectIndex; anything unrecognised reads as
     * FIREWORKS, which keeps it in step with that method's default of 1.
     */
    public ActiveEffectType getActiveEffect() {
        String currentActiveEffect = mSharedPreferences.getString(VISUALIZER_ACTIVE_EFFECT, application.getString(R.string.fireworks));
        switch(currentActiveEffect) {
            case "Splotches":
                return ActiveEffectType.SPLOTCHES;
            case "Fireworks":
                return ActiveEffectType.FIREWORKS;
            case "Flashes":
                return ActiveEffectType.FLASHES;
            case "Pulses":
                return ActiveEffectType.PULSES;
            case "Special Mix":
                return ActiveEffectType.MIX;
        }
        return ActiveEffectType.FIREWORKS;
    }

    /**
     * Stores resource text rather than the enum name, so the getters recognise it only when that
     * text equals the literal names they switch on. A null effect throws NullPointerException in
     * the switch.
     */
    public boolean setActiveEffect(ActiveEffectType effect) {
        String activeEffect;
        switch(effect) {
            case SPLOTCHES:
                activeEffect = application.getString(R.string.splotches);
                break;
            case FIREWORKS:
                activeEffect = application.getString(R.string.fireworks);
                break;
            case FLASHES:
                activeEffect = application.getString(R.string.flashes);
                break;
            case PULSES:
                activeEffect = application.getString(R.string.pulses);
                break;
            case MIX:
                activeEffect = application.getString(R.string.specialmix);
                break;
            default:
                activeEffect = application.getString(R.string.fireworks);
        }
        mSharedPreferencesEditor.putString(VISUALIZER_ACTIVE_EFFECT, activeEffect);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Index mapping: Swirl and anything unrecognised 0, Wave 1, Solid 2, None 3. A stored "Soft
     * Strobe" also gives 2, in step with getMellowEffect, which reads it as SOLID.
     */
    public int getMellowEffectIndex() {
        String currentAmbientMode = mSharedPreferences.getString(VISUALIZER_MELLOW_EFFECT, application.getString(R.string.swirl));
        switch(currentAmbientMode) {
            case "Wave":
                return 1;
            case "Solid":
                return 2;
            case "None":
                return 3;
            case "Soft Strobe":
                return 2;
        }
        return 0;
    }

    /**
     * Unknown text reads as SWIRL, the same choice as the index method's fallback of 0.
     */
    public AmbientType getMellowEffect() {
        String currentAmbientMode = mSharedPreferences.getString(VISUALIZER_MELLOW_EFFECT, application.getString(R.string.swirl));
        switch(currentAmbientMode) {
            case "Swirl":
                return AmbientType.SWIRL;
            case "Wave":
                return AmbientType.WAVE;
            case "Solid":
                return AmbientType.SOLID;
            case "None":
                return AmbientType.NONE;
            case "Soft Strobe":
                return AmbientType.SOLID;
        }
        return AmbientType.SWIRL;
    }

    /**
     * Like setActiveEffect, this stores resource text that the getters match literally, and a null
     * effect throws in the switch.
     */
    public boolean setMellowEffect(AmbientType effect) {
        String mellowEffect;
        switch(effect) {
            case SWIRL:
                mellowEffect = application.getString(R.string.swirl);
                break;
            case WAVE:
                mellowEffect = application.getString(R.string.wave);
                break;
            case SOLID:
                mellowEffect = application.getString(R.string.solid);
                break;
            case NONE:
                mellowEffect = application.getString(R.string.none);
                break;
            default:
                mellowEffect = application.getString(R.string.swirl);
        }
        mSharedPreferencesEditor.putString(VISUALIZER_MELLOW_EFFECT, mellowEffect);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Defaults to 30 when nothing is stored; the package-private setter below stores its value
     * without range checks.
     */
    public int getVisualizerTrigger() {
        return mSharedPreferences.getInt(VISUALIZER_TRIGGER, 30);
    }

    boolean setVisualizerTrigger(int curValue) {
        mSharedPreferencesEditor.putInt(VISUALIZER_TRIGGER, curValue);
        return mSharedPreferencesEditor.commit();
    }

    public String getUsername() {
        // Falls back to the R.string.empty resource when no username has been stored.
        return mSharedPreferences.getString(LAST_CONNECTED_USERNAME, application.getString(R.string.empty));
    }

    public boolean setUsername(String username) {
        mSharedPreferencesEditor.putString(LAST_CONNECTED_USERNAME, username);
        return mSharedPreferencesEditor.commit();
    }

    public String getLastConnectedIPAddress() {
        // Same fallback as getUsername: the R.string.empty resource when no address was saved.
        return mSharedPreferences.getString(LAST_CONNECTED_IP, application.getString(R.string.empty));
    }

    public boolean setLastConnectedIPAddress(String ipAddress) {
        mSharedPreferencesEditor.putString(LAST_CONNECTED_IP, ipAddress);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getWelcomeViewed() {
        // False until setWelcomeViewed stores true.
        return mSharedPreferences.getBoolean(WELCOME_VIEWED, false);
    }

    public boolean setWelcomeViewed(boolean value) {
        mSharedPreferencesEditor.putBoolean(WELCOME_VIEWED, value);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getOptedInForEmails() {
        // Defaults to false, so no opt-in is assumed before one is stored.
        return mSharedPreferences.getBoolean(OPTED_IN_FOR_EMAILS, false);
    }

    public boolean setOptedInForEmails(boolean value) {
        mSharedPreferencesEditor.putBoolean(OPTED_IN_FOR_EMAILS, value);
        return mSharedPreferencesEditor.commit();
    }

    public Date getDemoStartDate() {
        // A stored 0 is read as unset, so this returns null until setDemoStartDate has run.
        long date = mSharedPreferences.getLong(DEMO_MODE_NOTIFIED, 0);
        if (date != 0) {
            return new Date(date);
        }
        return null;
    }

    public boolean setDemoStartDate() {
        // Records the current moment as epoch milliseconds; calling it again overwrites the
        // earlier start time.
        long date = new Date().getTime();
        mSharedPreferencesEditor.putLong(DEMO_MODE_NOTIFIED, date);
        return mSharedPreferencesEditor.commit();
    }

    public int getLastViewedController() {
        // Defaults to 1 when no controller index has been stored.
        return mSharedPreferences.getInt(LAST_VIEWED_CONTROLLER, 1);
    }

    public boolean setLastViewedController(int lastViewedController) {
        mSharedPreferencesEditor.putInt(LAST_VIEWED_CONTROLLER, lastViewedController);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getHuePromoViewed() {
        return mSharedPreferences.getBoolean(HUE_PROMO_VIEWED, false);
    }

    public boolean setHuePromoViewed(boolean value) {
        mSharedPreferencesEditor.putBoolean(HUE_PROMO_VIEWED, value);
        return mSharedPreferencesEditor.commit();
    }

    public boolean setHidePhotosensitivityDialog(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(HIDE_PHOTOSENSITIVITY_DIALOG, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getHidePhotosensitivityDialog() {
        // Boxed from a primitive read, so the result is never null.
        return mSharedPreferences.getBoolean(HIDE_PHOTOSENSITIVITY_DIALOG, false);
    }

    public boolean setDebugLogging(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(DEBUG_LOGGING, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getDebugLogging() {
        return mSharedPreferences.getBoolean(DEBUG_LOGGING, false);
    }

    public boolean setHueHTTP(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(HUE_HTTP, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getHueHTTP() {
        // The discovery toggles have different defaults: HTTP and MDNS start on, UPNP starts off.
        return mSharedPreferences.getBoolean(HUE_HTTP, true);
    }

    public boolean setHueMDNS(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(HUE_MDNS, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getHueMDNS() {
        return mSharedPreferences.getBoolean(HUE_MDNS, true);
    }

    public boolean setHueUPNP(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(HUE_UPNP, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getHueUPNP() {
        return mSharedPreferences.getBoolean(HUE_UPNP, false);
    }

    public boolean setAutoStartHueEnt(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(AUTO_START_HUE_ENT, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getAutoStartHueEnt() {
        // Auto start defaults to off until the setter stores true.
        return mSharedPreferences.getBoolean(AUTO_START_HUE_ENT, false);
    }

    public boolean setNLConnectionAnimation(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(NL_CONNECTION_ANIMATION, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public Boolean getNLConnectionAnimation() {
        // The connection animation defaults to on.
        return mSharedPreferences.getBoolean(NL_CONNECTION_ANIMATION, true);
    }

    public boolean getAutoChangeColors() {
        // Defaults to off when nothing is stored.
        return mSharedPreferences.getBoolean(VISUALIZER_AUTOCHANGE_COLORS, false);
    }

    public boolean setAutoChangeColors(boolean isChecked) {
        mSharedPreferencesEditor.putBoolean(VISUALIZER_AUTOCHANGE_COLORS, isChecked);
        return mSharedPreferencesEditor.commit();
    }

    public float getMasterBrightness() {
        // Defaults to 0.75 when unset; setMasterBrightness stores its value without clamping.
        return mSharedPreferences.getFloat(MASTER_BRIGHTNESS, 0.75f);
    }

    public boolean setMasterBrightness(float value) {
        mSharedPreferencesEditor.putFloat(MASTER_BRIGHTNESS, value);
        return mSharedPreferencesEditor.commit();
    }

    public int getMaxMicrophoneValue() {
        // Only read in this class; 25000 is returned whenever the key holds nothing.
        return mSharedPreferences.getInt(VISUALIZER_MIC_MAX_LIMIT, 25000);
    }

    public int getSceneMakerBeatCountMultiplier() {
        // Default 2. generateFreeEffectsList, populateGeneratedEffectLists and
        // getMonthlyBonusEffects multiply this by multiplierMeasureSize to get beat counts.
        return mSharedPreferences.getInt(SCENEMAKER_BEAT_COUNT, 2);
    }

    public boolean setSceneMakerBeatCountMultiplier(int value) {
        mSharedPreferencesEditor.putInt(SCENEMAKER_BEAT_COUNT, value);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getSceneMakerAutoPlay() {
        // Autoplay defaults to on.
        return mSharedPreferences.getBoolean(SCENEMAKER_AUTOPLAY, true);
    }

    public boolean setSceneMakerAutoplay(boolean autoplay) {
        mSharedPreferencesEditor.putBoolean(SCENEMAKER_AUTOPLAY, autoplay);
        return mSharedPreferencesEditor.commit();
    }

    public int getFineTuning() {
        // Fine tuning defaults to 0 when unset.
        return mSharedPreferences.getInt(SCENEMAKER_FINE_TUNING, 0);
    }

    public boolean setFineTuning(int value) {
        mSharedPreferencesEditor.putInt(SCENEMAKER_FINE_TUNING, value);
        return mSharedPreferencesEditor.commit();
    }

    public int getTempoBPM() {
        // Returns the cached value once setTempoBPM has run in this process, without reading the
        // store; otherwise the stored value, or 120 when none exists.
        if (cachedTempo != null) {
            return cachedTempo;
        }

        return mSharedPreferences.getInt(SCENEMAKER_TEMPO, 120);
    }

    public boolean setTempoBPM(int value) {
        mSharedPreferencesEditor.putInt(SCENEMAKER_TEMPO, value);
        // apply writes to disk in the background and reports no result, so this method always
        // returns true.
        mSharedPreferencesEditor.apply();
        // The cache is filled after the put, so later getTempoBPM calls in this process return
        // this value directly.
        cachedTempo = value;
        return true;
    }

    /**
     * When true, getSavedPlaylists ignores the stored playlists and rebuilds from the legacy
     * effects list or from the generated defaults.
     */
    private boolean resetPlayLists = false;
    /**
     * When true, the releases from the block keyed by June onward are offered whatever the current
     * date is; earlier blocks still wait for their cutoff.
     */
    private boolean devMode = false;

    /**
     * Each call reads, migrates and rewrites the stored playlists, so even a plain read commits to
     * disk and may record newly released bonus effects as handed out. There are three paths:
     * stored playlists, a legacy effects list turned into playlists, or freshly generated
     * defaults.
     */
    public synchronized ArrayList<SMPlaylist> getSavedPlaylists() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(SCENEMAKER_PLAYLISTS, "");
        // Empty text means no playlists have ever been saved; resetPlayLists forces the same path
        // even when some exist.
        if (!resetPlayLists && !json.equals("")) {
            // Parses the wrapper that saveSceneMakerPlaylists writes.
            SceneMakerPlaylistsWrapper wrapper = gson.fromJson(json, SceneMakerPlaylistsWrapper.class);
            ArrayList<SMPlaylist> list = wrapper.getPlaylists();

            // Do one time version checking things
            for (SMPlaylist playlist : list) {
                // A playlist stored with instance 0 is given one here, so lookups by instance, as
                // in getCurrentSMPlaylist, can match it.
                if (playlist.getInstance() == 0) {
                    playlist.setInstance();
                }

                // Effects saved without a usable type get one resolved from their display name
                // through EffectType.getEffectEnum.
                for (Effect effect: playlist.getEffects()) {
                    if (effect.getType() == null || effect.getType() == EffectType.Unknown) {
                        EffectType type = EffectType.getEffectEnum(effect.getEffectName());
                        effect.setType(type);
                    }
                }

                // Only a playlist titled exactly "Bonus Effects" receives new releases.
                // getMonthlyBonusEffects(false) records what it returns, so each release lands on
                // the first such playlist once; a later call, or a second playlist with that title
                // in the same pass, gets none of it.
                if (playlist.getTitle().equals("Bonus Effects")) {
                    ArrayList<Effect> effectsToAdd = getMonthlyBonusEffects(false);
                    if (effectsToAdd.size() > 0) {
                        playlist.getEffects().addAll(effectsToAdd);
                    }
                }
            }

            // Written back so the instance and type repairs and any appended bonus effects
            // persist. The applied-release record was already saved by getMonthlyBonusEffects, so
            // skipping this write would leave those effects marked as handed out but absent from
            // every playlist.
            saveSceneMakerPlaylists(list);

            return list;
        } else {
            // Initial Playlist Creation!
            String savedEffectsJson = mSharedPreferences.getString(SCENEMAKER_EFFECTS_LIST, "");
            if (!savedEffectsJson.equals("")) {
                SceneMakerEffectsWrapper effectsWrapper = gson.fromJson(savedEffectsJson, SceneMakerEffectsWrapper.class);
                ArrayList<Effect> effectsWrapperList = effectsWrapper.getEffects();

                // Released bonus effects join the migrated list before the type repair below, so
                // they get the same treatment.
                ArrayList<Effect> effectsToAdd = getMonthlyBonusEffects(false);
                if (effectsToAdd.size() > 0) {
                    effectsWrapperList.addAll(effectsToAdd);
                }

                for (Effect effect: effectsWrapperList) {
                    if (effect.getType() == null || effect.getType() == EffectType.Unknown) {
                        EffectType type = EffectType.getEffectEnum(effect.getEffectName());
                        effect.setType(type);
                    }
                }

                // Turns the migrated effects into "My Playlist" ahead of the generated lists; that
                // call also makes it the current playlist.
                ArrayList<SMPlaylist> returnList = populateGeneratedEffectLists(effectsWrapperList);
                saveSceneMakerPlaylists(returnList);
                return returnList;
            }
        }
        // Reached when there are no stored playlists and no legacy effects: only the Universal and
        // Bonus lists are built, with Universal as current.
        ArrayList<SMPlaylist> returnList = populateGeneratedEffectLists(null);
        saveSceneMakerPlaylists(returnList);
        return returnList;
    }

    /**
     * Builds the default playlists and stores the current-playlist choice, but leaves saving the
     * returned list to the caller. beatCount is 16 × the stored multiplier, 32 with the default 2,
     * and it overwrites the beat count of every passed effect.
     */
    public ArrayList<SMPlaylist> populateGeneratedEffectLists(ArrayList<Effect> effectsWrapperList) {
        ArrayList<SMPlaylist> ret = new ArrayList<>();

        int beatCount = multiplierMeasureSize * getSceneMakerBeatCountMultiplier();

        ArrayList<Effect> list = generateFreeEffectsList();
        SMPlaylist universalEffects = new SMPlaylist(list, "Universal Effects");

        // Records the returned releases as handed out, so on a first run this holds every release
        // passed so far, and a repeat call returns fewer or none.
        ArrayList<Effect> bonusEffects = getMonthlyBonusEffects(false);
        SMPlaylist bonusEffectsList = new SMPlaylist(bonusEffects, "Bonus Effects");

        // Order matters to code that takes index 0, such as getCurrentSMPlaylist's fallback: My
        // Playlist comes first when legacy effects exist, otherwise Universal Effects.
        if (effectsWrapperList != null && effectsWrapperList.size() > 0) {
            for (Effect effect : effectsWrapperList) {
                effect.setBeatCount(beatCount);
            }
            SMPlaylist myPlaylist = new SMPlaylist(effectsWrapperList, "My Playlist");
            ret.add(myPlaylist);
            ret.add(universalEffects);
            ret.add(bonusEffectsList);
            saveCurrentSMPlaylist(myPlaylist);
        } else {
            ret.add(universalEffects);
            ret.add(bonusEffectsList);
            saveCurrentSMPlaylist(universalEffects);
        }

        return ret;
    }

    /**
     * Stores a full JSON copy, but getCurrentSMPlaylist uses only its instance to find the live
     * playlist among the saved ones.
     */
    public synchronized boolean saveCurrentSMPlaylist(final SMPlaylist playlist) {
        Gson gson = new Gson();

        String json = gson.toJson(playlist);

        mSharedPreferencesEditor.putString(SCENEMAKER_CURRENT_PLAYLIST, json);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Resolves the stored current playlist to the saved playlist with the same instance, so
     * callers get the version held in the saved list. Returns null when that instance is no longer
     * saved, for example after deletePlaylist removed it. Calling this also runs
     * getSavedPlaylists, which rewrites the store.
     */
    public SMPlaylist getCurrentSMPlaylist() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(SCENEMAKER_CURRENT_PLAYLIST, "");
        if (!json.equals("")) {
            SMPlaylist temp = gson.fromJson(json, SMPlaylist.class);
            // now check to make sure
            ArrayList<SMPlaylist> playlists = getSavedPlaylists();
            for (SMPlaylist playlist : playlists) {
                // Compared with equals because getInstance returns an object; == would compare
                // references rather than values.
                if (playlist.getInstance().equals(temp.getInstance())) {
                    return playlist;
                }
            }
            // Not among the saved playlists
        } else {
            // With no stored choice, the first saved playlist becomes current and is stored; an
            // empty saved list yields null.
            ArrayList<SMPlaylist> playlists = getSavedPlaylists();
            if (playlists.size() > 0) {
                SMPlaylist toReturn = playlists.get(0);
                saveCurrentSMPlaylist(toReturn);
                return toReturn;
            }
        }
        return null;
    }

    /**
     * Builds a new list of the 24 free effects on each call, all using the current multiplier's
     * beat count, for example 32 when the multiplier is 2. Arguments are type, display name, a
     * lowercase identifier string, a first color, an optional second color (null when absent),
     * beat count and a final null.
     */
    public ArrayList<Effect> generateFreeEffectsList() {
        int beatCount = multiplierMeasureSize * getSceneMakerBeatCountMultiplier();

        ArrayList<Effect> returnList = new ArrayList<>();

        returnList.add(new Effect(EffectType.StrobeCycle, "Strobe Cycle", "strobecycle", new HSBColor(250), null, beatCount, null));
        returnList.add(new Effect(EffectType.PartyStrobe, "Party Strobe", "partystrobe", new HSBColor(501), null, beatCount, null));
        returnList.add(new Effect(EffectType.Swirl, "Swirl", "swirl", new HSBColor(501), null, beatCount, null));
        returnList.add(new Effect(EffectType.GrowCycle, "Grow Cycle", "growcycle", new HSBColor(325), null, beatCount, null));
        returnList.add(new Effect(EffectType.FadeCycle, "Fade Cycle", "fadecycle", new HSBColor(120), null, beatCount, null));
        returnList.add(new Effect(EffectType.SoftStrobe, "Soft Strobe", "softstrobe", new HSBColor(325), null, beatCount, null));
        returnList.add(new Effect(EffectType.Fireworks, "Fireworks", "fireworks2", new HSBColor(501), new HSBColor(501), beatCount, null));
        returnList.add(new Effect(EffectType.Drip, "Drip", "drip", new HSBColor(36), new HSBColor(250), beatCount, null));
        returnList.add(new Effect(EffectType.Glow, "Glow", "glow", new HSBColor(60), new HSBColor(280), beatCount, null));
        returnList.add(new Effect(EffectType.Blur, "Blur", "blur", new HSBColor(500), new HSBColor(250), beatCount, null));
        returnList.add(new Effect(EffectType.Split, "Split", "split", new HSBColor(0), new HSBColor(250), beatCount, null));
        returnList.add(new Effect(EffectType.Flip, "Flip", "flip", new HSBColor(500), new HSBColor(280), beatCount, null));
        returnList.add(new Effect(EffectType.CrossFade, "Cross Fade", "crossfade", new HSBColor(325), new HSBColor(0), beatCount, null));
        returnList.add(new Effect(EffectType.GrooveWave, "Groove Wave", "groovewave", new HSBColor(120), new HSBColor(325), beatCount, null));
        returnList.add(new Effect(EffectType.FillCycle, "Fill Cycle", "fillcycle", new HSBColor(250), new HSBColor(36), beatCount, null));
        returnList.add(new Effect(EffectType.QuickFlash, "Quick Flash", "quickflash", new HSBColor(60), new HSBColor(280), beatCount, null));
        returnList.add(new Effect(EffectType.BigRoomMix, "Big Room Mix", "bigroom", new HSBColor(500), new HSBColor(250), beatCount, null));
        returnList.add(new Effect(EffectType.DoubleFill, "Double Fill", "doublefill", new HSBColor(120), new HSBColor(250), beatCount, null));
        returnList.add(new Effect(EffectType.Ascent, "Ascent", "ascent", new HSBColor(195), new HSBColor(120), beatCount, null));
        returnList.add(new Effect(EffectType.DoubleWave, "Double Wave", "doublewave", new HSBColor(195), new HSBColor(0), beatCount, null));
        returnList.add(new Effect(EffectType.Impact, "Impact", "impact", new HSBColor(60), new HSBColor(250), beatCount, null));
        returnList.add(new Effect(EffectType.Swagger, "Swagger", "swagger", new HSBColor(501), new HSBColor(501), beatCount, null));
        returnList.add(new Effect(EffectType.Vortex, "Vortex", "vortex", new HSBColor(120), new HSBColor(325), beatCount, null));
        returnList.add(new Effect(EffectType.Blackout, "Blackout", "tempodotoff", new HSBColor(999), null, beatCount, null));

        return returnList;
    }

    /**
     * Returns the bonus effects whose release cutoff has passed. With getAllReleased false it
     * returns only releases not yet in the applied record and then saves the record, so each
     * release is handed out once; with true it returns every passed release and saves nothing.
     * Example: with an empty record and the clock past the third cutoff but not the fourth, a
     * false call returns six effects and records three cutoffs, and an immediate second call
     * returns an empty list.
     */
    public ArrayList<Effect> getMonthlyBonusEffects(boolean getAllReleased) {
        ArrayList<Effect> effectsToAdd = new ArrayList<>();
        // "-05:00" is read by 'X' (from API 24; the JVM's 'Z' rejects it) and by 'Z' on older Android.
        SimpleDateFormat format = new SimpleDateFormat(Build.VERSION.SDK_INT >= 24 ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        try {
            // Each cutoff is parsed from fixed text. The applied record stores these same
            // instants, and contains() below matches them with Date.equals, which needs
            // millisecond equality.
            Date July = format.parse("2018-07-01T00:00:00.000-05:00");
            Date August = format.parse("2018-08-01T00:00:00.000-05:00");
            Date September = format.parse("2018-09-01T00:00:00.000-05:00");
            Date October = format.parse("2018-10-01T00:00:00.000-05:00");
            Date November = format.parse("2018-11-01T00:00:00.000-05:00");
            Date December = format.parse("2018-12-01T00:00:00.000-05:00");

            Date January = format.parse("2019-01-01T00:00:00.000-05:00");
            Date February = format.parse("2019-02-01T00:00:00.000-05:00");
            Date March = format.parse("2019-03-01T00:00:00.000-05:00");
            Date April = format.parse("2019-04-01T00:00:00.000-05:00");
            Date May = format.parse("2019-05-01T00:00:00.000-05:00");
            Date June = format.parse("2019-06-01T00:00:00.000-05:00");
            Date July2019 = format.parse("2019-07-01T00:00:00.000-05:00");
            Date August2019 = format.parse("2019-08-01T00:00:00.000-05:00");
            Date September2019 = format.parse("2019-09-01T00:00:00.000-05:00");
            Date October2019 = format.parse("2019-10-01T00:00:00.000-05:00");
            Date November2019 = format.parse("2019-11-01T00:00:00.000-05:00");
            Date December2019 = format.parse("2019-12-01T00:00:00.000-05:00");

            Date January2020 = format.parse("2020-01-01T00:00:00.000-05:00");
            Date February2020 = format.parse("2020-02-01T00:00:00.000-05:00");
            Date March2020 = format.parse("2020-03-01T00:00:00.000-05:00");
            Date April2020 = format.parse("2020-04-01T00:00:00.000-05:00");
            Date May2020 = format.parse("2020-05-01T00:00:00.000-05:00");

            // The time of day in the cutoff text changes from here on. Editing any cutoff's text
            // changes its instant, so a release already recorded under the old instant would be
            // handed out again.
            Date June2020 = format.parse("2020-06-01T08:00:00.000-05:00");
            Date July2020 = format.parse("2020-07-01T08:00:00.000-05:00");
            Date August2020 = format.parse("2020-08-01T08:00:00.000-05:00");
            Date September2020 = format.parse("2020-09-01T08:00:00.000-05:00");
            Date October2020 = format.parse("2020-10-01T08:00:00.000-05:00");
            Date November2020 = format.parse("2020-11-01T08:00:00.000-05:00");
            Date December2020 = format.parse("2020-12-01T08:00:00.000-05:00");

            Date January2021 = format.parse("2021-01-01T08:00:00.000-05:00");
            Date February2021 = format.parse("2021-02-01T08:00:00.000-05:00");
            Date March2021 = format.parse("2021-03-01T08:00:00.000-05:00");
            Date April2021 = format.parse("2021-04-01T08:00:00.000-05:00");
            Date May2021 = format.parse("2021-05-01T08:00:00.000-05:00");
            Date June2021 = format.parse("2021-06-01T08:00:00.000-05:00");
            Date July2021 = format.parse("2021-07-01T08:00:00.000-05:00");
            Date August2021 = format.parse("2021-08-01T08:00:00.000-05:00");
            Date September2021 = format.parse("2021-09-01T08:00:00.000-05:00");
            Date October2021 = format.parse("2021-10-01T08:00:00.000-05:00");
            Date November2021 = format.parse("2021-11-01T08:00:00.000-05:00");
            Date December2021 = format.parse("2021-12-01T08:00:00.000-05:00");

            Date January2022 = format.parse("2022-01-01T08:00:00.000-05:00");
            Date February2022 = format.parse("2022-02-01T08:00:00.000-05:00");
            Date March2022 = format.parse("2022-03-01T08:00:00.000-05:00");
            Date April2022 = format.parse("2022-04-01T08:00:00.000-05:00");
            Date May2022 = format.parse("2022-05-01T08:00:00.000-05:00");
            Date June2022 = format.parse("2022-06-01T08:00:00.000-05:00");

            // Device time; Date.after is strict, so a release appears only after its cutoff
            // instant, not at it.
            Date currentDate = Calendar.getInstance().getTime();

            // if false, do not include dates that we have already added
            ArrayList<Date> effectsAdded = getAppliedPacksList();
            // Covers a record that deserialised to a null list; the list is then extended in place
            // and saved at the end.
            if (effectsAdded == null) {
                effectsAdded = new ArrayList<>();
            }

            // Same rule as the free effects: 16 × multiplier, so 32 with the default multiplier 2.
            int beatCount = multiplierMeasureSize * getSceneMakerBeatCountMultiplier();

            // Each block follows one rule: the cutoff has passed and it is either not yet recorded
            // or all releases are wanted; it then adds two effects and records the cutoff. The
            // comma-separated string argument, such as "Nanoleaf" or "All", is passed to Effect as
            // written.
            if (currentDate.after(July) && (((!effectsAdded.contains(July)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.America, "Old Glory", "oldglory", new HSBColor(0), null, "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Explode, "Explode", "explode", new HSBColor(36), null, "Nanoleaf", beatCount, null));
                // With getAllReleased true this can add a date already present; that does not
                // matter because the record is not saved in that mode.
                effectsAdded.add(July);
            }
            if (currentDate.after(August) && (((!effectsAdded.contains(August)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Highlight, "Highlight", "highlight", new HSBColor(120), null, "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.FrontBack, "Front Back", "frontback", new HSBColor(0), new HSBColor(250), "Hue Entertainment", beatCount, null));
                effectsAdded.add(August);
            }
            if (currentDate.after(September) && (((!effectsAdded.contains(September)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.TriPulse, "Tri-Pulse", "threepulse", new HSBColor(120), null, "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Circuit, "Circuit", "circuit", new HSBColor(120), null, "Hue Entertainment", beatCount, null));
                effectsAdded.add(September);
            }
            if (currentDate.after(October) && (((!effectsAdded.contains(October)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Cauldron, "Cauldron", "cauldron", new HSBColor(120), null, "Hue Entertainment", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Lightning, "Lightning", "lightning", new HSBColor(120), null, "Nanoleaf", beatCount, null));
                effectsAdded.add(October);
            }
            if (currentDate.after(November) && (((!effectsAdded.contains(November)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.House, "House", "house", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ScatterStrobe, "Scatter Strobe", "scatterstrobe", new HSBColor(0), null, "Hue Entertainment", beatCount, null));
                effectsAdded.add(November);
            }
            if (currentDate.after(December) && (((!effectsAdded.contains(December)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Dubstep, "Dubstep", "dubstep", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Confetti, "Confetti", "confetti", new HSBColor(501), new HSBColor(501), "Nanoleaf", beatCount, null));
                effectsAdded.add(December);
            }
            if (currentDate.after(January) && (((!effectsAdded.contains(January)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Techno, "Techno", "techno", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Rotation, "Rotation", "rotation", new HSBColor(195), new HSBColor(0), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(January);
            }
            if (currentDate.after(February) && (((!effectsAdded.contains(February)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Electro, "Electro", "electro", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BeatWave, "Beat Wave", "beatwave", new HSBColor(120), new HSBColor(325), "Nanoleaf", beatCount, null));
                effectsAdded.add(February);
            }
            if (currentDate.after(March) && (((!effectsAdded.contains(March)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Trance, "Trance", "trance", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.DoSiDo, "Do-Si-Do", "dosido", new HSBColor(250), new HSBColor(0), "Hue Entertainment", beatCount, null));
                effectsAdded.add(March);
            }
            if (currentDate.after(April) && (((!effectsAdded.contains(April)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.DrumAndBass, "Drum & Bass", "drumandbass", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf,LIFX", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Sketch, "Sketch", "sketch", new HSBColor(250), null, "Hue Entertainment", beatCount, null));
                effectsAdded.add(April);
            }
            if (currentDate.after(May) && (((!effectsAdded.contains(May)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.DoubleDrip, "Double Drip", "doubledrip", new HSBColor(36), new HSBColor(250), "Hue Entertainment", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Blooms, "Blooms", "blooms", new HSBColor(60), new HSBColor(280), "Nanoleaf", beatCount, null));
                effectsAdded.add(May);
            }
            // devMode short-circuits only the date test from here on; the applied-record test
            // still holds, so with devMode set each of these releases is also handed out once.
            if ((devMode || currentDate.after(June)) && (((!effectsAdded.contains(June)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Zin, "Zin", "zin", new HSBColor(36), new HSBColor(350), "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ScatterFill, "Scatter Fill", "scatterfill", new HSBColor(120), new HSBColor(325), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(June);
            }
            if ((devMode || currentDate.after(July2019)) && (((!effectsAdded.contains(July2019)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Zout, "Zout", "zout", new HSBColor(0), new HSBColor(195), "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ScatterFade, "Scatter Fade", "scatterfade", new HSBColor(325), null, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(July2019);
            }
            if ((devMode || currentDate.after(August2019)) && (((!effectsAdded.contains(August2019)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Rivers, "Rivers", "rivers", new HSBColor(250), new HSBColor(195), "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ScatterGrow, "Scatter Grow", "scattergrow", new HSBColor(0), null, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(August2019);
            }
            if ((devMode || currentDate.after(September2019)) && (((!effectsAdded.contains(September2019)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Rainfall, "Rainfall", "rainfall", new HSBColor(250, 65535, 21845), new HSBColor(250), "Nanoleaf", beatCount, null));
                // Effects built from a Palette use the Effect constructor that takes the palette
                // in place of the two colors. This Palette is new on each call, unlike the shared
                // Content palettes used in later blocks.
                Palette rgb = new Palette(new ArrayList<>(Arrays.asList(new HSBColor(0), new HSBColor(500), new HSBColor(250))), "");
                effectsToAdd.add(new Effect(EffectType.PaletteStrobe, "Palette Strobe", "palettestrobe", rgb, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(September2019);
            }
            if ((devMode || currentDate.after(October2019)) && (((!effectsAdded.contains(October2019)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.TrueStrobe, "True Strobe", "truestrobe", new HSBColor(250), null, "Hue Entertainment,Nanoleaf", beatCount, null));
                Palette colors = new Palette(new ArrayList<>(Arrays.asList(new HSBColor(0.66, 0.89, 0.4), new HSBColor(0.66, 0.93, 0.55), new HSBColor(0.60, 0.92, 0.68), new HSBColor(0.57, 0.93, 0.79))), "");
                effectsToAdd.add(new Effect(EffectType.PaletteTrail, "Palette Trail", "palettetrail", colors, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(October2019);
            }
            if ((devMode || currentDate.after(November2019)) && (((!effectsAdded.contains(November2019)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Scan, "Scan", "scan", new HSBColor(999), new HSBColor(195), "Nanoleaf", beatCount, null));
                Palette teal = new Palette(new ArrayList<>(Arrays.asList(new HSBColor(999), new HSBColor(500))), "");
                effectsToAdd.add(new Effect(EffectType.PaletteFill, "Palette Fill", "palettefill", teal, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(November2019);
            }
            if ((devMode || currentDate.after(December2019)) && (((!effectsAdded.contains(December2019)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Pong, "Pong", "pong", new HSBColor(999), new HSBColor(500), "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BLStrobeCycle, "Backlit Strobe Cycle", "blstrobecycle", new HSBColor(0), new HSBColor(500), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(December2019);
            }
            if ((devMode || currentDate.after(January2020)) && (((!effectsAdded.contains(January2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.HouseStrobe, "House Strobe", "housecycle", new HSBColor(120), new HSBColor(120), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BLFadeCycle, "Backlit Fade Cycle", "blfadecycle", new HSBColor(280), new HSBColor(60), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(January2020);
            }
            if ((devMode || currentDate.after(February2020)) && (((!effectsAdded.contains(February2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.TechnoStrobe, "Techno Strobe", "technocycle", new HSBColor(195), new HSBColor(195), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BLGrowCycle, "Backlit Grow Cycle", "blgrowcycle", new HSBColor(250, 65535, 21845), new HSBColor(500), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(February2020);
            }
            if ((devMode || currentDate.after(March2020)) && (((!effectsAdded.contains(March2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.DubstepStrobe, "Dubstep Strobe", "dubstepcycle", new HSBColor(0), new HSBColor(0), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BLScatterStrobe, "Backlit Scatter Strobe", "blscatterstrobe", new HSBColor(325), new HSBColor(120), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(March2020);
            }
            if ((devMode || currentDate.after(April2020)) && (((!effectsAdded.contains(April2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.DAndBStrobe, "D&B Strobe", "dbcycle", new HSBColor(250), new HSBColor(250), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BLScatterFade, "Backlit Scatter Fade", "blscatterfade", new HSBColor(195), new HSBColor(250), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(April2020);
            }
            if ((devMode || currentDate.after(May2020)) && (((!effectsAdded.contains(May2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.ElectroStrobe, "Electro Strobe", "electrocycle", new HSBColor(0), new HSBColor(195), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BLScatterGrow, "Backlit Scatter Grow", "blscattergrow", new HSBColor(60), new HSBColor(250), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(May2020);
            }
            if ((devMode || currentDate.after(June2020)) && (((!effectsAdded.contains(June2020)) || getAllReleased))) {
                // Content palettes are static objects passed by reference, so several effects can
                // hold the same Palette instance, and a change made through one effect is seen by
                // the others.
                effectsToAdd.add(new Effect(EffectType.Snake, "Snake", "snake", Content.greenCyanBluePalette, "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.TwoCorners, "Two Corners", "twocorners", new HSBColor(0), new HSBColor(250), "Hue Entertainment", beatCount, null));
                effectsAdded.add(June2020);
            }
            if ((devMode || currentDate.after(July2020)) && (((!effectsAdded.contains(July2020)) || getAllReleased))) {
                // Studio effects take fixed beat counts (16, 24 or 40 in the blocks below) instead
                // of beatCount, so the multiplier setting does not change them.
                effectsToAdd.add(new Effect(EffectType.SMStudioN1Pulse, "Studio Pulse 1", "smstudiopulse1", new HSBColor(0), null, "All", 16, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN1Fill, "Studio Fill 1", "smstudiofill1", new HSBColor(36), null, "Hue Entertainment,Nanoleaf", 16, null));
                effectsAdded.add(July2020);
            }
            if ((devMode || currentDate.after(August2020)) && (((!effectsAdded.contains(August2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.SnakeFill, "Snake Fill", "snakefill", Content.redYellowBluePalette, "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.RotatingHalfs, "Rotating Halfs", "rotatinghalfs", new HSBColor(120), new HSBColor(250), "Hue Entertainment", beatCount, null));
                effectsAdded.add(August2020);
            }
            if ((devMode || currentDate.after(September2020)) && (((!effectsAdded.contains(September2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.SMStudioN2Pulse, "Studio Pulse 2", "smstudiopulse2", new HSBColor(60), null, "All", 16, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN2Fill, "Studio Fill 2", "smstudiofill2", new HSBColor(120), null, "Hue Entertainment,Nanoleaf", 16, null));
                effectsAdded.add(September2020);
            }
            if ((devMode || currentDate.after(October2020)) && (((!effectsAdded.contains(October2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.PaletteTrueStrobe, "Palette True Strobe", "palettetruestrobe", Content.rocketPop, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.NorthernLights, "Northern Lights", "northernlights", Content.northernLights, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(October2020);
            }
            if ((devMode || currentDate.after(November2020)) && (((!effectsAdded.contains(November2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.SMStudioN3Pulse, "Studio Pulse 4", "smstudiopulse4", new HSBColor(195), null, "All", 16, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN3Fill, "Studio Fill 4", "smstudiofill4", new HSBColor(250), null, "Hue Entertainment,Nanoleaf", 16, null));
                effectsAdded.add(November2020);
            }
            if ((devMode || currentDate.after(December2020)) && (((!effectsAdded.contains(December2020)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.DoubleFillStrobe, "Double Fill Strobe", "doublefillstrobe", Content.redCyanPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.FlareAndBreak, "Flare & Break", "flareandbreak", Content.redOrangeYellowPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(December2020);
            }
            if ((devMode || currentDate.after(January2021)) && (((!effectsAdded.contains(January2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.DoubleStrobeCycle, "Double Strobe Cycle", "doublestrobecycle", Content.greenBluePalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.DoubleScatterStrobe, "Double Scatter Strobe", "doublescatterstrobe", Content.yellowGreenCyanPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(January2021);
            }
            if ((devMode || currentDate.after(February2021)) && (((!effectsAdded.contains(February2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.ThreeStageStrobe, "3-Stage Strobe", "threestagestrobe", Content.greenCyanBluePalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.FiveStageStrobe, "5-Stage Strobe", "fivestagestrobe", Content.redOrangeYellowPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(February2021);
            }
            if ((devMode || currentDate.after(March2021)) && (((!effectsAdded.contains(March2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.BrtSinStrobe, "Sine Strobe Cycle", "brtsinstrobe", new HSBColor(999), new HSBColor(250), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.BrtSinScatter, "Sine Scatter Strobe", "brtsinscatter", new HSBColor(999), new HSBColor(0), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(March2021);
            }
            if ((devMode || currentDate.after(April2021)) && (((!effectsAdded.contains(April2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.ThreeStageFade, "3-Stage Fade", "threestagefade", Content.greenCyanPinkPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ThreeStageGlow, "3-Stage Glow", "threestageglow", Content.purplePinkRedPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(April2021);
            }
            if ((devMode || currentDate.after(May2021)) && (((!effectsAdded.contains(May2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.SMStudioN4Pulse, "Studio Pulse 6", "smstudiopulse6", new HSBColor(280), null, "All", 24, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN4Fill, "Studio Fill 6", "smstudiofill6", new HSBColor(325), null, "Hue Entertainment,Nanoleaf", 24, null));
                effectsAdded.add(May2021);
            }
            if ((devMode || currentDate.after(June2021)) && (((!effectsAdded.contains(June2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.ThreeStageFlare, "3-Stage Flare", "threestageflare", Content.bluePurplePinkPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ThreeStageFill, "3-Stage Fill", "threestagefill", Content.pinkRedOrangePalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(June2021);
            }
            if ((devMode || currentDate.after(July2021)) && (((!effectsAdded.contains(July2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.SMStudioN5Pulse, "Studio Pulse 8", "smstudiopulse8", new HSBColor(500), null, "All", 40, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN5Fill, "Studio Fill 8", "smstudiofill8", new HSBColor(501), null, "Hue Entertainment,Nanoleaf", 40, null));
                effectsAdded.add(July2021);
            }
            if ((devMode || currentDate.after(August2021)) && (((!effectsAdded.contains(August2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.FiveStageFade, "5-Stage Fade", "fivestagefade", Content.greenCyanPinkPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.FiveStageGlow, "5-Stage Glow", "fivestageglow", Content.yellowPurplePinkPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(August2021);
            }
            if ((devMode || currentDate.after(September2021)) && (((!effectsAdded.contains(September2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.FiveStageFlare, "5-Stage Flare", "fivestageflare", Content.redYellowBluePalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.FiveStageFill, "5-Stage Fill", "fivestagefill", Content.greenCyanPinkPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(September2021);
            }
            if ((devMode || currentDate.after(October2021)) && (((!effectsAdded.contains(October2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Perlin, "Perlin", "perlin", Content.goodVibes, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.Beacon, "Beacon", "beacon", Content.rocketPop, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(October2021);
            }
            if ((devMode || currentDate.after(November2021)) && (((!effectsAdded.contains(November2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.PaletteGlow, "Palette Glow", "paletteglow", Content.redOrangeYellowPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ThreeStageStrobeMod, "3-Stage Strobe Mod", "threestagestrobemod", Content.electricSummer, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(November2021);
            }
            if ((devMode || currentDate.after(December2021)) && (((!effectsAdded.contains(December2021)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.PalettePartyStrobe, "OG Party Strobe", "palettepartystrobe", Content.redYellowBluePalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.PaletteSplit, "OG Split", "palettesplit", Content.blueDream, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(December2021);
            }
            if ((devMode || currentDate.after(January2022)) && (((!effectsAdded.contains(January2022)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.ThreeStageFadeMod, "3-Stage Fade Mod", "threestagefademod", Content.yellowPurplePinkPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.ThreeStageFlareMod, "3-Stage Flare Mod", "threestageflaremod", Content.orangeYellowGreenPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(January2022);
            }
            if ((devMode || currentDate.after(February2022)) && (((!effectsAdded.contains(February2022)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.PaletteDrip, "Palette Drip", "palettedrip", Content.rainbowPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.PaletteFlare, "Palette Flare", "paletteflare", Content.orangeYellowGreenPalette, "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsAdded.add(February2022);
            }
            if ((devMode || currentDate.after(March2022)) && (((!effectsAdded.contains(March2022)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.ThreeStrobeAndFade, "3-Strobe & Fade", "threestrobeandfade", new HSBColor(120), new HSBColor(250), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN2PulseMulti, "Studio Pulse 2 Multi", "smstudiopulse2m", new HSBColor(36), null, "All", 16, null));
                effectsAdded.add(March2022);
            }
            if ((devMode || currentDate.after(April2022)) && (((!effectsAdded.contains(April2022)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.FillFromInside, "Fill From Inside", "fillfrominside", new HSBColor(0), new HSBColor(250), "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN3PulseMulti, "Studio Pulse 4 Multi", "smstudiopulse4m", new HSBColor(60), null, "All", 16, null));
                effectsAdded.add(April2022);
            }
            if ((devMode || currentDate.after(May2022)) && (((!effectsAdded.contains(May2022)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.Popcorn, "Popcorn", "popcorn", new HSBColor(0), new HSBColor(0.66, 0.89, 0.4), "Hue Entertainment,Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN4PulseMulti, "Studio Pulse 6 Multi", "smstudiopulse6m", new HSBColor(120), null, "All", 24, null));
                effectsAdded.add(May2022);
            }
            if ((devMode || currentDate.after(June2022)) && (((!effectsAdded.contains(June2022)) || getAllReleased))) {
                effectsToAdd.add(new Effect(EffectType.FillFromOutside, "Fill From Outside", "fillfromoutside", new HSBColor(36), new HSBColor(325), "Nanoleaf", beatCount, null));
                effectsToAdd.add(new Effect(EffectType.SMStudioN5PulseMulti, "Studio Pulse 8 Multi", "smstudiopulse8m", new HSBColor(195), null, "All", 40, null));
                effectsAdded.add(June2022);
            }
            // Only the incremental mode saves, so getAllReleased calls leave the record as it was.
            if (!getAllReleased) {
                saveAppliedPacksList(effectsAdded);
            }
        } catch (ParseException e) {

        }

        // Every cutoff is parsed before any effect is added, so if one fails to parse, the
        // ParseException is caught and an empty list is returned with nothing saved.
        return effectsToAdd;
    }

    /**
     * Does nothing if an equal playlist is already saved. Otherwise titles starting with the new
     * title are counted and a suffix is added: with "Mix" and "Mix-2" saved, adding "Mix" counts 2
     * and stores "Mix-3". The count is a prefix match, so a saved "Mixtape" counts too. The title
     * is changed on the caller's object.
     */
    public synchronized void addPlaylist(SMPlaylist smPlaylist) {
        ArrayList<SMPlaylist> savedPlaylists = getSavedPlaylists();
        int matchedName = 0;
        for (SMPlaylist playlist : savedPlaylists) {
            if (playlist.equals(smPlaylist)) {
                return;
            }
            if (playlist.getTitle().startsWith(smPlaylist.getTitle())) {
                matchedName++;
            }
        }
        if (matchedName > 0) {
            // Pre-increment: one match gives "-2", which leaves the unsuffixed name as the first
            // of the series.
            smPlaylist.setTitle(smPlaylist.getTitle() + "-" + ++matchedName);
        }

        savedPlaylists.add(smPlaylist);
        saveSceneMakerPlaylists(savedPlaylists);
    }

    /**
     * Replaces, in the caller's playlistToUpdate, the first effect that matches updatedEffect by
     * isEqualWithInstance, then stores that playlist both in the saved list and as the current
     * playlist. If no saved playlist equals it, the saved list is rewritten unchanged.
     */
    public synchronized void updateEffectOnPlaylist(Effect updatedEffect, SMPlaylist playlistToUpdate) {
        ArrayList<SMPlaylist> savedPlaylists = getSavedPlaylists();
        for (int i = 0; i < savedPlaylists.size(); i++) {
            SMPlaylist playlist = savedPlaylists.get(i);
            if (playlist.equals(playlistToUpdate)) {
                // Effects are taken from playlistToUpdate, not from the loaded copy, and that
                // object then replaces the saved entry.
                ArrayList<Effect> effects = playlistToUpdate.getEffects();
                for (int j = 0; j < effects.size(); j++) {
                    if (effects.get(j).isEqualWithInstance(updatedEffect)) {
                        Log.v("LightDJPrefs", "Updated Effect");
                        effects.set(j, updatedEffect);
                        break;
                    }
                }
                savedPlaylists.set(i, playlistToUpdate);
                saveCurrentSMPlaylist(playlistToUpdate);
                break;
            }
        }
        saveSceneMakerPlaylists(savedPlaylists);
    }

    /**
     * Returns at once and saves on a new thread. The outer synchronized covers only starting the
     * thread; the inner block locks the same instance, so the write does not interleave with other
     * synchronized methods. A caller that reads playlists right after this returns may still see
     * the old ones.
     */
    public synchronized void updatePlaylist(SMPlaylist smPlaylist) {
        Runnable updatePlaylistsRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (LightDJSharedPreferences.this) {
                ArrayList<SMPlaylist> savedPlaylists = getSavedPlaylists();
                for (int i = 0; i < savedPlaylists.size(); i++) {
                    SMPlaylist playlist = savedPlaylists.get(i);
                    if (playlist.equals(smPlaylist)) {
                        savedPlaylists.set(i, smPlaylist);
                        // The current-playlist copy is replaced only when the replaced entry was
                        // current. getCurrentSMPlaylist runs getSavedPlaylists again here, which
                        // works because this thread already holds the same lock and Java locks are
                        // re-entrant.
                        if (playlist.equals(getCurrentSMPlaylist())) {
                            saveCurrentSMPlaylist(smPlaylist);
                        }
                        break;
                    }
                }
                saveSceneMakerPlaylists(savedPlaylists);
                }
            }
        };
        new Thread(updatePlaylistsRunnable).start();
    }

    /**
     * Removes the first saved playlist equal to the given one; if none matches, the list is still
     * rewritten unchanged. The current-playlist key is left as it is.
     */
    public synchronized void deletePlaylist(SMPlaylist smPlaylist) {
        ArrayList<SMPlaylist> savedPlaylists = getSavedPlaylists();
        for (int i = 0; i < savedPlaylists.size(); i++) {
            SMPlaylist playlist = savedPlaylists.get(i);
            if (playlist.equals(smPlaylist)) {
                savedPlaylists.remove(i);
                break;
            }
        }

        saveSceneMakerPlaylists(savedPlaylists);
    }

    /**
     * The first read seeds 26 built-in palettes and saves them. Later reads return new objects
     * parsed from JSON, while that first returned list holds the shared Content objects
     * themselves.
     */
    public ArrayList<Palette> getSavedPalettes() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(SAVED_PALETTES, "");
        if (!json.equals("")) {
            PalettesWrapper wrapper = gson.fromJson(json, PalettesWrapper.class);

            return wrapper.getPalettes();
        } else {
            // 25 is only the initial capacity; the list grows to hold all 26 seeds.
            ArrayList<Palette> list = new ArrayList<>(25);
            // initial creation of lists
            list.add(Content.redCyanPalette);
            list.add(Content.orangeBluePalette);
            list.add(Content.yellowPurplePalette);
            list.add(Content.greenPinkPalette);
            list.add(Content.redYellowPalette);
            list.add(Content.greenBluePalette);
            list.add(Content.whiteOffPalette);
            list.add(Content.randomRandomPalette);

            list.add(Content.redOrangeYellowPalette);
            list.add(Content.orangeYellowGreenPalette);
            list.add(Content.yellowGreenCyanPalette);
            list.add(Content.greenCyanBluePalette);
            list.add(Content.cyanBluePurplePalette);
            list.add(Content.bluePurplePinkPalette);
            list.add(Content.purplePinkRedPalette);
            list.add(Content.pinkRedOrangePalette);
            list.add(Content.redYellowBluePalette);
            list.add(Content.yellowPurplePinkPalette);
            list.add(Content.greenCyanPinkPalette);

            list.add(Content.rocketPop);
            list.add(Content.blueDream);
            list.add(Content.strawberryDaquiri);
            list.add(Content.screwdriver);
            list.add(Content.goodVibes);
            list.add(Content.electricSummer);
            list.add(Content.rainbowPalette);

            savePalettes(list);

            return list;
        }
    }

    /**
     * Replaces the whole stored palette list with the one given.
     */
    public synchronized boolean savePalettes(final ArrayList<Palette> palettes) {
        Gson gson = new Gson();

        PalettesWrapper wrapper = new PalettesWrapper(palettes);

        String json = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(SAVED_PALETTES, json);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Every playlist change ends here; the whole list is serialised again and committed each time.
     */
    public synchronized boolean saveSceneMakerPlaylists(final ArrayList<SMPlaylist> playlists) {
        Gson gson = new Gson();

        SceneMakerPlaylistsWrapper playlistsWrapper = new SceneMakerPlaylistsWrapper(playlists);

        String save = gson.toJson(playlistsWrapper);

        mSharedPreferencesEditor.putString(SCENEMAKER_PLAYLISTS, save);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Writes the record's Dates as milliseconds, so they read back as the same instants whatever
     * the time zone or locale. A record written earlier as local date text is still read.
     */
    private static final Gson appliedPacksGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) ->
                    json.getAsJsonPrimitive().isNumber() ? new Date(json.getAsLong()) : new Gson().fromJson(json, Date.class))
            .create();

    /**
     * Overwrites the record; getMonthlyBonusEffects calls this with the earlier record plus the
     * cutoffs it has just released.
     */
    public synchronized boolean saveAppliedPacksList(final ArrayList<Date> effects) {
        Gson gson = appliedPacksGson;

        AppliedBonusEffectsWrapper wrapper = new AppliedBonusEffectsWrapper(effects);

        String json = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(APPLIED_BONUS_PACKS_LIST, json);
        return mSharedPreferencesEditor.commit();
    }

    public void clearAppliedPacksList() {
        // can be used for testing bonus packs, just apply to an empty string and then apply!
        mSharedPreferencesEditor.putString(APPLIED_BONUS_PACKS_LIST, "");
        // The commit result is dropped. Afterwards getAppliedPacksList returns an empty list, so
        // the next incremental getMonthlyBonusEffects hands out every passed release again.
        mSharedPreferencesEditor.commit();
    }

    /**
     * An empty stored string, including after clearAppliedPacksList, gives a new empty list.
     */
    public ArrayList<Date> getAppliedPacksList() {
        Gson gson = appliedPacksGson;

        String json = mSharedPreferences.getString(APPLIED_BONUS_PACKS_LIST, "");
        if (!json.equals("")) {
            AppliedBonusEffectsWrapper wrapper = gson.fromJson(json, AppliedBonusEffectsWrapper.class);

            return wrapper.getPacks();
        } else  {
            return new ArrayList<>();
        }
    }

    // ENTERTAINMENT

    public ArrayList<CheckedLightListInfo> getSavedLightList() {
        // Reads the list saveLightList writes; an empty store gives a new empty list.
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(COMBO_LIGHT_CONFIG_LIST, "");
        if (!json.equals("")) {
            LightListWrapper wrapper = gson.fromJson(json, LightListWrapper.class);

            return wrapper.getLights();
        } else  {
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the stored entertainment group selection as a whole.
     */
    public boolean saveEntGroupList(ArrayList<CheckedEntGroupInfo> entertainmentList) {
        Gson gson = new Gson();

        EntGroupWrapper wrapper = new EntGroupWrapper(entertainmentList);

        String json = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(ENT_GROUP_CONFIG_LIST, json);

        return mSharedPreferencesEditor.commit();
    }

    /**
     * Same empty-store rule as the other list getters: a new empty list.
     */
    public ArrayList<CheckedEntGroupInfo> getEntGroupList() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(ENT_GROUP_CONFIG_LIST, "");
        if (!json.equals("")) {
            EntGroupWrapper wrapper = gson.fromJson(json, EntGroupWrapper.class);

            return wrapper.getEntGroups();
        } else  {
            return new ArrayList<>();
        }
    }

    /**
     * Drops duplicates before saving: the LinkedHashSet keeps the first of each equal pair and
     * their order, so [a, b, a] is stored as [a, b]. Equality comes from CheckedNanoleafInfo's
     * equals and hashCode, and the caller's list is not changed.
     */
    public boolean saveNanoleafList(ArrayList<CheckedNanoleafInfo> nanoleafList) {
        ArrayList<CheckedNanoleafInfo> tempList = new ArrayList<>(new LinkedHashSet<>(nanoleafList));

        Gson gson = new Gson();

        NanoleafWrapper wrapper = new NanoleafWrapper(tempList);

        String json = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(NANOLEAF_CONFIG_LIST, json);

        return mSharedPreferencesEditor.commit();
    }

    /**
     * Returns the deduplicated list saveNanoleafList stored, or a new empty list.
     */
    public ArrayList<CheckedNanoleafInfo> getNanoleafList() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(NANOLEAF_CONFIG_LIST, "");
        if (!json.equals("")) {
            NanoleafWrapper wrapper = gson.fromJson(json, NanoleafWrapper.class);

            return wrapper.getNanoleafs();
        } else  {
            return new ArrayList<>();
        }
    }

    /**
     * Writes the key getSavedLightList reads, with no deduplication, unlike saveNanoleafList.
     */
    public boolean saveLightList(ArrayList<CheckedLightListInfo> selectedLights) {
        Gson gson = new Gson();

        LightListWrapper wrapper = new LightListWrapper(selectedLights);
        String save = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(COMBO_LIGHT_CONFIG_LIST, save);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Read by regenerateConnectionsList to decide which managed bridges to list.
     */
    public ArrayList<HueBridgeConnection> getSavedHueConnections() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(SAVED_HUE_CONNECTIONS_LIST, "");
        if (!json.equals("")) {
            SavedHueConnectionsWrapper wrapper = gson.fromJson(json, SavedHueConnectionsWrapper.class);

            return wrapper.getLights();
        } else  {
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the stored list; regenerateConnectionsList shows only managers whose ids appear
     * here.
     */
    public boolean saveHueConnectionsList(ArrayList<HueBridgeConnection> connections) {
        Gson gson = new Gson();

        SavedHueConnectionsWrapper wrapper = new SavedHueConnectionsWrapper(connections);
        String save = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(SAVED_HUE_CONNECTIONS_LIST, save);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Same empty-store rule: a new empty list when nothing is saved.
     */
    public ArrayList<NanoleafConnection> getSavedNanoleafConnections() {
        Gson gson = new Gson();

        String json = mSharedPreferences.getString(SAVED_NANOLEAF_CONNECTIONS_LIST, "");
        if (!json.equals("")) {
            SavedNanoleafConnectionsWrapper wrapper = gson.fromJson(json, SavedNanoleafConnectionsWrapper.class);

            return wrapper.getLights();
        } else  {
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the saved Nanoleaf connections as a whole.
     */
    public boolean saveNanoleafConnectionsList(ArrayList<NanoleafConnection> connections) {
        Gson gson = new Gson();

        SavedNanoleafConnectionsWrapper wrapper = new SavedNanoleafConnectionsWrapper(connections);
        String save = gson.toJson(wrapper);

        mSharedPreferencesEditor.putString(SAVED_NANOLEAF_CONNECTIONS_LIST, save);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getHideIncompatibleCells() {
        // Returns false without reading any stored value.
        return false;
    }

    public boolean getHideIncompatibleMessage() {
        // Also returns a constant false without reading the store.
        return false;
    }

    public boolean getShouldShowHueLimitWarning() {
        // The warning defaults to shown until the setter stores false.
        return mSharedPreferences.getBoolean(SHOULD_SHOW_HUE_LIMIT_WARNING, true);
    }

    public boolean setShouldShowHueLimitWarning(boolean shouldShow) {
        mSharedPreferencesEditor.putBoolean(SHOULD_SHOW_HUE_LIMIT_WARNING, shouldShow);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * Index order is Linear 0, Centroid 1, Bisect 2, Solid 3, Match Bulbs 4. A stored value
     * outside these names returns 0.
     */
    public int getNanoleafVizEffectIndex() {
        String displayMode = mSharedPreferences.getString(NANOLEAF_DISPLAY_MODE, application.getString(R.string.linear));
        switch(displayMode) {
            case "Linear":
                return 0;
            case "Centroid":
                return 1;
            case "Bisect":
                return 2;
            case "Solid":
                return 3;
            case "Match Bulbs":
                return 4;
        }

        return 0;
    }

    /**
     * Unknown text reads as LINEAR, in step with the index method's fallback of 0.
     */
    public NanoleafConstants.NanoleafVisualizerDisplayMode getNanoleafVizEffect() {
        String displayMode = mSharedPreferences.getString(NANOLEAF_DISPLAY_MODE, application.getString(R.string.linear));
        switch(displayMode) {
            case "Linear":
                return NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR;
            case "Centroid":
                return NanoleafConstants.NanoleafVisualizerDisplayMode.CENTROID;
            case "Bisect":
                return NanoleafConstants.NanoleafVisualizerDisplayMode.BISECT;
            case "Solid":
                return NanoleafConstants.NanoleafVisualizerDisplayMode.SOLID;
            case "Match Bulbs":
                return NanoleafConstants.NanoleafVisualizerDisplayMode.MATCH_BULBS;
        }

        return NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR;
    }

    /**
     * SOLID is written with R.string.solid, the same resource setMellowEffect uses for SOLID,
     * under a different key. A null mode throws NullPointerException in the switch.
     */
    public boolean setNanoleafVizEffect(NanoleafConstants.NanoleafVisualizerDisplayMode vizEffect) {
        String displayMode;
        switch(vizEffect) {
            case LINEAR:
                displayMode = application.getString(R.string.linear);
                break;
            case CENTROID:
                displayMode = application.getString(R.string.centroid);
                break;
            case BISECT:
                displayMode = application.getString(R.string.bisect);
                break;
            case SOLID:
                displayMode = application.getString(R.string.solid);
                break;
            case MATCH_BULBS:
                displayMode = application.getString(R.string.matchbulbs);
                break;
            default:
                displayMode = application.getString(R.string.linear);
        }
        mSharedPreferencesEditor.putString(NANOLEAF_DISPLAY_MODE, displayMode);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getNanoleafSmooth() {
        // Smoothing defaults to on.
        return mSharedPreferences.getBoolean(NANOLEAF_SMOOTH, true);
    }

    public boolean setNanoleafSmooth(boolean smooth) {
        mSharedPreferencesEditor.putBoolean(NANOLEAF_SMOOTH, smooth);
        return mSharedPreferencesEditor.commit();
    }

    public int getNanoleafLower() {
        // Defaults to 20. Lower and upper are stored separately, and nothing here keeps lower
        // below upper.
        return mSharedPreferences.getInt(NANOLEAF_LOWER, 20);
    }

    public boolean setNanoleafLower(int lower) {
        mSharedPreferencesEditor.putInt(NANOLEAF_LOWER, lower);
        return mSharedPreferencesEditor.commit();
    }

    public int getNanoleafUpper() {
        // Defaults to 50 when unset.
        return mSharedPreferences.getInt(NANOLEAF_UPPER, 50);
    }

    public boolean setNanoleafUpper(int upper) {
        mSharedPreferencesEditor.putInt(NANOLEAF_UPPER, upper);
        return mSharedPreferencesEditor.commit();
    }

    public int getNanoleafVisualizerRotation() {
        // Rotation defaults to 0 and is stored as given.
        return mSharedPreferences.getInt(NANOLEAF_ROTATION, 0);
    }

    public boolean setNanoleafVisualizerRotation(int rotation) {
        mSharedPreferencesEditor.putInt(NANOLEAF_ROTATION, rotation);
        return mSharedPreferencesEditor.commit();
    }
}
