/*
 * Represents a payload made of a count byte, an index byte and eight HSBK colours. Each colour is
 * decoded from and encoded to the shared buffer by HSBK itself, in array order.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class StateMultiZone(
    var count: Byte,
    var index: Byte,
    var color: Array<HSBK>
) : LifxMessagePayload {
    
    /**
     * Two single bytes plus eight colours, each HSBK counted as 8 bytes: 1 + 1 + 64 = 66.
     */
    private val _size: Int = 1 + 1 + (8 * 8)
    
    private val _type: Int = 506
    override fun get_size(): Int {
        return _size
    }
    
    override fun get_type(): Int {
        return _type
    }

    
    /**
     * Eight colours are always read, whatever the count byte holds. The Array initializer runs
     * from index 0 upward, so the colours land in buffer order.
     */
    constructor(buffer: ByteBuffer) : this(
        buffer.get(), // count
        buffer.get(), // index
        Array<HSBK>(8) { index -> HSBK(buffer) } // color

    )
    
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.put(count)
        buffer.put(index)
        // As many colours are written as the array holds, so an array of any length other than
        // eight makes the written length differ from _size.
        color.forEach { hsbk ->
            hsbk.addToByteBuffer(buffer)
        }
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateMultiZone) {
            if (count == other.count)
                if (index == other.index)
                    if (color.contentEquals(other.color))
                        return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateMultiZone : count:${count}, index:${index}, color:${color.contentToString()}, "
    }

    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateMultiZone(buffer)
        }
    }
}
