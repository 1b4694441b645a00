package com.lannonia.lightdj;

/**
 * A selected entertainment area as saved in preferences (Gson), matched by name and bridge id.
 */
public class CheckedEntGroupInfo {
    private String name;
    private String bridgeId;
    private boolean enabled;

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

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
