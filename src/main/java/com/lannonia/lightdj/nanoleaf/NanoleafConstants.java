/*
 * Enums that pair each constant with a fixed display string, which getValue() returns from a final
 * field set by the enum's constructor. Three enums are public and the other five are
 * package-private, so only code in com.lannonia.lightdj.nanoleaf can use them.
 */
package com.lannonia.lightdj.nanoleaf;

public class NanoleafConstants {

    /**
     * Each command's string is UpperCamelCase with no spaces, so getValue() differs from name():
     * IDENTIFY returns "Identify".
     */
    public enum NanoleafRESTCommand {
        GET_AURORA_DATA("GetAuroraData"),
        GET_DEVICE_BRIGHTNESS("GetDeviceBrightness"),
        SET_DEVICE_BRIGHTNESS("SetDeviceBrightness"),
        IDENTIFY("Identify"),
        SWIRL("Swirl"),
        EXTERNAL_CONTROL("ExternalControl");

        private final String value;

        NanoleafRESTCommand(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }
    public enum NanoleafFillDirection {
        LINEAR("Linear"),
        RADIAL_FROM_INSIDE("RadialFromInside"),
        RADIAL_FROM_OUTSIDE("RadialFromOutside");

        private final String value;
        NanoleafFillDirection(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * NONE is the value a NanoleafEffectsParameters field starts with before its constructor
     * assigns the caller's effect.
     */
    enum NanoleafLoopEffect {
        NONE("None"),
        WAVE("Wave"),
        ASCENT("Ascent"),
        VORTEX("Vortex"),
        IMPACT("Impact"),
        SWAGGER("Swagger"),
        FIREWORKS("Fireworks"),
        LIGHTNING("Lightning"),
        STUDIO5X("Studio5x"),
        STUDIOPULSE("StudioPulse"),
        ROTATION("Rotation"),
        ZIN("Zin"),
        ZOUT("Zout"),
        SCAN("Scan"),
        PONG("Pong"),
        RAINFALL("Rainfall"),
        RIVERS("Rivers"),
        PERLIN("Perlin"),
        NORTHERNLIGHTS("NorthernLights"),
        BEACON("Beacon");

        private final String value;
        NanoleafLoopEffect(String value) {
            this.value = value;
        }

        /**
         * The string can differ from the constant name in more than case: STUDIO5X.getValue()
         * gives "Studio5x" while name() gives "STUDIO5X".
         */
        public String getValue() {
            return value;
        }
    }

    enum NanoleafIteratedEffect {
        NONE("None"),
        CYCLE("Cycle"),
        FILL_CYCLE("FillCycle"),
        FILL_FROM_OUTSIDE("FillFromOutside"),
        FILL_FROM_INSIDE("FillFromInside"),
        SNAKE("Snake"),
        SNAKE_FILL("SnakeFill"),
        DOUBLE_FILL("DoubleFill"),
        SOFT_STROBE("SoftStrobe"),
        SPLIT("Split");

        private final String value;
        NanoleafIteratedEffect(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * EXTERNAL_CONTROL has the same string as NanoleafRESTCommand.EXTERNAL_CONTROL, but the two
     * belong to different enum types and never compare equal with == or equals.
     */
    enum NanoleafHardwareDisplayState {
        UNKNOWN("Unknown"),
        EXTERNAL_CONTROL("ExternalControl"),
        SWIRL("Swirl"),
        AMERICA("America"),
        SWAGGER("Swagger"),
        EXPLODE("Explode"),
        HIGHLIGHT("Highlight");

        private final String value;

        NanoleafHardwareDisplayState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    enum NanoleafCurrentPanelSort {
        UNSORTED("Unsorted"),
        LINEAR("Linear"),
        CENTROID("Centroid"),
        CENTROID_REVERSED("CentroidReversed"),
        BISECT("Bisect"),
        ROTATION("Rotation");

        private final String value;

        NanoleafCurrentPanelSort(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Eight constants, the four sides and the four corners, each named after the edge or corner
     * the ordering starts from.
     */
    enum NanoleafSortDirection {
        FROM_TOP("FromTop"),
        FROM_TOP_LEFT("FromTopLeft"),
        FROM_TOP_RIGHT("FromTopRight"),
        FROM_LEFT("FromLeft"),
        FROM_RIGHT("FromRight"),
        FROM_BOTTOM("FromBottom"),
        FROM_BOTTOM_LEFT("FromBottomLeft"),
        FROM_BOTTOM_RIGHT("FromBottomRight");

        private final String value;

        NanoleafSortDirection(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * "Match Bulbs" is the only value in these enums with a space in it, so any code that matches
     * on the string must keep the space.
     */
    public enum NanoleafVisualizerDisplayMode {
        LINEAR("Linear"),
        CENTROID("Centroid"),
        BISECT("Bisect"),
        SOLID("Solid"),
        MATCH_BULBS("Match Bulbs"),
        UNKNOWN("Unknown");
        private final String value;

        NanoleafVisualizerDisplayMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
