/*
 * Reads and writes a light's state payload, message type 107, as color, a reserved short, power, a
 * 32-byte label and a reserved long. The buffer constructor and addToByteBuffer must keep this
 * field order in step.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer
import wo.lf.lifx.api.getString

/**
 * Represents the state of a light: color, power and label
 */
class LightState(
    var color: HSBK,
    var reserved: Short,
    var power: Short,
    // fixed_size is 32
    var label: ByteArray,
    var reserved1: Long
) : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload =
            LightState(buffer)
    }

    private val _type: Int = 107; override fun get_type() = _type
    /**
     * Two shorts, the 32-byte label and the long take 44 of these 52 bytes; color takes the rest.
     */
    private val _size: Int = 52; override fun get_size() = _size

    constructor(buffer: ByteBuffer) : this(
        color = HSBK(buffer),
        reserved = buffer.short,
        power = buffer.short,
        label = buffer.getString(32),
        reserved1 = buffer.long
    )

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        this.color.addToByteBuffer(buffer)
        buffer.putShort(this.reserved)
        buffer.putShort(this.power)
        // Always writes 32 label bytes: extra bytes are dropped, and a label shorter than 32 makes
        // the index throw.
        for (i in 0 until 32) {
            buffer.put(this.label[i])
        }
        buffer.putLong(this.reserved1)
        return buffer
    }

    /**
     * Label is compared by contents, as == on a ByteArray would match only the same instance.
     */
    override fun equals(other: Any?): Boolean =
        when (other) {
            is LightState -> {
                color == other.color &&
                        reserved == other.reserved &&
                        power == other.power &&
                        label.contentEquals(other.label) &&
                        reserved1 == other.reserved1
            }
            else -> false
        }

    override fun toString(): String =
        "LightState : " +
                "color:$color, " +
                "reserved:$reserved, " +
                "power:$power, " +
                "label:${label.contentToString()}, " +
                "reserved1:$reserved1, "
}//End of LightState
