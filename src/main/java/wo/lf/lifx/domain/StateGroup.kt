package wo.lf.lifx.domain

import java.nio.ByteBuffer
import wo.lf.lifx.api.getString
import wo.lf.lifx.api.toLabel

// The group the device is in: group id, group name and when it was last set.
class StateGroup(
    var group: Array<Byte>,
    var label: ByteArray,
    var updated_at: Long
) : LifxMessagePayload {
    
    /**
     * 16-byte group + 32-byte label + 8-byte long = 56.
     */
    private val _size: Int = 56
    private val _type: Int = 53
    
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }

    /**
     * The label up to its first NUL byte.
     */
    val name: String
        get() = label.toLabel()
    
    
    /**
     * Arguments are evaluated left to right, so the 16 group bytes are read before the label
     * and the timestamp.
     */
    constructor(buffer: ByteBuffer) : this(
        Array(16) { buffer.get() },
        buffer.getString(32),
        buffer.getLong()
    )
    
    /**
     * Writes every group byte, so only a 16-byte array keeps the label and updated_at at the
     * offsets _size assumes.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        for (b in group) {
            buffer.put(b) // group
        }
        // Writes exactly 32 label bytes. A shorter label throws.
        repeat(32) { index ->
            buffer.put(label[index]) // label
        }
        buffer.putLong(updated_at) // updated_at
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateGroup) {
            if (group.contentEquals(other.group))
                if (label.contentEquals(other.label))
                    if (updated_at == other.updated_at)
                        return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateGroup : group:${group.contentToString()}, label:${name}, updated_at:${updated_at}, "
    }
    
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateGroup(buffer)
        }
    }
}
