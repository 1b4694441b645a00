/*
 * Wifi info reply body. The buffer constructor reads 14 bytes in the same order that
 * addToByteBuffer writes them. The companion's parse is the entry that payloadFactories uses for
 * type 17.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

// Wifi signal (mW) and bytes sent and received.
class StateWifiInfo(
    var signal: Float,
    var tx: Int,
    var rx: Int,
    var reserved: Short
) : LifxMessagePayload {

    /**
     * 4-byte float + two 4-byte ints + 2-byte short = 14.
     */
    private val _size: Int = 4 + 4 + 4 + 2
    private val _type: Int = 17

    override fun get_size(): Int {
        return _size
    }

    override fun get_type(): Int {
        return _type
    }

    /**
     * Arguments evaluate left to right, which fixes the read order: signal, tx, rx, reserved.
     */
    constructor(buffer: ByteBuffer) : this(
        buffer.getFloat(), buffer.getInt(), buffer.getInt(), buffer.getShort()
    )

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putFloat(signal) // signal
        buffer.putInt(tx) // tx
        buffer.putInt(rx) // rx
        buffer.putShort(reserved) // reserved
        return buffer
    }

    override fun equals(other: Any?): Boolean {
        if (other is StateWifiInfo) {
            // Float == compares values, so a NaN signal never equals anything, not even itself,
            // and -0.0 equals 0.0.
            if (signal == other.signal)
                if (tx == other.tx)
                    if (rx == other.rx)
                        if (reserved == other.reserved)
                            return true
            return false
        }
        return false
    }

    override fun toString(): String {
        return "StateWifiInfo : signal:${signal}, tx:${tx}, rx:${rx}, reserved:${reserved}, "
    }

    /**
     * The companion is what payloadFactories maps type 17 to, so parsing does not need an
     * instance.
     */
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateWifiInfo(buffer)
        }
    }
}
