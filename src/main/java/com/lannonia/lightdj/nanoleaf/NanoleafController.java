/*
 * Connects to one light-panel device over HTTP, turns the layout it reports into ordered panel
 * lists, and streams per-panel color frames to it over UDP. getAuroraInfo starts a
 * NanoleafRESTTask whose reply reaches processAuroraData; that method checks the firmware, builds
 * panelsForIteration, panelsForWaves, the ID table and the adjacency graph, then requests external
 * control. The reply to that request goes to processSetExternalControlData, which stores the
 * stream address, opens the socket and notifies connectedListener. Most effect methods re-sort
 * panelsForIteration when needed, build frames made of a count header followed by per-panel
 * records, and hand them to sendPacket, which sends each frame on its own thread. Step counters
 * such as lastNanoleafIndex are shared between effects and reset when lastIteratedEffect changes.
 */
package com.lannonia.lightdj.nanoleaf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.CheckedNanoleafInfo;
import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.EffectType;
import com.lannonia.lightdj.HSBColor;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.NanoleafHelpers;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.RGBColor;
import com.lannonia.lightdj.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one device. Methods marked synchronized share this instance's lock, but the
 * frames they build are sent from separate threads, and several Runnables read panelsForIteration
 * outside the lock.
 */
public class NanoleafController {

    //Model codes
    public static final String auroraModel = "NL22";
    /**
     * Compared with the "model" string in the device info. checkFirmwareVersion rejects every
     * other value, and setPanelList, createFillCycleFrame, setPanelToColor and sortPanelsByAngle
     * branch on these codes.
     */
    public static final String canvasModel = "NL29";
    public static final String shapesModel = "NL42";
    public static final String elementsWoodModel = "NL52";
    public static final String linesModel = "NL59";

    //Aurora shape type number
    public static final int auroraTriangleShapeType = 0;

    //Canvas shape type numbers
    public static final int canvasSquareShapeType = 2;
    /**
     * Compared with each positionData entry's "shapeType". processPanelData keeps only the entries
     * that NanoleafPanel.isDisplayableShape accepts.
     */
    public static final int canvasControlMasterShapeType = 3;
    public static final int canvasControlPassiveShapeType = 4;

    //Shapes shape type numbers
    public static final int shapesHexShapeType = 7;
    public static final int shapesLargeTriangleShapeType = 8;
    public static final int shapesMiniTriangleShapeType = 9;

    //Elements shape type numbers
    public static final int elementsHexagonCornerShapeType = 15;

    //Lines shape type numbers
    public static final int linesSingleZoneShapeType = 18;
    public static final int linesControllerCapShapeType = 19;
    public static final int linesPowerConnectorShapeType = 20;

    //Logical shape type numbers/constants
    public static final int logicalHexPanelShapeType = 14;
    /**
     * The device never reports these two types. They tag logical panels built here: a hex from
     * grouped corners, or a line light from a pair of single-zone segments.
     * recalculateXYFromPanels receives them as the layout type for those lists.
     */
    public static final int logicalLinesLightShapeType = 17;
    /**
     * logicalHexPanelCornerCount is the set size at which findConnectingCorners stops adding
     * corners.
     */
    public static final int logicalHexPanelCornerCount = 6;
    public static final int logicalLinePanelSegmentCount = 2;
    /**
     * Logical panel IDs count up from these values. formatNanoleafStreamingMessage treats every ID
     * at or above logicalHexPanelStartValue as logical, which also covers the lines range because
     * it starts higher, and expands it into one record per member node.
     */
    public static final int logicalHexPanelStartValue = 70000;
    public static final int logicalLinesPanelStartValue = 80000;

    /**
     * Set to true by setNanoleafConnected once a layout has been accepted; none of the methods
     * here set it back to false.
     */
    public Boolean isConnected = false;
    private final Context context;
    private final LightDJApplication application;
    private final LightDJSharedPreferences prefs;
    private static final String TAG = "NanoleafController";
    /**
     * Each NanoleafRESTTask reads this once when it is created. onPostExecute skips all reply
     * handling if the reference has been cleared.
     */
    private final WeakReference<NanoleafController> mActivityWeakReference = new
            WeakReference<>(this);
    /**
     * The ordered list that most effects index into. Sort methods replace it with a reordered
     * list, so an index such as lastNanoleafIndex names the same panel only under the sort that
     * was current when the index was stored.
     */
    ArrayList<NanoleafPanel> panelsForIteration = new ArrayList<>();
    /**
     * The panel set used for snake paths. For lines models it holds the raw single-zone segments
     * while panelsForIteration holds the paired logical lights; for the other models both lists
     * start out as the same panels.
     */
    ArrayList<NanoleafPanel> panelsForWaves = new ArrayList<>();
    /**
     * Maps panel IDs, both device and logical, to panels. formatNanoleafStreamingMessage looks up
     * logical IDs here to find their member nodes, so a logical panel must be registered before
     * any frame names it. Entries are only added or overwritten here, never removed.
     */
    SparseArray<NanoleafPanel> panelsForIterationTable = new SparseArray<>();
    /**
     * Maps a panel ID to its neighbouring panels. NanoleafHelpers.createPanelGraph builds it in
     * setPanelList and getSnakePath walks it. getSnakePath also shuffles these neighbour lists in
     * place.
     */
    SparseArray<ArrayList<NanoleafPanel>> adjacentPanelNodes;
    private NanoleafEffectsLoop effectsLoop;
    private final HSBColor off = HSBColor.getHsbOff();
    /**
     * Stage groups of indices into panelsForIteration. They stay null until setPanelList runs
     * recalculateStagingArrays, so stage effects need an accepted layout first.
     */
    private List<List<Integer>> threeStageArrays = null;
    private List<List<Integer>> fiveStageArrays = null;
    /**
     * Must be assigned before the external-control reply arrives, because
     * processSetExternalControlData calls it without a null check.
     */
    NanoleafConnectionManager.NanoleafConnectedListener connectedListener;
    public NanoleafConnection connectionData;
    /**
     * Host and port used for every REST URL. processSetExternalControlData also reuses
     * connectedHost as the stream address when the reply is empty.
     */
    String connectedHost = "";
    Integer connectedPort = 0;

    public void setConnectionData(NanoleafConnection connectionData) {
        this.connectionData = connectionData;
    }

    /**
     * Sizes cached at the end of setPanelList. Sorting keeps the panel count, so these stay valid
     * until the next layout is processed.
     */
    Integer numPanelsForIteration = 0;
    Integer numPanelsForWave = 0;

    /**
     * Layout rotation parsed from panelLayout.globalOrientation. sortPanelsForWave adds it to
     * every requested wave angle.
     */
    private Integer globalRotation = 0;
    /**
     * Bounding box and center of the panel list measured most recently. Each setPanelBounds call
     * overwrites them, so for lines and elements models they end up describing the logical panels'
     * centroids rather than the raw nodes.
     */
    private Integer xMin = 0;
    private Integer xMax = 0;
    private Integer yMin = 0;
    private Integer yMax = 0;
    private Integer xCenter = 0;
    private Integer yCenter = 0;

    /**
     * Written by sortPanelsForWave and read by createWaveFadeFrame, which scales fade progress
     * onto panel positions with it.
     */
    public double gradientLineLength = 0;
    /**
     * Transition times in seconds. getSetPanelToColorData sends tenths of a second, so 0.10
     * becomes 1 and 0.30 becomes 3.
     */
    private Float noSmoothing = 0.10f;
    private Float smoothingOn = 0.30f;
    /**
     * The device brightness percent divided by 100; a reported 75 becomes 0.75. Every RGB
     * conversion here passes it to NanoleafHelpers.getRGBColor.
     */
    public Float deviceBrightness = 1.0f; //Calculated from 0.0 to 1.0

    /**
     * The visualizer mode used for the previous frame. When it changes, updateVisualizerLevel
     * re-sorts the panels before drawing.
     */
    private NanoleafConstants.NanoleafVisualizerDisplayMode lastDisplayMode = NanoleafConstants.NanoleafVisualizerDisplayMode.UNKNOWN;
    /**
     * What was last requested from the device. setExternalControl sends its request only when this
     * differs from EXTERNAL_CONTROL. The swirl, America, highlight and explode modes change it, so
     * the next streamed effect switches the device back.
     */
    private NanoleafConstants.NanoleafHardwareDisplayState hardwareDisplayState = NanoleafConstants.NanoleafHardwareDisplayState.UNKNOWN;
    /**
     * Together with currentSortAngle this records the current order of panelsForIteration. Effects
     * compare both to skip re-sorting on every beat.
     */
    private NanoleafConstants.NanoleafCurrentPanelSort currentPanelSort = NanoleafConstants.NanoleafCurrentPanelSort.UNSORTED;
    private double currentSortAngle = 0;
    /**
     * The step-based effect that ran last. When a different one starts, it resets its own
     * counters.
     */
    private NanoleafConstants.NanoleafIteratedEffect lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.NONE;

    /**
     * The UDP target for frames. Both stay empty and 0 until processSetExternalControlData fills
     * them.
     */
    private String streamControlIpAddr = "";
    private Integer streamControlPort = 0;

    private String model = "";
    /**
     * Set on the first firmware check for a known model. The out-of-date test, its toast and its
     * false result therefore happen at most once per instance, and later checks return true.
     */
    private boolean firmwareUpdateNotified = false;
    /**
     * Set by checkFirmwareVersion. It selects the legacy count header and record down-conversion,
     * leaves extControlVersion out of the external-control request, and picks the other default
     * stream port.
     */
    private boolean legacyAuroraCompatibilityMode = false;
    /**
     * Next ID for a logical line light. It only increases, so a later layout continues numbering
     * from where the last one stopped.
     */
    int linesSetIndex = logicalLinesPanelStartValue;
    /**
     * Maps a corner panel ID to the corner set it joined. groupIntoCornerSets clears it at the
     * start and uses it to skip corners that are already placed.
     */
    private SparseArray<Integer> panelSetLocator = new SparseArray<>();
    /**
     * Next ID for a logical hex panel; it only increases.
     */
    private int cornerSetIndex = logicalHexPanelStartValue;

