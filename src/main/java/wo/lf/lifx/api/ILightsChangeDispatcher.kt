/*
 * Extends per-property change dispatch with a notice when a light is added.
 */
package wo.lf.lifx.api

interface ILightsChangeDispatcher: ILightChangeDispatcher {
	fun onLightAdded(light: Light)
}
