package com.lannonia.lightdj;

/**
 * A selected light as saved in preferences (Gson). MBLightService matches it to a light by all
 * four fields.
 */
public class CheckedLightListInfo {
    private String name;
    private String bridgeId;
    private String UUID;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
