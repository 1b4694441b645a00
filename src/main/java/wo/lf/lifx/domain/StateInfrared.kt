/*
 * Wraps one 16-bit brightness value as a message payload, read from and written to the buffer at
 * its current position and in its byte order.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class StateInfrared(
    var brightness: Short
) : LifxMessagePayload {
    
    /**
     * The size is the 2 bytes of the single short.
     */
    private val _size: Int = 2
    private val _type: Int = 121
    
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }
    
    
    constructor(buffer: ByteBuffer) : this(
        buffer.short
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putShort(brightness) // brightness
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateInfrared) {
            if (brightness == other.brightness)
                return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateInfrared : brightness:${brightness}, "
    }
    
    /**
     * parse lets a decoder build the payload from the class alone by delegating to the buffer
     * constructor.
     */
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateInfrared(buffer)
        }
    }
}
