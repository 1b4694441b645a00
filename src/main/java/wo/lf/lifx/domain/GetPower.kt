/*
 * Request payload with no body, reporting type code 20 and size 0; its companion lets a parser
 * build one from a buffer, and every two instances compare equal.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets device power level
class GetPower : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return GetPower(buffer)
        }

    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is GetPower -> {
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

    private val _type: Int = 20

    constructor() {
        _size = 0

    }

    /**
     * Reads nothing, so the buffer position stays where it was.
     */
    constructor(buffer: ByteBuffer) {
        _size = 0

    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Writes nothing and hands back the same buffer so calls can chain.
     */
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "GetPower : "
    }


}
