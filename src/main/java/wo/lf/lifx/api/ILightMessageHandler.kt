/*
 * Handles an incoming message payload on behalf of a given light.
 */
package wo.lf.lifx.api

import wo.lf.lifx.domain.LifxMessagePayload

interface ILightMessageHandler {
	fun handleMessage(light: Light, payload: LifxMessagePayload)
}
