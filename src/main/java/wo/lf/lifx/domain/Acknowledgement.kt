package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Sent by the device for a message that had ack_required set. No payload.
class Acknowledgement : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return Acknowledgement(buffer)
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is Acknowledgement
    }

    private val _size: Int = 0
    override fun get_size(): Int {
        return _size
    }

    private val _type: Int = 45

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
        return "Acknowledgement : "
    }
}
