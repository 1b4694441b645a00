/*
 * Sends GetVersion to a light and returns a Maybe of StateVersion, waiting for a reply only if
 * ackRequired or responseRequired is set. On that path VersionResponsePredicate skips incoming
 * messages and flips the shared Ref flags. The first message it lets through becomes the value
 * singleOrError hands on. SendResponseMaybe gets the same response flag and captured StateVersion.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import wo.lf.lifx.domain.GetVersion
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.StateVersion
import wo.lf.lifx.extensions.retryTimes

object DeviceGetVersionCommand {
    fun create(
            light: Light,
            ackRequired: Boolean = false,
            responseRequired: Boolean = false
    ): Maybe<StateVersion> {
        // This is built once per create call, so every retry of the awaiting path resends this
        // same payload object.
        val message: LifxMessagePayload = GetVersion()
        return if (ackRequired || responseRequired) {
            // Created on each subscription, so a resubscription by retryTimes starts with fresh
            // flags.
            Maybe.defer<StateVersion> {
                val ackReq = Ref.BooleanRef().apply { element = ackRequired }
                val responseReq = Ref.BooleanRef().apply { element = responseRequired }
                val stateVersion = Ref.ObjectRef<StateVersion?>()
                Single.create(SendSenderAwaiting(light, message, null))
                .flatMapPublisher(SendFlatMapPublisher(light))
                .skipWhile(VersionResponsePredicate(ackReq, responseReq, stateVersion))
                .singleOrError()
                .flatMapMaybe(SendResponseMaybe(responseReq, stateVersion))
            }
            .timeout(100, TimeUnit.MILLISECONDS, light.source.ioScheduler)
            .retryTimes(3)
        } else {
            Single.create(SendSenderSimple(light, message, null))
            .flatMapMaybe(SendEmptyMaybe())
        }
    }
}
