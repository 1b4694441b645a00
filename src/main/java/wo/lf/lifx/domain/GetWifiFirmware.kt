/*
 * Request payload with no body, type code 18 and size 0; its companion builds one from a buffer
 * without reading, and any two instances are equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets firmware version of Wi-Fi subsystem.
class GetWifiFirmware : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return GetWifiFirmware(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is GetWifiFirmware -> {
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

    private val _type: Int = 18

    constructor() {
        _size = 0

    }

    /**
     * Consumes nothing from the buffer, so its position is left as it was.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Writes zero bytes and returns the buffer unchanged for chaining.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "GetWifiFirmware : "
    }


}
