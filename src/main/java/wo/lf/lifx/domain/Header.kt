/*
 * Reads and writes the fixed frame header. addToByteBuffer writes the fields in the same order
 * that the ByteBuffer constructor reads them, so a header written to a little-endian buffer and
 * read back is equal to the one written. Protocol bits and flags share packed fields. Reserved
 * areas are written as zeros and skipped on read.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

/**
 * The 36 bytes in front of every payload, little-endian: size u16; protocol 1024 in bits 0-11 with
 * addressable (bit 12) and tagged (bit 13) u16; source u32; target u64 (the MAC in the low 6
 * bytes, 0 when tagged); 6 reserved; flags u8 (bit 0 res_required, bit 1 ack_required); sequence
 * u8; 8 reserved; type u16; 2 reserved.
 */
class Header : LifxMessageSerializable {
    private val _size: Int = 36
    override fun get_size(): Int {
        return _size
    }

    /**
     * Header plus payload, in bytes.
     */
    var size: Int
    var tagged: Boolean
    var addressable: Boolean
    var source: Int
    var target: Long
    var ackRequired: Boolean
    var resRequired: Boolean
    var sequence: Byte
    var type: Int

    constructor(
        size: Int, tagged: Boolean, addressable: Boolean = true, source: Int, target: Long,
        ackRequired: Boolean, resRequired: Boolean, sequence: Byte, type: Int
    ) {
        this.size = size
        this.tagged = tagged
        this.addressable = addressable
        this.source = source
        this.target = target
        this.ackRequired = ackRequired
        this.resRequired = resRequired
        this.sequence = sequence
        this.type = type
    }

    /**
     * Consumes exactly 36 bytes; the buffer must be little-endian.
     */
    constructor(buffer: ByteBuffer) {
        // Masked with 0xFFFF so that sizes above 32767 stay positive; a raw short of -1 reads as
        // 65535.
        this.size = buffer.short.toInt() and 0xFFFF
        // The low 12 protocol bits are read but not kept, and writing always puts 1024 back.
        val protocol = buffer.short.toInt()
        this.addressable = (protocol and 0x1000) != 0
        this.tagged = (protocol and 0x2000) != 0
        this.source = buffer.int
        this.target = buffer.long
        // Skips the 6 reserved bytes after target.
        buffer.position(buffer.position() + 6)
        val flags = buffer.get().toInt()
        // A flags byte of 0x03 sets both resRequired and ackRequired; 0x02 sets ackRequired alone.
        this.resRequired = (flags and 1) != 0
        this.ackRequired = (flags and 2) != 0
        this.sequence = buffer.get()
        buffer.position(buffer.position() + 8)
        // Masked like size, so type is always read as 0 to 65535; 501 reads back as 501.
        this.type = buffer.short.toInt() and 0xFFFF
        buffer.position(buffer.position() + 2)
    }

    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putShort(size.toShort())
        // Example: addressable and not tagged gives 1024 | 0x1000 = 0x1400.
        buffer.putShort((1024 or (if (addressable) 0x1000 else 0) or (if (tagged) 0x2000 else 0)).toShort())
        buffer.putInt(source)
        buffer.putLong(target)
        buffer.put(ByteArray(6))
        buffer.put(((if (resRequired) 1 else 0) or (if (ackRequired) 2 else 0)).toByte())
        buffer.put(sequence)
        // One zero long fills all 8 reserved bytes.
        buffer.putLong(0)
        buffer.putShort(type.toShort())
        buffer.putShort(0)
        return buffer
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Header -> {
                // All nine fields take part in equality, and the constant 36-byte size is left
                // out.
                size == other.size && tagged == other.tagged && addressable == other.addressable &&
                        source == other.source && target == other.target && ackRequired == other.ackRequired &&
                        resRequired == other.resRequired && sequence == other.sequence && type == other.type
            }
            else -> {
                false
            }
        }
    }

    override fun toString(): String {
        return "Header : size:${size}, tagged:${tagged}, addressable:${addressable}, source:${source}, " +
                "target:${target}, ackRequired:${ackRequired}, resRequired:${resRequired}, sequence:${sequence}, type:${type}, "
    }
}
