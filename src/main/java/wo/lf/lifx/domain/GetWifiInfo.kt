/*
 * Empty request payload reporting type code 16 and size 0; the companion's parse creates one from
 * a buffer, and every GetWifiInfo equals every other.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets information about the Wi-Fi subsystem.
class GetWifiInfo : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return GetWifiInfo(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is GetWifiInfo -> {
                true
            }
            else -> {
                false
            }
        }
    }



    private var _size: Int = 0
    override fun get_size(): Int {
        return _size
    }

    private val _type: Int = 16

    constructor() {
        _size = 0

    }

    /**
     * The buffer is not read, so its position stays where the caller left it.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Adds nothing and returns the same buffer so writes can chain.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "GetWifiInfo : "
    }


}
