/*
 * Checks DrawingHelpers' conversion between Android colour ints and HSBColor. Six colours,
 * 0xFF336699 among them, come back unchanged from a round trip. Hue is in degrees, saturation and
 * brightness use 0 to 65535, white has zero saturation, black is marked off, and an HSBColor
 * survives the reverse round trip.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingHelpersTest {

    @Test
    public void colorRoundTrip() {
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, 0xFF336699 };
        for (int color : colors) {
            // The hex string names the colour that failed in the assertion message.
            assertEquals(Integer.toHexString(color), color, DrawingHelpers.HSBToColor(DrawingHelpers.ColorToHSB(color)));
        }
    }

    @Test
    public void hsbUsesDegreesAndFullScale() {
        HSBColor blue = DrawingHelpers.ColorToHSB(Color.BLUE);
        assertEquals(240, blue.hue);
        assertEquals(65535, blue.sat);
        assertEquals(65535, blue.brt);
        HSBColor white = DrawingHelpers.ColorToHSB(Color.WHITE);
        assertEquals(0, white.sat);
        assertEquals(65535, white.brt);
        assertTrue(DrawingHelpers.ColorToHSB(Color.BLACK).off);
        HSBColor green = new HSBColor(120, 65535, 65535);
        assertTrue(green.equals(DrawingHelpers.ColorToHSB(DrawingHelpers.HSBToColor(green))));
    }
}
