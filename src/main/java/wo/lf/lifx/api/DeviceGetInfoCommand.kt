/*
 * Requests StateInfo from a light with a GetInfo message and returns it as a Maybe. The
 * fire-and-forget branch skips all waiting. The other branch listens after sending and lets a
 * message through only once the requested acknowledgement and StateInfo have both arrived, handing
 * the remembered payload and stateFlag to keptReply.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import wo.lf.lifx.domain.GetInfo
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.StateInfo
import wo.lf.lifx.extensions.retryTimes

object DeviceGetInfoCommand {
  fun create(
    light: Light, ackRequired: Boolean = false, responseRequired: Boolean = false
  ): Maybe<StateInfo> {
    val messagePayload = GetInfo()
    val stateMaybe: Maybe<StateInfo>
    if (!ackRequired && !responseRequired) {
      val single = Single.create(simpleSender(light, messagePayload))
      stateMaybe = single.flatMapMaybe(emptyReply())
    } else {
      stateMaybe = Maybe.defer<LifxMessagePayload> {
        var ackFlag = ackRequired
        var stateFlag = responseRequired
        // Stays null when responseRequired is false; keptReply receives it alongside stateFlag.
        var packetPayload: LifxMessagePayload? = null

        // With both flags true and StateInfo arriving before the acknowledgement, StateInfo is
        // skipped but stored, and the later acknowledgement is the message that passes through.
        Single.create(awaitingSender(light, messagePayload))
          .flatMapPublisher(sendAndListen(light))
          // skip messages until the acknowledgement and the expected state reply have both arrived
          .skipWhile { if (ackFlag && it.message.header.type == MessageType.Acknowledgement.value) ackFlag = false; if (stateFlag && it.message.payload is StateInfo) { stateFlag = false; packetPayload = it.message.payload }; stateFlag || ackFlag }
          .singleOrError()
          .flatMapMaybe { keptReply(stateFlag, packetPayload).apply(it) }
      }
        .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
        .retryTimes(3)
    }
    return stateMaybe
  }
}
