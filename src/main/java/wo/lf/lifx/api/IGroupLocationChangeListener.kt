/*
 * Callbacks for when locations or groups appear or disappear, or a light moves between them.
 */
package wo.lf.lifx.api

interface IGroupLocationChangeListener {
	fun locationGroupChanged(location: Location, group: Group, light: Light)
	fun locationRemoved(location: Location)
	fun locationAdded(newLocation: Location)
	fun groupAdded(location: Location, group: Group)
	fun groupRemoved(location: Location, group: Group)
}
