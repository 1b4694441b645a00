package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;

/**
 * Lists the saved Hue bridges and those HTTP discovery found. A tap on one, or an address typed in
 * the manual IP dialog, connects it: the push-link picture shows until the bridge authenticates,
 * then the connection is saved and handed to PhilipsHueController. Started with
 * R.string.requestedBridgeInfo it shows that bridge and can delete it; started with
 * R.string.connectingfromwelcome it closes once connected, and the onboarding page moves on.
 */
public class HueConnectionActivity extends AppCompatActivity implements HueBridgeConnectionListener, HueBridgeStatusListener {

    // constants
    private static final String TAG = "HueConnectionActivity";
    private static final String BRIDGES_UPDATED = "BridgesUpdated";

    // simple components
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;
    private PhilipsHueController hueController;
    private ActivityHueBinding binding;
    private ArrayAdapter<HueBridgeConnection> adapter;
    private BroadcastReceiver receiver;

    // global variables
    private String requestedBridgeId;
    private boolean connectingFromWelcome;
    private HueBridgeConnectionManager connectingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHueBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        application = (LightDJApplication) getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(application);
        MBLightService lightService = application.getLightService();
        if (lightService == null) {
            finish();
            return;
        }
        hueController = lightService.getHueController();

        requestedBridgeId = getIntent().getStringExtra(getString(R.string.requestedBridgeInfo));
        connectingFromWelcome = getIntent().getBooleanExtra(getString(R.string.connectingfromwelcome), false);

        adapter = new ArrayAdapter<HueBridgeConnection>(this, R.layout.bridge_discovery_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BridgeDiscoveryItemBinding row = convertView == null ? BridgeDiscoveryItemBinding.inflate(getLayoutInflater(), parent, false) : BridgeDiscoveryItemBinding.bind(convertView);
                HueBridgeConnection connection = getItem(position);
                HueBridgeConnectionManager manager = hueController.getBridgeManagerWithID(connection.getUniqueId());
                row.bridgeName.setText(manager == null ? getString(R.string.hue_bridge) : manager.isConnected() ? getString(R.string.hue_bridge_connected, manager.getName()) : manager.getName());
                row.bridgeIp.setText(connection.getIpAddress());
                row.bridgeId.setText(connection.getUniqueId());
                return row.getRoot();
            }
        };
        binding.bridgeDiscoveryResultList.setAdapter(adapter);
        binding.bridgeDiscoveryResultList.setOnItemClickListener((parent, view, position, id) ->
                connect(adapter.getItem(position).getIpAddress(), adapter.getItem(position).getUniqueId()));

        binding.manualIpButton.setOnClickListener(v -> showManualIpDialog());
        binding.deleteConnectionButton.setVisibility(requestedBridgeId == null ? View.GONE : View.VISIBLE);
        binding.deleteConnectionButton.setOnClickListener(v -> deleteConnection());
        binding.entStatusText.setText(lightService.isHueEntertainmentStarted() ? R.string.hue_ent_active : R.string.hue_ent_inactive);

        // Discovery results and entertainment status both arrive as local broadcasts.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BRIDGES_UPDATED.equals(intent.getAction())) {
                    refreshList();
                } else if (intent.hasExtra(getString(R.string.displaymessage))) {
                    binding.entStatusText.setText(intent.getStringExtra(getString(R.string.displaymessage)));
                } else {
                    binding.entStatusText.setText(intent.getBooleanExtra(getString(R.string.hueentstarted), false) ? R.string.hue_ent_active : R.string.hue_ent_inactive);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BRIDGES_UPDATED);
        filter.addAction(getString(R.string.hueentstatus));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        updateStatus();
        refreshList();
        hueController.doHttpDiscovery();
    }

    /**
     * Saved bridges first, then discovered ones not saved already.
     */
    private void refreshList() {
        ArrayList<HueBridgeConnection> bridges = new ArrayList<>(prefs.getSavedHueConnections());
        outer:
        for (HueBridgeConnection found : hueController.getHttpDiscoveredConnections()) {
            for (HueBridgeConnection saved : bridges) {
                if (saved.getUniqueId().equals(found.getUniqueId())) {
                    continue outer;
                }
            }
            bridges.add(found);
        }
        adapter.clear();
        adapter.addAll(bridges);
    }

    /**
     * Shows the bridge being connected, else the requested one.
     */
    private void updateStatus() {
        HueBridgeConnectionManager manager = connectingManager != null ? connectingManager
                : requestedBridgeId != null ? hueController.getBridgeManagerWithID(requestedBridgeId) : null;
        boolean connected = manager != null && manager.isConnected();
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
        if (connectingManager != null && !connectingManager.isConnected()) {
            connectingManager.getBridge().disconnect();
        }
        connectingManager = new HueBridgeConnectionManager(ip, id, this, this);
        Bridge bridge = new BridgeBuilder(getString(R.string.app_name), Build.MODEL)
                .setIpAddress(ip)
                .setBridgeId(id)
                .setConnectionType(BridgeConnectionType.LOCAL)
                .setBridgeConnectionCallback(connectingManager.bridgeConnectionCallback)
                .addBridgeStateUpdatedCallback(connectingManager.bridgeStateUpdatedCallback)
                .build();
        connectingManager.setBridge(bridge);
        bridge.connect();
        updateStatus();
    }

    @Override
    public void bridgeConnectionUpdated(BridgeConnection bridgeConnection, ConnectionEvent connectionEvent) {
        runOnUiThread(() -> {
            HueBridgeConnectionManager manager = connectingManager;
            if (manager != null && manager.isConnected() && hueController.getBridgeManagerWithID(manager.getBridgeID()) != manager) {
                // Replaces any manager and saved entry this bridge had.
                String id = manager.getBridgeID();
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
        MBLightService lightService = application.getLightService();
        lightService.notifyLightsChanged();
        lightService.notifyGroupsChanged();
        lightService.broadcastConnectionUpdated();
        runOnUiThread(this::updateStatus);
    }

    private void deleteConnection() {
        hueController.removeBridgeManager(requestedBridgeId);
        hueController.removeSavedConnection(requestedBridgeId.toLowerCase());
        MBLightService lightService = application.getLightService();
        lightService.notifyLightsChanged();
        lightService.notifyGroupsChanged();
        lightService.createLightConfigDatabase();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if (connectingManager != null && !connectingManager.isConnected()) {
            connectingManager.getBridge().disconnect();
        }
    }
}
