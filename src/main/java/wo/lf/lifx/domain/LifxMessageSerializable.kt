/*
 * Contract for writing a value into a buffer and reporting its byte size.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

interface LifxMessageSerializable {
    fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer
    fun get_size(): Int
}
