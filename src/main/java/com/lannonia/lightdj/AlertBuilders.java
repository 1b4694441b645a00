package com.lannonia.lightdj;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * The alerts shown when something cannot play; LightDJApplication shows the same ones.
 */
public class AlertBuilders {

    public static void showLightsNotConnected(Activity activity) {
        showAlert(activity, "No Lights Connected", "Connect your lights in Setup first.");
    }

    public static void showLightsNotSelected(Activity activity) {
        showAlert(activity, "No Lights Selected", "Select lights, an entertainment area or a Nanoleaf in Light Selection first.");
    }

    /**
     * The platform list comes from the effect, e.g. "Hue Entertainment,Nanoleaf"; "LIFX" means
     * only LIFX bulbs may be selected.
     */
    public static void showIncompatibleEffect(Effect effect, Activity activity) {
        showAlert(activity, "Incompatible Effect", "\"" + effect.getEffectName() + "\" plays only on: "
                + effect.getPlatform().replace(",", ", ") + ". Select a matching device in Light Selection.");
    }

    private static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
