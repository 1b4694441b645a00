/*
 * Merges three sources into one bridge list: saved connections from preferences, HTTP results held
 * by PhilipsHueController, and mDNS and UPnP finds kept in localDiscoveredConnections. refreshList
 * rebuilds the adapter whenever a broadcast or a new find arrives. connect builds a
 * HueBridgeConnectionManager that this activity owns and listens to; once it reports connected,
 * bridgeConnectionUpdated hands it to the controller and saves the connection. connectingManager
 * and requestedBridgeId together decide what updateStatus shows, and onDestroy stops discovery and
 * drops an unfinished connection.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.databinding.ActivityHueBinding;
import com.lannonia.lightdj.databinding.BridgeDiscoveryItemBinding;
import com.lannonia.lightdj.databinding.DialogHueManualIpBinding;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnection;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionType;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeStateUpdatedEvent;
import com.philips.lighting.hue.sdk.wrapper.connection.ConnectionEvent;
import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.BridgeBuilder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the saved Hue bridges and those discovery found: HTTP, and UPnP and mDNS while their
 * switches on the Configuration screen are on. A tap on one, or an address typed in
 * the manual IP dialog, connects it: the push-link picture shows until the bridge authenticates,
 * then the connection is saved and handed to PhilipsHueController. Started with
 * R.string.requestedBridgeInfo it shows that bridge and can delete it; started with
 * R.string.connectingfromwelcome it closes once connected, and the onboarding page moves on.
 */
public class HueConnectionActivity extends AppCompatActivity implements HueBridgeConnectionListener, HueBridgeStatusListener {

    // constants
    private static final String TAG = "HueConnectionActivity";
    /**
     * Local-broadcast action the receiver answers with refreshList; it is checked before any
     * extras are read.
     */
    private static final String BRIDGES_UPDATED = "BridgesUpdated";
    /**
     * Service type passed to NsdManager.discoverServices; the trailing dot is the form NSD takes.
     */
    private static final String HUE_MDNS_SERVICE_TYPE = "_hue._tcp.";

    // simple components
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;
    /**
     * Taken from the light service in onCreate; it is left null when onCreate closes early, and
     * onDestroy does not use it.
     */
    private PhilipsHueController hueController;
    private ActivityHueBinding binding;
    private ArrayAdapter<HueBridgeConnection> adapter;
    /**
     * Stays null when onCreate closes early, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver receiver;

    // global variables
    private String requestedBridgeId;
    /**
     * When true, the first bridge saved by this screen also closes it.
     */
    private boolean connectingFromWelcome;
    /**
     * The manager for the bridge being connected now; each connect replaces it. Until it reports
     * connected it belongs only to this screen and is disconnected on the next connect or in
     * onDestroy.
     */
    private HueBridgeConnectionManager connectingManager;
    /**
     * Filled only on the main thread through addDiscovered and never cleared, so repeat answers
     * can add the same bridge again; refreshList shows each id once.
     */
    private final ArrayList<HueBridgeConnection> localDiscoveredConnections = new ArrayList<>();
    /**
     * Set while mDNS discovery has been asked for, so onDestroy knows to stop it.
     */
    private NsdManager.DiscoveryListener mdnsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHueBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The application context is cast directly, so the app must run as LightDJApplication.
        application = (LightDJApplication) getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(application);
        // Without the light service there is no controller to list or connect bridges, so the
        // screen closes; the return keeps the rest of onCreate from running on null.
        MBLightService lightService = application.getLightService();
        if (lightService == null) {
            finish();
            return;
        }
        hueController = lightService.getHueController();

        // Non-null only when opened for a saved bridge; it shows the delete button and gives
        // updateStatus a bridge to report on.
        requestedBridgeId = getIntent().getStringExtra(getString(R.string.requestedBridgeInfo));
        connectingFromWelcome = getIntent().getBooleanExtra(getString(R.string.connectingfromwelcome), false);

