/*
 * Sends GetWifiInfo to a light and yields a Maybe<StateWifiInfo>. If ackRequired or
 * responseRequired is true, each subscription gets new Ref cells that WifiInfoResponsePredicate
 * and SendResponseMaybe share. The predicate skips messages and records the StateWifiInfo. A
 * deferred attempt that does not signal within 100 ms ends in a timeout error ahead of
 * retryTimes(3).
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import wo.lf.lifx.domain.GetWifiInfo
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.StateWifiInfo
import wo.lf.lifx.extensions.retryTimes

object DeviceGetWifiInfoCommand {
    fun create(
            light: Light,
            ackRequired: Boolean = false,
            responseRequired: Boolean = false
    ): Maybe<StateWifiInfo> {
        val message: LifxMessagePayload = GetWifiInfo()
        return if (ackRequired || responseRequired) {
            // Created on each subscription, so a resubscription by retryTimes starts with fresh
            // flags.
            Maybe.defer<StateWifiInfo> {
                val ackReq = Ref.BooleanRef().apply { element = ackRequired }
                val responseReq = Ref.BooleanRef().apply { element = responseRequired }
                val stateWifiInfo = Ref.ObjectRef<StateWifiInfo?>()
                // skipWhile stops consulting the predicate after its first false result, so later
                // messages pass without updating the Ref cells.
                Single.create(SendSenderAwaiting(light, message, null))
                .flatMapPublisher(SendFlatMapPublisher(light))
                .skipWhile(WifiInfoResponsePredicate(ackReq, responseReq, stateWifiInfo))
                .singleOrError()
                .flatMapMaybe(SendResponseMaybe(responseReq, stateWifiInfo))
            }
            .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
            .retryTimes(3)
        } else {
            Single.create(SendSenderSimple(light, message, null))
            .flatMapMaybe(SendEmptyMaybe())
        }
    }
}
