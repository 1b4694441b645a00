/*
 * Bodiless request payload with type code 2 and size 0; the companion's parse builds one without
 * consuming bytes, and any GetService equals any other GetService.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Requests the device service. No payload is required.
class GetService : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return GetService(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is GetService -> {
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

    private val _type: Int = 2

    constructor() {
        _size = 0

    }

    /**
     * The buffer is ignored, leaving its position untouched for the caller.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Adds no bytes; the same buffer is returned so writes can be chained.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "GetService : "
    }


}
