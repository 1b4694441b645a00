/*
 * Builds a Maybe that sends a GetPower message to a light and, if an acknowledgement or reply is
 * asked for, waits for the matching StatePower. On that path, three Ref cells are shared by
 * PowerResponsePredicate, which updates them as messages arrive, and SendResponseMaybe, which gets
 * the same response flag and captured value after skipping stops.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import wo.lf.lifx.domain.GetPower
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.StatePower
import wo.lf.lifx.extensions.retryTimes

object DeviceGetPowerCommand {
    fun create(
            light: Light,
            ackRequired: Boolean = false,
            responseRequired: Boolean = false
    ): Maybe<StatePower> {
        val message: LifxMessagePayload = GetPower()
        // With both flags false nothing is awaited, so the simple path below has no timeout or
        // retry.
        return if (ackRequired || responseRequired) {
            // Created on each subscription, so a resubscription by retryTimes starts with fresh
            // flags.
            Maybe.defer<StatePower> {
                val ackReq = Ref.BooleanRef().apply { element = ackRequired }
                val responseReq = Ref.BooleanRef().apply { element = responseRequired }
                // Filled by the predicate when a StatePower arrives; it stays null if only an
                // acknowledgement was awaited.
                val statePower = Ref.ObjectRef<StatePower?>()
                Single.create(SendSenderAwaiting(light, message, null))
                .flatMapPublisher(SendFlatMapPublisher(light))
                .skipWhile(PowerResponsePredicate(ackReq, responseReq, statePower))
                .singleOrError()
                .flatMapMaybe(SendResponseMaybe(responseReq, statePower))
            }
            .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
            .retryTimes(3)
        } else {
            Single.create(SendSenderSimple(light, message, null))
            .flatMapMaybe(SendEmptyMaybe())
        }
    }
}
