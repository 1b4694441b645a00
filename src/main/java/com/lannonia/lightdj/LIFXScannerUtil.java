package com.lannonia.lightdj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * The Class LIFXScannerUtil.
 */
public class LIFXScannerUtil {

    /**
     * Share instance of LIFXScannerUtil
     */
    private static LIFXScannerUtil lifxScannerUtil;
    /**
     * Used to communicate with main thread, after getting update
     * that scan is completed.
     */
    private static Handler scanHandler;
    /**
     * Eventlistener to send back the result of scan.
     */
    private IScanEvents eventListener;
    /**
     * Contains the reachable devices.
     */
    private HashMap<String, String> connectedDeviceList;
    /**
     * Basically the IP address of current device, to get the first three octets.
     */
    private String frontIpAddress;
    /**
     * Indicates if scan is running.
     */
    private boolean isRunning;
    /**
     * Indicates if scan is cancelled.
     */
    private boolean isCancelled;

    /** Prefix for LIFX mac addresses (= organizational unique identifier OUI) */
    private final String LIFX_MAC_PREFIX = "D0:73:D5";

    /**
     * Make sure Class is singleton
     */
    private LIFXScannerUtil() {
        // visibility of standard constructor must be narrowed to prevent instantiation
    }

    /**
     * Gets the single instance of LIFXScannerUtil.
     *
     * @return single instance of LIFXScannerUtil
     */
    public static LIFXScannerUtil getInstance() {
        // Created lazily on the first call, and every later call returns that same object. No
        // locking is done here.
        if (lifxScannerUtil == null) {
            lifxScannerUtil = new LIFXScannerUtil();
        }
        return lifxScannerUtil;
    }

    /**
     * Starts the scan of connected device in network to device.
     * Results are send back to eventlistener.
     *
     * @param  context  the activity context
     * @return the device scanner singleton object, or null
     */
    public LIFXScannerUtil startDeviceScan(Context context) {
        // The whole 256-address loop runs on the calling thread before this method returns. The
        // result reaches the listener through a main-looper Handler, so onScanCompleted runs on
        // the main thread. Returns null when a listener is missing, the IP is empty, or a scan is
        // already running.
        if (context != null) {
            String ipAddress = getIpAddress(context);
            // Reset on every start so that an earlier cancelScan does not stop the new scan.
            isCancelled = false;
            // An empty string means getIpAddress could not build an address.
            if (eventListener != null && !ipAddress.equals("")) {
                if (!isRunning) {
                    isRunning = true;
                    // A fresh map per scan keeps lights from an earlier scan out of this result.
                    connectedDeviceList = new HashMap<>();
                    scanHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Message 1 is the completion signal sent after the loop. isRunning is
                            // cleared here so that a new scan can start.
                            if (msg.what == 1) {
                                eventListener.onScanCompleted(connectedDeviceList);
                                isRunning = false;
                            }
                        }
                    };
                    if (isWifiConnected(context)) {
                        frontIpAddress = ipAddress.substring(0, ipAddress.lastIndexOf('.') + 1);

                        // Tries every last octet from 0 to 255, including this device's own
                        // address.
                        for (int i = 0; i < 256; i++) {
                            try {
                                // Checked before each address, so cancelling stops at the next
                                // address, not mid-lookup.
                                if (isCancelled) {
                                    isRunning = false;
                                    break;
                                } else {
                                    InetAddress inetAddress = InetAddress.getByName(frontIpAddress + i);
                                    LogUtil.d("LIFXScannerUtil", "Scanning: " + inetAddress.getHostAddress());
                                    // This only finds addresses bound to this device's own
                                    // interfaces. For other hosts it returns "" and the ARP cache
                                    // is tried.
                                    String macAdress = getMacAddress(inetAddress);
                                    if (macAdress.equals("")) {
                                        macAdress = getMacFromArpCache(inetAddress.getHostAddress());
                                    }
                                    // Both lookups return upper case, so the prefix compare
                                    // against the LIFX OUI matches.
                                    if (!macAdress.equals("") && macAdress.startsWith(LIFX_MAC_PREFIX)) {
                                        connectedDeviceList.put(inetAddress.getHostAddress(), macAdress);
                                        LogUtil.d("LIFXScannerUtil", "LIFX light found: " + inetAddress.getHostAddress() + " -> " + macAdress);
                                    }
                                }
                            } catch (Exception e) {
                                // The first failure is reported and ends the loop. The completion
                                // message below still sends whatever was found so far.
                                eventListener.onError(new Error(e.getMessage()));
                                break;
                            }
                        }
                    }
                    scanHandler.sendEmptyMessage(1);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            eventListener.onError(new Error("Application context not set"));
        }
        return lifxScannerUtil;
    }

