/*
 * Request payload with no body, type code 101 and size 0; the companion builds one from a buffer
 * without reading it, and all instances compare equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets the current light state.
class LightGet : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return LightGet(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is LightGet -> {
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

    private val _type: Int = 101

    constructor() {
        _size = 0

    }

    /**
     * Reads nothing, so the buffer position is unchanged.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Writes no bytes and returns the same buffer so calls can chain.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "LightGet : "
    }


}
