package wo.lf.lifx.api

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref
import org.reactivestreams.Publisher
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.net.SourcedLifxMessage

/*
 * The steps of a command: a sender builds the message, SendFlatMapPublisher sends it and hands on
 * the light's replies to it, then the reply kept by the command (or nothing) is handed out.
 * The functions at the end hand out the same steps as the classes.
 */

/**
 * Builds the message asking for both an acknowledgement and a reply. It is not sent here:
 * SendFlatMapPublisher sends it once it listens, so no reply is missed. update runs first.
 */
class SendSenderAwaiting(
	private val light: Light,
	private val payload: LifxMessagePayload,
	private val update: (() -> Unit)?,
	private val ackRequired: Boolean = true,
	private val responseRequired: Boolean = true
) : SingleOnSubscribe<LifxMessage<LifxMessagePayload>> {
	override fun subscribe(emitter: SingleEmitter<LifxMessage<LifxMessagePayload>>) {
		update?.invoke()
		emitter.onSuccess(light.message(payload, ackRequired, responseRequired))
	}
}

/**
 * Sends the message asking for nothing back, then runs update.
 */
class SendSenderSimple(
	private val light: Light,
	private val payload: LifxMessagePayload,
	private val update: (() -> Unit)?
) : SingleOnSubscribe<LifxMessage<LifxMessagePayload>> {
	override fun subscribe(emitter: SingleEmitter<LifxMessage<LifxMessagePayload>>) {
		val message = light.message(payload, false, false)
		light.sendMessage(message)
		update?.invoke()
		emitter.onSuccess(message)
	}
}

/**
 * Listens to the light's replies to message (same source, sequence and target), then sends it.
 * Completes after the first reply that is not an acknowledgement.
 */
class SendFlatMapPublisher(private val light: Light) : Function<LifxMessage<LifxMessagePayload>, Publisher<SourcedLifxMessage<LifxMessage<LifxMessagePayload>>>> {
	override fun apply(message: LifxMessage<LifxMessagePayload>): Publisher<SourcedLifxMessage<LifxMessage<LifxMessagePayload>>> = light.source.messages
		.filter { it.message.header.source == message.header.source && it.message.header.sequence == message.header.sequence && it.message.header.target == light.id }
		.takeUntil { it.message.header.type != MessageType.Acknowledgement.value }
		.mergeWith(Completable.fromAction { light.sendMessage(message) })
}

/**
 * The kept response, once it is no longer awaited; else nothing.
 */
class SendResponseMaybe<T : Any>(
	private val responseRequired: Ref.BooleanRef,
	private val response: Ref.ObjectRef<T?>
) : Function<SourcedLifxMessage<LifxMessage<LifxMessagePayload>>, MaybeSource<T>> {
	override fun apply(reply: SourcedLifxMessage<LifxMessage<LifxMessagePayload>>): MaybeSource<T> = response.element.let {
		if (it != null && !responseRequired.element) Maybe.just(it) else Maybe.empty()
	}
}

class SendEmptyMaybe<T> : Function<Any, MaybeSource<T>> {
	override fun apply(any: Any): MaybeSource<T> = Maybe.empty()
}

fun awaitingSender(light: Light, payload: LifxMessagePayload): SingleOnSubscribe<LifxMessage<LifxMessagePayload>> = SendSenderAwaiting(light, payload, null)

fun simpleSender(light: Light, payload: LifxMessagePayload): SingleOnSubscribe<LifxMessage<LifxMessagePayload>> = SendSenderSimple(light, payload, null)

fun sendAndListen(light: Light): Function<LifxMessage<LifxMessagePayload>, Publisher<SourcedLifxMessage<LifxMessage<LifxMessagePayload>>>> = SendFlatMapPublisher(light)

/**
 * payload is the state kept by the command, stateFlag whether it is still awaited.
 */
fun keptReply(stateFlag: Boolean, payload: LifxMessagePayload?): Function<SourcedLifxMessage<LifxMessage<LifxMessagePayload>>, MaybeSource<LifxMessagePayload>> =
	Function { if (payload != null && !stateFlag) Maybe.just(payload) else Maybe.empty() }

fun <T> emptyReply(): Function<Any, MaybeSource<T>> = SendEmptyMaybe()
