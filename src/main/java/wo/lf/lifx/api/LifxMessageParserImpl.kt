/*
 * Decodes a header from the buffer, then picks a payload parser by message type; serialising
 * delegates to LifxMessage.toByteBuffer.
 */
package wo.lf.lifx.api

import java.nio.ByteBuffer
import wo.lf.lifx.domain.Header
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.payloadFactories
import wo.lf.lifx.net.LifxMessageParser

class LifxMessageParserImpl : LifxMessageParser<LifxMessage<LifxMessagePayload>> {
	override fun parse(buffer: ByteBuffer, size: Int, type: Int): LifxMessage<LifxMessagePayload>? {
		buffer.mark()
		val header = Header(buffer)
		val payloadFactory = payloadFactories.get(type)
		if (payloadFactory == null) {
			// Unknown message type: skip the rest of the message
			buffer.position(buffer.position() + header.size - header._size)
			return null
		}
		val payload = payloadFactory.parse(buffer)
		return LifxMessage(header, payload)
	}

	override fun serialise(message: LifxMessage<LifxMessagePayload>) = message.toByteBuffer()
}
