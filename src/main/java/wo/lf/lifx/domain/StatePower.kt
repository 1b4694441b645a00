/*
 * Wraps a single 16-bit level as a message payload, read from and written to a ByteBuffer as one
 * short at its current position.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class StatePower(
    var level: Short
) : LifxMessagePayload {
    
    /**
     * One short is 2 bytes.
     */
    private val _size: Int = 2
    private val _type: Int = 22
    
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
        buffer.putShort(level) // level
        return buffer
    }
    
    /**
     * Equality depends only on level; any other type, including null, gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (other is StatePower) {
            if (level == other.level)
                return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StatePower : level:${level}, "
    }
    
    /**
     * parse exposes the buffer constructor through the companion, so decoding needs no instance.
     */
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StatePower(buffer)
        }
    }
}
