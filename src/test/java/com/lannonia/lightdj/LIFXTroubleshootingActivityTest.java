/*
 * Checks that clicking the troubleshooting image flips its layout: the first click stretches it to
 * the parent's width with FIT_XY scaling, and the second click returns its width to WRAP_CONTENT.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LIFXTroubleshootingActivityTest {

    @Test
    public void tappingTheImageTogglesFitToScreen() {
        LIFXTroubleshootingActivity activity = Robolectric.buildActivity(LIFXTroubleshootingActivity.class).setup().get();
        ImageView image = activity.findViewById(R.id.imageView);
        image.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        // The second click shows the image toggles between the two layouts rather than only
        // setting the full-width one.
        image.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, image.getLayoutParams().width);
    }
}
