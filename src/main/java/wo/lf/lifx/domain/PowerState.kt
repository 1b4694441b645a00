/*
 * Maps a raw power short to a state; unlisted values become UNKNOWN.
 */
package wo.lf.lifx.domain

enum class PowerState(val value: Short) {
    OFF(0), ON(-1), UNKNOWN(1);
    companion object {
        private val ordinals = values().associateBy { it.value }
        fun fromValue(value: Short) = ordinals[value] ?: UNKNOWN
    }
}
