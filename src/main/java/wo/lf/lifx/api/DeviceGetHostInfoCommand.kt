/*
 * Sends a GetHostInfo request to a light and yields its StateHostInfo reply as a Maybe. When
 * neither an ack nor a response is requested, the payload goes through simpleSender and emptyReply
 * with no waiting. Otherwise awaitingSender and sendAndListen produce incoming messages, which are
 * filtered until each requested acknowledgement and state reply is seen, and keptReply then builds
 * the result from the captured payload.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import wo.lf.lifx.domain.GetHostInfo
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.StateHostInfo
import wo.lf.lifx.extensions.retryTimes

object DeviceGetHostInfoCommand {
  fun create(
    light: Light, ackRequired: Boolean = false, responseRequired: Boolean = false
  ): Maybe<StateHostInfo> {
    val messagePayload = GetHostInfo()
    val stateMaybe: Maybe<StateHostInfo>
    if (!ackRequired && !responseRequired) {
      val single = Single.create(simpleSender(light, messagePayload))
      stateMaybe = single.flatMapMaybe(emptyReply())
    } else {
      // Deferring creates fresh flags for every subscription, so a resubscription after a timeout
      // starts waiting from scratch.
      stateMaybe = Maybe.defer<LifxMessagePayload> {
        var ackFlag = ackRequired
        var stateFlag = responseRequired
        var packetPayload: LifxMessagePayload? = null

        Single.create(awaitingSender(light, messagePayload))
          .flatMapPublisher(sendAndListen(light))
          // skip messages until the acknowledgement and the expected state reply have both arrived
          .skipWhile { if (ackFlag && it.message.header.type == MessageType.Acknowledgement.value) ackFlag = false; if (stateFlag && it.message.payload is StateHostInfo) { stateFlag = false; packetPayload = it.message.payload }; stateFlag || ackFlag }
          .singleOrError()
          .flatMapMaybe { keptReply(stateFlag, packetPayload).apply(it) }
      }
        .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
        .retryTimes(3)
    }
    return stateMaybe
  }
}
