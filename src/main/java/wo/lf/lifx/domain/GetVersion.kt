/*
 * Empty request payload with type code 32 and size 0; the companion builds one from a buffer for a
 * parser, and all instances compare equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets the hardware version.
class GetVersion : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return GetVersion(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is GetVersion -> {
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

    private val _type: Int = 32

    constructor() {
        _size = 0

    }

    /**
     * Reads no bytes, so the buffer position does not move.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Nothing is written; returning the same buffer lets callers chain writes.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "GetVersion : "
    }


}
