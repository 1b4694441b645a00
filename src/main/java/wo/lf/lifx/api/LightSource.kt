package wo.lf.lifx.api

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.InetAddress
import java.util.Date
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import wo.lf.lifx.domain.GetGroup
import wo.lf.lifx.domain.GetService
import wo.lf.lifx.domain.Header
import wo.lf.lifx.domain.LifxMessagePayload
import wo.lf.lifx.domain.LightGet
import wo.lf.lifx.domain.LightState
import wo.lf.lifx.domain.LightStatePower
import wo.lf.lifx.domain.MessageType
import wo.lf.lifx.domain.PowerState
import wo.lf.lifx.domain.Service
import wo.lf.lifx.domain.StateGroup
import wo.lf.lifx.domain.StateLabel
import wo.lf.lifx.domain.StatePower
import wo.lf.lifx.domain.StateService
import wo.lf.lifx.net.SourcedLifxMessage
import wo.lf.lifx.net.TargetedLifxMessage
import wo.lf.lifx.net.TransportFactory
import wo.lf.lifx.net.UdpTransport

/**
 * Sends and receives over one transport bound to clientPort. Every tick it sends GetService to
 * discoveryAddress; a StateService reply from a target it does not know yet makes a Light
 * (onLightAdded), and each one asks the light for its state (LightGet, GetGroup). The light's
 * State replies keep its label, power, color and group up to date.
 */
class LightSource(
	private val discoveryAddress: InetAddress,
	clientPort: Int,
	private val changeDispatcher: ILightsChangeDispatcher,
	private val lightFactory: ILightFactory = DefaultLightFactory,
	transportFactory: TransportFactory = UdpTransport,
	override val ioScheduler: Scheduler = Schedulers.io(),
	tickMillis: Long = 5000
) : ILightSource<LifxMessage<LifxMessagePayload>>, ILightMessageHandler {
	private val transport = transportFactory.create(clientPort, LifxMessageParserImpl())
	// Replies only (State* and Acknowledgement): requests heard on the socket, such as our own
	// broadcasts, are dropped.
	private val replyTypes = MessageType.values()
		.filter { it.name.contains("State") || it == MessageType.Acknowledgement }.map { it.value }.toSet()
	private val lights = ConcurrentHashMap<Long, Light>()
	private val disposables = CompositeDisposable()

	// Never 0: a device answers source 0 by broadcast.
	override val sourceId = Random().nextInt(Int.MAX_VALUE - 1) + 1
	override val tick: Observable<Long> = Observable.interval(100, tickMillis, TimeUnit.MILLISECONDS, ioScheduler)
	override val messages: Flowable<SourcedLifxMessage<LifxMessage<LifxMessagePayload>>> = transport.messages
		.subscribeOn(ioScheduler)
		.filter { it.message.header.type in replyTypes }
		.share()

	override fun send(message: TargetedLifxMessage<LifxMessage<LifxMessagePayload>>) = transport.send(message)

	fun start() {
		// A receive or parse error resubscribes after a second, so replies are handled again.
		disposables.add(messages
			.retryWhen { errors -> errors.delay(1, TimeUnit.SECONDS, ioScheduler) }
			.subscribe({ receive(it) }, { }))
		disposables.add(tick.subscribe {
			send(TargetedLifxMessage(LifxMessage(Header(size = 36, tagged = true, source = sourceId, target = 0,
				ackRequired = false, resRequired = false, sequence = 0, type = MessageType.GetService.value), GetService()), discoveryAddress))
		})
	}

	fun stop() = disposables.clear()

	private fun receive(reply: SourcedLifxMessage<LifxMessage<LifxMessagePayload>>) {
		val target = reply.message.header.target
		val payload = reply.message.payload
		if (payload is StateService && payload.service == Service.UDP) {
			var added = false
			val light = lights.getOrPut(target) { added = true; lightFactory.create(target, this, changeDispatcher) }
			light.address = reply.source
			if (added) changeDispatcher.onLightAdded(light)
			light.send<LightState>(LightGet(), false, false, null).subscribe()
			light.send<StateGroup>(GetGroup(), false, false, null).subscribe()
		} else {
			lights[target]?.let { handleMessage(it, payload) }
		}
	}

	override fun handleMessage(light: Light, payload: LifxMessagePayload) {
		when (payload) {
			is StateLabel -> light.label = payload.label.toLabel()
			is StatePower -> devicePower(light, payload.level)
			is LightStatePower -> devicePower(light, payload.level)
			is StateGroup -> light.group = payload
			is LightState -> {
				light.label = payload.label.toLabel()
				light.color = payload.color
				devicePower(light, payload.power)
			}
		}
	}

	/**
	 * The device's power, unless this client set it in the last 2 s (see DeviceSetPowerCommand).
	 */
	private fun devicePower(light: Light, level: Short) {
		if (light.updatedAtByProperty.getOrDefault(LightProperty.Power, 0L) + 2000L < Date().time) {
			light.power = PowerState.fromValue(level)
		}
	}
}
