/*
 * Maps apply-choice bytes to enum values through a lookup built once from values().
 */
package wo.lf.lifx.domain

enum class ApplicationRequest(val value: Byte) {
    NO_APPLY(0), APPLY(1), APPLY_ONLY(2);
    companion object {
        private val ordinals = values().associateBy { it.value }
        /**
         * Any unmatched byte yields NO_APPLY.
         */
        fun fromValue(value: Byte) = ordinals[value] ?: NO_APPLY
    }
}
