/*
 * Pairs an identifier with a distance and sorts ascending by that distance.
 */
package com.lannonia.lightdj;

class HueEntDistanceInfo implements Comparable<HueEntDistanceInfo>{
    private String identifier;
    private double distance;

    public HueEntDistanceInfo(String identifier, double distance) {
        this.identifier = identifier;
        this.distance = distance;
    }

    @Override
    public int compareTo(HueEntDistanceInfo compareInfo) {
        // Distances are multiplied by 10000 and truncated: 0.5 against 0.25 gives 5000 - 2500 =
        // 2500, so 0.25 sorts first.
        int compareDistance = (int) (compareInfo.getDistance() * 10000);
        return ((int) (this.distance * 10000) - compareDistance);
    }

    public double getDistance() {
        return distance;
    }

    public String getIdentifier() {
        return identifier;
    }
}
