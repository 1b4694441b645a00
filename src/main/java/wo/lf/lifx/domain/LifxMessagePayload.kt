package wo.lf.lifx.domain

/**
 * A message body: its bytes (LifxMessageSerializable) plus the message type number that goes in
 * the header.
 */
interface LifxMessagePayload : LifxMessageSerializable {
    fun get_type(): Int
}
