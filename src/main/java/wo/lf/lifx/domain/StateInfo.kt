/*
 * Carries three 64-bit values as a message payload. The buffer constructor reads them in
 * declaration order, and addToByteBuffer writes them back in that same order, so encoding and then
 * decoding gives an instance that equals the original. The companion's parse lets a caller decode
 * without first having an instance.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class StateInfo(
    var time: Long,
    var uptime: Long,
    var downtime: Long
) : LifxMessagePayload {
    
    /**
     * Three 8-byte longs: 3 × 8 = 24.
     */
    private val _size: Int = 24
    private val _type: Int = 35
    
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }
    
    
    /**
     * Arguments are evaluated left to right, and each getLong advances the buffer position by
     * eight bytes, so the argument order decides which field gets which value.
     */
    constructor(buffer: ByteBuffer) : this(
        buffer.getLong(),
        buffer.getLong(),
        buffer.getLong()
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putLong(time) // time
        buffer.putLong(uptime) // uptime
        buffer.putLong(downtime) // downtime
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateInfo) {
            if (time == other.time)
                if (uptime == other.uptime)
                    if (downtime == other.downtime)
                        return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateInfo : time:${time}, uptime:${uptime}, downtime:${downtime}, "
    }
    
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateInfo(buffer)
        }
    }
}
