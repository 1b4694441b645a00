/*
 * Carries three 32-bit integers as a message payload. They are read and written in the same
 * vendor, product, version order, so encoding and then decoding gives an instance equal under
 * equals.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class StateVersion(
    var vendor: Int,
    var product: Int,
    var version: Int
) : LifxMessagePayload {
    
    /**
     * Three 4-byte ints: 3 × 4 = 12.
     */
    private val _size: Int = 12
    private val _type: Int = 33

    override fun get_size(): Int {
        return _size
    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Each buffer.int advances the position by four, so the argument order decides which field
     * gets which value.
     */
    constructor(buffer: ByteBuffer) : this(
        buffer.int,
        buffer.int,
        buffer.int
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putInt(vendor) // vendor
        buffer.putInt(product) // product
        buffer.putInt(version) // version
        return buffer
    }
    
    /**
     * All three fields must match; a mismatch at any step falls through to false.
     */
    override fun equals(other: Any?): Boolean {
        if (other is StateVersion) {
            if (vendor == other.vendor)
                if (product == other.product)
                    if (version == other.version)
                        return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateVersion : vendor:${vendor}, product:${product}, version:${version}, "
    }
    
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateVersion(buffer)
        }
    }
}
