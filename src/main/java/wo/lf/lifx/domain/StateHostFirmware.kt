/*
 * Carries the host firmware state reply (message type 15) as build, reserved and version, which
 * are read from and written to a ByteBuffer in that order as 20 bytes. The companion parse hands
 * the buffer to the reading constructor, and addToByteBuffer writes the fields back the same way.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Host MCU firmware build time and version (major << 16 | minor).
class StateHostFirmware(
    var build: Long,
    var reserved: Long,
    var version: Int
) : LifxMessagePayload {
    
    /**
     * Two longs and an int make 20, matching what the constructor reads.
     */
    private val _size: Int = 8 + 8 + 4
    private val _type: Int = 15
    
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }
    
    constructor(buffer: ByteBuffer) : this(
        buffer.getLong(), buffer.getLong(), buffer.getInt()
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putLong(build) // build
        buffer.putLong(reserved) // reserved
        buffer.putInt(version) // version
        return buffer
    }

    override fun equals(other: Any?): Boolean {
        if (other is StateHostFirmware) {
            // If any field differs, the nested ifs fall through to return false.
            if(build == other.build)
            if(reserved == other.reserved)
            if(version == other.version)
            return true
            return false
        }
        return false
    }

    override fun toString():String{
        return "StateHostFirmware : build:${build}, reserved:${reserved}, version:${version}, "
    }
    
    companion object : LifxMessageDeserialzable {
        /**
         * Reads from the buffer's current position, which must be the payload start.
         */
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateHostFirmware(buffer)
        }
    }
}
