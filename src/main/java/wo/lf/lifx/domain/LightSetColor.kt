/*
 * Payload carrying a reserved byte, an HSBK color and an Int duration, 13 bytes in all, with type
 * code 102. The buffer constructor and addToByteBuffer walk the fields in the same order,
 * delegating the color's 8 bytes to HSBK, so a written payload parses back equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Sets the current light color.
class LightSetColor : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return LightSetColor(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is LightSetColor -> {
                // Color compares by value through HSBK.equals.
                this.reserved == other.reserved && this.color == other.color && this.duration == other.duration
            }
            else -> {
                false
            }
        }
    }



    /**
     * 1 reserved byte + 8 HSBK bytes + 4 duration bytes = 13.
     */
    private val _size: Int = 13
    override fun get_size(): Int {
        return _size
    }

    private val _type: Int = 102

    var reserved: Byte
        
    var color: HSBK
    
    var duration: Int

    constructor(reserved: Byte, color: HSBK, duration: Int) {

        this.reserved = reserved
        this.color = color
        this.duration = duration
    }

    /**
     * Needs 13 remaining bytes; with fewer, ByteBuffer throws BufferUnderflowException.
     */
    constructor(buffer: ByteBuffer) {
        this.reserved = buffer.get()
        this.color = HSBK(buffer)
        this.duration = buffer.getInt()
    }

    override fun get_type(): Int {
        return _type
    }

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.put(reserved)
        color.addToByteBuffer(buffer)
        buffer.putInt(duration)
        return buffer
    }

    override fun toString(): String {
        return "LightSetColor : reserved:${this.reserved}, color:${this.color}, duration:${this.duration}, "
    }


}
