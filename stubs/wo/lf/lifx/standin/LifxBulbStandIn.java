/*
 * Stand-in for LIFX bulbs, for tests only: not real devices. One socket on UDP port 56700 of
 * 127.0.0.1 speaks the LIFX LAN protocol for every bulb added, each with its own MAC, label and
 * state: a bulb answers the messages whose header targets it (tagged ones reach every bulb) with
 * its state, keeps the power and colour it is sent and acknowledges when asked. It stops by itself
 * after its lifetime.
 */
package wo.lf.lifx.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifxBulbStandIn {
    public static final int PORT = 56700;

    private final List<Bulb> bulbs = new CopyOnWriteArrayList<>();
    private final long lifetimeMillis;
    private DatagramSocket socket;
    private Thread thread;

    public LifxBulbStandIn(int lifetimeSeconds) {
        this.lifetimeMillis = lifetimeSeconds * 1000L;
    }

    /**
     * @param mac the bulb's MAC as the header's target field read little-endian (first MAC byte lowest)
     */
    public Bulb addBulb(long mac, String label) {
        Bulb bulb = new Bulb(mac, label);
        bulbs.add(bulb);
        return bulb;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        socket.setSoTimeout(200);
        thread = new Thread(this::serve, "lifx-bulb-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns once the port is free: a socket closed while its thread waits in receive() lets go of it only when that thread leaves. */
    public void stop() {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        long end = System.currentTimeMillis() + lifetimeMillis;
        byte[] data = new byte[1024];
        try {
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                for (Bulb bulb : bulbs) {
                    bulb.answer(ByteBuffer.wrap(data, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN), packet.getSocketAddress());
                }
            }
        } catch (IOException e) {
            // closed by stop()
        } finally {
            socket.close();
        }
    }

    public class Bulb {
        private final long mac;
        private final byte[] label = new byte[32];
        private int power;
        private final int[] color = {0, 0, 0, 3500};
        private int duration;

        private Bulb(long mac, String label) {
            this.mac = mac;
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(bytes, 0, this.label, 0, Math.min(bytes.length, 32));
        }

        /** 0 is off, 65535 is on. */
        public synchronized int getPower() {
            return power;
        }

        /** The last colour set: hue, saturation, brightness, kelvin, each 0-65535. */
        public synchronized int[] getColor() {
            return color.clone();
        }

        /** The transition time of the last colour set, in ms. */
        public synchronized int getDuration() {
            return duration;
        }

        private synchronized void answer(ByteBuffer in, SocketAddress from) throws IOException {
            if (in.limit() < 36 || (in.getShort(2) & 0xFFF) != 1024) return;
            boolean tagged = (in.getShort(2) & 0x2000) != 0;
            if (!tagged && in.getLong(8) != mac) return;
            int flags = in.get(22);
            int type = in.getShort(32) & 0xFFFF;
            in.position(36);
            ByteBuffer reply = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            int replyType;
            switch (type) {
                case 2: // GetService -> StateService: UDP on PORT
                    replyType = 3;
                    reply.put((byte) 1).putInt(PORT);
                    break;
                case 20: // GetPower -> StatePower
                case 116: // LightGetPower -> LightStatePower
                    replyType = type == 20 ? 22 : 118;
                    reply.putShort((short) power);
                    break;
                case 21: // SetPower -> StatePower
                    power = in.getShort() & 0xFFFF;
                    replyType = (flags & 1) != 0 ? 22 : 0;
                    reply.putShort((short) power);
                    break;
                case 117: // LightSetPower (level, duration) -> LightStatePower
                    power = in.getShort() & 0xFFFF;
                    replyType = (flags & 1) != 0 ? 118 : 0;
                    reply.putShort((short) power);
                    break;
                case 102: // LightSetColor (reserved, HSBK, duration) -> LightState
                    in.get();
                    for (int i = 0; i < 4; i++) color[i] = in.getShort() & 0xFFFF;
                    duration = in.getInt();
                    replyType = (flags & 1) != 0 ? 107 : 0;
                    putLightState(reply);
                    break;
                case 101: // LightGet -> LightState
                    replyType = 107;
                    putLightState(reply);
                    break;
                case 23: // GetLabel -> StateLabel
                    replyType = 25;
                    reply.put(label);
                    break;
                case 32: // GetVersion -> StateVersion: vendor 1, product 1, version 0
                    replyType = 33;
                    reply.putInt(1).putInt(1).putInt(0);
                    break;
                case 51: // GetGroup -> StateGroup: no group set (zero id, empty label, updated_at 0)
                    replyType = 53;
                    reply.put(new byte[16 + 32 + 8]);
                    break;
                default:
                    replyType = 0;
            }
            if ((flags & 2) != 0) send(from, in, 45, ByteBuffer.allocate(0));
            if (replyType != 0) send(from, in, replyType, reply);
        }

        private void putLightState(ByteBuffer reply) {
            for (int c : color) reply.putShort((short) c);
            reply.putShort((short) 0).putShort((short) power).put(label).putLong(0);
        }

        /** Reply header: the request's source and sequence, this bulb's MAC as target, addressable. */
        private void send(SocketAddress to, ByteBuffer request, int type, ByteBuffer payload) throws IOException {
            ByteBuffer out = ByteBuffer.allocate(36 + payload.position()).order(ByteOrder.LITTLE_ENDIAN);
            out.putShort((short) out.capacity()).putShort((short) (1024 | 0x1000)).putInt(request.getInt(4)).putLong(mac)
                    .put(new byte[6]).put((byte) 0).put(request.get(23)).putLong(0).putShort((short) type).putShort((short) 0)
                    .put(payload.array(), 0, payload.position());
            socket.send(new DatagramPacket(out.array(), out.capacity(), to));
        }
    }
}