    /**
     * Sets the ping duration, in millisecond.
     *
     * @param time the time
     * @return the device scanner util
     */
    public LIFXScannerUtil setPingDuration(int time) {
        // Writes a shared global, so it affects every later scan. Returns the singleton for
        // chaining.
        Constants.DEVICE_SCAN_INTERVAL = time;
        return lifxScannerUtil;
    }

    /**
     * Cancel current scan that is in progress
     */
    public void cancelScan() {
        // Only sets a flag. The scan loop sees it before its next address.
        isCancelled = true;
    }

    /**
     * Optional: Enables the log.
     *
     * @param enable the enable
     * @return the device scanner util
     */
    public LIFXScannerUtil setEnableLog(boolean enable) {
        Constants.isLogEnabled = enable;
        return lifxScannerUtil;
    }

    /**
     * Sets the event listener.
     *
     * @param eventListener the event listener
     * @return the device scanner util
     */
    public LIFXScannerUtil setEventListener(IScanEvents eventListener) {
        this.eventListener = eventListener;
        return lifxScannerUtil;
    }

    /**
     * Checks if is wifi connected to get the list of connected
     * devices else show error message.
     *
     * @param context the context
     * @return true, if is wifi connected
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False for mobile data, other network types, or no active network.
        return activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                activeNetwork.isConnected();
    }

    /**
     * Gets the mac address of device by its IP address.
     *
     * @param inetAddress the inet address
     * @return the mac address
     */
    public static String getMacAddress(InetAddress inetAddress) {
        StringBuilder builder = new StringBuilder();
        try {
            NetworkInterface netInterface = NetworkInterface.getByInetAddress(inetAddress);
            // Null means the address is not on any local interface.
            if (netInterface == null ) return "";

            byte[] macBytes = netInterface.getHardwareAddress();
            if (macBytes == null) return "";
            builder = new StringBuilder();
            for (int i = 0; i < macBytes.length; i++) {
                // Two hex digits per byte joined by colons, e.g. D0 73 D5 … becomes "D0:73:D5:…".
                builder.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? ":" : ""));
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Empty when no local interface matched or a SocketException occurred.
        return builder.toString().toUpperCase();
    }

    /**
     * Gets the ip address used in Wifi, return empty if not
     * connected to any network and displays error message.
     *
     * @param context the context
     * @return the ip address
     */
    private String getIpAddress(Context context) {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        long ipAddress = wifiInfo.getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes((int) ipAddress);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        String ipAddressString;
        try {
            InetAddress ipInetAddress = InetAddress.getByAddress(ipByteArray);
            ipAddressString = ipInetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ipAddressString = "";
            // The caller sees "" and does not start a scan.
            eventListener.onError(new Error(e.getMessage() + ": not connected to Wifi"));
        }
        return ipAddressString;
    }

    /**
     * Tries to get the mac address from the the ARP cache if the normal tried did not work
     * @param ip IP address of the peer we want the MAC address for
     * @return a MAC address in the format DE:AD:BE:EF:04:08  -- or null -- if it couldn't be determined
     */
    public static String getMacFromArpCache(String ip) {
        // Null in gives null out. Otherwise a missing entry gives "", not null.
        if (ip == null) return null;

        BufferedReader br = null;
        try {
            // Each row of /proc/net/arp starts with the IP address, and the hardware address is
            // the fourth field. The header row never equals an IP, so it is skipped.
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(" +");
                if ((parts != null) && (parts.length >= 4)) {
                    String mac = parts[3];
                    if (ip.equals(parts[0])) {
                        // The first row for the IP decides the result. A hardware field not in six
                        // colon-separated pairs gives "".
                        if (mac.matches("..:..:..:..:..:..")) {
                            return mac.toUpperCase();
                        } else {
                            return "";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs on every path, including the early returns inside the loop.
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException ex) {ex.printStackTrace();}
            }
        }
        return "";
    }

}