    /**
     * The context is cast to LightDJApplication, so it must be the application object; any other
     * Context type fails here with a ClassCastException.
     */
    NanoleafController(Context context) {
        this.context = context;
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);
    }

    void getAuroraInfo() {
        getAuroraInfo(false);
    }

    /**
     * Builds the info URL with the auth token as a path segment and starts a GET on the thread
     * pool. The third task argument is "firstTime" or empty. doInBackground turns it into
     * firstTimeConnection, and onPostExecute passes that to processAuroraData as
     * addToAvailableList.
     */
    void getAuroraInfo(boolean firstTime) {
        String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                connectionData.getAuthToken();
        XLog.tag(TAG).d("Requesting Nanoleaf Info: " + url);
        String ft = "";
        if (firstTime) {
            ft = "firstTime";
        }
        new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                NanoleafConstants.NanoleafRESTCommand.GET_AURORA_DATA.toString(), url, ft);
    }

    /**
     * Runs on the main thread, called from onPostExecute. On a first connection it adds the device
     * as an enabled entry to the saved list and rebuilds the light config database. This happens
     * before the firmware check, so the entry is saved even when the firmware is rejected.
     */
    private void processAuroraData(JSONObject jsonResponse, boolean addToAvailableList) {
        String name = jsonResponse.optString("name");
        String serialNo = jsonResponse.optString("serialNo");
        connectionData.setSerialNo(serialNo);
        if (addToAvailableList) {
            ArrayList<CheckedNanoleafInfo> nanoleafList = prefs.getNanoleafList();
            CheckedNanoleafInfo nanoleaf = new CheckedNanoleafInfo();
            nanoleaf.setName(name);
            nanoleaf.setMacAddr(connectionData.getMacAddr());
            nanoleaf.setEnabled(true);
            nanoleafList.add(nanoleaf);
            prefs.saveNanoleafList(nanoleafList);
            application.getLightService().createLightConfigDatabase();
        }

        // Brightness and panels are parsed only for a known model whose firmware is accepted.
        if (checkFirmwareVersion(jsonResponse)) {
            model = jsonResponse.optString("model");
            // The state.brightness.value path must exist and hold a number. A missing object
            // throws NullPointerException and an empty value throws NumberFormatException; the
            // catch in onPostExecute logs both.
            deviceBrightness = Float.parseFloat(jsonResponse.optJSONObject("state")
                    .optJSONObject("brightness").optString("value")) / 100;

            ArrayList<NanoleafPanel> panelList = processPanelData(jsonResponse);
            // The order matters. setPanelList must fill the lists before setNanoleafConnected
            // sorts them, and setExternalControl comes last because its reply completes the
            // connection.
            if (panelList != null && panelList.size() > 0) {

                setPanelList(panelList);
                setNanoleafConnected();
                setExternalControl();

            } else {
                XLog.tag(TAG).e("Error: Could not process Nanoleaf panel data.");
            }
        }
    }

    /**
     * Returns the displayable panels from panelLayout.layout.positionData. It returns null when
     * panelLayout, layout or positionData is missing, or when a JSONException occurs. As a side
     * effect, each kept panel is also put into panelsForIterationTable.
     */
    private ArrayList<NanoleafPanel> processPanelData(JSONObject jsonResponse) {
        try {
            ArrayList<NanoleafPanel> panelList = null;
            JSONObject panelLayout = jsonResponse.optJSONObject("panelLayout");
            if (panelLayout != null) {

                JSONObject globalOrientation = panelLayout.optJSONObject("globalOrientation");
                if (globalOrientation != null) {
                    String orientationValue = globalOrientation.optString("value");
                    // A non-numeric orientation throws NumberFormatException. The JSONException
                    // catch below does not handle it, so it reaches the catch in onPostExecute.
                    globalRotation = Integer.parseInt(orientationValue);
                }

                JSONObject layout = panelLayout.optJSONObject("layout");
                if (layout != null) {
                    JSONArray positionData = layout.optJSONArray("positionData");
                    if (positionData != null) {
                        panelList = new ArrayList<>();
                        // Ends up holding the shape type of the last entry, even a skipped one,
                        // and that single value is passed on as the type of the whole layout.
                        int currPanelShapeType = -1;

                        for (int i = 0; i < positionData.length(); i++) {
                            JSONObject panelData = (JSONObject) positionData.get(i);
                            int panelId = panelData.optInt("panelId");
                            int x = panelData.optInt("x");
                            int y = panelData.optInt("y");
                            int o = panelData.optInt("o");
                            currPanelShapeType = panelData.optInt("shapeType");

                            if (NanoleafPanel.isDisplayableShape(currPanelShapeType)) {
                                // The last constructor argument is the panel's position in the
                                // kept list; the third displayable entry gets 2.
                                NanoleafPanel nPanel = new NanoleafPanel(panelId, x, y, o,
                                        currPanelShapeType, panelList.size());
                                panelList.add(nPanel);
                                panelsForIterationTable.put(panelId, nPanel);
                            }
                        }

                        panelList = recalculateXYFromPanels(panelList, currPanelShapeType);
                    } else {
                        XLog.tag(TAG).e("Error: No position data.");
                    }
                } else {
                    XLog.tag(TAG).e("Error: No layout data.");
                }
            } else {
                XLog.tag(TAG).e("Error: No panelLayout data.");
            }
            return panelList;
        } catch (JSONException e) {
            XLog.tag(TAG).e("Error: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Measures the x and y range of the list and stores it through setPanelBounds. An empty list
     * is returned unchanged and leaves the stored bounds as they were.
     */
    private ArrayList<NanoleafPanel> recalculateXYFromPanels(ArrayList<NanoleafPanel> panelList,
                                                             int panelType) {

        Integer xMin = null;
        Integer xMax = null;
        Integer yMin = null;
        Integer yMax = null;
        for (NanoleafPanel panel : panelList) {

            Integer xCurrent = panel.x;
            // The first panel seeds both min and max. After that, a value can exceed max or fall
            // below min but not both, so else-if is enough.
            if (xMax != null && xMin != null) {
                if (xCurrent > xMax) xMax = xCurrent;
                else if (xCurrent < xMin) xMin = xCurrent;
            } else {
                xMax = xMin = xCurrent;
            }

            Integer yCurrent = panel.y;
            if (yMax != null && yMin != null) {
                if (yCurrent > yMax) yMax = yCurrent;
                else if (yCurrent < yMin) yMin = yCurrent;
            } else {
                yMax = yMin = yCurrent;
            }
        }
        if (xMin == null || xMax == null || yMin == null || yMax == null) {
            return panelList;
        }

        // When every x is zero and the type is a hex or lines type, each panel is rebuilt with the
        // constructor that takes a trailing true flag, and the table entry for its ID is pointed
        // at the new object. The bounds passed on below are the ones measured before the rebuild.
        if (xMin == 0 && xMax == 0 && (
                panelType == NanoleafController.shapesHexShapeType ||
                        panelType == logicalHexPanelShapeType ||
                        panelType == linesSingleZoneShapeType ||
                        panelType == logicalLinesLightShapeType
        )) {

            //X and Y values are not provided. This must be calculated manually.
            ArrayList<NanoleafPanel> recalculatedList = new ArrayList<>();
            for (NanoleafPanel panel : panelList) {

                //Create deep copy so hardcoded values can be manipulated in place
                NanoleafPanel newPanel = new NanoleafPanel(panel.panelID,
                        panel.x, panel.y, panel.o, panel.shape, panel.modIndex, true);
                panelsForIterationTable.put(panel.panelID, newPanel);
                recalculatedList.add(newPanel);
            }
            panelList = recalculatedList;

        }

        setPanelBounds(xMin, xMax, yMin, yMax);
        return panelList;
    }

    /**
     * Cuts the firmware version at the first "-" and compares it with the minimum for the model;
     * "5.2.0-7" becomes "5.2.0". Unknown models log a warning and return false.
     */
    private boolean checkFirmwareVersion(JSONObject jsonResponse) {
        String model = jsonResponse.optString("model");
        String firmwareVersion = StringUtils.substringBefore(jsonResponse.optString("firmwareVersion"), "-");
        String requiredFirmware = "3.0.0";
        String checkFirmwareVersion;

        switch (model) {
            case auroraModel:
                checkFirmwareVersion = requiredFirmware;
                // Legacy mode is turned on unless compareVersions reports this firmware as older
                // than 3.0.8 (result 2). Equal, newer and the -1 result all set it.
                int compAurora = compareVersions(firmwareVersion, "3.0.8");
                if (compAurora < 2) {
                    legacyAuroraCompatibilityMode = true;
                }
                break;
            case canvasModel:
                requiredFirmware = "1.2.1";
                checkFirmwareVersion = requiredFirmware;
                break;
            case shapesModel:
                requiredFirmware = "4.0.0";
                checkFirmwareVersion = requiredFirmware;
                break;
            case elementsWoodModel:
                requiredFirmware = "5.2.0";
                checkFirmwareVersion = requiredFirmware;
                break;
            case linesModel:
                requiredFirmware = "6.2.0";
                checkFirmwareVersion = requiredFirmware;
                break;
            default:
                XLog.tag(TAG).w("Unknown Nanoleaf Model: " + model);
                return false;
        }

        // The out-of-date test runs only on the first check for this instance.
        if (!firmwareUpdateNotified) {
            firmwareUpdateNotified = true;
            int comp = compareVersions(firmwareVersion, checkFirmwareVersion);
            // Result 2 means the firmware is older than the minimum. The toast is posted to the
            // main looper so it can show whichever thread runs this. Returning false stops
            // processAuroraData before it parses any panels.
            if (comp == 2) {
                String modelText = "Nanoleaf Light Panels";
                switch (model) {
                    case canvasModel:
                        modelText = "Nanoleaf Canvas";
                        break;
                    case shapesModel:
                        modelText = "Nanoleaf Canvas (Hex)";
                        break;
                    case elementsWoodModel:
                        modelText = "Nanoleaf Elements";
                        break;
                    case linesModel:
                        modelText = "Nanoleaf Lines";
                        break;
                }
                final String message = modelText + " firmware out-of-date. Update to v" + requiredFirmware;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when the padded strings are equal, 1 when v1 is newer, 2 when v1 is older, and -1
     * when the strings differ but no section differs in value. Sections are compared left to
     * right, and the first difference decides.
     */
    private int compareVersions(String v1, String v2) {
        int comparison = -1;
        int v1Sections = StringUtils.countMatches(v1, ".");
        int v2Sections = StringUtils.countMatches(v2, ".");

        //Make sure both strings have an equal number of periods
        if (v1Sections != v2Sections) {
            // Pads the shorter version with ".0" sections. "3.0" compared with "3.0.8" becomes
            // "3.0.0", whose third section then loses as 10 against 18 once the "1" prefix is
            // added.
            int difference = Math.abs(v1Sections - v2Sections);
            if (v1Sections > v2Sections) {
                for (int i = 1; i <= difference; i++) {
                    v2 += ".0";
                }
            } else {
                for (int i = 1; i <= difference; i++) {
                    v1 += ".0";
                }
            }
        }

        if (v1.equals(v2)) {
            return 0;
        }

        String[] v1Array = StringUtils.split(v1, ".");
        String[] v2Array = StringUtils.split(v2, ".");

        //Convert letters to numbers and build number strings
        for (int i = 0; i < v1Array.length; i++) {
            // Both arrays have the same length for ordinary version strings once the period counts
            // match. Letters become two digits: section "2b" becomes "202", and 1202 after the
            // prefix.
            char[] charArray = v1Array[i].toCharArray();
            String v1NumString = "";
            for (char c : charArray) {
                if (Character.isLetter(c)) {
                    //Add letter value as two digits, zero-padded below 10
                    int letterValue = (int) c - 97 /* 'a' */ + 1;
                    if (letterValue < 10) v1NumString += "0" + letterValue;
                    else v1NumString += String.valueOf(letterValue);
                } else {
                    v1NumString += String.valueOf(c);
                }
            }

            charArray = v2Array[i].toCharArray();
            String v2NumString = "";
            for (char c : charArray) {
                if (Character.isLetter(c)) {
                    //Add letter value as two digits, zero-padded below 10
                    int letterValue = (int) c - 97 /* 'a' */ + 1;
                    if (letterValue < 10) v2NumString += "0" + letterValue;
                    else v2NumString += String.valueOf(letterValue);
                } else {
                    v2NumString += String.valueOf(c);
                }
            }

            //Add '1' to front of number so leading 0s won't be removed
            v1NumString = "1" + v1NumString;
            v2NumString = "1" + v2NumString;

            v1Array[i] = v1NumString;
            v2Array[i] = v2NumString;

            //Compare Numbers
            int v1Num = Integer.parseInt(v1Array[i]);
            int v2Num = Integer.parseInt(v2Array[i]);
            // Sections are compared by value, so "3.10.0" beats "3.9.0" because 110 is greater
            // than 19.
            if (v1Num != v2Num) {
                if (v1Num > v2Num) {
                    comparison = 1;
                    break;
                } else {
                    comparison = 2;
                    break;
                }
            }
        }
        return comparison;
    }

    /**
     * The reply is handled as GET_AURORA_DATA, so processAuroraData re-reads the whole info
     * response, including the panel layout, and not only the brightness.
     */
    public void retrieveDeviceBrightness() {
        String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                connectionData.getAuthToken();
        new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                NanoleafConstants.NanoleafRESTCommand.GET_AURORA_DATA.toString(), url, "");
    }

    /**
     * The local value changes at once, so frames built before the PUT completes already use it.
     * For example, 40 becomes 0.4, and the body {"brightness":{"value":40}} is sent to the state
     * path.
     */
    public void setDeviceBrightness(int brightness) {
        deviceBrightness = brightness / 100f;
        JSONObject brightnessPayload = new JSONObject();
        try {
            JSONObject brightnessData = new JSONObject();
            brightnessData.put("value", brightness);
            brightnessPayload.put("brightness", brightnessData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                connectionData.getAuthToken() + "/state";
        XLog.tag(TAG).v("Set NL brightness: " + url);
        new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                NanoleafConstants.NanoleafRESTCommand.SET_DEVICE_BRIGHTNESS.toString(), url,
                brightnessPayload.toString());
    }

    private void setPanelBounds(Integer xMin, Integer xMax, Integer yMin, Integer yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        int xRange = xMax - xMin;
        int yRange = yMax - yMin;
        // The center is the midpoint cast to int, which truncates toward zero: bounds 0 to 5 give
        // 2, and bounds -5 to 0 give -2.
        double xCenter = xRange / 2.0 + xMin;
        double yCenter = yRange / 2.0 + yMin;
        this.xCenter = (int) xCenter;
        this.yCenter = (int) yCenter;
    }

    /**
     * Builds the panel sets for the model, then recalculates the stage groups and cached counts.
     * Those last steps must come after the assignments because they read panelsForIteration.
     */
    private void setPanelList(ArrayList<NanoleafPanel> list) {
        switch (model) {
            case linesModel:

                // Lines models: only single-zone segments take part. They are paired into logical
                // lights for the ordered effects, while the segments themselves stay in
                // panelsForWaves and form the adjacency graph.
                ArrayList<NanoleafPanel> singleZonePanels = new ArrayList<>();
                for (NanoleafPanel panel : list) {
                    if (panel.shape == linesSingleZoneShapeType) {
                        singleZonePanels.add(panel);
                    }
                }
                adjacentPanelNodes = NanoleafHelpers.createPanelGraph(model, singleZonePanels);
                // A copy is passed because getLineZonePairs removes paired segments from its
                // argument, which would otherwise empty the segment list kept for waves.
                ArrayList<NanoleafPanel> linesList = getLineZonePairs(new ArrayList<>(singleZonePanels));
                // Measured again so the stored bounds describe the logical lights' centroids
                // rather than the raw segments.
                linesList = recalculateXYFromPanels(linesList, logicalLinesLightShapeType);

                XLog.tag(TAG).v("Created " + linesList.size() + " logical line panels.");

                panelsForIteration = linesList;
                panelsForWaves = singleZonePanels;
                break;

            case elementsWoodModel:

                // Elements models: corner panels are grouped into logical hexes, and the adjacency
                // graph is built afterwards from those hexes, so snake paths move from hex to hex.
                ArrayList<NanoleafPanel> cornerPanels = list;
                ArrayList<NanoleafPanel> elementsHexList = createElementsHexPanelGraph(cornerPanels);
                elementsHexList = recalculateXYFromPanels(elementsHexList, logicalHexPanelShapeType);

                panelsForIteration = elementsHexList;
                panelsForWaves = elementsHexList;
                adjacentPanelNodes = NanoleafHelpers.createPanelGraph(model, elementsHexList);
                break;

            default:

                panelsForIteration = list;
                panelsForWaves = list;
                adjacentPanelNodes = NanoleafHelpers.createPanelGraph(model, list);
                break;

        }

        recalculateStagingArrays();
        numPanelsForIteration = panelsForIteration.size();
        numPanelsForWave = panelsForWaves.size();
    }

    /**
     * Repeatedly pairs the first remaining segment with a partner at connected distance, registers
     * a logical light at the pair's centroid under the next linesSetIndex, and removes both
     * segments. It stops when findPair finds nothing, which includes a first segment with no
     * partner; any segments still left at that point get no logical light.
     */
    private ArrayList<NanoleafPanel> getLineZonePairs(ArrayList<NanoleafPanel> list) {

        ArrayList<NanoleafPanel> logicalPanels = new ArrayList<>();
        while (true) {
            ArrayList<NanoleafPanel> nodeList = findPair(list);
            if (nodeList == null || nodeList.size() == 0) {
                return logicalPanels;
            }

            int[] centroid = NanoleafHelpers.findCentroid(nodeList);
            int x = centroid[0];
            int y = centroid[1];

            NanoleafPanel logicalPanel = new NanoleafPanel(linesSetIndex, nodeList, x, y,
                    0, logicalLinesLightShapeType, logicalPanels.size(), false);
            XLog.tag(TAG).v("Creating logical panel at: " + x + ", " + y);
            logicalPanels.add(logicalPanel);

            panelsForIterationTable.put(linesSetIndex, logicalPanel);

            Integer index1 = null, index2 = null;
            // Scans until both indices are known, then removes the larger one first so the smaller
            // index still names the same element. With indices 0 and 4, removing 4 and then 0
            // works; removing 0 first would shift the partner to index 3.
            for (int j = 0; j < list.size(); j++) {
                NanoleafPanel p = list.get(j);
                if (p.panelID.equals(nodeList.get(0).panelID)) {
                    index1 = j;
                }
                if (p.panelID.equals(nodeList.get(1).panelID)) {
                    index2 = j;
                }
                if (index1 == null || index2 == null) {
                    XLog.tag(TAG).v(list.size() + " line pairs left");
                    continue;
                }

                //Largest index first;
                if (index1 <= index2) {
                    int temp = index2;
                    index2 = index1;
                    index1 = temp;
                }

                list.remove(index1.intValue());
                list.remove(index2.intValue());
                break;
            }

            linesSetIndex++;
        }
    }

    /**
     * Always pairs list.get(0) with the first other segment whose center lies between 76 and 78
     * units away, such as (0,0) and (77,0). Returns null for an empty list or when no partner
     * qualifies.
     */
    private ArrayList<NanoleafPanel> findPair(ArrayList<NanoleafPanel> list) {
        if (list.size() > 0) {
            NanoleafPanel node1 = list.get(0);
            for (NanoleafPanel node2 : list) {
                if (node1.panelID.equals(node2.panelID)) {
                    continue;
                }

                int xDist = node1.x - node2.x;
                int yDist = node1.y - node2.y;

                double distance = Math.sqrt((double) (xDist * xDist) + (yDist * yDist));
                if (distance > 76 && distance < 78) { //Allow for deviation in the measured distance
                    //Found connected pair
                    return new ArrayList<>(Arrays.asList(node1, node2));
                }
            }
        }
        return null;
    }

    /**
     * For each corner, collects the other corners 49.5 to 51.2 units away. It then groups linked
     * corners into sets and turns each set into one logical hex. A corner with no neighbour in
     * range gets no table entry. The model check is always true on the call path from
     * setPanelList.
     */
    private ArrayList<NanoleafPanel> createElementsHexPanelGraph(ArrayList<NanoleafPanel> nanoleafCornerPanels) {

        double minimalCC = 49.5; //CC -> corner to corner measurement
        double maximalCC = 51.2; //CC -> corner to corner measurement

        SparseArray<ArrayList<NanoleafPanel>> cornerNodeTable = new SparseArray<>();
        for (NanoleafPanel nodeA : nanoleafCornerPanels) {
            for (NanoleafPanel nodeB : nanoleafCornerPanels) {
                if (nodeA.panelID.equals(nodeB.panelID)) continue;

                ArrayList<NanoleafPanel> neighbors = new ArrayList<>();
                ArrayList<NanoleafPanel> nodeBList = cornerNodeTable.get(nodeA.panelID);
                // Reuses the list already stored for nodeA, so its neighbours accumulate across
                // the inner loop.
                if (nodeBList != null) neighbors = nodeBList;

                double minDist = NanoleafHelpers.getPanelDistance(nodeA, nodeB);
                if (model.equals(elementsWoodModel) && (minDist > minimalCC && minDist < maximalCC)) {
                    neighbors.add(nodeB);
                }

                if (!neighbors.isEmpty()) {
                    cornerNodeTable.put(nodeA.panelID, neighbors);
                }
            }
        }

        SparseArray<ArrayList<NanoleafPanel>> groupedCornersByPanel = groupIntoCornerSets(cornerNodeTable);
        return groupIntoLogicalPanels(groupedCornersByPanel, logicalHexPanelShapeType);
    }

    /**
     * Visits corners in ascending ID order, since SparseArray keeps its keys sorted. A set starts
     * from the visited corner's first listed neighbour, not from the corner itself. The set is
     * stored under cornerSetIndex, which later becomes the logical panel ID.
     */
    private SparseArray<ArrayList<NanoleafPanel>> groupIntoCornerSets(SparseArray<ArrayList<NanoleafPanel>> cornerNodeTable) {
        SparseArray<ArrayList<NanoleafPanel>> groupedCornersByPanel = new SparseArray<>();
        panelSetLocator.clear();
        for (int i = 0; i < cornerNodeTable.size(); i++) {

            int panelId = cornerNodeTable.keyAt(i);
            ArrayList<NanoleafPanel> nodes = cornerNodeTable.get(panelId);

            // Skips corners already placed in an earlier set. The check uses the visited corner's
            // own ID, while the locator records the IDs the walk adds.
            if (panelSetLocator.get(panelId) == null) {

                NanoleafPanel startingNode = nodes.get(0);
                ArrayList<NanoleafPanel> currSet = new ArrayList<>(Collections.singletonList(startingNode));
                panelSetLocator.put(startingNode.panelID, cornerSetIndex);
                ArrayList<NanoleafPanel> connectedCorners = findConnectingCorners(
                        cornerSetIndex, currSet, cornerNodeTable);
                groupedCornersByPanel.put(cornerSetIndex, connectedCorners);
                cornerSetIndex++;
            }
        }
        return groupedCornersByPanel;
    }

    /**
     * Turns each corner set into a logical panel at the set's centroid, with rotation 0 and the
     * set as its node list. It registers the panel in the table so streaming can expand the ID
     * into its corners.
     */
    private ArrayList<NanoleafPanel> groupIntoLogicalPanels(SparseArray<ArrayList<NanoleafPanel>> groupedCornersByPanel, int shapeType) {
        ArrayList<NanoleafPanel> logicalPanels = new ArrayList<>();
        for (int i = 0; i < groupedCornersByPanel.size(); i++) {
            int panelId = groupedCornersByPanel.keyAt(i);
            ArrayList<NanoleafPanel> corners = groupedCornersByPanel.get(panelId);

            int[] centroid = NanoleafHelpers.findCentroid(corners);
            int x = centroid[0];
            int y = centroid[1];

            int rotation = 0;
            NanoleafPanel lp = new NanoleafPanel(panelId, corners, x, y, rotation,
                    shapeType, logicalPanels.size(), false);
            panelsForIterationTable.put(panelId, lp);
            logicalPanels.add(lp);
        }
        return logicalPanels;
    }

    /**
     * Walks around a hex. It takes the last corner's first two neighbours, adds the first one not
     * yet in the set, and recurses. It stops at six corners or when both neighbours are already
     * present. Every corner reached needs a table entry with at least two neighbours.
     */
    private ArrayList<NanoleafPanel> findConnectingCorners(int startingSetId, ArrayList<NanoleafPanel> currentSet,
                                                           SparseArray<ArrayList<NanoleafPanel>> cornerNodeTable) {
        if (currentSet.size() == logicalHexPanelCornerCount) return currentSet;
        // For a ring where c2 has neighbours [c1, c3] and c1 has [c2, c6]: starting from c2 the
        // walk adds c1, then from c1 it adds c6, and so on until six corners are in the set.
        ArrayList<NanoleafPanel> nodes = cornerNodeTable.get(currentSet.get(currentSet.size() - 1).panelID);
        NanoleafPanel n1 = nodes.get(0);
        NanoleafPanel n2 = nodes.get(1);

        //Look if N1 and N2 are in currentSeries
        boolean p1Found = false;
        boolean p2Found = false;
        for (NanoleafPanel node : currentSet) {
            if (node.panelID.equals(n1.panelID)) p1Found = true;
            if (node.panelID.equals(n2.panelID)) p2Found = true;
            if (p1Found && p2Found) break;
        }
        if (!p1Found) {
            currentSet.add(n1);
            // The set index comes from the cornerSetIndex field. It equals startingSetId here
            // because groupIntoCornerSets increments it only after the walk returns.
            panelSetLocator.put(n1.panelID, cornerSetIndex);
            return findConnectingCorners(startingSetId, currentSet, cornerNodeTable);
        }
        if (!p2Found) {
            currentSet.add(n2);
            panelSetLocator.put(n2.panelID, cornerSetIndex);
            return findConnectingCorners(startingSetId, currentSet, cornerNodeTable);
        }

        XLog.tag(TAG).v("P1 and P2 found in array");
        return currentSet;
    }

    /**
     * Deals panel positions into the groups round-robin. With 7 panels the three-stage groups are
     * [0,3,6], [1,4], [2,5], and the five-stage groups are [0,5], [1,6], [2], [3], [4]. The groups
     * hold indices, so after a re-sort the same group names different panels.
     */
    private void recalculateStagingArrays() {
        threeStageArrays = new ArrayList<>(3);
        threeStageArrays.add(new ArrayList<>());
        threeStageArrays.add(new ArrayList<>());
        threeStageArrays.add(new ArrayList<>());

        fiveStageArrays = new ArrayList<>(5);
        fiveStageArrays.add(new ArrayList<>());
        fiveStageArrays.add(new ArrayList<>());
        fiveStageArrays.add(new ArrayList<>());
        fiveStageArrays.add(new ArrayList<>());
        fiveStageArrays.add(new ArrayList<>());

        for (int i = 0; i < panelsForIteration.size(); i++) {
            int index3 = NanoleafHelpers.trueMod(i, 3);
            int index5 = NanoleafHelpers.trueMod(i, 5);
            threeStageArrays.get(index3).add(i);
            fiveStageArrays.get(index5).add(i);
        }
    }

    /**
     * Switches to external control first, then sends the identify PUT with a null body.
     */
    void identifyAurora() {
        setExternalControl();

        String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                connectionData.getAuthToken() + "/identify";
        XLog.tag(TAG).v("Identify: " + url);

        new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                NanoleafConstants.NanoleafRESTCommand.IDENTIFY.toString(), url, (String) null);
    }

    /**
     * Sends an all-off frame with zero transition time.
     */
    void blackout() {
        setLightsOff(0.0f);
    }

    /**
     * Marks the instance connected and announces it. It creates the effects loop only once, so the
     * loop survives later layouts, and applies the initial linear sort at 45 degrees.
     */
    private void setNanoleafConnected() {
        isConnected = true;
        broadcastNanoleafConnected();
        if (effectsLoop == null) {
            effectsLoop = new NanoleafEffectsLoop(context, this);
        }
        sortPanelsByAngle(45f, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);

    }

    /**
     * Sends a local broadcast of the light-config update with the includesnanoleaf extra set to
     * true.
     */
    private void broadcastNanoleafConnected() {
        Intent filterIntent = new Intent(context.getString(R.string.lightconfigupdated));
        filterIntent.putExtra(context.getString(R.string.includesnanoleaf), true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(filterIntent);
    }

    /**
     * Lights (panels / 32) + 1 random panels one after another; 40 panels give 2 and 10 panels
     * give 1. A worker thread starts one thread per panel, and each fades its panel in, waits
     * millisecondsBeforeFade, then fades it out.
     */
    synchronized void performComboEffect(final HSBColor color, final float fadeInTime,
                                         final float fadeOutTime,
                                         final int millisecondsBeforeFade) {

        MBLightService lightService = application.getLightService();

        setExternalControl();
        final RGBColor rgbColor = NanoleafHelpers.getRGBColor(color, deviceBrightness,
                lightService.getMasterBrightness(), null);
        final RGBColor off = NanoleafHelpers.rgbOff;

        final int panels = panelsForIteration.size();
        if (panels > 0) {
            final int half = (panels / 32) + 1;
            int[] randomSet = getRandomPanels(half);
            if (randomSet.length > 0) {
                final int[] rPanels = randomSet;
                Runnable workRunnable = new Runnable() {

                    @Override
                    public void run() {
                        for (int pIndex : rPanels) {
                            // With a single panel, getRandomPanelSet yields index 1, and this
                            // check leaves it out.
                            if (pIndex < panels) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {

                                        // The index is resolved when the thread runs, outside the
                                        // lock, so a re-sort in between changes which panel it
                                        // names.
                                        int panelID = panelsForIteration.get(pIndex).panelID;
                                        setPanelToColor(panelID, rgbColor, fadeInTime);

                                        try {
                                            Thread.sleep(millisecondsBeforeFade);
                                        } catch (Throwable e1) {
                                            e1.printStackTrace();
                                        }

                                        setPanelToColor(panelID, off, fadeOutTime);
                                    }
                                };
                                Thread thread = new Thread(r);
                                thread.start();
                            }

                            // The pause before the next panel equals that panel's index in
                            // milliseconds; index 12 waits 12 ms.
                            try {
                                Thread.sleep(pIndex);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                Thread thread = new Thread(workRunnable);
                thread.start();
            }
        }
    }

    /**
     * A null time means an immediate change. With no panels, transitionAllToColor returns an empty
     * array, and sendPacket still sends it.
     */
    public synchronized void setLightsOff(Float transitionTime) {
        if (transitionTime == null) transitionTime = 0f;
        setExternalControl();
        byte[] data = transitionAllToColor(0, 0, 0, transitionTime);

        sendPacket(data);
    }

    /**
     * When ignoreGlobalBrightness is given, it replaces the master brightness in the conversion;
     * iterateNanoleafSoftStrobe passes 0.1 this way.
     */
    public synchronized void setLightsToColor(HSBColor hsb, double transitionTime,
                                              Float ignoreGlobalBrightness) {
        MBLightService lightService = application.getLightService();

        setExternalControl();
        RGBColor rgb;
        if (ignoreGlobalBrightness != null) {
            rgb = NanoleafHelpers.getRGBColor(hsb, deviceBrightness, ignoreGlobalBrightness, null);
        } else {
            rgb = NanoleafHelpers.getRGBColor(hsb, deviceBrightness,
                    lightService.getMasterBrightness(), null);
        }
        byte[] data = transitionAllToColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue(),
                (float) transitionTime);

        sendPacket(data);
    }

    /**
     * Builds a list of distinct RGB colors from the visualizer palette. Each random entry becomes
     * one of the first eight hues in MBLightService.randomColorSet, at full saturation and
     * brightness on the 0-65535 scale. colors.contains drops entries equal to one already added.
     */
    void updateVisualizerLevel(double level) {
        MBLightService lightService = application.getLightService();

        ArrayList<RGBColor> colors = new ArrayList<>();

        for (HSBColor color : Content.getVisualizerColors()) {
            if (color.random) {
                int rand = getRandom(0, 8 - 1);
                int randomHue = MBLightService.randomColorSet[rand];
                HSBColor hsb = new HSBColor(randomHue, 65535, 65535);
                RGBColor rgb = NanoleafHelpers.getRGBColor(hsb, deviceBrightness,
                        lightService.getMasterBrightness(), null);
                if (!colors.contains(rgb)) {
                    colors.add(rgb);
                }
            } else {
                RGBColor rgbColor = NanoleafHelpers.getRGBColor(color, deviceBrightness,
                        lightService.getMasterBrightness(), null);
                if (!colors.contains(rgbColor)) {
                    colors.add(rgbColor);
                }
            }
        }

        final NanoleafConstants.NanoleafVisualizerDisplayMode displayMode = prefs.getNanoleafVizEffect();
        int angle = prefs.getNanoleafVisualizerRotation();

        // Re-sorts when the chosen mode or the rotation preference has changed since the last
        // sort.
        if (displayMode != lastDisplayMode || angle != currentSortAngle) {
            sortPanels(angle, displayMode);
        }
        lastDisplayMode = displayMode;

        byte[] data = createVisualizerFrame(panelsForIteration, level, colors, displayMode);

        // Null means this level changes nothing, or the mode has no frame builder.
        if (data == null) return;
        sendPacket(data);
    }

    /**
     * Maps the level linearly between the lower and upper preferences; the percentage works out to
     * (level - low) / (high - low). With low 20, high 80 and level 50 that gives 0.5, and 24
     * panels give a fill of 12. Values at or below 0 become 0, and values at or above 1 become 1.
     */
    private byte[] createVisualizerFrame(ArrayList<NanoleafPanel> panels, double level,
                                         ArrayList<RGBColor> colors,
                                         NanoleafConstants.NanoleafVisualizerDisplayMode displayMode) {

        byte[] byteBuffer = null;
        int panelCount = panels.size();
        float fillCount = panelCount;
        boolean smooth = prefs.getNanoleafSmooth();

        int visualizerLow = prefs.getNanoleafLower();
        int visualizerHigh = prefs.getNanoleafUpper();
        int currentMin = application.getAAService().minMicValue;

        float visualizerMax = visualizerHigh;
        float visualizerMin = visualizerLow;

        float levelValue = (float) level;
        float percentage = 1.0f - ((levelValue - visualizerMax) / (visualizerMin - visualizerMax));
        double pD = (double) percentage;
        if (pD <= 0 && pD <= 1) {
            percentage = 0;
        } else if (pD >= 1) {
            percentage = 1;
        }

        fillCount *= percentage;
        int fill = (int) fillCount;

        // Nothing is sent when no panel is lit now and none was lit in the last frame. Sorts set
        // lastFilledPanels to the full count, so the first zero level after a sort still clears
        // the panels.
        if (fill == 0 && lastFilledPanels == 0) {
            //No panels need to be changed this cycle
            return null;
        }

        // CENTROID reuses the grow builder, so with the centroid sort in place the growth starts
        // from the center. Modes without a case leave the buffer null.
        switch (displayMode) {
            case LINEAR:
                byteBuffer = createGrowVisualizerFrame(panels, fill, colors, smooth);
                break;
            case BISECT:
                byteBuffer = createBisectVisualizerFrame(panels, fill, colors, smooth);
                break;
            case CENTROID:
                byteBuffer = createGrowVisualizerFrame(panels, fill, colors, smooth);
                break;
            case SOLID:
                byteBuffer = createSolidVisualizerFrame(panels, fill, colors, smooth);
                break;
        }

        return byteBuffer;
    }

    /**
     * All-or-nothing: any fill lights every panel, and a drop to zero turns every panel off once.
     * With two colors the odd flag picks the color; otherwise colors repeat by position, so with
     * three colors panel 4 gets colors[1]. The palette must not be empty when fill is above zero.
     */
    private byte[] createSolidVisualizerFrame(ArrayList<NanoleafPanel> panels, int fill, ArrayList<RGBColor> colors, boolean smooth) {

        int colorSize = colors.size();
        byte[] byteBuffer;
        int size = panels.size();

        Float transitionTime = noSmoothing;
        if (smooth) transitionTime = smoothingOn;
        byteBuffer = NanoleafHelpers.getNumPanelsBytes(panelsForIteration.size(),
                legacyAuroraCompatibilityMode, model);
        for (int i = 0; i < size; i++) {
            NanoleafPanel panel = panels.get(i);
            int pID = panel.panelID;
            RGBColor color;
            if (fill > 0) {
                color = colors.get(i % colorSize);
                if (colorSize == 2) {
                    if (panel.odd) {
                        color = colors.get(0);
                    } else {
                        color = colors.get(1);
                    }
                }
                byte[] updateData = getSetPanelToColorData(pID, color, transitionTime);
                byteBuffer = concat(byteBuffer, updateData);
            } else if (fill == 0 && fill != lastFilledPanels) {
                byte[] updateData = getSetPanelToColorData(pID, NanoleafHelpers.rgbOff, transitionTime);
                byteBuffer = concat(byteBuffer, updateData);
            }
        }
        lastFilledPanels = fill;

        return byteBuffer;
    }

    /**
     * Lights the first fill panels and turns off the panels between fill and the previous fill;
     * all other panels are left out. The record count is known only at the end, so the header is
     * built last and prepended. With a previous fill of 5 and a fill of 3, panels 0-2 are lit, 3-4
     * go off, and the count is 5.
     */
    private byte[] createGrowVisualizerFrame(ArrayList<NanoleafPanel> panels, int fill, ArrayList<RGBColor> colors, boolean smooth) {

        int colorSize = colors.size();
        byte[] byteBuffer = new byte[0];
        int size = panels.size();

        Float transitionTime = noSmoothing;
        if (smooth) transitionTime = smoothingOn;

        int frameLength = 0;
        if (colorSize > 0) {
            for (int i = 0; i < size; i++) {
                if (i < fill || i < lastFilledPanels) {
                    NanoleafPanel panel = panels.get(i);
                    int pID = panel.panelID;
                    byte[] updateData;
                    if (i < fill) {
                        RGBColor color = colors.get(i % colorSize);
                        if (colorSize == 2) {
                            if (panel.odd) {
                                color = colors.get(0);
                            } else {
                                color = colors.get(1);
                            }
                        }
                        updateData = getSetPanelToColorData(pID, color, transitionTime);
                    } else if (i < lastFilledPanels) {
                        updateData = getSetPanelToColorData(pID, NanoleafHelpers.rgbOff, transitionTime);
                    } else {
                        continue;
                    }

                    frameLength++;

                    byteBuffer = concat(byteBuffer, updateData);
                }
            }
        }

        lastFilledPanels = fill;

        byte[] numPanelsByteBuffer = NanoleafHelpers.getNumPanelsBytes(frameLength,
                legacyAuroraCompatibilityMode, model);
        return concat(numPanelsByteBuffer, byteBuffer);
    }

    /**
     * Works on pairs of panels, (0,1), (2,3) and so on, and lights pair i when i * 2 <= fill. A
     * fill of 3 on 8 panels lights panels 0-3, and a fill of 0 still lights the first pair. Every
     * panel gets a record in every frame.
     */
    private byte[] createBisectVisualizerFrame(ArrayList<NanoleafPanel> panels, int fill, ArrayList<RGBColor> colors, boolean smooth) {

        int colorSize = colors.size();
        byte[] byteBuffer;
        int size = panels.size();

        Float transitionTime = noSmoothing;
        if (smooth) transitionTime = smoothingOn;
        byteBuffer = NanoleafHelpers.getNumPanelsBytes(numPanelsForIteration,
                legacyAuroraCompatibilityMode, model);

        int total = (int) Math.ceil(size / 2.0);

        for (int i = 0; i < total; i++) {
            boolean visible = i * 2 <= fill;

            for (int x = 0; x <= 1; x++) {
                int n = i * 2 + x;
                if (n < size) {
                    NanoleafPanel panel = panels.get(n);
                    int pID = panel.panelID;
                    RGBColor color;
                    if (visible) {
                        color = colors.get(n % colorSize);
                        if (colorSize == 2) {
                            if (panel.odd) {
                                color = colors.get(0);
                            } else {
                                color = colors.get(1);
                            }
                        }
                        byte[] updateData = getSetPanelToColorData(pID, color, transitionTime);
                        byteBuffer = concat(byteBuffer, updateData);
                    } else {
                        byte[] updateData = getSetPanelToColorData(pID, NanoleafHelpers.rgbOff, transitionTime);
                        byteBuffer = concat(byteBuffer, updateData);
                    }
                }
            }
        }
        lastFilledPanels = fill;

        return byteBuffer;
    }

    /**
     * Converts each color with the current device and master brightness and sends one frame, in
     * which panels take their colors by transitionAllToSplitColors' rule.
     */
    public synchronized void setLightsToSplitColors(ArrayList<HSBColor> colors,
                                                    Float averageFadeTime) {
        MBLightService lightService = application.getLightService();

        float rgbBrightness = lightService.getMasterBrightness();

        if (averageFadeTime == null) {
            averageFadeTime = 0f;
        }

        setExternalControl();

        ArrayList<RGBColor> rgbColors = new ArrayList<>();
        for (HSBColor hsbColor : colors) {
            RGBColor color = NanoleafHelpers.getRGBColor(hsbColor,
                    deviceBrightness.floatValue(), rgbBrightness, null);
            rgbColors.add(color);
        }
        byte[] data = transitionAllToSplitColors(rgbColors, (float) averageFadeTime);
        sendPacket(data);
    }

    /**
     * Advances a one-panel cycle or strobe by one step: one panel shows the foreground and the
     * rest show the background. Each step depends on lastNanoleafIndex, lastWasHalfStep and the
     * scatter fields, which persist between calls.
     */
    synchronized void iterateCycleStrobeLights(final ArrayList<HSBColor> colors,
                                               float fadeTime,
                                               EffectType effectType) {
        MBLightService lightService = application.getLightService();
        byte[] data = null;
        // Coming from a different step-based effect restarts the cycle at the first panel.
        if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.CYCLE) {
            lastNanoleafIndex = -1;
            lastWasHalfStep = false;
        }
        // Entering ScatterFill restarts its fill count, so the first pass lights panels.
        if (effectType == EffectType.ScatterFill && lastEffectType != EffectType.ScatterFill) {
            scatterFillIndex = 0;
        }
        lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.CYCLE;
        lastEffectType = effectType;
        // The step indices assume the linear order at angle 1.0. Re-sorting only when the order
        // differs avoids a sort on every step.
        if (!(currentPanelSort == NanoleafConstants.NanoleafCurrentPanelSort.LINEAR && currentSortAngle == 1.0F)) {
            sortPanels(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }
        setExternalControl();
        boolean isHalfStep = false;
        boolean isScatter = false;
        boolean scatterFill = false;
        HSBColor foreground = HSBColor.getHsbOff();
        HSBColor background = HSBColor.getHsbOff();

        // Single-color effects keep the background off. Two-color effects need at least two
        // colors, and a random background is replaced by the second entry of
        // NanoleafHelpers.getRandomColors(). Types not listed leave both colors off.
        switch (effectType) {
            case StrobeCycle:
            case FadeCycle:
            case ScatterFade:
            case GrowCycle:
            case ScatterGrow:
            case DoubleScatterStrobe:
            case DoubleStrobeCycle:
                foreground = colors.get(0);
                break;
            case BLStrobeCycle:
            case BLFadeCycle:
            case BLScatterFade:
            case BLGrowCycle:
            case BLScatterGrow:
            case ScatterFill:
            case BLScatterStrobe:
            case BrtSinStrobe:
            case BrtSinScatter:
                foreground = colors.get(0);
                background = colors.get(1);
                if (background.random) {
                    background = (HSBColor) NanoleafHelpers.getRandomColors().get(1);
                }
                break;
        }

        //Cases are EffectType ordinals
        switch (effectType.ordinal()) {
            // These cases match on EffectType ordinals, so reordering that enum changes which
            // effects get half steps, an estimated fade time with a 0.3 s floor, or scatter fill.
            case 16:
            case 73:
            case 77:
            case 80:
            case 94:
            case 95:
                isHalfStep = true;
                break;
            case 74:
            case 78:
                fadeTime = application.getPlayService().estimateFadeTime(1);
                if (fadeTime < 0.3f) {
                    fadeTime = 0.3f;
                }
                break;
            case 75:
                scatterFill = true;
                break;
        }

        //Cases are EffectType ordinals
        switch (effectType.ordinal()) {
            // Also matched by ordinal: these effects pick panels from a random order instead of in
            // sequence.
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 95:
            case 97:
                isScatter = true;
                break;
        }

        // Full steps. Scatter effects read the next entry of a random index list, which is drawn
        // anew whenever scatterFillIndex reaches a multiple of the panel count. Sequential effects
        // advance by one and wrap, so with 5 panels index 4 is followed by 0.
        int panels = panelsForIteration.size();
        int panelToShow = -1;
        if (!isHalfStep) {
            lastWasHalfStep = false;
            if (panels > 0) {
                if (isScatter) {
                    if (scatterFillIndex % panels == 0 || scatterFilledPanels.size() == 0) {
                        scatterFilledPanels.clear();
                        scatterFilledPanels = NanoleafHelpers.getUniqueRandoms(panels, 0, panels - 1);
                    }
                    panelToShow = scatterFilledPanels.get(scatterFillIndex % panels);
                } else {
                    if (lastNanoleafIndex + 1 < panels) {
                        panelToShow = lastNanoleafIndex + 1;
                    } else {
                        panelToShow = 0;
                    }
                }
            }

            float rgbBrightness = lightService.getMasterBrightness();
            if (effectType == EffectType.BrtSinStrobe || effectType == EffectType.BrtSinScatter) {
                // Brightness follows a sine in 11.25-degree steps, 32 steps per period. Step 8
                // gives 1.0, step 16 gives 0.5 and step 24 gives 0. Only the foreground uses it.
                float multiplier = (float) (Math.sin(brtSinIndex * 11.25 * Math.PI / 180.0) / 2.0);
                multiplier += .5;
                brtSinIndex++;
                rgbBrightness = multiplier;
            }
            RGBColor fColor = NanoleafHelpers.getRGBColor(foreground,
                    deviceBrightness, rgbBrightness, null);
            RGBColor bColor = NanoleafHelpers.getRGBColor(background,
                    deviceBrightness, lightService.getMasterBrightness(), null);

            data = createCycleStrobeFrame(fColor, bColor, panelToShow, fadeTime, scatterFill);
        } else {
            // Half steps show each panel twice, first at half brightness and then at full. With 3
            // panels from the start the sequence is 0 half, 0 full, 1 half, 1 full, 2 half, 2
            // full, then 0 half again. The two double-strobe effects keep full brightness both
            // times.
            if (panels > 0) {
                if (isScatter) {
                    if (!lastWasHalfStep) {
                        ArrayList<Integer> nextPanel = NanoleafHelpers.getUniqueRandoms(1, 0, panels - 1);
                        panelToShow = nextPanel.get(0);
                        lastWasHalfStep = true;
                    } else {
                        panelToShow = lastNanoleafIndex;
                        lastWasHalfStep = false;
                    }
                } else {
                    if (lastNanoleafIndex + 1 < panels && !lastWasHalfStep) {
                        panelToShow = lastNanoleafIndex + 1;
                        lastWasHalfStep = true;
                    } else if (lastNanoleafIndex + 1 < panels && lastWasHalfStep) {
                        panelToShow = lastNanoleafIndex;
                        lastWasHalfStep = false;
                    } else if (lastNanoleafIndex + 1 >= panels && !lastWasHalfStep) {
                        panelToShow = 0;
                        lastWasHalfStep = true;
                    } else if (lastNanoleafIndex + 1 >= panels && lastWasHalfStep) {
                        panelToShow = lastNanoleafIndex;
                        lastWasHalfStep = false;
                    } else {
                        panelToShow = 0;
                    }
                }
            }

            float brt = lightService.getMasterBrightness();
            if (lastWasHalfStep && effectType != EffectType.DoubleStrobeCycle && effectType != EffectType.DoubleScatterStrobe) {
                brt *= 0.5f;
            }
            RGBColor fColor = NanoleafHelpers.getRGBColor(foreground,
                    deviceBrightness, brt, null);
            RGBColor bColor = NanoleafHelpers.getRGBColor(background,
                    deviceBrightness, lightService.getMasterBrightness(), null);

            data = createCycleStrobeFrame(fColor, bColor, panelToShow, fadeTime, false);
        }

        if (data != null) {
            sendPacket(data);
        }

        // Reaching the last panel requests new random colors from NanoleafHelpers before the next
        // pass.
        lastNanoleafIndex = panelToShow;
        if (panelToShow >= panels - 1) {
            NanoleafHelpers.pickNewRandomColors(2);
        }
    }

    /**
     * Lights one more panel per call, in the order set by direction, and leaves earlier panels
     * lit. The matching sort is redone only when the current order differs, and changing the kind
     * of fill restarts at the first panel.
     */
    synchronized void iterateNanoleafFillCycle(ArrayList<HSBColor> colors,
                                               NanoleafConstants.NanoleafFillDirection direction) {
        MBLightService lightService = application.getLightService();

        //Need to re-sort panels if displayed panel arrangement no longer matches direction
        switch (direction) {
            case RADIAL_FROM_INSIDE:
                if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.FILL_FROM_INSIDE) {
                    lastNanoleafIndex = -1;
                }
                lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.FILL_FROM_INSIDE;
                if (currentPanelSort != NanoleafConstants.NanoleafCurrentPanelSort.CENTROID) {
                    sortPanelsForCentroid(false);
                }
                break;
            case RADIAL_FROM_OUTSIDE:
                if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.FILL_FROM_OUTSIDE) {
                    lastNanoleafIndex = -1;
                }
                lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.FILL_FROM_OUTSIDE;
                if (currentPanelSort != NanoleafConstants.NanoleafCurrentPanelSort.CENTROID_REVERSED) {
                    sortPanelsForCentroid(true);
                }
                break;
            case LINEAR:
                if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.FILL_CYCLE) {
                    lastNanoleafIndex = -1;
                }
                lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.FILL_CYCLE;
                if (!(currentPanelSort == NanoleafConstants.NanoleafCurrentPanelSort.LINEAR && currentSortAngle == 1.0F)) {
                    sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
                }
                break;
        }

        setExternalControl();
        int panels = panelsForIteration.size();
        // colorIndex switches between colors[0] and colors[1] each time the last panel is reached,
        // so the list needs two entries once a pass completes.
        RGBColor rgbColor = NanoleafHelpers.getRGBColor(colors.get(colorIndex),
                deviceBrightness, lightService.getMasterBrightness(), null);

        int panelToShow;
        if (panels > 0) {
            if (lastNanoleafIndex + 1 < panels) {
                panelToShow = lastNanoleafIndex + 1;
            } else {
                panelToShow = 0;
            }
            // A restart sends a full frame that lights the first panel and turns every other panel
            // off; later steps send only the new panel. With 4 panels the steps light 0 (clearing
            // the rest), then 1, 2, 3, then 0 again in the other color.
            boolean clear = lastNanoleafIndex == -1;
            byte[] data = createFillCycleFrame(rgbColor, panelToShow, clear);
            sendPacket(data);

            if (panelToShow >= panels - 1) {
                if (colorIndex == 1) {
                    colorIndex = 0;
                } else {
                    colorIndex = 1;
                }
            }
            lastNanoleafIndex = panelToShow;
        }
    }

    /**
     * Runs a four-state cycle held in doubleFillState: 0 fills forward in colors[0], 1 clears
     * backward, 2 fills backward in colors[1], and 3 clears forward before returning to 0. Each
     * call changes exactly one panel.
     */
    synchronized void iterateNanoleafDoubleFill(ArrayList<HSBColor> colors) {

        MBLightService lightService = application.getLightService();

        if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.DOUBLE_FILL) {
            doubleFillState = 0;
            lastNanoleafIndex = -1;
        }
        lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.DOUBLE_FILL;
        if (!(currentPanelSort == NanoleafConstants.NanoleafCurrentPanelSort.LINEAR && currentSortAngle == 1.0F)) {
            sortPanels(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        int panels = panelsForIteration.size();
        int panelToShow;
        setExternalControl();

        if (panels > 0) {


            // At the end of a forward run the state advances and the last panel is shown again in
            // the new state's color. After state 3 the state wraps to 0 and restarts at panel 0.
            if (doubleFillState == 0 || doubleFillState == 3) {
                if (lastNanoleafIndex + 1 < panels) {
                    panelToShow = lastNanoleafIndex + 1;
                } else if (lastNanoleafIndex + 1 >= panels) {
                    panelToShow = lastNanoleafIndex;
                    doubleFillState++;
                    if (doubleFillState >= 4) {
                        doubleFillState = 0;
                        panelToShow = 0;
                    }
                } else {
                    panelToShow = 0;
                }
            } else {
                // At the start of a backward run the state advances: entering state 2 jumps to the
                // last panel, and entering state 3 shows panel 0.
                if (lastNanoleafIndex - 1 >= 0) {
                    panelToShow = lastNanoleafIndex - 1;
                } else if (lastNanoleafIndex - 1 < 0) {
                    panelToShow = 0;
                    doubleFillState++;
                    if (doubleFillState == 2) {
                        panelToShow = panels - 1;
                    } else if (doubleFillState == 3) {
                        panelToShow = 0;
                    } else {
                        panelToShow = -1;
                    }
                } else {
                    panelToShow = 0;
                }
            }
        } else {
            panelToShow = -1;
        }

        // States 0 and 2 light panels; states 1 and 3 write off.
        int color0 = 0;
        int color1 = 2;

        RGBColor rgbColor;
        if (doubleFillState == color0) {
            rgbColor = NanoleafHelpers.getRGBColor(colors.get(0),
                    deviceBrightness.floatValue(), lightService.getMasterBrightness(), null);
        } else if (doubleFillState == color1) {
            rgbColor = NanoleafHelpers.getRGBColor(colors.get(1),
                    deviceBrightness.floatValue(), lightService.getMasterBrightness(), null);
        } else {
            rgbColor = NanoleafHelpers.rgbOff;
        }

        byte[] data = createFillCycleFrame(rgbColor, panelToShow, lastNanoleafIndex == -1);
        sendPacket(data);
        lastNanoleafIndex = panelToShow;
    }

    /**
     * In a full frame the header counts every panel, and every panel except the target is written
     * off. Otherwise a one-panel header is written inline: the legacy format uses one byte, and
     * the two-byte counts 6 for elements and 2 for lines match the records a logical hex or line
     * light expands into.
     */
    private byte[] createFillCycleFrame(RGBColor rgbColor, int panelToShow, boolean fullFrame) {
        byte[] data;

        if (fullFrame) {
            data = NanoleafHelpers.getNumPanelsBytes(panelsForIteration.size(),
                    legacyAuroraCompatibilityMode, model);
        } else if (legacyAuroraCompatibilityMode) {
            data = new byte[]{0x01};
        } else {
            switch (model) {
                case elementsWoodModel:
                    data = new byte[]{0x00, 0x06};
                    break;
                case linesModel:
                    data = new byte[]{0x00, 0x02};
                    break;
                default:
                    data = new byte[]{0x00, 0x01};
                    break;
            }
        }

        // A negative panelToShow writes no target record.
        int panelToShowID = 0;
        if (panelToShow >= 0) {
            panelToShowID = panelsForIteration.get(panelToShow).panelID;
            data = concat(data, getSetPanelToColorData(panelToShowID, rgbColor, .1f));
        }

        if (fullFrame) {
            RGBColor rgbOff = HSBColor.getHsbOff().getRGB(null);
            for (NanoleafPanel panel : panelsForIteration) {
                if (panel.panelID != panelToShowID) {
                    byte[] panelData = getSetPanelToColorData(panel.panelID, rgbOff, .1f);
                    data = concat(data, panelData);
                }
            }
        }

        return data;
    }

    private int paletteStrobeIteration = 0;

    /**
     * Shares the CYCLE tag with iterateCycleStrobeLights, so switching between the two does not
     * reset the step. The frame is built on a new thread from the captured iteration. The counter
     * then moves by one for strobe and trail, and by the palette size for fill, so fill jumps a
     * whole palette width.
     */
    synchronized void iteratePaletteStrobeEffect(ArrayList<HSBColor> colors,
                                                 EffectType effectType) {
        if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.CYCLE) {
            lastNanoleafIndex = -1;
            lastWasHalfStep = false;
        }
        lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.CYCLE;
        if (!(currentPanelSort == NanoleafConstants.NanoleafCurrentPanelSort.LINEAR && currentSortAngle == 1.0F)) {
            sortPanels(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        setExternalControl();
        if (numPanelsForIteration > 0) {
            final int iteration = paletteStrobeIteration;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    byte[] data = createPaletteStrobeFrame(colors, iteration, effectType);

                    sendPacket(data);
                }
            };

            Thread thread = new Thread(r);
            thread.start();
        }
        if (effectType == EffectType.PaletteStrobe || effectType == EffectType.PaletteTrail) {
            paletteStrobeIteration++;
        } else {
            paletteStrobeIteration += colors.size();
        }
    }

    /**
     * Strobe lights min(colors, panels) random panels, each in a different random palette color,
     * and turns the rest off. Trail and fill light a window of palette-size consecutive indices
     * that starts at iteration % panels and wraps; 10 panels, 3 colors and iteration 8 give [8, 9,
     * 0]. Every change is immediate.
     */
    private byte[] createPaletteStrobeFrame(ArrayList<HSBColor> colors, int iteration,
                                            EffectType effectType) {
        MBLightService lightService = application.getLightService();

        byte[] frame;
        int panels = panelsForIteration.size();
        int numColors = 1;
        switch (effectType) {
            case PaletteStrobe:
            case PaletteTrail:
                numColors = panels;
                break;
            case PaletteFill:
                numColors = colors.size();
                break;
        }

        // The header counts all panels for strobe and trail, and the palette size for fill.
        frame = NanoleafHelpers.getNumPanelsBytes(numColors,
                legacyAuroraCompatibilityMode, model);
        switch (effectType) {
            case PaletteStrobe:

                if (panels > 0) {
                    int colorsToFill = colors.size();
                    if (colorsToFill > panels) {
                        colorsToFill = panels;
                    }
                    ArrayList<Integer> filledPanels = NanoleafHelpers.
                            getUniqueRandoms(colorsToFill, 0, panels - 1);
                    ArrayList<Integer> colorIndexes = NanoleafHelpers.getUniqueRandoms(colorsToFill, 0, colorsToFill - 1);
                    int colorIndex = 0;
                    for (int i = 0; i < panels; i++) {
                        int panelID = panelsForIteration.get(i).panelID;
                        if (filledPanels.contains(i)) {
                            RGBColor rgb = NanoleafHelpers.getRGBColor(colors.get(colorIndexes.get(colorIndex)),
                                    deviceBrightness, lightService.getMasterBrightness(), null);
                            byte[] fillData = getSetPanelToColorData(panelID, rgb, 0f);
                            frame = concat(frame, fillData);
                            colorIndex++;
                        } else {
                            byte[] fillData = getSetPanelToColorData(panelID, NanoleafHelpers.rgbOff, 0f);
                            frame = concat(frame, fillData);
                        }
                    }
                }
                break;
            case PaletteTrail:
            case PaletteFill:

                if (panels > 0) {
                    int colorsToFill = colors.size();
                    if (colorsToFill > panels) {
                        colorsToFill = panels;
                    }
                    int offset = iteration % panels;
                    ArrayList<Integer> filledPanels = new ArrayList<>();
                    for (int i = offset; i < panels; i++) {
                        filledPanels.add(i);
                        if (filledPanels.size() >= colors.size()) {
                            break;
                        }
                    }
                    if (filledPanels.size() < colors.size()) {
                        for (int i = 0; i < offset; i++) {
                            filledPanels.add(i);
                            if (filledPanels.size() >= colors.size()) {
                                break;
                            }
                        }
                    }

                    if (effectType == EffectType.PaletteFill) {
                        int colorIndex = 0;
                        for (int i : filledPanels) {
                            int panelID = panelsForIteration.get(i).panelID;
                            int colorToFill = NanoleafHelpers.trueMod(colorIndex, colorsToFill);
                            // When the panel count is a multiple of the palette size, the colors
                            // also rotate once per full pass. With 6 panels, 3 colors and
                            // iteration 6, the offset is 0 and the shift is 1, so panels 0, 1, 2
                            // get colors 1, 2, 0.
                            if (panels % colorsToFill == 0) {
                                colorToFill = NanoleafHelpers.trueMod((iteration / panels) + colorIndex, colorsToFill);
                            }
                            RGBColor rgb = NanoleafHelpers.getRGBColor(colors.get(colorToFill),
                                    deviceBrightness, lightService.getMasterBrightness(), null);
                            byte[] fillData = getSetPanelToColorData(panelID, rgb, 0f);
                            frame = concat(frame, fillData);

                            colorIndex++;
                        }
                    } else {
                        // Trail writes every panel in index order and gives the lit panels the
                        // palette in reverse, so window [3, 4, 5] with 3 colors gets colors 2, 1,
                        // 0.
                        int colorIndex = 0;
                        for (int i = 0; i < panels; i++) {
                            int panelID = panelsForIteration.get(i).panelID;
                            if (filledPanels.contains(i)) {
                                RGBColor rgb = NanoleafHelpers.getRGBColor(colors.get(colorsToFill - colorIndex - 1),
                                        deviceBrightness, lightService.getMasterBrightness(), null);
                                byte[] fillData = getSetPanelToColorData(panelID, rgb, 0f);
                                frame = concat(frame, fillData);

                                colorIndex++;
                            } else {
                                byte[] fillData = getSetPanelToColorData(panelID, NanoleafHelpers.rgbOff, 0f);
                                frame = concat(frame, fillData);
                            }
                        }
                    }
                }
                break;
        }
        return frame;
    }

    /**
     * Normal mode writes every panel: the one at lastIndex in the foreground, the rest in the
     * background. Scatter fill writes only that one panel, under a one-record header, and returns
     * at once.
     */
    private byte[] createCycleStrobeFrame(RGBColor fColor, RGBColor bColor,
                                          int lastIndex, float fadeTime,
                                          boolean scatterFill) {
        byte[] frame;

        int panels = panelsForIteration.size();
        int numColors = panels;
        if (scatterFill) {
            numColors = 1;
        }

        frame = NanoleafHelpers.getNumPanelsBytes(numColors,
                legacyAuroraCompatibilityMode, model);
        for (int i = 0; i < panels; i++) {
            int panelID = panelsForIteration.get(i).panelID;
            if (i == lastIndex) {
                RGBColor rgb = fColor;
                // scatterFillIndex counts every lit step, and iterateCycleStrobeLights reads it.
                // In scatter fill the color flips on each full pass: with 5 panels, steps 0-4 use
                // the foreground and steps 5-9 the background, which empties the panels again.
                if (scatterFill && scatterFillIndex / panels % 2 == 1) {
                    rgb = bColor;
                }
                scatterFillIndex++;
                byte[] fillData = getSetPanelToColorData(panelID, rgb, fadeTime);
                frame = concat(frame, fillData);
                if (scatterFill) {
                    return frame;
                }
            } else if (!scatterFill) {
                byte[] fillData = getSetPanelToColorData(panelID, bColor, fadeTime);
                frame = concat(frame, fillData);
            }
        }
        return frame;
    }

    /**
     * On first use this sorts the panels and sets the full color. The worker's setLightsToColor
     * calls are synchronized, so they run only after this method has released the lock.
     * lastIteratedEffect is set so the cycle effects reset when they next run.
     */
    synchronized void iterateNanoleafSoftStrobe(final HSBColor color) {
        final PlayService ps = application.getPlayService();
        lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.SOFT_STROBE;
        setExternalControl();
        if (!(currentPanelSort == NanoleafConstants.NanoleafCurrentPanelSort.LINEAR && currentSortAngle == 1.0F)) {
            sortPanels(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
            setLightsToColor(color, 0.1, null);
        }
        final double duration = ps.estimateFadeTime(1);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                setLightsToColor(color, duration, .1f); //Fade to 10% over duration, then back to full
                ps.doSleep(1);
                setLightsToColor(color, 0.0, null);
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Whether each half was on after the last split call; only changes are sent.
     */
    private boolean splitLastEvenOn = false;
    private boolean splitLastOddOn = false;

    /**
     * colors[1] is used for odd panels and colors[0] for even ones, so two colors are required.
     * When both halves go from off to on together, one combined frame is sent; otherwise each half
     * whose state changed gets its own frame, and unchanged halves are not resent.
     */
    synchronized void iterateNanoleafSplitEffect(ArrayList<HSBColor> colors,
                                                 boolean oddOn, boolean evenOn) {

        MBLightService lightService = application.getLightService();
        PlayService ps = application.getPlayService();
        setExternalControl();
        float fadeTime = ps.estimateFadeTime(1);

        RGBColor oddRGB = NanoleafHelpers.getRGBColor(colors.get(1),
                deviceBrightness, lightService.getMasterBrightness(), null);
        RGBColor evenRGB = NanoleafHelpers.getRGBColor(colors.get(0),
                deviceBrightness, lightService.getMasterBrightness(), null);

        if (lastIteratedEffect != NanoleafConstants.NanoleafIteratedEffect.SPLIT) {
            splitLastEvenOn = false;
            splitLastOddOn = false;
        }
        lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.SPLIT;
        if (splitLastOddOn != oddOn && splitLastEvenOn != evenOn && oddOn && evenOn) {
            setLightsToSplitColors(colors, fadeTime);
            splitLastOddOn = oddOn;
            splitLastEvenOn = evenOn;
        } else {
            if (splitLastOddOn != oddOn) {
                ArrayList<NanoleafPanel> panels = getOddPanels();
                if (oddOn) {
                    setPanelsToColor(panels, oddRGB, fadeTime);
                } else {
                    setPanelsToColor(panels, NanoleafHelpers.rgbOff, fadeTime);
                }
                splitLastOddOn = oddOn;
            }
            if (splitLastEvenOn != evenOn) {
                ArrayList<NanoleafPanel> panels = getEvenPanels();
                if (evenOn) {
                    setPanelsToColor(panels, evenRGB, fadeTime);
                } else {
                    setPanelsToColor(panels, NanoleafHelpers.rgbOff, fadeTime);
                }
                splitLastEvenOn = evenOn;
            }
        }
    }

    /**
     * Each record is 8 bytes: panel ID, red, green, blue, a zero byte, and the transition time in
     * tenths. The two 16-bit fields are taken from the first two bytes of
     * NanoleafHelpers.convertToUInt8. An ID at or above logicalHexPanelStartValue must be in
     * panelsForIterationTable and yields one record per member node, so a six-corner hex takes 48
     * bytes.
     */
    public byte[] formatNanoleafStreamingMessage(int panelID, byte r, byte g, byte b, int time,
                                                 boolean v1Downconvert) {

        byte[] data;
        if (panelID >= logicalHexPanelStartValue) {
            NanoleafPanel corner = panelsForIterationTable.get(panelID);
            ArrayList<NanoleafPanel> panels = corner.nodeList;
            data = new byte[panels.size() * 8];
            for (int i = 0; i < panels.size(); i++) {
                NanoleafPanel panel = panels.get(i);
                byte[] idBytes = NanoleafHelpers.convertToUInt8(panel.panelID);
                byte[] transitionTimeBytes = NanoleafHelpers.convertToUInt8(time);
                int index = i * 8;
                data[index] = idBytes[0];
                data[index + 1] = idBytes[1];
                data[index + 2] = r;
                data[index + 3] = g;
                data[index + 4] = b;
                data[index + 5] = 0;
                data[index + 6] = transitionTimeBytes[0];
                data[index + 7] = transitionTimeBytes[1];

                if (v1Downconvert) {
                    data = NanoleafHelpers.downconvertToV1(data);
                }
            }

        } else {
            data = new byte[8];
            byte[] idBytes = NanoleafHelpers.convertToUInt8(panelID);
            byte[] transitionTimeBytes = NanoleafHelpers.convertToUInt8(time);
            data[0] = idBytes[0];
            data[1] = idBytes[1];
            data[2] = r;
            data[3] = g;
            data[4] = b;
            data[5] = 0;
            data[6] = transitionTimeBytes[0];
            data[7] = transitionTimeBytes[1];

            if (v1Downconvert) {
                data = NanoleafHelpers.downconvertToV1(data);
            }
        }

        return data;
    }

    /**
     * A null time means 0.1 s. Times become tenths truncated to int: 0.25 gives 2 and 0.3f gives
     * 3. Color components are cast to byte, so 255 is sent as the bit pattern 0xFF.
     */
    private byte[] getSetPanelToColorData(int panelID, RGBColor color, Float transitionTime) {
        double transTime = 0.1f;
        if (transitionTime != null) {
            transTime = (float) transitionTime;
        }
        byte[] data = formatNanoleafStreamingMessage(panelID, (byte) color.getRed(),
                (byte) color.getGreen(), (byte) color.getBlue(), (int) (transTime * 10),
                legacyAuroraCompatibilityMode);
        return data;
    }

    /**
     * Sends one frame for the given panels, with a header that counts the list entries.
     */
    private void setPanelsToColor(ArrayList<NanoleafPanel> panels, RGBColor color,
                                  float transitionTime) {

        byte[] data = NanoleafHelpers.getNumPanelsBytes(panels.size(),
                legacyAuroraCompatibilityMode, model);
        for (NanoleafPanel panel : panels) {
            byte[] panelData = getSetPanelToColorData(panel.panelID, color, transitionTime);
            data = concat(data, panelData);
        }
        sendPacket(data);
    }

    /**
     * Sends a one-record frame with the same inline header choice as createFillCycleFrame.
     * performComboEffect's per-panel threads call it.
     */
    private void setPanelToColor(int panelID, RGBColor color, float transitionTime) {
        byte[] data;
        if (legacyAuroraCompatibilityMode) {
            data = new byte[]{1};
        } else {
            switch (model) {
                case elementsWoodModel:
                    data = new byte[]{0, 6};
                    break;
                case linesModel:
                    data = new byte[]{0, 2};
                    break;
                default:
                    data = new byte[]{0, 1};
                    break;
            }
        }

        byte[] panelData = getSetPanelToColorData(panelID, color, transitionTime);
        data = concat(data, panelData);
        sendPacket(data);
    }

    /**
     * -1 means no panel has been shown yet. Cycle strobe, palette, fill cycle and double fill all
     * use it and reset it when lastIteratedEffect changes.
     */
    private int lastNanoleafIndex = -1;
    /**
     * Which of the two fill-cycle colors is in use.
     */
    private int colorIndex = 0;
    private boolean lastWasHalfStep = false;
    /**
     * Random panel order for scatter steps; it is replaced whenever a scatter pass wraps.
     */
    private ArrayList<Integer> scatterFilledPanels = new ArrayList<>();
    private int scatterFillIndex = 0;
    /**
     * Step counter for the brightness sine. It only increases, and the sine repeats every 32
     * steps.
     */
    int brtSinIndex = 0;
    private EffectType lastEffectType = EffectType.Unknown;
    /**
     * The brightness product last sent with a REST animation. Swirl, America, highlight and
     * explode all share it, so a change made by one mode also counts for the others.
     */
    private double lastBrightness = 1.0;
    /**
     * Compared by reference, so a different HSBColor object with equal values still causes a
     * resend.
     */
    private HSBColor lastSwirlColor;
    private HSBColor lastHighlightColor;
    private HSBColor lastExplodeColor;
    /**
     * The current phase, 0 to 3, of iterateNanoleafDoubleFill.
     */
    private int doubleFillState = 0;

    /**
     * Sends a looping wheel animation over REST unless swirl is already running with the same
     * color object and brightness. The brightness is master times device brightness as a percent,
     * so 0.8 times 0.5 gives 40. A random color uses hues 0, 120 and 240 at full brightness; a
     * fixed color uses its own hue three times, at full, half and zero brightness.
     */
    public synchronized void startSwirlMode(HSBColor color) {

        float brightness = application.getLightService().getMasterBrightness() * deviceBrightness;
        if (hardwareDisplayState != NanoleafConstants.NanoleafHardwareDisplayState.SWIRL
                || lastSwirlColor != color
                || lastBrightness != brightness) {
            hardwareDisplayState = NanoleafConstants.NanoleafHardwareDisplayState.SWIRL;
            int brightness0f = (int) (brightness * 100.0);
            int brightness120f = brightness0f;
            int brightness240f = brightness0f;
            int hue0f = 0;
            int sat0f = 100;
            int hue120f = 120;
            int sat120f = 100;
            int hue240f = 240;
            int sat240f = 100;

            if (!color.random) {
                int hue = color.hue;
                // Rescales saturation from 0-65535 to a percent, so 32768 gives 50.
                int sat = (int) ((float) color.sat / 65535.0 * 100.0);

                hue0f = hue;
                sat0f = sat;

                hue120f = hue;
                sat120f = sat;
                brightness120f = (int) (50.0 * brightness);

                hue240f = hue;
                sat240f = sat;
                brightness240f = 0;
            }

            // Picks the direction from the rotation adjustment: above 45 up to 135 gives up, above
            // 135 up to 225 gives left, above 225 up to 315 gives down, and anything else gives
            // right. For example, 90 is up and 350 is right.
            String direction = "right";
            double angle = connectionData.getRotationAdj();
            if (angle > 45 && angle <= 135) {
                direction = "up";
            } else if (angle > 135 && angle <= 225) {
                direction = "left";
            } else if (angle > 225 && angle <= 315) {
                direction = "down";
            }

            JSONObject payload = new JSONObject();
            try {

                JSONArray palette = new JSONArray();

                JSONObject jsonColor0f = new JSONObject();
                jsonColor0f.put("hue", hue0f);
                jsonColor0f.put("saturation", sat0f);
                jsonColor0f.put("brightness", brightness0f);

                JSONObject jsonColor120f = new JSONObject();
                jsonColor120f.put("hue", hue120f);
                jsonColor120f.put("saturation", sat120f);
                jsonColor120f.put("brightness", brightness120f);

                JSONObject jsonColor240f = new JSONObject();
                jsonColor240f.put("hue", hue240f);
                jsonColor240f.put("saturation", sat240f);
                jsonColor240f.put("brightness", brightness240f);

                palette.put(jsonColor0f);
                palette.put(jsonColor120f);
                palette.put(jsonColor240f);

                JSONObject transTime = new JSONObject();
                transTime.put("maxValue", 20);
                transTime.put("minValue", 20);

                JSONObject effectData = new JSONObject();
                effectData.put("command", "display");
                effectData.put("animType", "wheel");
                effectData.put("colorType", "HSB");
                effectData.put("palette", palette);
                effectData.put("transTime", transTime);
                effectData.put("windowSize", 2);
                effectData.put("direction", direction);
                effectData.put("loop", true);

                payload.put("write", effectData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                    connectionData.getAuthToken() + "/effects";
            XLog.tag(TAG).v("Swirl: " + url);

            // Sent with the SWIRL command, whose reply onPostExecute ignores. hardwareDisplayState
            // is now SWIRL, so the next streamed effect re-enables external control.
            new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    NanoleafConstants.NanoleafRESTCommand.SWIRL.toString(), url,
                    payload.toString());
            lastSwirlColor = color;
            lastBrightness = brightness;
        }
    }

    /**
     * The same wheel animation with a fixed four-entry palette: hue 0 at full saturation, hue 250
     * at zero saturation, hue 250 at full saturation, then the second entry again, all at one
     * brightness. Only the mode and the brightness decide whether it is resent. Angles outside the
     * listed ranges keep the default direction, left.
     */
    public synchronized void startAmericaMode() {

        float brightness = application.getLightService().getMasterBrightness() * deviceBrightness;
        if (hardwareDisplayState != NanoleafConstants.NanoleafHardwareDisplayState.AMERICA
                || lastBrightness != brightness) {
            hardwareDisplayState = NanoleafConstants.NanoleafHardwareDisplayState.AMERICA;
            int brightnessValue = (int) (brightness * 100.0);
            int sat240f = 100;

            int hue0f = 0;
            int sat0f = 100;
            int hue120f = 250;
            int sat120f = 0;
            int hue240f = 250;
            String direction = "left";
            double angle = connectionData.getRotationAdj();
            if (angle > 45 && angle <= 135) {
                direction = "up";
            } else if (angle > 135 && angle <= 225) {
                direction = "left";
            } else if (angle > 225 && angle <= 315) {
                direction = "down";
            }

            JSONObject payload = new JSONObject();
            try {

                JSONArray palette = new JSONArray();

                JSONObject jsonColor0f = new JSONObject();
                jsonColor0f.put("hue", hue0f);
                jsonColor0f.put("saturation", sat0f);
                jsonColor0f.put("brightness", brightnessValue);

                JSONObject jsonColor120f = new JSONObject();
                jsonColor120f.put("hue", hue120f);
                jsonColor120f.put("saturation", sat120f);
                jsonColor120f.put("brightness", brightnessValue);

                JSONObject jsonColor240f = new JSONObject();
                jsonColor240f.put("hue", hue240f);
                jsonColor240f.put("saturation", sat240f);
                jsonColor240f.put("brightness", brightnessValue);

                palette.put(jsonColor0f);
                palette.put(jsonColor120f);
                palette.put(jsonColor240f);
                palette.put(jsonColor120f);

                JSONObject transTime = new JSONObject();
                transTime.put("maxValue", 20);
                transTime.put("minValue", 20);

                JSONObject effectData = new JSONObject();
                effectData.put("command", "display");
                effectData.put("animType", "wheel");
                effectData.put("colorType", "HSB");
                effectData.put("palette", palette);
                effectData.put("transTime", transTime);
                effectData.put("windowSize", 1);
                effectData.put("direction", direction);
                effectData.put("loop", true);

                payload.put("write", effectData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                    connectionData.getAuthToken() + "/effects";
            XLog.tag(TAG).v("America: " + url);

            new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    NanoleafConstants.NanoleafRESTCommand.SWIRL.toString(), url, payload.toString());
            lastBrightness = brightness;
        }
    }

    /**
     * Sends a looping highlight animation unless it is already running with the same color object
     * and brightness. A random color uses hues 120, 0 and 240. A fixed hue h uses h - 20, h and h
     * + 20, weighted 30, 40 and 30.
     */
    public synchronized void startHighlightMode(HSBColor color) {

        float brightness = application.getLightService().getMasterBrightness() * deviceBrightness;
        if (hardwareDisplayState == NanoleafConstants.NanoleafHardwareDisplayState.HIGHLIGHT
                && lastHighlightColor == color
                && lastBrightness == brightness) {
            return;
        }

        hardwareDisplayState = NanoleafConstants.NanoleafHardwareDisplayState.HIGHLIGHT;
        int brightnessValue = (int) (brightness * 100.0);
        int hue0 = 120;
        int hue1 = 0;
        int hue2 = 240;
        int sat0 = 100;
        int sat1 = 100;
        int sat2 = 100;
        int prob0 = 40;
        int prob1 = 30;
        int prob2 = 30;

        if (!color.random) {
            int hue = color.hue;
            hue0 = hue;
            // Wraps into 0-359, so hue 10 gives 350 below and 30 above.
            hue1 = NanoleafHelpers.trueMod((hue - 20), 360);
            hue2 = NanoleafHelpers.trueMod((hue + 20), 360);
            int sat = (int) ((float) color.sat / 65535.0 * 100.0);

            sat0 = sat;
            sat1 = sat;
            sat2 = sat;
        }

        JSONObject payload = new JSONObject();
        try {

            JSONArray palette = new JSONArray();

            JSONObject jsonColor0 = new JSONObject();
            jsonColor0.put("hue", hue1);
            jsonColor0.put("saturation", sat1);
            jsonColor0.put("brightness", brightnessValue);
            jsonColor0.put("probability", prob1);

            JSONObject jsonColor120 = new JSONObject();
            jsonColor120.put("hue", hue0);
            jsonColor120.put("saturation", sat0);
            jsonColor120.put("brightness", brightnessValue);
            jsonColor120.put("probability", prob0);

            JSONObject jsonColor240 = new JSONObject();
            jsonColor240.put("hue", hue2);
            jsonColor240.put("saturation", sat2);
            jsonColor240.put("brightness", brightnessValue);
            jsonColor240.put("probability", prob2);

            palette.put(jsonColor0);
            palette.put(jsonColor120);
            palette.put(jsonColor240);

            JSONObject brightnessRange = new JSONObject();
            brightnessRange.put("maxValue", 100);
            brightnessRange.put("minValue", 25);

            JSONObject transTime = new JSONObject();
            transTime.put("maxValue", 5);
            transTime.put("minValue", 1);

            JSONObject delayTime = new JSONObject();
            delayTime.put("maxValue", 5);
            delayTime.put("minValue", 1);

            JSONObject effectData = new JSONObject();
            effectData.put("command", "display");
            effectData.put("animType", "highlight");
            effectData.put("colorType", "HSB");
            effectData.put("palette", palette);
            effectData.put("brightnessRange", brightnessRange);
            effectData.put("transTime", transTime);
            effectData.put("delayTime", delayTime);
            effectData.put("loop", true);

            payload.put("write", effectData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                connectionData.getAuthToken() + "/effects";
        XLog.tag(TAG).v("Highlight: " + url);

        new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                NanoleafConstants.NanoleafRESTCommand.SWIRL.toString(), url, payload.toString());
        lastHighlightColor = color;
        lastBrightness = brightness;
    }

    /**
     * A looping explode animation with the same palette rules as swirl, sent unless it is already
     * running with the same color object and brightness.
     */
    public synchronized void startExplodeMode(HSBColor color) {

        float brightness = application.getLightService().getMasterBrightness() * deviceBrightness;
        if (hardwareDisplayState == NanoleafConstants.NanoleafHardwareDisplayState.EXPLODE
                && lastExplodeColor == color
                && lastBrightness == brightness) {
            return;
        }

        hardwareDisplayState = NanoleafConstants.NanoleafHardwareDisplayState.EXPLODE;
        int brightness0f = (int) (brightness * 100.0);
        int brightness120f = brightness0f;
        int brightness240f = brightness0f;
        int hue0f = 0;
        int sat0f = 100;
        int hue120f = 120;
        int sat120f = 100;
        int hue240f = 240;
        int sat240f = 100;

        if (!color.random) {
            int hue = color.hue;
            int sat = (int) ((float) color.sat / 65535.0 * 100.0);

            hue0f = hue;
            sat0f = sat;

            hue120f = hue;
            sat120f = sat;
            brightness120f = (int) (50.0 * brightness);

            hue240f = hue;
            sat240f = sat;
            brightness240f = 0;
        }

        JSONObject payload = new JSONObject();
        try {

            JSONArray palette = new JSONArray();

            JSONObject jsonColor0f = new JSONObject();
            jsonColor0f.put("hue", hue0f);
            jsonColor0f.put("saturation", sat0f);
            jsonColor0f.put("brightness", brightness0f);

            JSONObject jsonColor120f = new JSONObject();
            jsonColor120f.put("hue", hue120f);
            jsonColor120f.put("saturation", sat120f);
            jsonColor120f.put("brightness", brightness120f);

            JSONObject jsonColor240f = new JSONObject();
            jsonColor240f.put("hue", hue240f);
            jsonColor240f.put("saturation", sat240f);
            jsonColor240f.put("brightness", brightness240f);

            palette.put(jsonColor0f);
            palette.put(jsonColor120f);
            palette.put(jsonColor240f);

            JSONObject transTime = new JSONObject();
            transTime.put("maxValue", 10);
            transTime.put("minValue", 10);

            JSONObject delayTime = new JSONObject();
            delayTime.put("maxValue", 1);
            delayTime.put("minValue", 1);

            JSONObject effectData = new JSONObject();
            effectData.put("command", "display");
            effectData.put("animType", "explode");
            effectData.put("colorType", "HSB");
            effectData.put("palette", palette);
            effectData.put("transTime", transTime);
            effectData.put("delayTime", delayTime);
            effectData.put("explodeFactor", 0.5);
            effectData.put("direction", "outwards");
            effectData.put("loop", true);

            payload.put("write", effectData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                connectionData.getAuthToken() + "/effects";
        XLog.tag(TAG).v("Explode: " + url);

        new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                NanoleafConstants.NanoleafRESTCommand.SWIRL.toString(), url, payload.toString());
        lastExplodeColor = color;
        lastBrightness = brightness;
    }

    /**
     * Hands the color to the effects loop as LIGHTNING with fixed parameters. effectsLoop stays
     * null until the first accepted layout, so before that only the external-control switch
     * happens; the other loop-based start methods behave the same way.
     */
    public synchronized void startLightningEffect(HSBColor color) {

        setExternalControl();
        if (effectsLoop != null) {
            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(color));
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.LIGHTNING,
                    0.0, 4f, null, null, null, null, null);
        }
    }

    /**
     * Sends the external-control request once per switch. The state is set before the request
     * completes, so a failed request is not retried until another mode changes the state. The
     * reply goes to processSetExternalControlData.
     */
    private void setExternalControl() {
        if (hardwareDisplayState != NanoleafConstants.NanoleafHardwareDisplayState.EXTERNAL_CONTROL) {
            hardwareDisplayState = NanoleafConstants.NanoleafHardwareDisplayState.EXTERNAL_CONTROL;

            JSONObject payload = new JSONObject();
            try {
                JSONObject effectData = new JSONObject();
                effectData.put("command", "display");
                effectData.put("animType", "extControl");
                if (legacyAuroraCompatibilityMode) {
                    //Compatibility version omitted from payload
                } else {
                    effectData.put("extControlVersion", "v2");
                }
                payload.put("write", effectData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "http://" + connectedHost + ":" + connectedPort + "/api/v1/" +
                    connectionData.getAuthToken() + "/effects";
            XLog.tag(TAG).d("Setting Nanoleaf external control: " + url);

            new NanoleafRESTTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    NanoleafConstants.NanoleafRESTCommand.EXTERNAL_CONTROL.toString(), url,
                    payload.toString());
        }
    }

    /**
     * A non-empty reply is parsed for the stream address and port. An empty reply, which is what a
     * 204 produces, sends the stream to connectedHost on the default port for the protocol
     * version. A reply that fails to parse leaves the previous values in place. Afterwards the
     * socket is created if needed and connectedListener is notified, on every external-control
     * switch and not only the first.
     */
    private void processSetExternalControlData(String jsonResponse) {
        //No response is expected if data is successfully written
        if (jsonResponse.length() > 0) {
            try {
                JSONObject streamControlInfo = new JSONObject(jsonResponse);
                streamControlIpAddr = streamControlInfo.optString("streamControlIpAddr");
                streamControlPort = Integer.parseInt(streamControlInfo.optString("streamControlPort"));

            } catch (Exception ex) {
                XLog.tag(TAG).e(ex.getMessage());
            }
        } else {
            streamControlIpAddr = connectedHost;
            connectionData.setHost(streamControlIpAddr);
            if (legacyAuroraCompatibilityMode) {
                streamControlPort = 60221;
            } else {
                streamControlPort = 60222;
            }
        }

        createBroadcastSocket();
        connectedListener.onNanoleafConnected(this, connectionData);
    }

    /**
     * Parses brightness the same way as processAuroraData, with the same exceptions for a missing
     * or empty value.
     */
    private void processDeviceBrightnessData(JSONObject jsonResponse) {
        deviceBrightness = Float.parseFloat(jsonResponse.optJSONObject("state")
                .optJSONObject("brightness").optString("value")) / 100;
    }

    synchronized void startWaveEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.WAVE,
                    0.0, 4f, null, null, null, null, null);
        }
    }

    synchronized void startAscentEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.ASCENT,
                    90.0, 2f, null, null, null, null, null);
        }
    }

    synchronized void startVortexEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.VORTEX,
                    0.0, 2f, null, null, null, null, null);
        }
    }

    synchronized void startImpactEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.IMPACT,
                    0.0, 2f, null, null, null, null, null);
        }
    }

    synchronized void startSwaggerEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.SWAGGER,
                    0.0, 2f, null, null, null, null, null);
        }
    }

    /**
     * Fireworks starts from dark: the panels are turned off when the loop is not already running.
     */
    synchronized void startFireworksEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            if (!effectsLoop.isRunning()) {
                setLightsOff(null);
            }
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.FIREWORKS,
                    0.0, 2f, null, null, null, null, null);
        }
    }

    /**
     * The name of the last loop effect started by some of the methods below; clearPanelsIfNeeded
     * reads it.
     */
    String lastEffect = "";

    synchronized void startScanEffect(ArrayList<HSBColor> colors) {
        lastEffect = "Scan";
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.SCAN,
                    270.0, 4f, null, null, null, null, null);
        }
    }

    synchronized void startPongEffect(ArrayList<HSBColor> colors) {
        lastEffect = "Pong";
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.PONG,
                    null, null, null, null, null, null, null);
        }
    }

    synchronized void startRainEffect(ArrayList<HSBColor> colors) {
        lastEffect = "Rain";
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.RAINFALL,
                    270.0, null, null, null, null, null, null);
        }
    }

    synchronized void startRiversEffect(ArrayList<HSBColor> colors) {
        lastEffect = "Rivers";
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.RIVERS,
                    0.0, null, null, null, null, null, null);
        }
    }

    synchronized void startZinEffect(ArrayList<HSBColor> colors) {
        lastEffect = "Zin";
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.ZIN,
                    null, null, null, null, null, null, null);
        }
    }

    synchronized void startZoutEffect(ArrayList<HSBColor> colors) {
        lastEffect = "Zout";
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.ZOUT,
                    null, null, null, null, null, null, null);
        }
    }

    /**
     * Defaults to 45 degrees and runs a WAVE in the effects loop with two colors built from 999
     * and 240.
     */
    public synchronized void doConnectAnimation(Double angle) {
        if (angle == null) {
            angle = 45.0;
        }
        setExternalControl();
        if (effectsLoop != null) {
            ArrayList<HSBColor> colors = new ArrayList<>(Arrays.asList(
                    new HSBColor(999), new HSBColor(240)));
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.WAVE,
                    angle, 2f, 2, null, null, null, null);
        }
    }

    /**
     * Sweeps one color across the panels in 100 ms steps while holding this instance's lock, so
     * every other synchronized method waits for the whole sweep. With fromCenter the panels are
     * sorted by distance from the center, which also reorders panelsForIteration; otherwise
     * distances come from a wave at angle + 180, which leaves the order alone. smoothIncrement
     * counts the steps down instead of up.
     */
    void fadePanelsTo(HSBColor color, double angle,
                      Double cycleTime, Float fadeTime,
                      boolean fromCenter, boolean smoothIncrement) {

        synchronized (this) {
            PlayService ps = application.getPlayService();

            if (cycleTime == null) cycleTime = 1.0d;
            if (fadeTime == null) fadeTime = 0.3f;

            synchronized (this) {
                updatedPanels.clear();
            }

            double correctedAngle = NanoleafHelpers.simplifyAngle(angle + 180);
            ArrayList<NanoleafDistanceInfo> distances;
            if (fromCenter) {
                distances = sortPanelsForCentroid(false);
            } else {
                distances = sortPanelsForWave((float) correctedAngle, null);
            }

            updatedPanels.clear();

            if (distances.size() > 0) {
                // totalOn is the number of 100 ms steps in the estimated fade time for half a
                // cycle, so 1.5 s gives 15. The loop then sends 16 frames, counting from 0 to 15
                // or back.
                float estimatedFadeTime = ps.estimateFadeTime(cycleTime / 2);
                int totalOn = (int) ((estimatedFadeTime * 1000) / 100);
                int fadeCounter;
                if (smoothIncrement) {
                    fadeCounter = totalOn;
                } else {
                    fadeCounter = 0;
                }

                HSBColor c = color.copyToNewObject();
                if (color.random) {

                    // updatedPanels was just cleared, so a random color always draws new random
                    // colors here.
                    if (updatedPanels.isEmpty()) {
                        NanoleafHelpers.pickNewRandomColors(4);
                    }
                    c = (HSBColor) NanoleafHelpers.getRandomColors().get(0);
                }

                while ((!smoothIncrement && fadeCounter <= totalOn) || (smoothIncrement && fadeCounter >= 0)) {

                    byte[] data = createWaveFadeFrame(c, fadeCounter, totalOn, distances,
                            fadeTime, (fromCenter && smoothIncrement));
                    if (data != null && data.length > 0) {
                        sendPacket(data);
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    if (smoothIncrement) fadeCounter--;
                    else fadeCounter++;

                }
            } else {
                XLog.tag(TAG).d("No panels detected");
                try {
                    Thread.sleep(1000);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the color to every panel the sweep has reached and not yet updated. The reach is
     * fadeCounter / maxStage of gradientLineLength, so step 5 of 10 over a length of 210 gives
     * 105. A panel's position is gradientLineLength minus its distance, and reverse selects
     * positions at or above the reach. Returns null when no panel is new.
     */
    private byte[] createWaveFadeFrame(HSBColor hsb, int fadeCounter, int maxStage,
                                       ArrayList<NanoleafDistanceInfo> distances,
                                       Float fadeTime, boolean reverse) {
        MBLightService lightService = application.getLightService();
        Float transitionTime = fadeTime;
        if (transitionTime == null) {
            transitionTime = .3f;
        }

        byte[] data = new byte[0];

        // With maxStage 0 the division gives NaN, and the int cast turns it into 0.
        int startPosition = (int) ((fadeCounter / (float) maxStage) * (float) gradientLineLength);
        int numUpdatedPanels = 0;

        ArrayList<Integer> currUpdatedPanels = new ArrayList<>(updatedPanels);
        for (int i = 0; i < numPanelsForIteration; i++) {

            NanoleafDistanceInfo distanceInfo = distances.get(i);
            NanoleafPanel panel = distanceInfo.panel;
            int distance = (int) (gradientLineLength - distanceInfo.distance);

            if ((!reverse && distance <= startPosition) ||
                    (reverse && distance >= startPosition)) {
                int pID = panel.panelID;
                if (!currUpdatedPanels.contains(pID)) {
                    RGBColor rgb = NanoleafHelpers.getRGBColor(hsb, deviceBrightness,
                            lightService.getMasterBrightness(), null);
                    byte[] panelData = formatNanoleafStreamingMessage(pID, (byte) rgb.getRed(),
                            (byte) rgb.getGreen(),
                            (byte) rgb.getBlue(), (int) (transitionTime * 10.0),
                            legacyAuroraCompatibilityMode);
                    data = concat(data, panelData);
                    numUpdatedPanels++;

                    currUpdatedPanels.add(pID);
                }
            }
        }


        // The new list replaces updatedPanels under the lock, so this replacement and
        // fadePanelsTo's clear cannot interleave.
        synchronized (this) {
            updatedPanels = currUpdatedPanels;
        }

        byte[] updateData = null;
        if (numUpdatedPanels > 0) {
            updateData = concat(NanoleafHelpers.getNumPanelsBytes(numUpdatedPanels,
                    legacyAuroraCompatibilityMode, model), data);
            return updateData;
        }

        return updateData;
    }

    /**
     * Orders panelsForIteration by distance from the layout center, nearest first, or farthest
     * first when reverse is set. It sets lastFilledPanels to the panel count so the next
     * visualizer frame rewrites every panel. The returned distances stay nearest first either way.
     */
    ArrayList<NanoleafDistanceInfo> sortPanelsForCentroid(boolean reverse) {
        ArrayList<NanoleafDistanceInfo> distances = new ArrayList<>();
        for (NanoleafPanel panel : panelsForIteration) {
            Integer x = panel.x - xCenter;
            Integer y = panel.y - yCenter;
            Double dist = Math.sqrt((double) (x * x) + (y * y));
            distances.add(new NanoleafDistanceInfo(panel, dist));
        }
        Collections.sort(distances);

        ArrayList<NanoleafPanel> fillSortedList = new ArrayList<>();
        for (NanoleafDistanceInfo distanceInfo : distances) {
            fillSortedList.add(distanceInfo.panel);
        }
        if (reverse) {
            Collections.reverse(fillSortedList);
            currentPanelSort = NanoleafConstants.NanoleafCurrentPanelSort.CENTROID_REVERSED;
        } else {
            currentPanelSort = NanoleafConstants.NanoleafCurrentPanelSort.CENTROID;
        }
        panelsForIteration = fillSortedList;

        lastFilledPanels = panelsForIteration.size();

        return distances;
    }

    /**
     * Reapplies the last visualizer sort, or the linear sort at 1.0 when no visualizer mode has
     * been used yet.
     */
    public void resortPanels() {
        if (lastDisplayMode != NanoleafConstants.NanoleafVisualizerDisplayMode.UNKNOWN) {
            sortPanels(currentSortAngle, lastDisplayMode);
        } else {
            sortPanels(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }
    }

    /**
     * SOLID and other unlisted modes leave the order unchanged. UNKNOWN passes through to
     * sortPanelsByAngle, which returns early for every mode except LINEAR and BISECT, so UNKNOWN
     * changes nothing either.
     */
    private void sortPanels(final double angle, final NanoleafConstants.NanoleafVisualizerDisplayMode mode) {

        switch (mode) {
            case LINEAR:
                sortPanelsByAngle(angle, mode);
                break;
            case CENTROID:
                sortPanelsForCentroid(false);
                break;
            case BISECT:
                sortPanelsByAngle(angle, mode);
                break;
            case UNKNOWN:
                sortPanelsByAngle((float) NanoleafHelpers.simplifyAngle(connectionData.getRotationAdj()), mode);
                break;
            default:
                break;
        }

    }

    /**
     * Orders panelsForIteration by distance along a wave at the given angle. For LINEAR the
     * distance is measured from a corner of the layout, and for BISECT from a line through the
     * center. For the canvasModel, shapesModel, elementsWoodModel and linesModel codes, each
     * panel's modIndex is rewritten to its new position, which changes the shared panel objects.
     * Like the centroid sort, it sets lastFilledPanels to the panel count.
     */
    public void sortPanelsByAngle(final double angle,
                                  final NanoleafConstants.NanoleafVisualizerDisplayMode mode) {

        XLog.tag(TAG).v("Sorting panels: " + mode.getValue() + ", " + angle);

        ArrayList<NanoleafDistanceInfo> distances;
        if (mode == NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR) {
            distances = sortPanelsForWave(angle, null);
            currentPanelSort = NanoleafConstants.NanoleafCurrentPanelSort.LINEAR;
            currentSortAngle = angle;
        } else if (mode == NanoleafConstants.NanoleafVisualizerDisplayMode.BISECT) {
            distances = sortPanelsForWave(angle, new PointF(xCenter, yCenter));
            currentPanelSort = NanoleafConstants.NanoleafCurrentPanelSort.BISECT;
            currentSortAngle = angle;
        } else {
            return;
        }
        Collections.sort(distances);

        int groupNum = 0;
        ArrayList<NanoleafPanel> fillSortedList = new ArrayList<>();
        for (NanoleafDistanceInfo distanceInfo : distances) {
            NanoleafPanel panel = distanceInfo.panel;
            if (panel != null) {
                if (model.equals(canvasModel) || model.equals(shapesModel) ||
                        model.equals(elementsWoodModel) || model.equals(linesModel)) {
                    panel.modIndex = groupNum;
                }
                fillSortedList.add(panel);
                groupNum++;
            }
        }
        panelsForIteration = fillSortedList;
        lastFilledPanels = panelsForIteration.size();
    }

    private double waveBuffer = 10;

    /**
     * Picks a corner of the bounding box pushed out by waveBuffer. Angle 0 gives (xMax + 10, yMin
     * - 10); above 0 up to 90 gives (xMin - 10, yMin - 10); above 90 and below 180 gives (xMax +
     * 10, yMin - 10); 180 gives (xMin - 10, yMax + 10); above 180 up to 270 gives (xMax + 10, yMax
     * + 10); above 270 up to 360 gives (xMin - 10, yMax + 10). Angles outside 0-360 give (0, 0).
     */
    private PointF getOriginForWave(float angle) {
        float startX = 0, startY = 0;
        if (angle == 0) {
            startX = (float) (xMax + waveBuffer);
            startY = (float) (yMin - waveBuffer);
        } else if (angle > 0 && angle <= 90) {
            startX = (float) (xMin - waveBuffer);
            startY = (float) (yMin - waveBuffer);
        } else if (angle >= 90 && angle < 180) {
            startX = (float) (xMax + waveBuffer);
            startY = (float) (yMin - waveBuffer);
        } else if (angle == 180) {
            startX = (float) (xMin - waveBuffer);
            startY = (float) (yMax + waveBuffer);
        } else if (angle > 180 && angle <= 270) {
            startX = (float) (xMax + waveBuffer);
            startY = (float) (yMax + waveBuffer);
        } else if (angle >= 270 && angle <= 360) {
            startX = (float) (xMin - waveBuffer);
            startY = (float) (yMax + waveBuffer);
        }

        return new PointF(startX, startY);
    }

    /**
     * Gives each panel a distance along the wave without reordering anything. The requested angle
     * is offset by the layout's global rotation and the connection's rotation adjustment, then
     * normalized by NanoleafHelpers.simplifyAngle. gradientLineLength is set to the swept extent
     * plus waveBuffer, or to waveBuffer alone when there are no panels.
     */
    public ArrayList<NanoleafDistanceInfo> sortPanelsForWave(double angle,
                                                             PointF originPoint) {

        ArrayList<NanoleafDistanceInfo> distanceSorted = new ArrayList<>();
        ArrayList<NanoleafPanel> panels = panelsForIteration;
        if (panels.size() > 0) {
            //Define our wave starting point and direction
            double eAdj = connectionData.getRotationAdj();
            double correctedAngle = globalRotation + angle + eAdj;
            correctedAngle = NanoleafHelpers.simplifyAngle(correctedAngle);

            float startX;
            float startY;
            if (originPoint != null) {
                startX = originPoint.x;
                startY = originPoint.y;
            } else {
                PointF originPointWave = getOriginForWave((float) (correctedAngle));
                startX = originPointWave.x;
                startY = originPointWave.y;
            }

            // With the default origin, the distance at 0 degrees simplifies to x + xMin + 10 and
            // grows with x; at 180 degrees it simplifies to xMax - x and shrinks with x.
            if (correctedAngle == 0) {
                int rawLength = xMax - xMin;
                gradientLineLength = rawLength + waveBuffer;
                for (NanoleafPanel panel : panels) {
                    double offset = rawLength - panel.x;
                    double distance = startX - offset;
                    distanceSorted.add(new NanoleafDistanceInfo(panel, distance));
                }
            } else if (correctedAngle == 180) {
                gradientLineLength = (xMax - xMin) + waveBuffer;

                for (NanoleafPanel panel : panels) {
                    int offset = panel.x;
                    double distance = gradientLineLength - offset + startX;
                    distanceSorted.add(new NanoleafDistanceInfo(panel, distance));
                }
            } else {
                // Other angles use the perpendicular distance from a line through the origin with
                // slope m = -1 / tan(angle): |(y - startY) - m(x - startX)| / sqrt(1 + m²), with
                // the numerator truncated to int. The extent is |width × sin| + |height × cos|. At
                // 90 degrees on a 300 by 200 layout that gives 300 and a line length of 310; the
                // slope is then about 0, so the distance is about |y - startY|.
                int maxX = xMax;
                int minX = xMin;
                int maxY = yMax;
                int minY = yMin;

                double mainSlope;
                double intercept;
                double width = (maxX - minX);
                double height = (maxY - minY);
                double radianAngleMeasure = correctedAngle * Math.PI / 180;
                double sweepExtent = Math.abs((int) (width * Math.sin(radianAngleMeasure))) + Math.abs((int) (height * Math.cos(radianAngleMeasure)));
                gradientLineLength = sweepExtent + waveBuffer;

                mainSlope = -1 / Math.tan(radianAngleMeasure);
                intercept = ((startX * mainSlope) - startY);

                for (NanoleafPanel panel : panels) {
                    double a = -1.0 * mainSlope;

                    double numerator = Math.abs((int) ((a * panel.x + panel.y + intercept)));
                    double denominator = Math.sqrt(Math.pow(a, 2) + Math.pow(1.0, 2));
                    distanceSorted.add(new NanoleafDistanceInfo(panel, numerator / denominator));
                }
            }
        } else {
            gradientLineLength = waveBuffer;
        }

        return distanceSorted;
    }

    /**
     * Gives each panel an angle around the layout center in degrees, in [0, 360), turning from the
     * +y axis toward +x. A panel in the +y direction from the center gets 0, and one in the +x
     * direction gets 90. Returns the panels sorted by angle. panelsForIteration is not reordered,
     * but currentPanelSort becomes ROTATION, so the next effect that checks the sort will re-sort.
     */
    ArrayList<NanoleafDistanceAngleInfo> sortPanelsForRotation(ArrayList<NanoleafPanel> panels) {
        ArrayList<NanoleafDistanceAngleInfo> distanceAngleSorted = new ArrayList<>();

        for (NanoleafPanel panel : panels) {
            int panelX = panel.x;
            int panelY = panel.y;
            double localX = panelX - xCenter;
            double localY = panelY - yCenter;

            double angleVector = StrictMath.atan2(1f, 0);
            double panelVector = StrictMath.atan2(localY, localX);
            double angle = angleVector - panelVector;
            angle *= 360.0f;
            angle /= (StrictMath.PI * 2.0f);

            while (angle < 0) {
                angle += 360;
            }

            double dist = StrictMath.sqrt((localX * localX) + (localY * localY));
            distanceAngleSorted.add(new NanoleafDistanceAngleInfo(panel, dist, angle,
                    panelX, panelY));
        }

        Collections.sort(distanceAngleSorted);
        currentPanelSort = NanoleafConstants.NanoleafCurrentPanelSort.ROTATION;
        return distanceAngleSorted;
    }

    /**
     * Builds one frame that sets every panel to the same color over transitionTime, which must not
     * be null here.
     */
    private byte[] transitionAllToColor(int r, int g, int b, Float transitionTime) {
        byte[] data = new byte[0];
        int numPanels = numPanelsForIteration;
        if (numPanels > 0) {
            data = NanoleafHelpers.getNumPanelsBytes(numPanels,
                    legacyAuroraCompatibilityMode, model);
            for (int i = 0; i < numPanels; i++) {
                byte[] panelData = formatNanoleafStreamingMessage(panelsForIteration.get(i).panelID,
                        (byte) r, (byte) g, (byte) b, (int) (transitionTime * 10.0),
                        legacyAuroraCompatibilityMode);
                data = concat(data, panelData);
            }
        }
        return data;
    }

    /**
     * With two colors the odd flag picks the color; otherwise colors repeat by position. The list
     * must not be empty.
     */
    private byte[] transitionAllToSplitColors(ArrayList<RGBColor> colors, Float transitionTime) {
        byte[] data = NanoleafHelpers.getNumPanelsBytes(numPanelsForIteration,
                legacyAuroraCompatibilityMode, model);

        int colorSize = colors.size();
        for (int i = 0; i < numPanelsForIteration; i++) {
            NanoleafPanel panel = panelsForIteration.get(i);
            int pID = panel.panelID;
            RGBColor color = colors.get(i % colorSize);
            if (colorSize == 2) {
                if (panel.odd) {
                    color = colors.get(0);
                } else {
                    color = colors.get(1);
                }
            }

            byte[] panelData = formatNanoleafStreamingMessage(pID, (byte) color.getRed(),
                    (byte) color.getGreen(), (byte) color.getBlue(), (int) (transitionTime * 10.0),
                    legacyAuroraCompatibilityMode);
            data = concat(data, panelData);
        }
        return data;
    }

    /**
     * A single UDP socket, created when the external-control reply is handled and reused for every
     * frame after that.
     */
    private DatagramSocket broadcastSocket;

    private void createBroadcastSocket() {
        if (broadcastSocket == null) {
            try {
                broadcastSocket = new DatagramSocket();
            } catch (Exception e) {
                e.printStackTrace();
                broadcastSocket.close();
            }
        }
    }

    /**
     * Each frame gets its own thread, so frames sent in quick succession are not guaranteed to
     * leave in call order. The stream address is read when the thread runs, not when sendPacket is
     * called.
     */
    void sendPacket(final byte[] data) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                sendPacket(data, streamControlIpAddr, streamControlPort);
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Resolves the host on every send. Any exception is printed and that frame is dropped; a
     * missing socket only logs an error.
     */
    private void sendPacket(byte[] data, String host, Integer port) {
        try {
            if (broadcastSocket != null) {
                int streamingPort = port;
                InetAddress broadcastIPAddress = InetAddress.getByName(host);
                int length = data.length;
                DatagramPacket broadcastPacket = new DatagramPacket(data, length,
                        broadcastIPAddress,
                        streamingPort);
                broadcastSocket.send(broadcastPacket);
            } else {
                XLog.tag(TAG).e("Null Broadcast Socket");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<Integer> lastRandomPanels = new ArrayList<>();
    private static Random rand = new Random();
    private final ArrayList<Integer> zeroList = new ArrayList<>();
    private final ArrayList<Integer> oneList = new ArrayList<>(
            Collections.singletonList(1));

    /**
     * Picks one panel index not yet used in the current round. Once the history is as long as the
     * panel list, it restarts holding only the latest pick, so a new round never begins with the
     * panel just shown. With 3 panels, for example, picks 2, 0, 1 are followed by anything but 1.
     * One panel yields [1], and no panels yield an empty list.
     */
    private ArrayList<Integer> getRandomPanelSet() {

        ArrayList<Integer> rPanels;

        int pSize = panelsForIteration.size();
        if (pSize == 1) {
            return oneList;
        } else if (pSize == 0) {
            return zeroList;
        }

        int rand = getRandom(0, pSize - 1);
        while (lastRandomPanels.contains(rand)) {
            rand = getRandom(0, pSize - 1);
        }

        rPanels = new ArrayList<>(Collections.singletonList(rand));

        lastRandomPanels.add(rand);
        while (lastRandomPanels.size() >= panelsForIteration.size()) {
            lastRandomPanels.clear();
            lastRandomPanels.add(rand);
        }
        return rPanels;
    }

    /**
     * The range is inclusive: (0, 7) returns a value from 0 to 7. Negative bounds or min > max
     * return 0.
     */
    public static int getRandom(int min, int max) {
        int result;

        if (min >= 0 && max >= 0 && min <= max) {
            if (min == max) return min;
            result = rand.nextInt((max - min) + 1) + min;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Entries left unset stay 0, which happens only when the panel list is empty.
     */
    private int[] getRandomPanels(int totalNumberOfPanels) {

        int[] rPanels = new int[totalNumberOfPanels];
        for (int i = 0; i < totalNumberOfPanels; i++) {
            ArrayList<Integer> rSet = getRandomPanelSet();
            if (rSet.size() > 0) {
                rPanels[i] = rSet.get(0);
            }
        }
        return rPanels;
    }

    /**
     * Splits the panels by each panel's odd flag; getEvenPanels below takes the rest.
     */
    ArrayList<NanoleafPanel> getOddPanels() {
        ArrayList<NanoleafPanel> panels = new ArrayList<>();
        for (NanoleafPanel panel : panelsForIteration) {
            if (panel.odd) {
                panels.add(panel);
            }
        }
        return panels;
    }

    ArrayList<NanoleafPanel> getEvenPanels() {
        ArrayList<NanoleafPanel> panels = new ArrayList<>();

        for (NanoleafPanel panel : panelsForIteration) {
            if (!panel.odd) {
                panels.add(panel);
            }
        }
        return panels;
    }

    /**
     * The number of panels lit by the last visualizer frame. Frame builders compare against it to
     * turn off panels that are no longer lit.
     */
    private Integer lastFilledPanels = 0;
    /**
     * IDs of the panels already sent in the current wave sweep.
     */
    ArrayList<Integer> updatedPanels = new ArrayList<>();

    /**
     * Stops the effects loop and makes sure the device is back in external control.
     */
    void stopAllEffects() {
        if (effectsLoop != null) {
            effectsLoop.stopEffectLoop();
        }
        setExternalControl();
    }

    /**
     * Clears the panels first unless the previous loop effect was a pulse, so consecutive pulses
     * run on without a blackout.
     */
    synchronized void startStudio5xEffect(HSBColor c, int boltLength, int transitionLength) {

        setExternalControl();
        clearPanelsIfNeeded();
        if (effectsLoop != null) {
            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(c));
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.STUDIO5X,
                    0.0, 1f, 1, boltLength, transitionLength, 0, null);
        }
        lastEffect = "Pulse5x";
    }


    synchronized void startStudioPulseEffect(HSBColor c, int boltLength, int transitionLength,
                                             int comboIndex) {

        setExternalControl();
        clearPanelsIfNeeded();
        if (effectsLoop != null) {
            ArrayList<HSBColor> colors = new ArrayList<>(Collections.singletonList(c));
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.STUDIOPULSE,
                    0.0, 1f, 1, boltLength, transitionLength, comboIndex, null);
        }
        lastEffect = "Pulse";
    }

    synchronized void startRotationEffect(ArrayList<HSBColor> colors,
                                          Double transitionAngle) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.ROTATION,
                    null, null, null, null, null, null, transitionAngle);
        }
        lastEffect = "Rotation";
    }

    synchronized void startPerlinEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.PERLIN,
                    null, null, null, null, null, null, null);
        }
        lastEffect = "Perlin";
    }


    synchronized void startNorthernLightsEffect(ArrayList<HSBColor> colors) {
        setExternalControl();
        if (effectsLoop != null) {
            effectsLoop.updateParameters(colors, NanoleafConstants.NanoleafLoopEffect.NORTHERNLIGHTS,
                    null, null, null, null, null, null, null);
        }
        lastEffect = "NorthernLights";
    }

    /**
     * lastIterationP is the step within the current snake path, pathSize is that path's length,
     * and lastPanelExit is the panel where a path last ended at a dead end.
     */
    private int lastIterationP = -1;
    private int pathSize = -1;
    private ArrayList<NanoleafPanel> currentPath = null;
    private final int snakeLimit = 5000;
    private NanoleafPanel lastPanelExit = null;

    /**
     * Advances the snake by one step. The current path is kept while the same fill mode continues
     * and lastIterationP < path length + palette size - 1, that is, until the tail has left the
     * path. With a path of 10 and 3 colors, steps 0-11 reuse the path and step 12 draws a new one.
     * The local pathSize is the palette size and shadows the field.
     */
    synchronized void iterateSnakeEffect(final ArrayList<HSBColor> colors, boolean fill) {
        final int colorsInPalette = colors.size();
        int pathSize = colorsInPalette;

        if ((lastIteratedEffect == NanoleafConstants.NanoleafIteratedEffect.SNAKE
                || lastIteratedEffect == NanoleafConstants.NanoleafIteratedEffect.SNAKE_FILL)
                && !(lastIteratedEffect == NanoleafConstants.NanoleafIteratedEffect.SNAKE && fill)
                && !(lastIteratedEffect == NanoleafConstants.NanoleafIteratedEffect.SNAKE_FILL && !fill)
                && lastIterationP < this.pathSize + pathSize - 1
        ) {
            //ignore...continuing path
        } else {

            lastIterationP = 0;
            int index = MBLightService.getRandom(0, panelsForWaves.size() - 1);
            currentPath = getSnakePath(index, adjacentPanelNodes, pathSize, fill, model);
            this.pathSize = currentPath.size();
        }

        // A path shorter than two panels ends the call without advancing the step or recording the
        // mode, so the next call draws a new path.
        if (this.pathSize < 2) return;
        if (fill) {
            lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.SNAKE_FILL;
        } else {
            lastIteratedEffect = NanoleafConstants.NanoleafIteratedEffect.SNAKE;
        }

        setExternalControl();
        // The frame is built on a worker thread from the captured step and path, so later calls
        // cannot change what this step shows.
        if (numPanelsForWave > 0 && currentPath != null) {
            final int pathIndex = lastIterationP;
            final ArrayList<NanoleafPanel> finalPath = currentPath;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    byte[] data = createSnakeFrame(colors, pathIndex, finalPath, fill);
                    if (data != null) {
                        sendPacket(data);
                    }
                }
            };
            Thread thread = new Thread(r);
            thread.start();
        }
        lastIterationP++;
    }

    /**
     * Builds a path from a start panel by repeatedly stepping to a random neighbour. Once
     * lastPanelExit has been set, every later path starts from it and pRand is not used. The path
     * ends at snakeLimit panels, at a panel with no adjacency entry, or when no neighbour is
     * accepted.
     */
    private ArrayList<NanoleafPanel> getSnakePath(int pRand, SparseArray<ArrayList<NanoleafPanel>> adjacency,
                                                  int colorsInPalette, boolean fill, String model) {

        ArrayList<NanoleafPanel> path = new ArrayList<>();
        ArrayList<NanoleafPanel> puddle = new ArrayList<>();

        int permitOneFree = 1;
        if (panelsForWaves.size() > 1) {

            if (lastPanelExit != null) { //Continue from the last exit panel
                path.add(lastPanelExit);
            } else { //Start target path...random panel
                int index = pRand;
                NanoleafPanel rPanel = panelsForWaves.get(index);
                if (rPanel != null) {
                    path.add(rPanel);
                    puddle.add(rPanel);
                }
            }

            // Only linesModel applies the distance rules below; every other model accepts any
            // neighbour.
            boolean isHexType = model.equals(linesModel);
            while (path.size() < snakeLimit) {

                //Maintain the puddle
                if (puddle.size() >= colorsInPalette) {
                    // The puddle keeps at most palette-size recent panels, so a snake that is not
                    // filling does not step back into its own body.
                    puddle.remove(0);
                }

                //Pick an adjacent panel
                ArrayList<NanoleafPanel> nextStops = adjacency.get(path.get(
                        path.size() - 1).panelID);

                // nextStops is the list stored in adjacency, so the shuffle below reorders it in
                // place for later calls as well.
                if (nextStops == null) {
                    XLog.tag(TAG).v("No adjacent panels found - Is the adjacency matrix correctly including new shapes with different minimum distances? -ZTW");
                    return path;
                }

                //Try adjacent panels in random order
                Collections.shuffle(nextStops);
                double minDistMinDiff = 76.0f;
                double maxDistMinDiff = 78.0f;

                boolean rapidFireFound = false;
                for (NanoleafPanel panel : nextStops) {

                    //Allowed distance ranges alternate from one step to the next
                    minDistMinDiff = 76;
                    maxDistMinDiff = 78;
                    double controllerMin = 0;
                    double controllerMax = 0;

                    // The accepted distances alternate with each step. While permitOneFree is 1,
                    // only 76 to 78 qualifies, because the 0-to-0 controller range admits nothing.
                    // While it is 0, 82 to 97 or 46 to 50 qualifies. Each accepted step flips it.
                    if (permitOneFree == 0) {
                        minDistMinDiff = 82;
                        maxDistMinDiff = 97;
                        controllerMin = 46;
                        controllerMax = 50;
                    }

                    double distMinDiff = NanoleafHelpers.getPanelDistance(path.get(
                            path.size() - 1), panel);

                    // Fill mode extends into any acceptable neighbour not yet on the path. In
                    // either mode, a neighbour that is already taken and is also the only
                    // neighbour marks a dead end; the path's last panel is then kept in
                    // lastPanelExit and the path returned.
                    if (fill || puddle.contains(panel)) {

                        //This is where we decide if we are done filling
                        if (fill && !path.contains(panel)) {

                            if (!isHexType || ((distMinDiff > minDistMinDiff && distMinDiff < maxDistMinDiff))
                                    || (distMinDiff > controllerMin && distMinDiff < controllerMax)) {
                                rapidFireFound = true;
                                path.add(panel);
                                permitOneFree = permitOneFree ^ 1;
                                break;
                            }
                        } else if (nextStops.size() == 1) {
                            lastPanelExit = path.get(path.size() - 1);

                            return path;
                        }

                    } else {

                        //Adjacent panel is not in puddle for start target path
                        if (!isHexType || ((distMinDiff > minDistMinDiff && distMinDiff < maxDistMinDiff))
                                || (distMinDiff > controllerMin && distMinDiff < controllerMax)) {
                            rapidFireFound = true;
                            path.add(panel);
                            puddle.add(panel);
                            permitOneFree = permitOneFree ^ 1;
                            break;
                        }
                    }
                }

                if (!rapidFireFound) {
                    return path;
                }
            }
        }

        return path;
    }

    /**
     * Draws a snake of up to palette-size panels ending at the step's head. Its length grows at
     * the start and shrinks at the end: with a path of 10 and a palette of 3, the lengths are 1
     * and 2, then 3 for steps 2-9, then 2 and 1 for steps 10 and 11.
     */
    private byte[] createSnakeFrame(ArrayList<HSBColor> colors, int pathIndex,
                                    ArrayList<NanoleafPanel> currentPath, boolean fill) {

        if (colors == null || currentPath == null) {
            return null;
        }

        byte[] data;
        final int colorsInPalette = colors.size();
        int pathSize = colorsInPalette;

        //Puddle increment
        int snakeWaveLength = colorsInPalette;
        if (pathIndex < pathSize) {
            snakeWaveLength = pathIndex + 1;
        } else if (pathIndex >= currentPath.size()) {
            snakeWaveLength = currentPath.size() + pathSize - pathIndex - 1;
        }

        XLog.tag(TAG).v("nColors: " + colorsInPalette + ", pathIndex: " + pathIndex + ", pathSize: " + this.pathSize + ", snakeSize: " + snakeWaveLength);

        //Form the packet
        int frameLength = panelsForWaves.size();
        // After its first step, a filling snake writes only its own panels and leaves earlier ones
        // lit. Otherwise the header counts every wave panel, and the panels outside the snake are
        // written off.
        if (fill && pathIndex != 0) {
            frameLength = snakeWaveLength;
        }

        boolean smooth = true;
        if (model.equals(linesModel)) {
            smooth = false;
        }
        // linesModel passes smooth=false to the header builder.
        data = NanoleafHelpers.getNumPanelsBytes(frameLength, legacyAuroraCompatibilityMode, model,
                smooth);

        float brightness = application.getLightService().getMasterBrightness();

        //Write info to buffer
        ArrayList<NanoleafPanel> halfway = new ArrayList<>();
        int halfwayIndex = 0;
        if (pathIndex < pathSize) {

            int maxIndex = StrictMath.min(pathIndex, currentPath.size() - 1);
            for (int i = 0; i <= maxIndex; i++) {
                halfway.add(currentPath.get(i));
            }
        } else if (pathIndex >= currentPath.size()) {

            // At the end only the last panels remain, and halfwayIndex shifts their colors so they
            // keep the tail of the palette. At step 10 of a 10-panel path with 3 colors, path[9]
            // shows colors[1] and path[8] shows colors[2].
            int begin = currentPath.size() - snakeWaveLength;
            int end = currentPath.size();
            for (int i = begin; i < end; i++) {
                halfway.add(currentPath.get(i));
            }
            halfwayIndex = colors.size() - halfway.size();
        } else {
            int begin = pathIndex - pathSize + 1;
            int end = begin + snakeWaveLength;
            for (int i = begin; i < end; i++) {
                halfway.add(currentPath.get(i));
            }
        }
        // Reversed so the newest panel, the head, takes colors[0].
        Collections.reverse(halfway);

        for (int i = 0; i < halfway.size(); i++) {
            int index = i + halfwayIndex;
            NanoleafPanel panel = halfway.get(i);
            int pID = panel.panelID;
            if (index >= 0 && index < colors.size()) {
                HSBColor hsb = colors.get(index);
                RGBColor rgb = NanoleafHelpers.getRGBColor(hsb, deviceBrightness, brightness, null);
                byte[] panelData = getSetPanelToColorData(pID, rgb, 0.0f);
                data = concat(data, panelData);
            } else if (!fill) {
                HSBColor off = HSBColor.getHsbOff();
                byte[] panelData = getSetPanelToColorData(pID, off.getRGB(0.0f), 0.0f);
                data = concat(data, panelData);
            }
        }

        // Writing the panels outside the snake as off makes the record count equal frameLength, as
        // long as every snake panel is in panelsForWaves.
        if (!fill || pathIndex == 0) {
            for (int i = 0; i < frameLength; i++) {
                NanoleafPanel panel = panelsForWaves.get(i);
                int pID = panel.panelID;
                if (!halfway.contains(panel)) {
                    HSBColor hsb = HSBColor.getHsbOff();

                    byte[] panelData = getSetPanelToColorData(pID, hsb.getRGB(0.0f), 0.0f);
                    data = concat(data, panelData);
                }
            }
        }

        return data;
    }

    private int flareAndBreakIteration = 0;

    /**
     * Lights one of the 3 or 5 stage groups per call, with the stage and color taken from
     * NanoleafHelpers counters modulo the stage count and the palette size; the Mod variants use
     * counters of their own. This method only reads those counters. A worker thread sends the
     * frames 80 ms apart, the immediate frame first and the faded frame second. The method is not
     * synchronized.
     */
    void iterateThreeStageEffect(ArrayList<HSBColor> colors, EffectType effectType) {

        //Need to re-sort panels if displayed panel arrangement no longer matches direction

        if ((currentPanelSort != NanoleafConstants.NanoleafCurrentPanelSort.LINEAR
                || currentSortAngle != 1)) {
            sortPanelsByAngle(1.0, NanoleafConstants.NanoleafVisualizerDisplayMode.LINEAR);
        }

        setExternalControl();
        switch (effectType) {
            case FiveStageStrobe:
            case FiveStageFlare:
            case FiveStageFade:
            case FiveStageGlow:
            case FiveStageFill:
            case ThreeStageStrobe:
            case ThreeStageFade:
            case ThreeStageFlare:
            case ThreeStageGlow:
            case ThreeStageFill:
                if (numPanelsForIteration > 0) {

                    final int cSize = colors.size();
                    final int pickAColorIndex = NanoleafHelpers.trueMod(NanoleafHelpers.threeStageIteration, cSize);

                    int stageNum = 3;
                    switch (effectType) {
                        case FiveStageStrobe:
                        case FiveStageFlare:
                        case FiveStageFade:
                        case FiveStageGlow:
                        case FiveStageFill:
                            stageNum = 5;
                            break;
                    }

                    final int numStages = stageNum;
                    final int stageIndex = NanoleafHelpers.trueMod(NanoleafHelpers.threeStageIteration, numStages);

                    NanoleafHelpers.pickNewRandomColorForIndex(stageIndex);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<byte[]> payloads = createThreeStageFrames(effectType,
                                    colors, pickAColorIndex, numStages, stageIndex);
                            for (byte[] data : payloads) {
                                if (data.length > 0) {
                                    sendPacket(data);
                                }
                                try {
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Thread thread = new Thread(r);
                    thread.start();
                }
                break;
            case ThreeStageStrobeMod:
            case ThreeStageFlareMod:
            case ThreeStageFadeMod:
                if (numPanelsForIteration > 0) {

                    final int cSize = colors.size();
                    final int pickAColorIndex = NanoleafHelpers.trueMod(NanoleafHelpers.threeStageColorModIteration, cSize);

                    final int stageIndex = NanoleafHelpers.trueMod(NanoleafHelpers.threeStageModIteration, 3);

                    NanoleafHelpers.pickNewRandomColorForIndex(stageIndex);

                    final int stageNum = 3;

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<byte[]> payloads = createThreeStageFrames(effectType,
                                    colors, pickAColorIndex, stageNum, stageIndex);
                            for (byte[] data : payloads) {
                                if (data.length > 0) {
                                    sendPacket(data);
                                }
                                try {
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Thread thread = new Thread(r);
                    thread.start();
                }
                break;
        }
    }

    /**
     * Builds two frames: a top frame applied immediately, and a bottom frame that sets the target
     * color with a transition. Together they make each panel flash, fade or flare. Each header
     * counts the records written, and an empty bottom frame is left out.
     */
    private ArrayList<byte[]> createThreeStageFrames(EffectType effectType,
                                                     ArrayList<HSBColor> colors,
                                                     int pickAColorIndex,
                                                     int numStages,
                                                     int stageIndex) {

        byte[] topData = new byte[0];
        byte[] bottomData = new byte[0];
        int numTopPanels = 0;
        int numBottomPanels = 0;
        float brightness = application.getLightService().getMasterBrightness();
        int cSize = colors.size();

        for (int stage = 0; stage < numStages; stage++) {

            List<Integer> nextPanels;
            switch (effectType) {
                case FiveStageStrobe:
                case FiveStageFlare:
                case FiveStageFade:
                case FiveStageGlow:
                case FiveStageFill:
                    nextPanels = fiveStageArrays.get(stage);
                    break;
                default:
                    nextPanels = threeStageArrays.get(stage);
                    break;
            }

            HSBColor color = colors.get(pickAColorIndex);

            //Mod cycle lights one section with its own timing
            if ((effectType == EffectType.ThreeStageFadeMod
                    || effectType == EffectType.ThreeStageStrobeMod
                    || effectType == EffectType.ThreeStageFlareMod)
                    && stage == stageIndex && !color.off
            ) {
                // Mod variants on their active stage: fade flashes the color and fades off in 0.25
                // s; flare starts dark, except on the very first step, and fades in over 0.25 s;
                // strobe sets the color immediately.
                for (int i = 0; i < nextPanels.size(); i++) {

                    //Get the current panel info
                    int nextIDIndex = nextPanels.get(i);
                    HSBColor hsb;
                    float fadeTime;
                    boolean skipUpdate = false;
                    HSBColor bottomHSB;
                    if (effectType == EffectType.ThreeStageFadeMod) {
                        hsb = color;
                        bottomHSB = this.off;
                        fadeTime = 0.25f;

                    } else if (effectType == EffectType.ThreeStageFlareMod) {
                        hsb = this.off;
                        bottomHSB = color;
                        fadeTime = 0.25f;
                        skipUpdate = NanoleafHelpers.threeStageModIteration == 0;
                    } else {
                        bottomHSB = color;
                        hsb = color;
                        fadeTime = 0.0f;
                    }
                    NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                    if (nextPanel != null) {
                        int pID = nextPanel.panelID;
                        byte[] panelData;

                        //Top
                        if (!skipUpdate) {
                            panelData = getSetPanelToColorData(pID,
                                    NanoleafHelpers.getRGBColor(hsb, deviceBrightness, brightness,
                                            null), 0.0f);
                            topData = concat(topData, panelData);
                            numTopPanels++;
                        }

                        //Bottom
                        panelData = getSetPanelToColorData(pID,
                                NanoleafHelpers.getRGBColor(bottomHSB, deviceBrightness, brightness,
                                        null), fadeTime);
                        bottomData = concat(bottomData, panelData);
                        numBottomPanels++;
                    }
                }

            } else if ((effectType != EffectType.ThreeStageFill && effectType != EffectType.FiveStageFill
                    || stage > stageIndex) && stage != stageIndex) {

                //Inactive section goes off. Glow keeps the previous section lit and fades it out.
                for (int i = 0; i < nextPanels.size(); i++) {
                    // For Fill, only stages after the active one land here; with 3 stages and
                    // active stage 1, only stage 2 goes off. Every other effect turns off all
                    // inactive stages at once.
                    int nextIDIndex = nextPanels.get(i);
                    if (effectType != EffectType.ThreeStageGlow && effectType != EffectType.FiveStageGlow) {
                        NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                        if (nextPanel != null) {
                            byte[] panelData = getSetPanelToColorData(nextPanel.panelID,
                                    HSBColor.getHsbOff().getRGB(0.0f), 0.0f); //Immediate black
                            topData = concat(topData, panelData);
                            numTopPanels++;
                        }
                    } else {
                        // The glow color is the previous step's color, wrapping: with iteration 0
                        // and 4 colors it is colors[3]. The stage before stage 0 is the last
                        // stage.
                        HSBColor glowHSB = colors.get(NanoleafHelpers.trueMod(
                                NanoleafHelpers.threeStageIteration - 1, cSize));
                        if (stage == NanoleafHelpers.trueMod(stageIndex - 1, numStages)) {
                            NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                            if (nextPanel != null) {
                                int pID = nextPanel.panelID;
                                byte[] panelData = getSetPanelToColorData(pID,
                                        NanoleafHelpers.getRGBColor(glowHSB, deviceBrightness, brightness,
                                                null), 0.0f);
                                topData = concat(topData, panelData);
                                numTopPanels++;
                                panelData = getSetPanelToColorData(pID,
                                        HSBColor.getHsbOff().getRGB(0.0f), 1.0f);
                                bottomData = concat(bottomData, panelData);
                                numBottomPanels++;
                            }
                        } else {
                            NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                            if (nextPanel != null) {
                                byte[] panelData = getSetPanelToColorData(nextPanel.panelID,
                                        HSBColor.getHsbOff().getRGB(0.0f), 0.0f);
                                topData = concat(topData, panelData);
                                numTopPanels++;
                            }
                        }
                    }
                }
            } else {
                //Active section; Fill also keeps every earlier section lit
                for (int i = 0; i < nextPanels.size(); i++) {

                    //Get the current panel info
                    int nextIDIndex = nextPanels.get(i);
                    // The active stage, and for Fill every stage before it. Fade flashes the color
                    // and fades off over 0.5 s; flare and glow fade in from dark over 0.5 s; fill
                    // and strobe set the color immediately.
                    HSBColor hsb;
                    HSBColor bottomHSB;
                    float fadeTime = 0.5f;
                    boolean skipUpdate = false;
                    if (effectType == EffectType.ThreeStageFade ||
                            effectType == EffectType.FiveStageFade) {
                        hsb = color;
                        bottomHSB = this.off;

                    } else if (effectType == EffectType.ThreeStageFlare ||
                            effectType == EffectType.ThreeStageGlow ||
                            effectType == EffectType.FiveStageFlare ||
                            effectType == EffectType.FiveStageGlow) {
                        hsb = this.off;
                        bottomHSB = color;
                        skipUpdate = NanoleafHelpers.threeStageIteration == 0;
                    } else if (effectType == EffectType.ThreeStageFill ||
                            effectType == EffectType.FiveStageFill ||
                            effectType == EffectType.ThreeStageStrobe ||
                            effectType == EffectType.FiveStageStrobe) {
                        hsb = color;
                        bottomHSB = color;
                        fadeTime = 0.0f;
                    } else {
                        hsb = color;
                        bottomHSB = color;
                    }
                    NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                    if (nextPanel != null) {
                        int pID = nextPanel.panelID;

                        //Top
                        byte[] panelData;
                        if (!skipUpdate) {
                            panelData = getSetPanelToColorData(pID,
                                    NanoleafHelpers.getRGBColor(hsb, deviceBrightness, brightness,
                                            null), 0.0f);
                            topData = concat(topData, panelData);
                            numTopPanels++;
                        }

                        //Bottom
                        panelData = getSetPanelToColorData(pID,
                                NanoleafHelpers.getRGBColor(bottomHSB, deviceBrightness, brightness,
                                        null), fadeTime);
                        bottomData = concat(bottomData, panelData);
                        numBottomPanels++;
                    }
                }
            }
        }

        // Each header counts only the records written into its frame.
        byte[] numTopBytes = NanoleafHelpers.getNumPanelsBytes(numTopPanels,
                legacyAuroraCompatibilityMode, model);
        byte[] numBottomBytes = NanoleafHelpers.getNumPanelsBytes(numBottomPanels,
                legacyAuroraCompatibilityMode, model);
        byte[] qualifiedTop = concat(numTopBytes, topData);
        byte[] qualifiedBottom = concat(numBottomBytes, bottomData);

        ArrayList<byte[]> data = new ArrayList<>(2);
        data.add(qualifiedTop);
        if (numBottomPanels > 0) {
            data.add(qualifiedBottom);
        }

        return data;
    }

    /**
     * Stages 0-2 light the matching group in pal[0], and stage 3 flashes every panel in pal[1].
     * Other stage values do nothing.
     */
    void iterateThreeStrobeAndFadeEffect(ArrayList<HSBColor> pal, int whichStage) {

        setExternalControl();
        switch (whichStage) {
            case 0:
            case 1:
            case 2:
                if (numPanelsForIteration > 0) {

                    final int thisStage = whichStage;
                    final HSBColor color = pal.get(0);

                    NanoleafHelpers.pickNewRandomColorForIndex(0);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<byte[]> payloads = createThreeStrobeAndFadeFrames(color, thisStage);

                            for (byte[] data : payloads) {
                                if (data.length > 0) {
                                    sendPacket(data);
                                }
                                try {
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Thread thread = new Thread(r);
                    thread.start();
                }
                break;
            case 3:
                if (numPanelsForIteration > 0) {

                    final int thisStage = whichStage;
                    final HSBColor color = pal.get(1);

                    NanoleafHelpers.pickNewRandomColorForIndex(1);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<byte[]> payloads = createThreeStrobeAndFadeFrames(color, thisStage);
                            for (byte[] data : payloads) {
                                if (data.length > 0) {
                                    sendPacket(data);
                                }
                                try {
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Thread thread = new Thread(r);
                    thread.start();
                }
                break;
        }
    }

    /**
     * For stages 0-2, the first frame lights that group and blacks out the other two, and the
     * second frame fades the group off over 0.5 s. For stage 3, every panel flashes and then fades
     * off over 3 s.
     */
    private ArrayList<byte[]> createThreeStrobeAndFadeFrames(HSBColor color, int whichStage) {

        byte[] data = new byte[0];
        byte[] fadeData = new byte[0];
        float brightness = application.getLightService().getMasterBrightness();
        int numFadePanels = 0;
        int numPanelsToShow = 0;
        if (whichStage < 3) {
            for (int stage = 0; stage < 3; stage++) {
                List<Integer> nextPanels = threeStageArrays.get(stage);

                if (stage == whichStage) {

                    for (int i = 0; i < nextPanels.size(); i++) {

                        //Get the current panel info
                        int nextIDIndex = nextPanels.get(i);
                        NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                        if (nextPanel != null) {
                            int pID = nextPanel.panelID;

                            byte[] panelData = getSetPanelToColorData(pID,
                                    NanoleafHelpers.getRGBColor(color, deviceBrightness, brightness,
                                            null), 0f);
                            data = concat(data, panelData);
                            numPanelsToShow++;

                            panelData = getSetPanelToColorData(pID,
                                    NanoleafHelpers.getRGBColor(this.off, deviceBrightness, brightness,
                                            null), 0.5f);
                            fadeData = concat(fadeData, panelData);
                            numFadePanels++;
                        }
                    }
                } else {
                    for (int i = 0; i < nextPanels.size(); i++) {
                        int nextIDIndex = nextPanels.get(i);
                        NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                        if (nextPanel != null) {
                            byte[] panelData = getSetPanelToColorData(nextPanel.panelID,
                                    HSBColor.getHsbOff().getRGB(0f), 0f);
                            data = concat(data, panelData);
                            numPanelsToShow++;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < panelsForIteration.size(); i++) {
                NanoleafPanel nextPanel = panelsForIteration.get(i);
                if (nextPanel != null) {
                    int pID = nextPanel.panelID;

                    byte[] panelData = getSetPanelToColorData(pID,
                            NanoleafHelpers.getRGBColor(color, deviceBrightness, brightness,
                                    null), 0f);
                    data = concat(data, panelData);
                    numPanelsToShow++;

                    panelData = getSetPanelToColorData(pID,
                            NanoleafHelpers.getRGBColor(this.off, deviceBrightness, brightness,
                                    null), 3f);
                    fadeData = concat(fadeData, panelData);
                    numFadePanels++;
                }
            }
        }

        byte[] numBytes = NanoleafHelpers.getNumPanelsBytes(numPanelsToShow,
                legacyAuroraCompatibilityMode, model);

        byte[] qualifiedData = concat(numBytes, data);
        byte[] qualifiedFadeData = concat(NanoleafHelpers.getNumPanelsBytes(numFadePanels,
                legacyAuroraCompatibilityMode, model), fadeData);

        ArrayList<byte[]> payloads = new ArrayList<>(2);
        payloads.add(qualifiedData);
        if (numFadePanels > 0) {
            payloads.add(qualifiedFadeData);
        }

        return payloads;
    }

    /**
     * Stage 0 fades every panel into the palette color over 1.5 s. Stage 3 turns the panels off in
     * shuffled groups from Util.chopIntoParts(…, 5). The palette index advances after the break
     * sequence, on the worker thread. Other stage values do nothing.
     */
    void iterateFlareAndBreakEffect(ArrayList<HSBColor> pal, int whichStage) {

        setExternalControl();
        int index = NanoleafHelpers.trueMod(flareAndBreakIteration, pal.size());
        final HSBColor color = pal.get(index);

        NanoleafHelpers.pickNewRandomColorForIndex(index);

        PlayService ps = application.getPlayService();
        float fadeTime = ps.estimateFadeTime(1);
        // The pause between break groups is min(fade ms / 6, 80): a 0.3 s fade gives 50 ms, and a
        // 1 s fade gives 80.
        final long lSleepTime = StrictMath.min((long) (fadeTime * 1000.0) / 6, 80);

        switch (whichStage) {
            case 0:

                if (numPanelsForIteration > 0) {

                    final int thisStage = whichStage;

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<byte[]> payloads = createFlareAndBreakFrames(color, thisStage);
                            for (byte[] data : payloads) {
                                if (data.length > 0) {
                                    sendPacket(data);
                                }
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Thread thread = new Thread(r);
                    thread.start();
                }
                break;
            case 3:
                if (numPanelsForIteration > 0) {

                    final int thisStage = whichStage;

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<byte[]> payloads = createFlareAndBreakFrames(color, thisStage);
                            for (byte[] data : payloads) {
                                if (data.length > 0) {
                                    sendPacket(data);
                                }
                                try {
                                    Thread.sleep(lSleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            flareAndBreakIteration++;
                        }
                    };
                    Thread thread = new Thread(r);
                    thread.start();
                }
                break;
        }
    }

    private ArrayList<byte[]> createFlareAndBreakFrames(HSBColor color, int whichStage) {

        float brightness = application.getLightService().getMasterBrightness();

        ArrayList<byte[]> payload = new ArrayList<>();
        int numPanelsToShow = panelsForIteration.size();

        // Stage 0 builds a single frame whose header counts every panel.
        if (whichStage == 0) {

            byte[] data = NanoleafHelpers.getNumPanelsBytes(numPanelsToShow,
                    legacyAuroraCompatibilityMode, model);
            payload.add(data);

            for (int i = 0; i < numPanelsToShow; i++) {

                //Get the current panel info
                NanoleafPanel nextPanel = panelsForIteration.get(i);
                if (nextPanel != null) {
                    int pID = nextPanel.panelID;

                    byte[] panelData = getSetPanelToColorData(pID,
                            NanoleafHelpers.getRGBColor(color, deviceBrightness, brightness,
                                    null), 1.5f);

                    payload.set(0, concat(payload.get(0), panelData));
                }
            }
        } else {

            List<Integer> panelIndexes = new ArrayList<>();
            for (int i = 0; i < numPanelsToShow; i++) {
                panelIndexes.add(i);
            }

            Collections.shuffle(panelIndexes);
            List<List<Integer>> splitLists = Util.chopIntoParts(panelIndexes, 5);
            int stage;
            for (stage = 0; stage < splitLists.size(); stage++) {

                List<Integer> nextPanels = splitLists.get(stage);
                byte[] numBytes = NanoleafHelpers.getNumPanelsBytes(nextPanels.size(),
                        legacyAuroraCompatibilityMode, model);
                byte[] data = numBytes;

                int maxInStage = nextPanels.size();
                for (int x = 0; x < maxInStage; x++) {

                    //Get the current panel info
                    int nextIDIndex = nextPanels.get(x);
                    NanoleafPanel nextPanel = panelsForIteration.get(nextIDIndex);
                    if (nextPanel != null) {
                        int pID = nextPanel.panelID;

                        byte[] panelData = getSetPanelToColorData(pID,
                                NanoleafHelpers.getRGBColor(off, deviceBrightness, brightness,
                                        null), 0f);
                        data = concat(data, panelData);
                    }
                }
                payload.add(data);
            }
        }

        return payload;
    }

    int popcornIteration = 0;

    /**
     * Follows a 32-step rhythm. The first 16 steps flash at positions 0, 2, 3, 5, 6, 9, 11, 12 and
     * 13, and the next 16 at 0, 2, 3, 5, 6, 7, 10, 11 and 13. The counter advances on every call:
     * call 20 is position 4 of the second half and does not flash.
     */
    void iteratePopcornEffect(ArrayList<HSBColor> pal) {

        setExternalControl();

        int panels = panelsForIteration.size();
        if (panels > 0) {

            NanoleafHelpers.pickNewRandomColorForIndex(1);

            final HSBColor color0 = pal.get(1);
            final HSBColor color1 = pal.get(0);

            boolean flash = false;
            int local = popcornIteration;
            if ((local / 16) % 2 == 0) {
                switch (local % 16) {
                    case 0:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                        flash = true;
                        break;
                }
            } else {
                switch (local % 16) {
                    case 0:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 13:
                    case 7:
                        flash = true;
                        break;
                }
            }

            // Each flash sets a random panel to pal[1] at once and, 80 ms later, fades it to
            // pal[0] over 1.5 s.
            final int rInt = MBLightService.getRandom(0, panels - 1);
            if (flash) {
                Runnable rr = new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<byte[]> payloads = createPopcornFrames(color0, color1, rInt);
                        for (byte[] data : payloads) {
                            if (data.length > 0) {
                                sendPacket(data);
                            }
                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                Thread thread = new Thread(rr);
                thread.start();
            }

            popcornIteration++;
        }
    }

    /**
     * Both payloads reuse the same header array. concat copies into a new array each time, so the
     * two payloads stay independent.
     */
    private ArrayList<byte[]> createPopcornFrames(HSBColor color0, HSBColor color1, int rInt) {

        float brightness = application.getLightService().getMasterBrightness();
        ArrayList<byte[]> payload = new ArrayList<>();

        NanoleafPanel rPanel = panelsForIteration.get(rInt);
        if (rPanel != null) {

            int pID = rPanel.panelID;
            int numPanelsToShow = 1;

            byte[] data = NanoleafHelpers.getNumPanelsBytes(numPanelsToShow,
                    legacyAuroraCompatibilityMode, model);

            byte[] payload1 = concat(data, getSetPanelToColorData(pID, NanoleafHelpers.getRGBColor(color0, deviceBrightness, brightness, null), 0.0f));
            payload.add(payload1);
            byte[] payload2 = concat(data, getSetPanelToColorData(pID, NanoleafHelpers.getRGBColor(color1, deviceBrightness, brightness, null), 1.5f));
            payload.add(payload2);
        }

        return payload;
    }

    /**
     * Joins the arrays in argument order into one new array; every argument must be non-null.
     */
    private byte[] concat(byte[]... arrays) {
        int length = 0;
        for (int i = 0; i < arrays.length; i++) {
            length = length + arrays[i].length;
        }
        byte[] result = new byte[length];
        int position = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, position, arrays[i].length);
            position += arrays[i].length;
        }
        return result;
    }

    /**
     * Turns everything off over 0.3 s unless the last loop effect was a pulse.
     */
    private void clearPanelsIfNeeded() {
        switch (lastEffect) {
            case "Pulse":
            case "Pulse5x":
                break;
            default:
                setLightsOff(0.3f);
                break;
        }
    }

    public String getModel() {
        return model;
    }

    public Integer getXMax() {
        return xMax;
    }

    public Integer getYMax() {
        return yMax;
    }

    public Integer getXMin() {
        return xMin;
    }

    public Integer getYMin() {
        return yMin;
    }

    public Integer getGlobalRotation() {
        return globalRotation;
    }

    public boolean getLegacyAuroraCompatibilityMode() {
        return legacyAuroraCompatibilityMode;
    }

    private void processIdentifyData(JSONObject jsonResponse) {
    }

    private void processSwirlData(JSONObject jsonResponse) {
    }

    /**
     * Asynchronous interaction with Nanoleafs
     **/
    public class NanoleafRESTTask extends AsyncTask<String, String, String> {
        /**
         * Taken when the task is constructed; onPostExecute does nothing if it has been cleared.
         */
        NanoleafController activity = mActivityWeakReference.get();
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        NanoleafConstants.NanoleafRESTCommand command;
        boolean firstTimeConnection = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            XLog.tag(TAG).v("NanoleafRESTTask.onPreExecute()");
        }

        /**
         * The arguments are the command name, the URL, and a third value: "firstTime" or empty for
         * GET_AURORA_DATA, or the JSON body for the PUT commands. An unknown name makes valueOf
         * throw IllegalArgumentException. Returns the first line of the reply body, an exception
         * message, or an empty string.
         */
        @Override
        protected String doInBackground(String... strings) {

            String response = "";
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            command = NanoleafConstants.NanoleafRESTCommand.valueOf(strings[0]);
            switch (command) {
                case GET_AURORA_DATA:
                    String url = strings[1];
                    String firstTime = strings[2];
                    // For this command strings[2] must be non-null.
                    if (firstTime.equals("firstTime")) {
                        firstTimeConnection = true;
                    }

                    try {
                        connection = NanoleafConnectionManager.createGetRequest(url);
                    } catch (Exception ex) {
                        response = ex.getMessage();
                        XLog.tag(TAG).v(response);
                    }
                    break;
                case SWIRL:
                case IDENTIFY:
                case EXTERNAL_CONTROL:
                case SET_DEVICE_BRIGHTNESS:
                    url = strings[1];
                    String data = strings[2];
                    try {
                        connection = NanoleafConnectionManager.createPutRequest(url, data);
                    } catch (Exception ex) {
                        response = ex.getMessage();
                        XLog.tag(TAG).v(response);
                    }
                    break;
                case GET_DEVICE_BRIGHTNESS:
                    url = strings[1];
                    try {
                        connection = NanoleafConnectionManager.createGetRequest(url);
                    } catch (Exception ex) {
                        response = ex.getMessage();
                        XLog.tag(TAG).v(response);
                    }
                    break;
            }

            int responseCode = -1;
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                    XLog.tag(TAG).d("Received response from Nanoleaf: " + responseCode);
                } catch (IOException e) {
                    response = e.getMessage();
                    XLog.tag(TAG).v(response);
                }
            }

            // Only 200 and 204 count as success. Just one line of the body is read, which covers a
            // one-line JSON reply. A 204 has no body, so readLine returns null, and onPostExecute
            // turns that into an empty string.
            if (responseCode == 200 || responseCode == 204) {
                //200 OK, 204 - No Content (Success)

                if (connection != null) {
                    try {
                        inputStream = connection.getInputStream();
                    } catch (IOException e) {
                        response = e.getMessage();
                        XLog.tag(TAG).v(response);
                    }
                }

                // Reached only with a connection, because responseCode stays -1 without one. A
                // missing content encoding falls back to UTF-8.
                String encoding = connection.getContentEncoding();
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                try {
                    if (inputStream != null) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(inputStream, encoding));
                        response = in.readLine();
                        in.close();

                    } else {
                        XLog.tag(TAG).v(response);
                    }

                } catch (IOException e) {
                    response = e.getMessage();
                    if (response == null) {
                        response = "";
                    }
                    XLog.tag(TAG).v(response);
                }
            } else {
                // For any other status only the status message is logged, and response keeps an
                // earlier exception message or stays empty.
                if (connection != null) {
                    try {
                        String responseMessage = connection.getResponseMessage();
                        XLog.tag(TAG).e(responseMessage);
                    } catch (IOException e) {
                        response = e.getMessage();
                        XLog.tag(TAG).v(response);
                    }
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return response;
        }

        /**
         * Runs on the main thread, and any exception from a handler is caught and logged. For
         * GET_AURORA_DATA, a failure message in place of a reply makes the JSON constructor throw.
         * For EXTERNAL_CONTROL, the same message counts as a non-empty reply whose parse fails
         * inside processSetExternalControlData, which still creates the socket and notifies the
         * listener.
         */
        @Override
        protected void onPostExecute(String response) {
            if (activity != null) {
                if (response == null) {
                    response = "";
                }
                // These two exact strings end processing before any handler runs.
                if (response.equals("Host unreachable") || response.equals("null")) {
                    return;
                }
                try {
                    switch (command) {
                        case GET_AURORA_DATA:
                            if (!response.equals("")) {
                                XLog.tag(TAG).d("Nanoleaf data received:");
                                XLog.tag(TAG).json(response);
                                JSONObject jObject = new JSONObject(response);
                                processAuroraData(jObject, firstTimeConnection);
                            }
                            break;
                        case EXTERNAL_CONTROL:
                            //{"streamControlIpAddr":"192.168.1.100","streamControlPort":"60222"}
                            processSetExternalControlData(response);
                            break;
                        case SWIRL:
                            break;
                        case IDENTIFY:
                            break;
                        case GET_DEVICE_BRIGHTNESS:
                            if (!response.equals("")) {
                                XLog.tag(TAG).d("NL Brightness data received:");
                                XLog.tag(TAG).json(response);
                                JSONObject jObject = new JSONObject(response);
                                processDeviceBrightnessData(jObject);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    XLog.tag(TAG).e("Error processing JSON: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Orders by distance scaled by 10000 and truncated to int, so distances closer than 0.0001
     * compare equal. Distances above about 214748 exceed the int range after scaling.
     */
    static class NanoleafDistanceInfo implements Comparable<NanoleafDistanceInfo> {

        NanoleafPanel panel;
        Double distance = 0.0;

        NanoleafDistanceInfo(NanoleafPanel panel, Double distance) {
            this.panel = panel;
            this.distance = distance;
        }

        @Override
        public int compareTo(NanoleafDistanceInfo info) {

            int otherDistance = (int) (info.distance * 10000);
            int myDistance = (int) (this.distance * 10000);
            return myDistance - otherDistance;
        }
    }

    /**
     * Orders by angle only, with the same 10000 scaling; distance and x, y are carried along for
     * callers.
     */
    static class NanoleafDistanceAngleInfo implements Comparable<NanoleafDistanceAngleInfo> {

        NanoleafPanel panel;
        Double angle = 0.0;
        Double distance = 0.0;
        int x = 0;
        int y = 0;

        NanoleafDistanceAngleInfo(NanoleafPanel panel, Double distance, Double angle, int x, int y) {
            this.panel = panel;
            this.distance = distance;
            this.angle = angle;
            this.x = x;
            this.y = y;
        }

        @Override
        public int compareTo(NanoleafDistanceAngleInfo info) {

            int otherDistance = (int) (info.angle * 10000);
            int myDistance = (int) (this.angle * 10000);
            return myDistance - otherDistance;
        }
    }

}
