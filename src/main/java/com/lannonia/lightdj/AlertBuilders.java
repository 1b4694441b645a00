package com.lannonia.lightdj;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * The alerts shown when something cannot play; LightDJApplication shows the same ones.
 */
public class AlertBuilders {

    public static void showLightsNotConnected(Activity activity) {
        showAlert(activity, activity.getString(R.string.lights_not_connected_title),
                activity.getString(R.string.lights_not_connected_message));
    }

    public static void showLightsNotSelected(Activity activity) {
        showAlert(activity, activity.getString(R.string.lights_not_selected_title),
                activity.getString(R.string.lights_not_selected_message));
    }

    /**
     * The platform list comes from the effect, e.g. "Hue Entertainment,Nanoleaf"; "LIFX" means
     * only LIFX bulbs may be selected.
     */
    public static void showIncompatibleEffect(Effect effect, Activity activity) {
        showAlert(activity, activity.getString(R.string.incompatible_effect_title), activity.getString(
                R.string.incompatible_effect_message, effect.getEffectName(), effect.getPlatform().replace(",", ", ")));
    }

    private static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
