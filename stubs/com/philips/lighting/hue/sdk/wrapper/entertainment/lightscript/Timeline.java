// Stand-in for the Hue SDK (a device SDK that isn't served here): the clock of a LightScript. It
// runs from start() until stop() or until its length is reached.
package com.philips.lighting.hue.sdk.wrapper.entertainment.lightscript;

public class Timeline {
    private final long start;
    private volatile long length = Long.MAX_VALUE;
    private volatile long startedAt;
    private volatile boolean running;

    public Timeline(long start) {
        this.start = start;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void start() {
        startedAt = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * The position in ms, or -1 when not running or past the length.
     */
    long position() {
        long position = start + System.currentTimeMillis() - startedAt;
        return running && position < length ? position : -1;
    }
}
