/*
 * Pairs a header with a payload and serialises both into one little-endian buffer.
 */
package wo.lf.lifx.api

import java.nio.ByteBuffer
import java.nio.ByteOrder
import wo.lf.lifx.domain.Header
import wo.lf.lifx.domain.LifxMessagePayload

data class LifxMessage<out T: LifxMessagePayload>(
	val header: Header,
	val payload: T
) {
	fun toByteBuffer(): ByteBuffer {
		// Sized exactly for header plus payload; the header is written first.
		val buffer = ByteBuffer.allocate(header._size + payload._size)
		buffer.order(ByteOrder.LITTLE_ENDIAN)
		header.addToByteBuffer(buffer)
		payload.addToByteBuffer(buffer)
		return buffer
	}
}
