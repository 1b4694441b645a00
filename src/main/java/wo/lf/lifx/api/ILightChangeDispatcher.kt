/*
 * Receives a light's changed property with its old and new values.
 */
package wo.lf.lifx.api

interface ILightChangeDispatcher {
	fun onLightChange(light: Light, property: LightProperty, oldValue: Any?, newValue: Any?)
}
