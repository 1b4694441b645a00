// Stand-in for the Hue SDK (a device SDK that isn't served here): a colour made for one light
// model. The stand-in keeps the HSV colour as given (no gamut conversion for the model), so the
// colour sent to a light can be read back.
package com.philips.lighting.hue.sdk.wrapper.utilities;

public class ColorImpl implements Color {
    private final HSV hsv;

    public ColorImpl(HSV hsv, String modelIdentifier, String swVersion) {
        this.hsv = hsv;
    }

    @Override
    public HSV getHSV() {
        return hsv;
    }
}
