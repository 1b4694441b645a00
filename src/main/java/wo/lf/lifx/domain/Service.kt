/*
 * Maps a raw service byte to an enum; zero and unlisted bytes give UNKNOWN.
 */
package wo.lf.lifx.domain

enum class Service(val value: Byte) {
    UDP(1), UNKNOWN(0);
    companion object {
        private val ordinals = Service.values().associateBy { it.value }
        fun fromValue(value: Byte) = ordinals[value] ?: UNKNOWN
    }
}
