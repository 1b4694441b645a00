/*
 * Models a titled playlist of effects with a creation time in Unix seconds, display options and a
 * random instance number. equals and hashCode use only the title and the timestamp, so a copy
 * compares equal to its source. isEqualWithInstance also requires the same instance number, and a
 * copy keeps that number only when copyObject is asked to preserve references.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

public class SMPlaylist {

    private ArrayList<Effect> effects = null;
    private String title = "Untitled";
    private Long timestamp = null;
    private Integer instance = 0;
    private SMPlaylistOptions options = null;

    /**
     * Fills in defaults for absent values. A null timestamp becomes the current time in seconds,
     * and null options become a fresh default set. A null or 0 instance becomes a random number
     * between 1 and Integer.MAX_VALUE, so 0 never survives as an instance.
     */
    public SMPlaylist(ArrayList<Effect> efx, String tt, Long ts, Integer in, SMPlaylistOptions opt) {
        setEffects(efx);
        setTitle(tt);
        if(ts == null) setCreatedTimestamp();
        else setTimestamp(ts);
        if(opt == null) setOptions(new SMPlaylistOptions());
        else setOptions(opt);
        if(in == null || in == 0) setInstance(MBLightService.getRandom(1, Integer.MAX_VALUE));
        else setInstance(in);
    }

    public SMPlaylist(String tt) {
        this(new ArrayList<Effect>(), tt, null, null, null);
    }

    public SMPlaylist(ArrayList<Effect> efx, String tt) {
        this(efx, tt, null, null, null);
    }

    public void setCreatedTimestamp() {
        setTimestamp(System.currentTimeMillis() / 1000);
    }

    /**
     * Matches with isEqualWithInstance, so an effect with the same contents but a different
     * instance number is not found.
     */
    public boolean includesEffect(Effect efx) {
        for(Effect e : effects) {
            if(e.isEqualWithInstance(efx)) return true;
        }
        return false;
    }

    /**
     * Copies each effect through its own copyObject using the same flag, while reusing the title,
     * timestamp and options object as they are. When preserveReferences is false, the instance
     * passed on is null, so the constructor draws a new random one. The copy then still passes
     * equals but fails isEqualWithInstance.
     */
    public SMPlaylist copyObject(boolean preserveReferences) {
        ArrayList<Effect> newEfx = new ArrayList<Effect>(effects.size());
        Integer uniqueIdentifier = null;

        if(preserveReferences) {
            uniqueIdentifier = instance;
        }

        for(Effect e : effects) {
            newEfx.add(e.copyObject(preserveReferences));
        }

        return new SMPlaylist(newEfx, title, timestamp, uniqueIdentifier, options);
    }

    public ArrayList<Effect> getEffects() {
        return effects;
    }
    public String getTitle() {
        return title;
    }
    public Long getTimestamp() {
        return timestamp;
    }
    public void setEffects(ArrayList<Effect> effects) {
        this.effects = effects;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
    public SMPlaylistOptions getOptions(){
        return this.options;
    }
    public void setOptions(SMPlaylistOptions options){
        this.options = options;
    }
    public Integer getInstance() {
        return this.instance;
    }
    public void setInstance(Integer instance) {
        this.instance = instance;
    }
    public void setInstance() {
        instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
    }
    @Override
    public boolean equals(Object other){
        if(!(other instanceof SMPlaylist)) return false;

        SMPlaylist otherPlaylist = (SMPlaylist)other;

        return title.equals(otherPlaylist.getTitle()) && timestamp.equals(otherPlaylist.getTimestamp());
    }
    /**
     * Is stricter than equals: playlists with the same title and timestamp still differ here if
     * their instance numbers differ.
     */
    public boolean isEqualWithInstance(Object other){
        if(!(other instanceof SMPlaylist)) return false;

        SMPlaylist otherPlaylist = (SMPlaylist)other;

        return equals(other) && instance.equals(otherPlaylist.getInstance());
    }
    /**
     * Hashes the same two fields that equals compares, so equal playlists land in the same bucket.
     * A null title or timestamp would throw here.
     */
    @Override
    public int hashCode(){
        int result = 1;

        result = 37 * result + title.hashCode();
        result = 37 * result + timestamp.hashCode();

        return result;
    }
}
