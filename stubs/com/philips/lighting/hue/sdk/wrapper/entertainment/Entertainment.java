// Stand-in for the Hue SDK (a device SDK that isn't served here): an entertainment session on an
// entertainment area of a connected simulated bridge. While started it draws a frame every 20 ms
// on a daemon thread: enabled effects and the effects of running light scripts, lowest layer
// first, and keeps each light's last colour in the SimulatedBridge. The thread ends by itself
// after 10 minutes.
package com.philips.lighting.hue.sdk.wrapper.entertainment;

import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.SimulatedBridge;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.Group;
import com.philips.lighting.hue.sdk.wrapper.domain.resource.GroupType;
import com.philips.lighting.hue.sdk.wrapper.entertainment.effect.Effect;
import com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript.LightScript;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Entertainment {
    private static final long FRAME_MS = 20;
    private static final long MAX_RUN_MS = 10 * 60 * 1000;
    private final Bridge bridge;
    private final String groupId;
    private final List<Effect> effects = new CopyOnWriteArrayList<>();
    private final List<LightScript> scripts = new CopyOnWriteArrayList<>();
    private final ReentrantLock mixer = new ReentrantLock();
    private volatile Thread renderThread;

    /**
     * The stand-in streams nothing, so the port is not used.
     */
    public Entertainment(Bridge bridge, int port, String groupId) {
        this.bridge = bridge;
        this.groupId = groupId;
    }

    /**
     * Answers on a background thread: Success when the bridge is connected and the group is an
     * entertainment area, else Failure.
     */
    public void start(StartCallback callback) {
        Thread starter = new Thread(() -> {
            SimulatedBridge simulated = SimulatedBridge.connectedTo(bridge);
            Group group = simulated == null ? null : simulated.getGroup(groupId);
            if (group == null || group.getGroupType() != GroupType.ENTERTAINMENT) {
                callback.handleCallback(StartCallback.StartStatus.Failure);
                return;
            }
            List<Light> lights = new ArrayList<>();
            for (String id : group.getLightIds()) {
                lights.add(new Light(id, simulated.getLocation(id)));
            }
            Thread render = new Thread(() -> render(simulated, lights), "hue-standin-render");
            render.setDaemon(true);
            renderThread = render;
            render.start();
            callback.handleCallback(StartCallback.StartStatus.Success);
        }, "hue-standin-start");
        starter.setDaemon(true);
        starter.start();
    }

    /**
     * Ends the render thread, then calls back.
     */
    public void stop(Callback callback) {
        Thread render = renderThread;
        renderThread = null;
        if (render != null) {
            render.interrupt();
            try {
                render.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        callback.handleCallback();
    }

    public void addEffect(Effect effect) {
        effects.add(effect);
    }

    public void addLightScript(LightScript script) {
        scripts.add(script);
    }

    /**
     * An added effect with this name that is not finished, or null.
     */
    public Effect getEffectByName(String name) {
        for (Effect effect : effects) {
            if (!effect.isFinished() && effect.getName().equals(name)) {
                return effect;
            }
        }
        return null;
    }

    /**
     * Holds off the next frame until unlockMixer, on the same thread.
     */
    public void lockMixer() {
        mixer.lock();
    }

    public void unlockMixer() {
        mixer.unlock();
    }

    private void render(SimulatedBridge simulated, List<Light> lights) {
        long end = System.currentTimeMillis() + MAX_RUN_MS;
        while (renderThread == Thread.currentThread() && System.currentTimeMillis() < end) {
            List<Effect> active = new ArrayList<>();
            mixer.lock();
            try {
                effects.removeIf(Effect::isFinished);
                for (Effect effect : effects) {
                    if (effect.isEnabled()) {
                        active.add(effect);
                    }
                }
                for (LightScript script : scripts) {
                    active.addAll(script.getActiveEffects());
                }
            } finally {
                mixer.unlock();
            }
            active.sort(Comparator.comparingInt(Effect::getLayer));
            Map<String, Color> frame = new HashMap<>();
            for (Effect effect : active) {
                effect.renderFrame(lights, frame);
            }
            for (Map.Entry<String, Color> entry : frame.entrySet()) {
                simulated.showEntertainmentColor(entry.getKey(), entry.getValue());
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
