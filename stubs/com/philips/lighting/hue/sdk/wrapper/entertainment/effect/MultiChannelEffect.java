// Stand-in for the Hue SDK (a device SDK that isn't served here): an effect made of channels at
// locations. The stand-in gives each light the colour of its nearest channel when that channel's
// animations are constant.
package com.philips.lighting.hue.sdk.wrapper.entertainment.effect;

import com.philips.lighting.hue.sdk.wrapper.entertainment.Channel;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Color;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Light;
import com.philips.lighting.hue.sdk.wrapper.entertainment.Location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiChannelEffect extends Effect {
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    public MultiChannelEffect(String name, int layer) {
        super(name, layer);
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
    }

    @Override
    public void renderFrame(List<Light> lights, Map<String, Color> colors) {
        for (Light light : lights) {
            Location at = light.getLocation();
            Channel nearest = null;
            double best = Double.MAX_VALUE;
            for (Channel channel : channels) {
                double distance = Math.hypot(channel.getLocation().getX() - at.getX(), channel.getLocation().getY() - at.getY());
                if (distance < best) {
                    best = distance;
                    nearest = channel;
                }
            }
            Color color = nearest == null ? null : nearest.getConstantColor();
            if (color != null) {
                colors.put(light.getId(), color);
            }
        }
    }
}
