/*
 * Holds a fixed 32-byte label as raw bytes for a message payload. It is built from a ByteBuffer
 * through getString and written back one byte at a time.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer
import wo.lf.lifx.api.getString

class StateLabel(
    var label: ByteArray
) : LifxMessagePayload {
    
    private val _size: Int = 32
    private val _type: Int = 25
    
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }
    
    
    constructor(buffer: ByteBuffer) : this(
        buffer.getString(32)
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        // Exactly 32 bytes are written whatever the array length, so a label shorter than 32 bytes
        // throws IndexOutOfBoundsException, and bytes past index 31 are left out.
        repeat(32) { index ->
            buffer.put(label[index]) // label
        }
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateLabel) {
            // contentEquals compares the bytes themselves, whereas == on arrays would compare
            // references.
            if (label.contentEquals(other.label))
                return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateLabel : label:${label.contentToString()}, "
    }
    
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateLabel(buffer)
        }
    }
}
