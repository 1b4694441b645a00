/*
 * Static helpers for checking the API level and converting dp to pixels.
 */
package com.lannonia.lightdj.config.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

public class Utils {

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static float dpToPx(Context context, float dp) {
        // Follows the given context's density: 8 dp at density 2.0 gives 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses the system display density, for callers without a Context.
     */
    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which Math.round makes 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
