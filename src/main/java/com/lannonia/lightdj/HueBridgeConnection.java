/*
 * Holds one Hue bridge's IP address, unique id, friendly name and displayable id, lowercasing the
 * unique id both when it is set and when it is read.
 */
package com.lannonia.lightdj;

public class HueBridgeConnection {
    private String friendlyName, displayableId;
    /**
     * These two fields are package-visible, so code in this package can write uniqueId directly;
     * getUniqueId still lowercases such writes.
     */
    String ipAddress, uniqueId;

    /**
     * Every field starts as an empty string rather than null, so the getters return "" until set.
     */
    public HueBridgeConnection(){
        uniqueId = "";
        displayableId = "";
        ipAddress = "";
        friendlyName = "";
    }
    /**
     * The id goes through setUniqueId, so it is stored lowercased.
     */
    public HueBridgeConnection(String ipAddress, String uniqueId){
        this();
        this.ipAddress = ipAddress;
        setUniqueId(uniqueId);
    }
    public String getFriendlyName() {
        return friendlyName;
    }
    public String getIpAddress() {
        return ipAddress;
    }
    public String getUniqueId() {
        return uniqueId.toLowerCase();
    }
    public String getDisplayableId() {
        return displayableId;
    }

    public void setFriendlyName(String friendlyName){
        this.friendlyName=friendlyName;
    }
    public void setIpAddress(String ipAddress){
        this.ipAddress = ipAddress;
    }
    public void setUniqueId(String uniqueId){
        // A null id throws here from toLowerCase.
        this.uniqueId = uniqueId.toLowerCase();
    }
    public void setDisplayableId(String displayableId){
        this.displayableId = displayableId;
    }
}
