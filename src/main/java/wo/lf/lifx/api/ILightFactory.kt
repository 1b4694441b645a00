/*
 * Creates a Light for an id, its message source and dispatcher.
 */
package wo.lf.lifx.api

import wo.lf.lifx.domain.LifxMessagePayload

interface ILightFactory {
	fun create(id: Long, source: ILightSource<LifxMessage<LifxMessagePayload>>, changeDispatcher: ILightsChangeDispatcher): Light
}
