/*
 * Checks that EditEffectActivity's random and off buttons change the effect being edited and
 * announce each change by local broadcast. The effect is handed over through
 * Content.setEditingEffect before the activity is built, and a receiver registered for the
 * effectsUpdated action counts the broadcasts.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditEffectActivityTest {

    @Test
    public void randomAndOffSetColorsAndBroadcast() {
        // The colours start as plain hues 36 and 250, neither random nor off, so the checks below
        // show that the buttons changed them.
        Effect effect = new Effect(EffectType.Drip, "Drip", "drip", new HSBColor(36), new HSBColor(250), 4, 1);
        Content.setEditingEffect(effect);
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver increment a count that the test can read
        // afterwards.
        final int[] updates = {0};
        // SceneMakerConfigActivity saves the playlist when it hears this broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(context.getString(R.string.effectsUpdated)));

        EditEffectActivity activity = Robolectric.buildActivity(EditEffectActivity.class).setup().get();
        activity.findViewById(R.id.color1RandomButton).performClick();
        activity.findViewById(R.id.color2OffButton).performClick();
        // LocalBroadcastManager delivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(effect.getPrimaryColor(true).random);
        assertSame(HSBColor.getHsbOff(), effect.getSecondaryColor(true));
        // One broadcast per button click gives a count of 2.
        assertEquals(2, updates[0]);
    }
}
