package com.lannonia.lightdj;

/**
 * Shared settings for the app.
 */
class Constants {

    /**
     * Flag to indicate whether to show logs or not.
     */
    public static boolean isLogEnabled = true;

    /**
     * Time in seconds to scan for devices.
     */
    public static int DEVICE_SCAN_INTERVAL = 10;

}
