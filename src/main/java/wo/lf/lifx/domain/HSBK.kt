/*
 * Four-short color value that reads from and writes to a ByteBuffer, always 8 bytes. The buffer
 * constructor and addToByteBuffer use the same field order, so a written value reads back equal;
 * byte order follows the buffer's own setting.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class HSBK : LifxMessageSerializable {
    private val _size: Int = 8
    override fun get_size(): Int {
        return _size
    }

    /**
     * Shorts are signed, so a wire value above 32767 shows as negative, e.g. 65535 reads as -1.
     */
    var hue: Short
    var saturation: Short
    var brightness: Short
    var kelvin: Short
    /**
     * Needs 8 remaining bytes; each read advances the position by 2.
     */
    constructor(buffer: ByteBuffer) {
        this.hue = buffer.short
        this.saturation = buffer.short
        this.brightness = buffer.short
        this.kelvin = buffer.short
    }

    constructor(hue: Short, saturation: Short, brightness: Short, kelvin: Short) {
        this.hue = hue
        this.saturation = saturation
        this.brightness = brightness
        this.kelvin = kelvin
    }


    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.putShort(hue)
        buffer.putShort(saturation)
        buffer.putShort(brightness)
        buffer.putShort(kelvin)
        return buffer
    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is HSBK -> {
                this.hue == other.hue && this.saturation == other.saturation && this.brightness == other.brightness && this.kelvin == other.kelvin
            }
            else -> {
                false
            }
        }
    }

    override fun toString(): String {
        return "HSBK : hue:${this.hue}, saturation:${this.saturation}, brightness:${this.brightness}, kelvin:${this.kelvin}, "
    }
}
