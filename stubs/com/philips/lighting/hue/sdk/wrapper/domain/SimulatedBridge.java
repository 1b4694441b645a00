// Stand-in for the Hue SDK (a device SDK that isn't served here): the bridges the stand-in
// simulates, read from a properties file (system property hue.standin.file, default
// stubs/hue-bridges.properties). It holds each bridge's lights (their state is what the app last
// sent) and the last colour each entertainment light showed. Tests reach it through forIp.
//
// File format (keys for a bridge listed as "home" in bridges=home,...):
//   home.ip, home.id, home.name
//   home.lights=1,2          home.light.1.name / .uid / .model / .sw / .on / .location=x,y
//   home.groups=1            home.group.1.name / .type (a GroupType) / .lights=1,2
package com.philips.lighting.hue.sdk.wrapper.domain;

import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightConfiguration;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightState;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightStateImpl;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.GroupType;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedBridge {
    private static List<SimulatedBridge> bridges;
    final String ip;
    final String id;
    final String name;
    final List<LightPoint> lights = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    private final Map<String, Location> locations = new HashMap<>();
    private final Map<String, Color> entertainmentColors = new ConcurrentHashMap<>();

    private SimulatedBridge(Properties p, String key) {
        ip = p.getProperty(key + "ip");
        id = p.getProperty(key + "id");
        name = p.getProperty(key + "name");
        for (String light : list(p.getProperty(key + "lights"))) {
            String k = key + "light." + light + ".";
            LightState state = new LightStateImpl();
            state.setOn(Boolean.parseBoolean(p.getProperty(k + "on")));
            lights.add(new LightPoint(light, new LightConfiguration(p.getProperty(k + "name"), p.getProperty(k + "uid"),
                    p.getProperty(k + "model"), p.getProperty(k + "sw")), state));
            String[] xy = p.getProperty(k + "location", "0,0").split(",");
            locations.put(light, new Location(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())));
        }
        for (String group : list(p.getProperty(key + "groups"))) {
            String k = key + "group." + group + ".";
            groups.add(new Group(group, p.getProperty(k + "name"), GroupType.valueOf(p.getProperty(k + "type")), list(p.getProperty(k + "lights"))));
        }
    }

    private static List<String> list(String csv) {
        List<String> items = new ArrayList<>();
        for (String item : (csv == null ? "" : csv).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * Reads the data file again, dropping all sent states and colours. A missing file means no
     * bridges. Bridges already connected keep the simulated bridge they had.
     */
    public static synchronized void reload() {
        bridges = new ArrayList<>();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("hue.standin.file", "stubs/hue-bridges.properties"))) {
            p.load(in);
        } catch (IOException e) {
            return;
        }
        for (String key : list(p.getProperty("bridges"))) {
            bridges.add(new SimulatedBridge(p, key + "."));
        }
    }

    /**
     * The simulated bridge at this IP address, or null.
     */
    public static synchronized SimulatedBridge forIp(String ip) {
        if (bridges == null) {
            reload();
        }
        for (SimulatedBridge bridge : bridges) {
            if (bridge.ip.equals(ip)) {
                return bridge;
            }
        }
        return null;
    }

    /**
     * The simulated bridge this client is connected to, or null.
     */
    public static SimulatedBridge connectedTo(Bridge bridge) {
        return bridge.isConnected() ? bridge.simulated : null;
    }

    public List<LightPoint> getLights() {
        return lights;
    }

    public Group getGroup(String groupId) {
        for (Group group : groups) {
            if (group.getIdentifier().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    public Location getLocation(String lightId) {
        return locations.get(lightId);
    }

    /**
     * The last colour an Entertainment session showed on this light, or null.
     */
    public Color getEntertainmentColor(String lightId) {
        return entertainmentColors.get(lightId);
    }

    /**
     * Called by Entertainment each frame; keeps a copy, as effects may reuse their Color objects.
     */
    public void showEntertainmentColor(String lightId, Color color) {
        entertainmentColors.put(lightId, new Color(color.getRed(), color.getGreen(), color.getBlue()));
    }
}
