/*
 * Contract met by payload companions to build a payload from a buffer.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

interface LifxMessageDeserialzable {
    fun parse(buffer: ByteBuffer): LifxMessagePayload
}
