/*
 * Request with an empty body. parse ignores the buffer, addToByteBuffer writes nothing, and any
 * two instances are equal. A message carrying it is therefore just the 36-byte header.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Gets the device label. No payload.
class GetLabel : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return GetLabel(buffer)
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is GetLabel
    }

    private val _size: Int = 0
    override fun get_size(): Int {
        return _size
    }

    /**
     * 23 matches MessageType.GetLabel and the payloadFactories key that routes this type to parse.
     */
    private val _type: Int = 23

    constructor()

    /**
     * The payload is empty, so nothing is read.
     */
    constructor(@Suppress("UNUSED_PARAMETER") buffer: ByteBuffer)

    override fun get_type(): Int {
        return _type
    }

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        return buffer
    }

    override fun toString(): String {
        return "GetLabel : "
    }
}
