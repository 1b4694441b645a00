package wo.lf.lifx.api

/**
 * The Light properties that are reported through ILightChangeDispatcher.
 */
enum class LightProperty {
	Label, Power, Color, Group
}
