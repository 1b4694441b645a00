/*
 * Shared defaults: a color of zero hue, saturation and brightness at kelvin 3500, plus a port.
 */
package wo.lf.lifx.domain

object Lifx {
    val defaultColor = HSBK(0, 0, 0, 3500)
    val defaultPort = 56700
}
