/*
 * Sealed base for entities that expose an id and their lights.
 */
package wo.lf.lifx.api

sealed class LifxEntity {
	abstract val entityId: Int
	abstract val lights: List<Light>
}
