package com.lannonia.lightdj;

public class BridgeDiscoveryResult {
    private String friendlyName, ipAddress, uniqueId, displayableId;

    /**
     * Fields start empty so getUniqueId's toLowerCase always has a string.
     */
    public BridgeDiscoveryResult(){
        uniqueId = "";
        displayableId = "";
        ipAddress = "";
        friendlyName = "";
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
    /**
     * The id is lowercased on both set and get so comparisons ignore case. Passing null throws
     * here.
     */
    public void setUniqueId(String uniqueId){
        this.uniqueId = uniqueId.toLowerCase();
    }
    public void setDisplayableId(String displayableId){
        this.displayableId = displayableId;
    }
}
