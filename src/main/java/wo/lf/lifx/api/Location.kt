/*
 * Lights under a string id; only code in the module may replace the list.
 */
package wo.lf.lifx.api

class Location internal constructor(val id: String):
	LifxEntity() {
	override val entityId: Int by lazy { id.hashCode() }
	override var lights: List<Light> = emptyList()
		internal set(value) { field = value }
}
