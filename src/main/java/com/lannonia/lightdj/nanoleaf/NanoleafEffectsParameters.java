/*
 * Holds the settings for one Nanoleaf loop effect: the effect kind, a colour list and numeric
 * values for wave direction, wavelength, run count, bolt length, transition length, combo index
 * and active degrees. Instances come only from the package-private constructor and are then
 * changed through setters. equals and hashCode both cover the colours and every numeric value
 * except comboIndex, so two instances that differ only in combo compare equal.
 */
package com.lannonia.lightdj.nanoleaf;

import com.lannonia.lightdj.HSBColor;

import java.util.ArrayList;

public class NanoleafEffectsParameters {

    private NanoleafConstants.NanoleafLoopEffect effect = NanoleafConstants.NanoleafLoopEffect.NONE;
    /**
     * Starts empty; the constructor either replaces it with the caller's list or adds one default
     * colour to it.
     */
    private ArrayList<HSBColor> colors = new ArrayList<HSBColor>();
    private Double waveDirection = 0.0;
    private Float wavelength = 2.0f;
    private Integer runCount = 0;
    private Integer boltLength = 3;
    private Integer transitionLength = 1;
    private Integer comboIndex = 0;
    private Double activeDegrees = 0.0;

    /**
     * Every argument is stored as given, and the colour list is kept by reference, so later
     * changes the caller makes to that list show up here.
     */
    NanoleafEffectsParameters(NanoleafConstants.NanoleafLoopEffect effect, ArrayList<HSBColor> colors, Double waveDirection, Float wavelength, Integer runCount, Integer boltLength, Integer transitionLength, Integer comboIndex, Double activeDegrees) {
        this.effect = effect;
        this.wavelength = wavelength;
        this.waveDirection = waveDirection;
        this.runCount = runCount;
        this.boltLength = boltLength;
        this.transitionLength = transitionLength;
        this.comboIndex = comboIndex;
        this.activeDegrees = activeDegrees;
        // A null colour list leaves a one-element list built from HSBColor(250), so getColors() is
        // non-null straight after construction.
        if (colors != null) {
            this.colors = colors;
        } else {
            this.colors.add(new HSBColor(250));
        }
    }

    public NanoleafConstants.NanoleafLoopEffect getEffect() { return effect; }
    public ArrayList<HSBColor> getColors() { return colors; }
    public Double getWaveDirection() { return waveDirection; }
    public Float getWavelength() { return wavelength; }
    public Integer getRunCount() { return runCount; }

    public void setEffect(NanoleafConstants.NanoleafLoopEffect effect) { this.effect = effect; }
    public void setColors(ArrayList<HSBColor> colors) { this.colors = colors;}
    public void setRunCount(Integer runCount) { this.runCount = runCount; }
    public void setWaveDirection(Double waveDirection) { this.waveDirection = waveDirection; }
    public void setWavelength(Float wavelength) { this.wavelength = wavelength; }

    public Integer getCombo() {
        return comboIndex;
    }
    public Integer getBoltLength() { return boltLength; }
    public Integer getTransitionLength() { return transitionLength; }
    public void setCombo(Integer comboIndex) {
        this.comboIndex = comboIndex;
    }
    public void setBoltLength(Integer boltLength) {
        this.boltLength = boltLength;
    }
    public void setTransitionLength(Integer transitionLength) {
        this.transitionLength = transitionLength;
    }
    public void setActiveDegrees(Double activeDegrees) {
        this.activeDegrees = activeDegrees;
    }
    public Double getActiveDegrees() {
        return this.activeDegrees;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NanoleafEffectsParameters)) {
            return false;
        } else {
            boolean isEqual = true;
            NanoleafEffectsParameters that = (NanoleafEffectsParameters) o;
            // Lists of different sizes return false at once. Lists of equal size are compared
            // position by position, and two elements match only when they are the same object
            // (==), not merely equal values.
            if (this.colors.size() == that.colors.size()) {
                for (int i = 0; i < this.colors.size(); i++) {
                    isEqual = isEqual && this.colors.get(i) == that.colors.get(i);
                }
                // comboIndex is left out here, the same as in hashCode.
                isEqual = isEqual && this.effect.equals(that.effect) &&
                        this.waveDirection.equals(that.waveDirection) &&
                        this.wavelength.equals(that.wavelength) &&
                        this.runCount.equals(that.runCount) &&
                        this.boltLength.equals(that.boltLength) &&
                        this.transitionLength.equals(that.transitionLength) &&
                        this.activeDegrees.equals(that.activeDegrees);
            } else {
                return false;
            }
            return isEqual;
        }
    }

    @Override
    public int hashCode() {
        // Folds each value in with a multiplier of 37, and int overflow just wraps. Doubles and
        // floats go in through intValue(), which truncates, so waveDirection 1.2 and 1.9 both add
        // 1. Values that are equal therefore still hash alike.
        int hash = 1;
        for (int i = 0; i < colors.size(); i++) {
            hash = hash * 37 + colors.get(i).hashCode();
        }
        hash = hash * 37 + effect.hashCode();
        hash = hash * 37 + waveDirection.intValue();
        hash = hash * 37 + wavelength.intValue();
        hash = hash * 37 + runCount.intValue();
        hash = hash * 37 + boltLength.intValue();
        hash = hash * 37 + transitionLength.intValue();
        hash = hash * 37 + activeDegrees.intValue();
        return hash;
    }
}
