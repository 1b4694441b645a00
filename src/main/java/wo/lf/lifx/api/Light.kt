package wo.lf.lifx.api

import io.reactivex.Maybe
import io.reactivex.Single
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.properties.Delegates
import wo.lf.lifx.domain.HSBK
import wo.lf.lifx.domain.Header
import wo.lf.lifx.domain.Lifx
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.PowerState
import wo.lf.lifx.domain.StateGroup
import wo.lf.lifx.extensions.retryTimes
import wo.lf.lifx.net.TargetedLifxMessage

/**
 * One bulb. id is its MAC as the header's target field (little-endian, MAC in the low 6 bytes).
 * Each change of label, power, color or group goes to the change dispatcher.
 */
class Light(
	val id: Long,
	val source: ILightSource<LifxMessage<LifxMessagePayload>>,
	private val changeDispatcher: ILightsChangeDispatcher
) : LifxEntity() {
	companion object {
		val defaultGroup = StateGroup(Array(16) { 0.toByte() }, ByteArray(32), 0)
	}

	override val entityId: Int by lazy { id.hashCode() }
	override val lights: List<Light>
		get() = listOf(this)

	/**
	 * Where the light answered discovery from; messages to it are sent there.
	 */
	var address: InetAddress? = null
	var label: String by changing(LightProperty.Label, "")
	var power: PowerState by changing(LightProperty.Power, PowerState.UNKNOWN)
	var color: HSBK by changing(LightProperty.Color, Lifx.defaultColor)
	var group: StateGroup by changing(LightProperty.Group, defaultGroup)
	val updatedAtByProperty: MutableMap<LightProperty, Long> = ConcurrentHashMap()
	private val sequence = AtomicInteger()

	private fun <V> changing(property: LightProperty, initial: V) = Delegates.observable(initial) { _, old, new ->
		if (old != new) changeDispatcher.onLightChange(this, property, old, new)
	}

	/**
	 * A message to this light with the next sequence number; 36 is the header's size.
	 */
	internal fun message(payload: LifxMessagePayload, ackRequired: Boolean, responseRequired: Boolean) = LifxMessage(
		Header(size = 36 + payload._size, tagged = false,
			source = source.sourceId, target = id, ackRequired = ackRequired, resRequired = responseRequired,
			sequence = sequence.incrementAndGet().toByte(), type = payload.get_type()),
		payload)

	internal fun sendMessage(message: LifxMessage<LifxMessagePayload>) =
		address?.let { source.send(TargetedLifxMessage(message, it)) } ?: false

	/**
	 * Sends payload; update runs when it goes out. With neither flag the Maybe completes at once.
	 * Otherwise it waits for the acknowledgement (ackRequired only), or for the reply, which it
	 * hands out as T (responseRequired), 100 ms per try, 4 tries.
	 */
	@Suppress("UNCHECKED_CAST")
	fun <T : LifxMessagePayload> send(payload: LifxMessagePayload, ackRequired: Boolean, responseRequired: Boolean, update: (() -> Unit)?): Maybe<T> {
		if (!ackRequired && !responseRequired) {
			return Single.create(SendSenderSimple(this, payload, update)).flatMapMaybe(SendEmptyMaybe())
		}
		return Single.create(SendSenderAwaiting(this, payload, update, ackRequired, responseRequired))
			.flatMapPublisher(SendFlatMapPublisher(this))
			.filter { !responseRequired || it.message.header.type != MessageType.Acknowledgement.value }
			.firstElement()
			.flatMap { if (responseRequired) Maybe.just(it.message.payload as T) else Maybe.empty() }
			.timeout(100, TimeUnit.MILLISECONDS, source.ioScheduler)
			.retryTimes(3)
	}
}
