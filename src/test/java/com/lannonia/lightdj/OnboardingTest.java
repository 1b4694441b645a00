/*
 * Clears the welcome-viewed preference so the welcome pager shows again, jumps to its third page
 * and clicks its light-system buttons. Hue starts HueConnectionActivity flagged as coming from the
 * welcome, Nanoleaf starts NanoleafPairingActivity, and LIFX starts nothing but moves the pager on
 * one page.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.lannonia.lightdj.nanoleaf.NanoleafPairingActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void lightSystemButtonsOpenTheirSetupOrMoveOn() {
        LightDJSharedPreferences.getInstance(LightDJApplication.getInstance()).setWelcomeViewed(false);
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcomePager);
        // Index 2 is the page holding the light-system buttons; false skips the scroll animation,
        // and the idle that follows runs any layout work that was posted.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        welcome.findViewById(R.id.hueButton).performClick();
        Intent hue = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HueConnectionActivity.class.getName(), hue.getComponent().getClassName());
        assertTrue(hue.getBooleanExtra(welcome.getString(R.string.connectingfromwelcome), false));
        welcome.findViewById(R.id.nanoleafButton).performClick();
        assertEquals(NanoleafPairingActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        welcome.findViewById(R.id.lifxButton).performClick();
        // Advancing the main looper by 100 ms runs any work the click posted with up to that
        // delay, before the page index is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, pager.getCurrentItem());
    }
}
