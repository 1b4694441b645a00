/*
 * Builds a SetPower request for a light and sends it through the light, handing send an update
 * callback that records the new power state on the light object.
 */
package wo.lf.lifx.api

import io.reactivex.Maybe
import java.util.Date
import wo.lf.lifx.domain.PowerState
import wo.lf.lifx.domain.SetPower
import wo.lf.lifx.domain.StatePower

object DeviceSetPowerCommand {
	fun create(light: Light, status: Boolean, ackRequired: Boolean = false, responseRequired: Boolean = false): Maybe<StatePower> {
		// true becomes -1 and false becomes 0; PowerState.fromValue maps the same value back for
		// the local state.
		val power: Short = if (status) -1 else 0
		val payload = SetPower(power)
		val update = {
			val source = LightChangeSource.Client
			val property = LightProperty.Power
			val time = Date().time
			// Client changes always apply; other sources only if the property was not updated within the last 2 s
			if (source == LightChangeSource.Client || light.updatedAtByProperty.getOrDefault(property, 0L) + 2000L < time) {
				if (source == LightChangeSource.Client) {
					light.updatedAtByProperty[property] = time
				}
				light.power = PowerState.fromValue(power)
			}
		}
		return light.send<StatePower>(payload, ackRequired, responseRequired, update)
	}
}
