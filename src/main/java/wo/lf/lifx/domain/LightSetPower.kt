/*
 * Payload of a Short level and an Int duration, 6 bytes with type code 117. Reading and writing
 * use the same order, level then duration, so a written payload parses back equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Sets the light power level over the given duration.
class LightSetPower : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return LightSetPower(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is LightSetPower -> {
                this.level == other.level && this.duration == other.duration
            }
            else -> {
                false
            }
        }
    }



    /**
     * 2 bytes for the Short level + 4 for the Int duration = 6.
     */
    private val _size: Int = 6
    override fun get_size(): Int {
        return _size
    }

    private val _type: Int = 117

    /**
     * Signed Short: a wire level above 32767 appears negative, e.g. 65535 as -1.
     */
    var level: Short
    
    var duration: Int

    /**
     * Consumes 6 bytes from the buffer's current position.
     */
    constructor(buffer: ByteBuffer) {
        this.level = buffer.short
        this.duration = buffer.getInt()
    }

    constructor(level: Short, duration: Int) {

        this.level = level
        this.duration = duration
    }

    override fun get_type(): Int {
        return _type
    }

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putShort(level)
        buffer.putInt(duration)
        return buffer
    }

    override fun toString(): String {
        return "LightSetPower : level:${this.level}, duration:${this.duration}, "
    }


}
