/*
 * A two-byte power request. The buffer constructor reads one short and addToByteBuffer writes it
 * back, so level survives a parse and serialize round trip. In a full message, size becomes 36 + 2
 * = 38.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Sets the device power level: 0 is off, 65535 (-1 as a Short) is on.
class SetPower(
    var level: Short
) : LifxMessagePayload {

    /**
     * One 2-byte short.
     */
    private val _size: Int = 2
    /**
     * 21 matches MessageType.SetPower and its key in payloadFactories.
     */
    private val _type: Int = 21

    override fun get_size(): Int {
        return _size
    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Reads in the buffer's own byte order, which must be little-endian to match the header.
     */
    constructor(buffer: ByteBuffer) : this(
        buffer.short
    )

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putShort(level) // level
        return buffer
    }

    override fun equals(other: Any?): Boolean {
        if (other is SetPower) {
            // Equality rests on level alone.
            if (level == other.level)
                return true
            return false
        }
        return false
    }

    override fun toString(): String {
        return "SetPower : level:${level}, "
    }

    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return SetPower(buffer)
        }
    }
}
