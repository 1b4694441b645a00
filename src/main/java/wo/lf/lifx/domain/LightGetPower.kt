/*
 * Bodiless request payload with type code 116 and size 0; its companion's parse builds one without
 * consuming bytes, and any two instances are equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets the current power state.
class LightGetPower : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return LightGetPower(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is LightGetPower -> {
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

    private val _type: Int = 116

    constructor() {
        _size = 0

    }

    /**
     * The buffer is not read, leaving its position where it was.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Adds nothing; returning the same buffer lets callers chain writes.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "LightGetPower : "
    }


}
