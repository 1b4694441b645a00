/*
 * Carries a device's power level, message type 118, as a single short that the buffer constructor
 * reads and addToByteBuffer writes at the buffer's current position, matching the declared size of
 * 2 bytes.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

/**
 * Current power level of device
 */
class LightStatePower(
    var level: Short
) : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload =
            LightStatePower(buffer)
    }

    private val _type: Int = 118; override fun get_type() = _type
    private val _size: Int = 2; override fun get_size() = _size

    constructor(buffer: ByteBuffer) : this(
        level = buffer.short
    )

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putShort(this.level)
        return buffer
    }

    /**
     * Only another LightStatePower with an equal level matches; null or any other type gives
     * false.
     */
    override fun equals(other: Any?): Boolean =
        when (other) {
            is LightStatePower -> {
                level == other.level
            }
            else -> false
        }

    override fun toString(): String =
        "LightStatePower : " +
                "level:$level, "
}//End of LightStatePower
