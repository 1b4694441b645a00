/*
 * Holds a playlist's flags for effect editing and selection and for hiding individual playback
 * controls. It also holds flags for looping and palette randomizing, plus an optional tempo and an
 * optional initial palette. Every flag defaults to false except loop, and both optional values
 * start as null. equals and hashCode cover all thirteen fields, so two option sets match only when
 * every flag and both optional values agree.
 */
package com.lannonia.lightdj;

import java.util.Objects;

public class SMPlaylistOptions{
    private boolean preventEffectEditing = false;
    private boolean preventEffectSelect = false;
    private boolean hidePlayStop = false;
    private boolean hidePause = false;
    private boolean hideNext = false;
    private boolean hideShuffle = false;
    private boolean hidePalette = false;
    private boolean hideTempoBrt = false;
    /**
     * Null means that no tempo is set. It is boxed so that it can be absent, which is why equals
     * compares it with Objects.equals.
     */
    private Double setTempoOnActive = null;
    /**
     * Is the only flag that starts as true.
     */
    private boolean loop = true;
    private boolean randomizePalette = false;
    private boolean randomizeInitialPalette = false;

    /**
     * Is null unless set, and equality defers to Palette.equals for it.
     */
    private Palette initialPalette = null;

    public boolean getHideNext(){
        return this.hideNext;
    }

    public boolean getHidePalette(){
        return this.hidePalette;
    }

    public boolean getHidePause(){
        return this.hidePause;
    }

    public boolean getHidePlayStop(){
        return this.hidePlayStop;
    }

    public boolean getHideShuffle(){
        return this.hideShuffle;
    }

    public boolean getHideTempoBrt(){
        return this.hideTempoBrt;
    }

    public boolean getLoop(){
        return this.loop;
    }

    public boolean getPreventEffectEditing(){
        return this.preventEffectEditing;
    }

    public boolean getPreventEffectSelect(){
        return this.preventEffectSelect;
    }

    public boolean getRandomizeInitialPalette(){
        return this.randomizeInitialPalette;
    }

    public boolean getRandomizePalette(){
        return this.randomizePalette;
    }

    public Double getSetTempoOnActive(){
        return this.setTempoOnActive;
    }

    public Palette getInitialPalette(){
        return this.initialPalette;
    }

    public void setHideNext(boolean on){
        this.hideNext = on;
    }

    public void setHidePalette(boolean on){
        this.hidePalette = on;
    }

    public void setHidePause(boolean on){
        this.hidePause = on;
    }

    public void setHidePlayStop(boolean on){
        this.hidePlayStop = on;
    }

    public void setHideShuffle(boolean on){
        this.hideShuffle = on;
    }

    public void setHideTempoBrt(boolean on){
        this.hideTempoBrt = on;
    }

    public void setInitialPalette(Palette initialPalette){
        this.initialPalette = initialPalette;
    }

    public void setLoop(boolean on){
        this.loop = on;
    }

    public void setPreventEffectEditing(boolean on){
        this.preventEffectEditing = on;
    }

    public void setPreventEffectSelect(boolean on){
        this.preventEffectSelect = on;
    }

    public void setRandomizeInitialPalette(boolean on){
        this.randomizeInitialPalette = on;
    }

    public void setRandomizePalette(boolean on){
        this.randomizePalette = on;
    }

    public void setSetTempoOnActive(Double setTempoOnActive){
        this.setTempoOnActive = setTempoOnActive;
    }

    /**
     * Compares every field. The two nullable fields go through Objects.equals, so two nulls match
     * and null never equals a set value. Any subclass instance also passes the instanceof check.
     */
    @Override
    public boolean equals(Object other){
        if(!(other instanceof SMPlaylistOptions)) return false;

        SMPlaylistOptions otherOptions = (SMPlaylistOptions)other;

        return this.preventEffectEditing == otherOptions.preventEffectEditing &&
            this.preventEffectSelect == otherOptions.preventEffectSelect &&
            this.hidePlayStop == otherOptions.hidePlayStop &&
            this.hidePause == otherOptions.hidePause &&
            this.hideNext == otherOptions.hideNext &&
            this.hideShuffle == otherOptions.hideShuffle &&
            this.hidePalette == otherOptions.hidePalette &&
            this.hideTempoBrt == otherOptions.hideTempoBrt &&
            Objects.equals(this.setTempoOnActive, otherOptions.setTempoOnActive) &&
            this.loop == otherOptions.loop &&
            this.randomizePalette == otherOptions.randomizePalette &&
            Objects.equals(this.initialPalette, otherOptions.initialPalette) &&
            this.randomizeInitialPalette == otherOptions.randomizeInitialPalette;
    }
    /**
     * Folds each flag into a running value as 1 or 0, multiplying by 37 at each step in a fixed
     * order. Starting from 1, a false flag gives 37, and a following true flag gives 37*37+1 =
     * 1370. The same flags in different positions therefore hash differently. Integer overflow
     * simply wraps around.
     */
    @Override
    public int hashCode(){
        int result = 1;
        
        result = 37*result + (preventEffectEditing ? 1 : 0);
        result = 37*result + (preventEffectSelect ? 1 : 0);
        result = 37*result + (hidePlayStop ? 1 : 0);
        result = 37*result + (hidePause ? 1 : 0);
        result = 37*result + (hideNext ? 1 : 0);
        result = 37*result + (hideShuffle ? 1 : 0);
        result = 37*result + (hidePalette ? 1 : 0);
        result = 37*result + (hideTempoBrt ? 1 : 0);
        result = 37*result + (loop ? 1 : 0);
        result = 37*result + (randomizePalette ? 1 : 0);
        result = 37*result + (randomizeInitialPalette ? 1 : 0);
        // Skips null optional values rather than counting them as 0. Equal objects have the same
        // fields null, so their hashes still agree.
        if(this.setTempoOnActive != null) result = 37*result + setTempoOnActive.hashCode();
        if(this.initialPalette != null) result = 37*result + initialPalette.hashCode();

        return result;
    }
}
