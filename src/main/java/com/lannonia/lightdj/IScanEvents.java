/*
 * Callback reporting a finished scan's device map, or an error.
 */
package com.lannonia.lightdj;

import java.util.HashMap;

interface IScanEvents {
    void onScanCompleted(HashMap<String, String> devices);

    void onError(Error error);
}
