package wo.lf.lifx.api

import wo.lf.lifx.domain.StateGroup

class Group internal constructor(val id: String):
	LifxEntity() {
	override val entityId: Int by lazy { id.hashCode() }
	val name: String
		get() {
			// The most recently updated group info among the lights wins
			var group: StateGroup = Light.defaultGroup
			for (light in lights) {
				if (light.group.updated_at > group.updated_at) {
					group = light.group
				}
			}
			return group.name
		}
	override var lights: List<Light> = emptyList()
		internal set(value) { field = value }
}
