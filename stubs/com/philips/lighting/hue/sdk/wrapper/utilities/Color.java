// Stand-in for the Hue SDK (a device SDK that isn't served here): a colour to send to a light,
// with its HSV form (each part a fraction from 0 to 1).
package com.philips.lighting.hue.sdk.wrapper.utilities;

public interface Color {
    HSV getHSV();

    class HSV {
        public final double h;
        public final double s;
        public final double v;

        public HSV(double h, double s, double v) {
            this.h = h;
            this.s = s;
            this.v = v;
        }
    }
}
