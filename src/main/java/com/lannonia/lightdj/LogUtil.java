/*
 * Forwards debug and error messages to Android's Log only while the shared Constants.isLogEnabled
 * flag is set.
 */
package com.lannonia.lightdj;

import android.util.Log;

class LogUtil {

    public static void d(String tag, String message) {
        if (Constants.isLogEnabled) {
            Log.d(tag, message);
        }
    }

    static public void e(String tag, String message) {
        if (Constants.isLogEnabled) {
            Log.e(tag, message);
        }
    }

}
