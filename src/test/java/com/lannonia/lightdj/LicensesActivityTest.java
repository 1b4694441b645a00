/*
 * Opens the licences screen, clicks every button in it, and checks that each click shows a new
 * dialog; the test fails unless there are exactly seventeen buttons.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicensesActivityTest {

    @Test
    public void eachLicenceButtonShowsItsDialog() {
        LicensesActivity activity = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        // The buttons sit in the first child of a ScrollView, and that ScrollView is the first
        // child of the content frame; if that nesting changes, this cast chain breaks.
        ViewGroup buttons = (ViewGroup) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        int shown = 0;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button) {
                Dialog before = ShadowDialog.getLatestDialog();
                buttons.getChildAt(i).performClick();
                // Comparing against the latest dialog from before the click shows the button
                // opened a dialog of its own.
                assertNotSame(before, ShadowDialog.getLatestDialog());
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                shown++;
            }
        }
        assertEquals(17, shown);
    }
}
