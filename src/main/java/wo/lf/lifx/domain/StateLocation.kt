/*
 * Decodes and encodes a payload made of a 16-byte location, a 32-byte label and a 64-bit
 * timestamp, in that fixed order. The buffer constructor consumes the fields in the same sequence
 * that addToByteBuffer writes them, so the two round-trip to an instance equal under equals.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer
import wo.lf.lifx.api.getString

class StateLocation(
    var location: Array<Byte>,
    var label: ByteArray,
    var updated_at: Long
) : LifxMessagePayload {
    
    /**
     * 16 + 32 + 8 = 56 bytes.
     */
    private val _size: Int = 56
    private val _type: Int = 50
    
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }
    
    
    constructor(buffer: ByteBuffer) : this(
        Array(16) { buffer.get() },
        buffer.getString(32),
        buffer.getLong()
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        // Every element of location is written, so the output matches _size only when the array
        // holds 16 bytes, as the buffer constructor builds it.
        for (b in location) {
            buffer.put(b) // location
        }
        repeat(32) { index ->
            buffer.put(label[index]) // label
        }
        buffer.putLong(updated_at) // updated_at
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateLocation) {
            if (location.contentEquals(other.location))
                if (label.contentEquals(other.label))
                    if (updated_at == other.updated_at)
                        return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateLocation : location:${location.contentToString()}, label:${label.contentToString()}, updated_at:${updated_at}, "
    }
    
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateLocation(buffer)
        }
    }
}
