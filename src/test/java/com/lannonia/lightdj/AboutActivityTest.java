/*
 * Builds the about screen under Robolectric, checks that its version label shows the build's
 * version name, and checks that clicking the textView13 view starts LicensesActivity, as recorded
 * in the activity's shadow.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndOpensLicenses() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) activity.findViewById(R.id.versionLabel)).getText().toString());
        activity.findViewById(R.id.textView13).performClick();
        assertEquals(LicensesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
