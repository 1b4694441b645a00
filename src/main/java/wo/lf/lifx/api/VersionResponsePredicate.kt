/*
 * Drives the awaiting path of DeviceGetVersionCommand. The two flags begin as the caller's
 * ackRequired and responseRequired, and this class only ever clears them. The captured
 * StateVersion stays in the shared Ref cell for SendResponseMaybe to read.
 */
package wo.lf.lifx.api

import io.reactivex.functions.Predicate
import kotlin.jvm.internal.Ref
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.StateVersion
import wo.lf.lifx.net.SourcedLifxMessage

// Skips incoming messages while the acknowledgement or the StateVersion response is still awaited.
class VersionResponsePredicate(
        private val awaitingAck: Ref.BooleanRef,
        private val awaitingResponse: Ref.BooleanRef,
        private val response: Ref.ObjectRef<StateVersion?>
) : Predicate<SourcedLifxMessage<out LifxMessage<out LifxMessagePayload>>> {
    override fun test(it: SourcedLifxMessage<out LifxMessage<out LifxMessagePayload>>): Boolean {
        if (awaitingAck.element && it.message.header.type == MessageType.Acknowledgement.value) {
            awaitingAck.element = false
        }
        val payload = it.message.payload
        // A StateVersion that arrives before the acknowledgement is stored at once, and its
        // message is still skipped until the ack clears the other flag.
        if (awaitingResponse.element && payload is StateVersion) {
            response.element = payload
            awaitingResponse.element = false
        }
        return awaitingResponse.element || awaitingAck.element
    }
}
