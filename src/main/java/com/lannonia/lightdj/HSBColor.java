/*
 * Holds a color as an integer hue plus saturation and brightness on a 0..65535 scale, together
 * with a color key and off and random flags. Codes below 500 are plain hues at full saturation and
 * brightness, and 500, 501, 502 and 999 are special values. The (h, s, b) constructor works the
 * key out again from the components. Conversions to the SDK HSV type, to a native int and to RGB
 * all read these fields, and equality uses only hue, sat, brt and random.
 */
package com.lannonia.lightdj;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.utilities.Color;

public class HSBColor {
	static int SAT_BRT_MAX = 65535;
	private static String TAG = "HSBColor";
    Color.HSV hsvColor;
    public int hue = 0;
    public int sat = 0;
	public int brt = 0;
	int r = 0;
	int g = 0;
	int b = 0;
	double rD = 0.0;
	double gD = 0.0;
	double bD = 0.0;
	/**
	 * Stays -1 when the (h, s, b) constructor matches no pattern.
	 */
	int colorKey = -1;

    public boolean random = false;
    public boolean off = false;

	private static HSBColor hsbOff;

    public HSBColor(int colorCode)
    {
		// The key is stored even for an unrecognised code, in which case the components stay zero.
		colorKey = colorCode;
    	if(colorCode < 500)
    	{
			hue = colorCode;
    		sat = SAT_BRT_MAX;
    		brt = SAT_BRT_MAX;
    	}
    	else if (colorCode == 500)
    	{
			hue = 250;
    		sat = 0;
    		brt = SAT_BRT_MAX;
    	}
    	else if (colorCode == 999)
    	{
			hue = 0;
    		sat = 0;
    		brt = 0;
			off = true;
    	}
		else if (colorCode == 501)
		{
			hue = 501;
			sat = SAT_BRT_MAX;
			brt = SAT_BRT_MAX;
			random = true;
		}
		else if (colorCode == 502)
		{
			hue = 502;
			sat = SAT_BRT_MAX;
			brt = SAT_BRT_MAX;
			random = false;
		}
    	else
    	{
    		// black
			XLog.tag(TAG).v("Color code not found");
    	}
    }
    
    public HSBColor(int h, int s, int b)
    {
    	hue = h;
    	sat = s;
    	brt = b;
    	// The order of checks matters. Zero brightness wins, so (501, 65535, 0) is off and not
    	// random. A full-saturation, full-brightness hue of 502 gets key 502 through the last
    	// branch, but random stays false.
    	if(brt == 0)
    	{
			colorKey = 999;
    	}
    	else if(sat == 0 && brt == SAT_BRT_MAX)
    	{
			 colorKey = 500;
    	}
    	else if(hue == 501)
		{
			colorKey = 501;
		}
    	else if(sat == SAT_BRT_MAX && brt == SAT_BRT_MAX)
    	{
    		colorKey = hue;
    	}

    	if(colorKey == 999)
    	{
    		off = true;
    	}

    	if (colorKey == 501) {
    	    random = true;
        }
    }

    public static HSBColor getHsbOff() {
    	if(hsbOff == null) {
    		// There is only one shared instance, so any change to its public fields is seen by
    		// every caller.
    		hsbOff = new HSBColor(0, 0, 0);
	    }
    	return hsbOff;
    }
    
    public HSBColor(double h, double s, double b)
    {
        // Hue is a fraction of 360 and the other two are fractions of 65535, all truncated: (0.5,
        // 1.0, 0.5) gives (180, 65535, 32767).
        this((int)(h*360.0), (int)(s*SAT_BRT_MAX), (int)(b*SAT_BRT_MAX));
    }

    public Color.HSV getHueColorHSV()
    {
    	// Built once and cached, so it reflects the components as they were at the first call.
    	if(hsvColor == null)
    	{
	    	// Set hue color
            hsvColor = new Color.HSV(hue/360.0, sat/(double)SAT_BRT_MAX, brt/(double)SAT_BRT_MAX);
    	}
    	return hsvColor;
    }

    public RGBColorDouble getRGBDouble(Float brightnessMultiplier)
	{
		return Content.getCachedRGBDouble(getNativeColor(brightnessMultiplier));
	}
    
    public RGBColor getRGB(Float brightnessMultiplier)
    {
    	return Content.getCachedRGBColor(getNativeColor(brightnessMultiplier));
    }
    
    public int getNativeColor(Float brightnessMultiplier)
    {
    	float mult = 1.0f;
    	if(brightnessMultiplier != null)
    	{
    		mult = brightnessMultiplier;
    	}
    	// Brightness is scaled and truncated, so 65535 at 0.5 becomes 32767; a null multiplier
    	// means 1.
    	return Content.getNativeColor(hue, sat, (int) (brt * mult));
    }

    public void setColorFromRGB(int newr, int newg, int newb) {
        r = newr;
        g = newg;
        b = newb;

        float[] hsvFloats = new float[]{0f, 0f, 0f};
        // RGBToHSV gives hue in degrees and saturation and value as fractions from 0 to 1, so
        // (255, 0, 0) gives hue 0 with 65535 for both. colorKey, the flags and any cached HSV are
        // left as they were.
        android.graphics.Color.RGBToHSV(r, g, b, hsvFloats);

        hue = (int) hsvFloats[0];
        sat = (int) (hsvFloats[1] * (double) SAT_BRT_MAX);
        brt = (int) (hsvFloats[2] * (double) SAT_BRT_MAX);
    }

    public HSBColor copyToNewObject() {
    	// Goes through the (h, s, b) constructor, so the key and flags are worked out again rather
    	// than copied.
    	return new HSBColor(hue, sat, brt);
    }

    /**
     * colorKey and off are not compared, so two colors that differ only in those fields are equal.
     */
    public boolean equals(HSBColor passedColor) {
    	boolean result = false;

    	if (passedColor != null) {
			boolean hueMatch = false;
			boolean satMatch = false;
			boolean brtMatch = false;
			boolean rndMatch = false;

			if (this.hue == passedColor.hue) {
				hueMatch = true;
			}
			if (this.sat == passedColor.sat) {
				satMatch = true;
			}
			if (this.brt == passedColor.brt) {
				brtMatch = true;
			}
			if (this.random == passedColor.random) {
				rndMatch = true;
			}

			if (hueMatch && satMatch && brtMatch && rndMatch) {
				result = true;
			}
		}

    	return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HSBColor && equals((HSBColor) obj);
	}

	@Override
	public int hashCode()
	{
		int hashRandom = 0;

		if (random) {
			hashRandom = 1;
		}

		// Uses the same four fields as equals. All zeros and not random gives 37^4 = 1874161.
		int result = 37 + hue;
		result = result * 37 + sat;
		result = result * 37 + brt;
		result = result * 37 + hashRandom;
		return result;
	}
}
