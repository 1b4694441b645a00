/*
 * Encodes and decodes a request, message type 501, that colors the zones from start_index to
 * end_index with one HSBK color over a duration, plus an apply byte. The buffer constructor and
 * addToByteBuffer handle the same five fields in the same order, so changing one needs the same
 * change in the other.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

/**
 * Sets the color of a zone or multiple zones within a single message
 */
class SetColorZones(
    var start_index: Byte,
    var end_index: Byte,
    var color: HSBK,
    var duration: Int,
    var apply: ApplicationRequest
) : LifxMessagePayload {
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload =
            SetColorZones(buffer)
    }

    private val _type: Int = 501; override fun get_type() = _type
    /**
     * The two index bytes, the 4-byte duration and the apply byte make 7 of these 15 bytes; color
     * takes the rest.
     */
    private val _size: Int = 15; override fun get_size() = _size

    constructor(buffer: ByteBuffer) : this(
        start_index = buffer.get(),
        end_index = buffer.get(),
        color = HSBK(buffer),
        duration = buffer.int,
        apply = ApplicationRequest.fromValue(buffer.get())
    )

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.put(this.start_index)
        buffer.put(this.end_index)
        this.color.addToByteBuffer(buffer)
        buffer.putInt(this.duration)
        // Writes the enum's byte value, which the buffer constructor maps back through
        // ApplicationRequest.fromValue.
        buffer.put(this.apply.value)
        return buffer
    }

    override fun equals(other: Any?): Boolean =
        when (other) {
            is SetColorZones -> {
                start_index == other.start_index &&
                        end_index == other.end_index &&
                        color == other.color &&
                        duration == other.duration &&
                        apply == other.apply
            }
            else -> false
        }

    override fun toString(): String =
        "SetColorZones : " +
                "start_index:$start_index, " +
                "end_index:$end_index, " +
                "color:$color, " +
                "duration:$duration, " +
                "apply:$apply, "
}//End of SetColorZones
