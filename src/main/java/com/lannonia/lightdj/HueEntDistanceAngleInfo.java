/*
 * Read-only record of an identifier with an angle, a distance and x, y coordinates, ordered by
 * angle alone.
 */
package com.lannonia.lightdj;

class HueEntDistanceAngleInfo implements Comparable<HueEntDistanceAngleInfo>{
    private String identifier;
    private double angle;
    private double distance;
    private double x;
    private double y;

    public HueEntDistanceAngleInfo(String identifier, double angle, double distance, double x, double y) {
        this.identifier = identifier;
        this.angle = angle;
        this.distance = distance;
        this.x = x;
        this.y = y;
    }

    @Override
    public int compareTo(HueEntDistanceAngleInfo compareInfo) {
        // Angles are multiplied by 10000 and truncated before subtracting, so 1.23456 and 1.23459
        // both become 12345 and compare equal. Distance and coordinates play no part in the
        // ordering.
        int compareAngle = (int) (compareInfo.getAngle() * 10000);
        return ((int) (this.angle * 10000) - compareAngle);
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

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
