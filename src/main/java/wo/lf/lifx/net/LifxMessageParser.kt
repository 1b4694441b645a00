/*
 * Converts raw frame bytes of a given size and type into messages, and messages back into bytes.
 */
package wo.lf.lifx.net

import java.nio.ByteBuffer

interface LifxMessageParser<out T> {
    fun parse(buffer: ByteBuffer, size: Int, type: Int): T?

    fun serialise(message: @UnsafeVariance T): ByteBuffer
}
