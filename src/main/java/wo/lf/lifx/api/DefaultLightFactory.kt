/*
 * Default ILightFactory: create builds a plain Light from the id, source and change dispatcher,
 * passed through unchanged.
 */
package wo.lf.lifx.api

import wo.lf.lifx.domain.LifxMessagePayload

object DefaultLightFactory : ILightFactory {
	override fun create(id: Long, source: ILightSource<LifxMessage<LifxMessagePayload>>, changeDispatcher: ILightsChangeDispatcher) =
		Light(id, source, changeDispatcher)
}
