/*
 * Asks a light for its label with GetLabel and returns the StateLabel reply as a Maybe. When
 * neither flag is set, the request is only sent and emptyReply shapes the result. Otherwise each
 * subscription sends the request, watches incoming messages for an acknowledgement and a
 * StateLabel, and builds the result with keptReply.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import wo.lf.lifx.domain.GetLabel
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.StateLabel
import wo.lf.lifx.extensions.retryTimes

object DeviceGetLabelCommand {
  fun create(
    light: Light, ackRequired: Boolean = false, responseRequired: Boolean = false
  ): Maybe<StateLabel> {
    val messagePayload = GetLabel()
    val stateMaybe: Maybe<StateLabel>
    if (!ackRequired && !responseRequired) {
      val single = Single.create(simpleSender(light, messagePayload))
      stateMaybe = single.flatMapMaybe(emptyReply())
    } else {
      stateMaybe = Maybe.defer<LifxMessagePayload> {
        // A flag that starts false is never waited for, so ackRequired=false with
        // responseRequired=true waits only for StateLabel.
        var ackFlag = ackRequired
        var stateFlag = responseRequired
        var packetPayload: LifxMessagePayload? = null

        Single.create(awaitingSender(light, messagePayload))
          .flatMapPublisher(sendAndListen(light))
          // skip messages until the acknowledgement and the expected state reply have both arrived
          .skipWhile { if (ackFlag && it.message.header.type == MessageType.Acknowledgement.value) ackFlag = false; if (stateFlag && it.message.payload is StateLabel) { stateFlag = false; packetPayload = it.message.payload }; stateFlag || ackFlag }
          .singleOrError()
          .flatMapMaybe { keptReply(stateFlag, packetPayload).apply(it) }
      }
        .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
        .retryTimes(3)
    }
    return stateMaybe
  }
}
