package wo.lf.lifx.api

/**
 * Who changed a light property: this client (by sending a Set) or the device (in a State reply).
 */
enum class LightChangeSource {
	Client, Device
}
