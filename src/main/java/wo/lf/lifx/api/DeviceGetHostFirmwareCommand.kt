package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import wo.lf.lifx.domain.GetHostFirmware
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.StateHostFirmware
import wo.lf.lifx.extensions.retryTimes

object DeviceGetHostFirmwareCommand {
  fun create(
    light: Light, ackRequired: Boolean = false, responseRequired: Boolean = false
  ): Maybe<StateHostFirmware> {
    val messagePayload = GetHostFirmware()
    val stateMaybe: Maybe<StateHostFirmware>
    // Neither flag set: no timeout or retry is applied.
    if (!ackRequired && !responseRequired) {
      val single = Single.create(simpleSender(light, messagePayload))
      stateMaybe = single.flatMapMaybe(emptyReply())
    } else {
      // A flag that starts false is never waited for; packetPayload stays null unless
      // StateHostFirmware arrives while stateFlag is true.
      // Timeout sits above retryTimes, so each attempt gets its own 100 ms.
      stateMaybe = Maybe.defer<LifxMessagePayload> {
        var ackFlag = ackRequired
        var stateFlag = responseRequired
        var packetPayload: LifxMessagePayload? = null

        Single.create(awaitingSender(light, messagePayload))
          .flatMapPublisher(sendAndListen(light))
          // skip messages until the acknowledgement and the expected state reply have both arrived
          .skipWhile { if (ackFlag && it.message.header.type == MessageType.Acknowledgement.value) ackFlag = false; if (stateFlag && it.message.payload is StateHostFirmware) { stateFlag = false; packetPayload = it.message.payload }; stateFlag || ackFlag }
          .singleOrError()
          .flatMapMaybe { keptReply(stateFlag, packetPayload).apply(it) }
      }
        .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
        .retryTimes(3)
    }
    return stateMaybe
  }
}
