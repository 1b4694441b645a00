/*
 * Stores an identifier with an angle and a distance, and orders instances by angle alone so lists
 * of them can be sorted; distance plays no part in the comparison.
 */
package com.lannonia.lightdj;

class HueEntAngleInfo implements Comparable<HueEntAngleInfo> {

    private String identifier;

    private double angle;
    private double distance;

    public HueEntAngleInfo(String identifier, double angle, double distance) {

        this.identifier = identifier;

        this.angle = angle;
        this.distance = distance;
    }

    @Override
    public int compareTo(HueEntAngleInfo other) {

        // Angles are scaled by 10000 and truncated toward zero before subtracting, so 1.23456 and
        // 1.23457 both become 12345 and compare equal.
        int otherAngle = (int)(other.getAngle() * 10000);
        int myAngle = (int)(this.angle* 10000);
        return myAngle - otherAngle;
    }

    public double getAngle() {
        return angle;
    }

    public double getDistance() {
        return distance;
    }

    public String getIdentifier() {
        return identifier;
    }
}
