/*
 * Checks the LIFX wire format in little-endian order. A Header written into a 36-byte buffer must
 * give the expected bytes, read back as an equal Header and leave the position at 36. Each payload
 * wrapped in a LifxMessage must come back equal through LifxMessageParserImpl, which must read
 * exactly the size the header declares.
 */
package wo.lf.lifx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import wo.lf.lifx.api.LifxMessage;
import wo.lf.lifx.api.LifxMessageParserImpl;
import wo.lf.lifx.domain.HSBK;
import wo.lf.lifx.domain.Header;
import wo.lf.lifx.domain.LifxMessagePayload;
import wo.lf.lifx.domain.LightSetColor;
import wo.lf.lifx.domain.LightState;

/** Wire format: the 36-byte header and payloads through the parser. */
public class LifxProtocolTest {

    @Test
    public void headerRoundTrip() {
        Header header = new Header(49, false, true, 0x12345678, 0x0000030201d573d0L, true, false, (byte) 200, 102);
        ByteBuffer buffer = header.addToByteBuffer(ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN));
        // Bytes 0-15 hold size 49 as a little-endian short, then the flag word 0x1400 written low
        // byte first, source 0x12345678 as 78 56 34 12, and the target's eight bytes low first.
        assertArrayEquals(new byte[] {49, 0, 0x00, 0x14, 0x78, 0x56, 0x34, 0x12, (byte) 0xd0, 0x73, (byte) 0xd5, 1, 2, 3, 0, 0},
                Arrays.copyOf(buffer.array(), 16));
        // Byte 22 holds the two flags passed after the target: true, false give 2 here, and false,
        // true give 1 in the tagged header below.
        assertEquals(2, buffer.get(22));
        assertEquals((byte) 200, buffer.get(23));
        assertEquals(102, buffer.getShort(32));
        // flip sets the limit to the 36 bytes written and rewinds, so the constructor reads from
        // offset 0.
        buffer.flip();
        assertEquals(header, new Header(buffer));
        assertEquals(36, buffer.position());

        Header tagged = new Header(36, true, false, 1, 0, false, true, (byte) 0, 2);
        buffer = tagged.addToByteBuffer(ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN));
        // Swapping the second and third arguments moves the flag word from 0x1400 to 0x2400.
        assertEquals(0x2400, buffer.getShort(2));
        assertEquals(1, buffer.get(22));
        buffer.flip();
        assertEquals(tagged, new Header(buffer));
    }

    @Test
    public void payloadsRoundTripThroughParser() {
        HSBK color = new HSBK((short) 21845, (short) -1, (short) 32768, (short) 3500);
        // The label is padded with zero bytes to 32 bytes.
        byte[] label = Arrays.copyOf("Kitchen".getBytes(StandardCharsets.UTF_8), 32);
        for (LifxMessagePayload payload : Arrays.asList(new LightSetColor((byte) 0, color, 1500),
                new LightState(color, (short) 0, (short) -1, label, 0L))) {
            // The declared size is the 36 header bytes plus the payload size.
            Header header = new Header(36 + payload.get_size(), false, true, 7, 0x0000030201d573d0L, true, true, (byte) 9, payload.get_type());
            LifxMessage<LifxMessagePayload> sent = new LifxMessage<>(header, payload);
            ByteBuffer buffer = sent.toByteBuffer();
            assertEquals(header.getSize(), buffer.position());
            buffer.flip();
            assertEquals(sent, new LifxMessageParserImpl().parse(buffer, buffer.limit(), payload.get_type()));
            // The parser leaves the position at the end of the declared size.
            assertEquals(header.getSize(), buffer.position());
        }
    }
}
