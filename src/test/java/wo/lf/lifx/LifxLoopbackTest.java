package wo.lf.lifx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

import wo.lf.lifx.api.DefaultLightFactory;
import wo.lf.lifx.api.DeviceGetLabelCommand;
import wo.lf.lifx.api.DeviceGetPowerCommand;
import wo.lf.lifx.api.DeviceSetPowerCommand;
import wo.lf.lifx.api.ILightsChangeDispatcher;
import wo.lf.lifx.api.Light;
import wo.lf.lifx.api.LightProperty;
import wo.lf.lifx.api.LightSource;
import wo.lf.lifx.domain.HSBK;
import wo.lf.lifx.domain.LightSetColor;
import wo.lf.lifx.domain.LightState;
import wo.lf.lifx.domain.PowerState;
import wo.lf.lifx.net.LifxMessageParser;
import wo.lf.lifx.net.SourcedLifxMessage;
import wo.lf.lifx.net.TargetedLifxMessage;
import wo.lf.lifx.net.Transport;
import wo.lf.lifx.net.TransportFactory;
import wo.lf.lifx.net.UdpTransport;
import wo.lf.lifx.standin.LifxBulbStandIn;

/** Discovery, acknowledgements and replies against the bulb stand-in, on loopback only. */
public class LifxLoopbackTest {
    private static final long MAC = 0x0000030201d573d0L;

    private final LifxBulbStandIn lifx = new LifxBulbStandIn(30);
    /**
     * The bulb answers discovery with this id and label, which the tests compare against
     * light.getId() and the label change.
     */
    private final LifxBulbStandIn.Bulb bulb = lifx.addBulb(MAC, "Kitchen");
    private LightSource source;

    @After
    public void tearDown() {
        // source stays null if a test fails before constructing it, so only an existing one is
        // stopped.
        if (source != null) source.stop();
        lifx.stop();
    }

    @Test
    public void findsAndDrivesTheBulb() throws Exception {
        lifx.start();
        BlockingQueue<Light> added = new LinkedBlockingQueue<>();
        BlockingQueue<Object> labels = new LinkedBlockingQueue<>();
        source = new LightSource(InetAddress.getByName("127.0.0.1"), 0, new ILightsChangeDispatcher() {
            @Override
            public void onLightAdded(Light light) {
                added.add(light);
            }

            @Override
            public void onLightChange(Light light, LightProperty property, Object oldValue, Object newValue) {
                if (property == LightProperty.Label) labels.add(newValue);
            }
        }, DefaultLightFactory.INSTANCE, UdpTransport.Companion, Schedulers.io(), 5000L);
        source.start();

        // Blocks up to 10 s; a null result means no bulb was reported and fails with the message
        // below.
        Light light = added.poll(10, TimeUnit.SECONDS);
        assertNotNull("stand-in not discovered", light);
        assertEquals(MAC, light.getId());
        assertEquals("Kitchen", labels.poll(5, TimeUnit.SECONDS));

        // ack only: the bulb has the colour once the acknowledgement is in
        HSBK color = new HSBK((short) 43690, (short) -1, (short) 32768, (short) 2700);
        // blockingGet returns once the acknowledgement arrives, so the bulb's recorded values can
        // be asserted right after.
        light.<LightState>send(new LightSetColor((byte) 0, color, 250), true, false, null).blockingGet();
        // (short) -1 is sent as the 16-bit pattern 0xFFFF, which the bulb reads unsigned as 65535;
        // the other fields arrive unchanged.
        assertArrayEquals(new int[] {43690, 65535, 32768, 2700}, bulb.getColor());
        assertEquals(250, bulb.getDuration());

        DeviceSetPowerCommand.INSTANCE.create(light, true, true, false).blockingGet();
        // Full power is recorded as 65535, and the Light reports ON once acknowledged.
        assertEquals(65535, bulb.getPower());
        assertEquals(PowerState.ON, light.getPower());

        // ack + response, both command styles
        assertEquals(-1, DeviceGetPowerCommand.INSTANCE.create(light, true, true).blockingGet().getLevel());
        // The label comes back as bytes; trim drops trailing NUL or space bytes before comparing
        // with "Kitchen".
        assertEquals("Kitchen", new String(DeviceGetLabelCommand.INSTANCE.create(light, true, true).blockingGet().getLabel(), "UTF-8").trim());
    }

    // one receive error on the socket does not end the message stream: the bulb is still found afterwards
    @Test
    public void findsTheBulbAfterOneReceiveError() throws Exception {
        lifx.start();
        // Shared by every transport the factory creates: getAndSet returns false only on the first
        // message, so exactly one receive fails.
        AtomicBoolean failed = new AtomicBoolean();
        TransportFactory failingOnce = new TransportFactory() {
            @Override
            public <T> Transport<T> create(int port, LifxMessageParser<? extends T> parser) {
                // Wraps a real UDP transport; sending passes through unchanged and only the
                // incoming stream is altered.
                Transport<T> udp = UdpTransport.Companion.create(port, parser);
                return new Transport<T>() {
                    @Override
                    public Flowable<SourcedLifxMessage<T>> getMessages() {
                        return udp.getMessages().map(m -> {
                            // Throwing inside map ends that Flowable with an error, which
                            // LightSource must survive to find the bulb later.
                            if (!failed.getAndSet(true)) throw new IOException("receive failed");
                            return m;
                        });
                    }

                    @Override
                    public boolean send(TargetedLifxMessage<? extends T> message) {
                        return udp.send(message);
                    }
                };
            }
        };
        BlockingQueue<Light> added = new LinkedBlockingQueue<>();
        source = new LightSource(InetAddress.getByName("127.0.0.1"), 0, new ILightsChangeDispatcher() {
            @Override
            public void onLightAdded(Light light) {
                added.add(light);
            }

            @Override
            public void onLightChange(Light light, LightProperty property, Object oldValue, Object newValue) {
            }
        }, DefaultLightFactory.INSTANCE, failingOnce, Schedulers.io(), 300L);
        source.start();

        Light light = added.poll(6, TimeUnit.SECONDS);
        // Confirms the error path actually ran, so a found bulb shows recovery and not a stream
        // that never failed.
        assertTrue("the first reply failed", failed.get());
        assertNotNull("bulb not found after the receive error", light);
        assertEquals(MAC, light.getId());
    }
}
