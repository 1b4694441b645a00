/*
 * Fetches a light's location by sending GetLocation and returns the StateLocation reply as a
 * Maybe. Without an ack or a response it sends once through simpleSender. With either, it listens
 * for the acknowledgement and StateLocation, stores the state payload when it is seen, and passes
 * the result through keptReply, under a timeout and retries.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import wo.lf.lifx.domain.GetLocation
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.StateLocation
import wo.lf.lifx.extensions.retryTimes

object DeviceGetLocationCommand {
  fun create(
    light: Light, ackRequired: Boolean = false, responseRequired: Boolean = false
  ): Maybe<StateLocation> {
    val messagePayload = GetLocation()
    val stateMaybe: Maybe<StateLocation>
    if (!ackRequired && !responseRequired) {
      val single = Single.create(simpleSender(light, messagePayload))
      stateMaybe = single.flatMapMaybe(emptyReply())
    } else {
      stateMaybe = Maybe.defer<LifxMessagePayload> {
        var ackFlag = ackRequired
        var stateFlag = responseRequired
        // packetPayload is set only while stateFlag is still true, so a second StateLocation in
        // the same attempt does not replace the first.
        var packetPayload: LifxMessagePayload? = null

        Single.create(awaitingSender(light, messagePayload))
          .flatMapPublisher(sendAndListen(light))
          // skip messages until the acknowledgement and the expected state reply have both arrived
          .skipWhile { if (ackFlag && it.message.header.type == MessageType.Acknowledgement.value) ackFlag = false; if (stateFlag && it.message.payload is StateLocation) { stateFlag = false; packetPayload = it.message.payload }; stateFlag || ackFlag }
          .singleOrError()
          .flatMapMaybe { keptReply(stateFlag, packetPayload).apply(it) }
      }
        .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
        .retryTimes(3)
    }
    return stateMaybe
  }
}
