/*
 * Checks WelcomeActivity's two paths. On a first run it shows an onboarding ViewPager that the
 * Next button steps through, and finishing it saves the welcome flag and opens the controller
 * whose index was last viewed. On a later run it forwards at once to that controller and finishes.
 * The second launch depends on the flag the first launch saved, so the steps must stay in this
 * order.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void firstRunShowsOnboardingThenOpensTheLastController() {
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(LightDJApplication.getInstance());
        prefs.setWelcomeViewed(false);
        // Index 2 is expected to open MatrixActivity once onboarding ends.
        prefs.setLastViewedController(2);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcomePager);
        Button next = welcome.findViewById(R.id.welcomeNextButton);
        assertEquals(0, pager.getCurrentItem());

        next.performClick();
        // Two Next clicks should move the pager from page 0 to page 2; the idle lets the page
        // change settle.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // Page 2 is expected to hold the Hue connection button.
        assertNotNull(welcome.findViewById(R.id.hueButton));

        next.performClick();
        // Two more clicks run past the last page, which saves the flag and starts the remembered
        // controller.
        next.performClick();
        assertTrue(prefs.getWelcomeViewed());
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MatrixActivity.class.getName(), opened.getComponent().getClassName());

        // Index 1 is expected to open SceneMakerConfigActivity.
        prefs.setLastViewedController(1);
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(SceneMakerConfigActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // With the welcome already viewed, the launcher forwards during setup and finishes without
        // showing onboarding.
        assertTrue(again.isFinishing());
    }
}
