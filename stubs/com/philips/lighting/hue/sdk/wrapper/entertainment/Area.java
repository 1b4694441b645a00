// Stand-in for the Hue SDK (a device SDK that isn't served here): a part of the entertainment
// space (x from left -1 to right 1, y from back -1 to front 1), given as a box. Predefine holds
// the areas the app uses.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

public class Area {
    private static final double INF = Double.POSITIVE_INFINITY;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    private Area(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Used by the stand-in's AreaEffect to pick the lights it colours.
     */
    public boolean contains(Location location) {
        return location.getX() >= minX && location.getX() <= maxX && location.getY() >= minY && location.getY() <= maxY;
    }

    public static class Predefine {
        public static final Area All = new Area(-INF, -INF, INF, INF);
        public static final Area FrontHalf = new Area(-INF, 0, INF, INF);
        public static final Area BackHalf = new Area(-INF, -INF, INF, 0);
        public static final Area LeftHalf = new Area(-INF, -INF, 0, INF);
        public static final Area RightHalf = new Area(0, -INF, INF, INF);
        public static final Area FrontLeftQuarter = new Area(-INF, 0, 0, INF);
        public static final Area FrontRightQuarter = new Area(0, 0, INF, INF);
        public static final Area BackLeftQuarter = new Area(-INF, -INF, 0, 0);
        public static final Area BackRightQuarter = new Area(0, -INF, INF, 0);
    }
}