        adapter = new ArrayAdapter<HueBridgeConnection>(this, R.layout.bridge_discovery_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is rebound instead of inflated again.
                BridgeDiscoveryItemBinding row = convertView == null ? BridgeDiscoveryItemBinding.inflate(getLayoutInflater(), parent, false) : BridgeDiscoveryItemBinding.bind(convertView);
                HueBridgeConnection connection = getItem(position);
                // The label comes from the controller's manager for that id: none gives the
                // generic bridge label, a connected one the connected label with its name,
                // otherwise the bare name.
                HueBridgeConnectionManager manager = hueController.getBridgeManagerWithID(connection.getUniqueId());
                row.bridgeName.setText(manager == null ? getString(R.string.hue_bridge) : manager.isConnected() ? getString(R.string.hue_bridge_connected, manager.getName()) : manager.getName());
                row.bridgeIp.setText(connection.getIpAddress());
                row.bridgeId.setText(connection.getUniqueId());
                return row.getRoot();
            }
        };
        binding.bridgeDiscoveryResultList.setAdapter(adapter);
        // The row's own address and id are used, so a saved bridge reconnects under its stored id.
        binding.bridgeDiscoveryResultList.setOnItemClickListener((parent, view, position, id) ->
                connect(adapter.getItem(position).getIpAddress(), adapter.getItem(position).getUniqueId()));

        binding.manualIpButton.setOnClickListener(v -> showManualIpDialog());
        binding.deleteConnectionButton.setVisibility(requestedBridgeId == null ? View.GONE : View.VISIBLE);
        binding.deleteConnectionButton.setOnClickListener(v -> deleteConnection());
        // Initial state is read once from the light service; later changes arrive by broadcast.
        binding.entStatusText.setText(lightService.isHueEntertainmentStarted() ? R.string.hue_ent_active : R.string.hue_ent_inactive);

        // Discovery results and entertainment status both arrive as local broadcasts.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Order matters: the action is checked first, then a displaymessage extra wins
                // over the hueentstarted flag. A status broadcast with neither extra shows
                // inactive, as getBooleanExtra defaults to false.
                if (BRIDGES_UPDATED.equals(intent.getAction())) {
                    refreshList();
                } else if (intent.hasExtra(getString(R.string.displaymessage))) {
                    binding.entStatusText.setText(intent.getStringExtra(getString(R.string.displaymessage)));
                } else {
                    binding.entStatusText.setText(intent.getBooleanExtra(getString(R.string.hueentstarted), false) ? R.string.hue_ent_active : R.string.hue_ent_inactive);
                }
            }
        };
        // One receiver serves both actions and is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(BRIDGES_UPDATED);
        filter.addAction(getString(R.string.hueentstatus));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Status and list are drawn before any discovery starts, so saved bridges show at once.
        updateStatus();
        refreshList();
        // HTTP discovery always runs; mDNS and UPnP only when their preferences are on. UPnP
        // blocks on a socket, so it runs on the shared AsyncTask pool rather than the main thread.
        hueController.doHttpDiscovery();
        if (prefs.getHueMDNS()) {
            doMdnsDiscovery();
        }
        if (prefs.getHueUPNP()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(this::doUpnpDiscovery);
        }
    }

    /**
     * Saved bridges first, then discovered ones not saved already.
     */
    private void refreshList() {
        // Copies are made so adding discovered entries leaves the lists the preferences and
        // controller return untouched.
        ArrayList<HueBridgeConnection> bridges = new ArrayList<>(prefs.getSavedHueConnections());
        ArrayList<HueBridgeConnection> discovered = new ArrayList<>(hueController.getHttpDiscoveredConnections());
        discovered.addAll(localDiscoveredConnections);
        // A found bridge whose id is already listed is skipped. Finds are added to bridges as they
        // pass, so duplicates among them drop too: saved [a] with found [b, a, b] gives [a, b].
        // Ids compare lowercased, as getUniqueId returns them.
        outer:
        for (HueBridgeConnection found : discovered) {
            for (HueBridgeConnection saved : bridges) {
                if (saved.getUniqueId().equals(found.getUniqueId())) {
                    continue outer;
                }
            }
            bridges.add(found);
        }
        // ArrayAdapter notifies the ListView on clear and addAll, so the rows redraw without
        // another call.
        adapter.clear();
        adapter.addAll(bridges);
    }

    /**
     * Lists a bridge that mDNS or UPnP found; called from any thread.
     */
    private void addDiscovered(HueBridgeConnection connection) {
        // Both the add and the refresh are posted to the main thread, so the list and adapter are
        // only touched there and need no lock.
        runOnUiThread(() -> {
            localDiscoveredConnections.add(connection);
            refreshList();
        });
    }

    /**
     * Browses for Hue bridges as LightDJApplication does for Nanoleafs; a bridge's id is its
     * bridgeid TXT record.
     */
    private void doMdnsDiscovery() {
        NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        mdnsListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        // A service with no bridgeid TXT record is ignored; the id bytes are read
                        // as ASCII and lowercased by the HueBridgeConnection constructor.
                        byte[] id = info.getAttributes().get("bridgeid");
                        if (id != null) {
                            addDiscovered(new HueBridgeConnection(info.getHost().getHostAddress(), new String(id, StandardCharsets.US_ASCII)));
                        }
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        XLog.tag(TAG).w("Hue bridge resolve failed: " + errorCode);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                XLog.tag(TAG).w("Hue mDNS discovery failed: " + errorCode);
                // Cleared because discovery never began, so onDestroy does not try to stop it.
                mdnsListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
        nsdManager.discoverServices(HUE_MDNS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mdnsListener);
    }

    /**
     * Sends one SSDP M-SEARCH to the system property hue.ssdp.address (host:port; default the SSDP
     * multicast group) and lists each bridge that answers within 3 s: its address from LOCATION,
     * its id from the hue-bridgeid header. Runs off the main thread.
     */
    private void doUpnpDiscovery() {
        String address = System.getProperty("hue.ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        // MX 2 asks devices to answer within 2 s, inside the 3 s read timeout. ST upnp:rootdevice
        // makes every root device answer, so non-bridges are filtered out by header below.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: upnp:rootdevice\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        // The socket is closed by try-with-resources however the loop ends.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1))));
            // A reply longer than 2048 bytes is cut to the buffer, and getLength gives only the
            // part kept.
            byte[] buffer = new byte[2048];
            // The loop ends only by exception: each receive waits up to 3 s, so every reply
            // restarts the wait and a quiet 3 s throws SocketTimeoutException into the catch.
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                String text = new String(buffer, 0, reply.getLength(), StandardCharsets.US_ASCII);
                Matcher host = Pattern.compile("(?im)^location: *http://([^:/\\s]+)").matcher(text);
                Matcher id = Pattern.compile("(?im)^hue-bridgeid: *(\\w+)").matcher(text);
                // Only replies carrying both a LOCATION host and a hue-bridgeid header are listed.
                if (host.find() && id.find()) {
                    addDiscovered(new HueBridgeConnection(host.group(1), id.group(1).toLowerCase()));
                }
            }
        } catch (IOException e) {
            // SocketTimeoutException: no more answers
            XLog.tag(TAG).d("Hue UPnP discovery ended: " + e);
        }
    }

    /**
     * Shows the bridge being connected, else the requested one.
     */
    private void updateStatus() {
        // The bridge being connected takes precedence over the requested one; with neither,
        // manager stays null and the prompt to pick a bridge shows.
        HueBridgeConnectionManager manager = connectingManager != null ? connectingManager
                : requestedBridgeId != null ? hueController.getBridgeManagerWithID(requestedBridgeId) : null;
        boolean connected = manager != null && manager.isConnected();
        // The push-link picture shows only while a connect this screen started is still waiting.
        binding.pushlinkImage.setVisibility(connectingManager != null && !connected ? View.VISIBLE : View.GONE);
        binding.bridgeIpText.setText(manager == null ? "" : manager.getIpAddress());
        if (manager == null) {
            binding.statusText.setText(R.string.hue_select_bridge);
        } else if (connected) {
            binding.statusText.setText(getString(R.string.hue_connected_to, manager.getName()));
        } else if (connectingManager != null) {
            binding.statusText.setText(R.string.hue_press_pushlink);
        } else {
            binding.statusText.setText(R.string.hue_not_connected);
        }
    }

    private void showManualIpDialog() {
        DialogHueManualIpBinding dialogBinding = DialogHueManualIpBinding.inflate(getLayoutInflater());
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setView(dialogBinding.getRoot())
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> {})
                .setPositiveButton(getString(R.string.done), (dialog, which) -> {
                    String ip = dialogBinding.ipAddressTextField.getText().toString().trim();
                    String id = dialogBinding.bridgeIDTextField.getText().toString().trim();
                    // An empty address does nothing; an empty id is passed on as null.
                    if (!ip.isEmpty()) {
                        connect(ip, id.isEmpty() ? null : id);
                    }
                })
                .show();
    }

    /**
     * Builds the bridge as PhilipsHueController does for saved ones, with this screen as listener.
     * The bridge asks for its push-link button until it is pressed.
     */
    private void connect(String ip, String id) {
        XLog.tag(TAG).d("Connecting to Hue bridge at " + ip);
        // An earlier attempt still waiting for push-link is disconnected first; a connected
        // manager is left running.
        if (connectingManager != null && !connectingManager.isConnected()) {
            connectingManager.getBridge().disconnect();
        }
        // This activity is passed as both listeners, so events come to bridgeConnectionUpdated and
        // bridgeStatusUpdated.
        connectingManager = new HueBridgeConnectionManager(ip, id, this, this);
        Bridge bridge = new BridgeBuilder(getString(R.string.app_name), Build.MODEL)
                .setIpAddress(ip)
                .setBridgeId(id)
                .setConnectionType(BridgeConnectionType.LOCAL)
                .setBridgeConnectionCallback(connectingManager.bridgeConnectionCallback)
                .addBridgeStateUpdatedCallback(connectingManager.bridgeStateUpdatedCallback)
                .build();
        // Stored on the manager before connect, so a later connect or onDestroy can reach it
        // through getBridge.
        connectingManager.setBridge(bridge);
        bridge.connect();
        updateStatus();
    }

    @Override
    public void bridgeConnectionUpdated(BridgeConnection bridgeConnection, ConnectionEvent connectionEvent) {
        // The callback can arrive off the main thread, so its work is posted there, where views
        // may be changed.
        runOnUiThread(() -> {
            HueBridgeConnectionManager manager = connectingManager;
            // Runs once per manager: after addBridgeManager the controller returns this same
            // manager for the id, so later events skip the block.
            if (manager != null && manager.isConnected() && hueController.getBridgeManagerWithID(manager.getBridgeID()) != manager) {
                // Replaces any manager and saved entry this bridge had.
                String id = manager.getBridgeID();
                // The old manager and saved entry are removed before the new ones go in, so the id
                // has one of each.
                hueController.removeBridgeManager(id);
                hueController.addBridgeManager(manager, manager.getIpAddress());
                hueController.removeSavedConnection(id);
                hueController.addAndSaveConnection(new HueBridgeConnection(manager.getIpAddress(), id));
                XLog.tag(TAG).i("Saved Hue bridge " + id + " at " + manager.getIpAddress());
                refreshList();
                if (connectingFromWelcome) {
                    finish();
                }
            }
            updateStatus();
        });
    }

    @Override
    public void bridgeStatusUpdated(Bridge bridge, BridgeStateUpdatedEvent bridgeStateUpdatedEvent) {
        // Each state change has the light service refresh lights and groups and broadcast the
        // connection; only updateStatus is posted to the main thread.
        MBLightService lightService = application.getLightService();
        lightService.notifyLightsChanged();
        lightService.notifyGroupsChanged();
        lightService.broadcastConnectionUpdated();
        runOnUiThread(this::updateStatus);
    }

    private void deleteConnection() {
        hueController.removeBridgeManager(requestedBridgeId);
        // The saved entry is removed by the lowercased id, the form HueBridgeConnection stores.
        hueController.removeSavedConnection(requestedBridgeId.toLowerCase());
        MBLightService lightService = application.getLightService();
        lightService.notifyLightsChanged();
        lightService.notifyGroupsChanged();
        // The light configuration database is rebuilt so the deleted bridge's lights drop out
        // before the screen closes.
        lightService.createLightConfigDatabase();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        // Stops mDNS browsing so no resolve callbacks reach this destroyed screen.
        if (mdnsListener != null) {
            ((NsdManager) getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(mdnsListener);
        }
        // A bridge still waiting for push-link is disconnected; a connected one is left running.
        if (connectingManager != null && !connectingManager.isConnected()) {
            connectingManager.getBridge().disconnect();
        }
    }
}
