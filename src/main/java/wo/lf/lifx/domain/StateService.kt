/*
 * Pairs a Service with a 32-bit port as a payload. The service travels as one byte, converted
 * through Service.fromValue on read and through its value on write, followed by the port as an
 * int.
 */
package wo.lf.lifx.domain

import java.nio.ByteBuffer

class StateService(
    var service: Service,
    var port: Int
) : LifxMessagePayload {
    
    /**
     * One service byte plus a 4-byte int makes 5 bytes.
     */
    private val _size: Int = 1 + 4
    private val _type: Int = 3
    
    override fun get_size(): Int {
        return _size
    }

    override fun get_type(): Int {
        return _type
    }
    
    
    /**
     * The byte for fromValue is read before buffer.int, matching the write order of service and
     * then port.
     */
    constructor(buffer: ByteBuffer) : this(
        Service.fromValue(buffer.get()), buffer.int
    )
    
    override fun addToByteBuffer(buffer: ByteBuffer): ByteBuffer {
        buffer.put(service.value) // service
        buffer.putInt(port) // port
        return buffer
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is StateService) {
            if (service == other.service)
                if (port == other.port)
                    return true
            return false
        }
        return false
    }
    
    override fun toString(): String {
        return "StateService : service:${service}, port:${port}, "
    }
    
    companion object : LifxMessageDeserialzable {
        override fun parse(buffer: ByteBuffer): LifxMessagePayload {
            return StateService(buffer)
        }
    }
}
