// Stand-in for the Hue SDK (a device SDK that isn't served here): a light group of a simulated
// bridge: identifier, name, type and the identifiers of its lights.
package com.philips.lighting.hue.sdk.wrapper.domain.resource;

import java.util.List;

public class Group {
    private final String identifier;
    private final String name;
    private final GroupType groupType;
    private final List<String> lightIds;

    public Group(String identifier, String name, GroupType groupType, List<String> lightIds) {
        this.identifier = identifier;
        this.name = name;
        this.groupType = groupType;
        this.lightIds = lightIds;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public List<String> getLightIds() {
        return lightIds;
    }
}
