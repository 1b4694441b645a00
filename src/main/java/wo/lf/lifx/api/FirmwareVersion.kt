/*
 * Holds a firmware build and version pair, copied from either host or Wi-Fi firmware state
 * messages, with a zeroed default.
 */
package wo.lf.lifx.api

import wo.lf.lifx.domain.StateHostFirmware
import wo.lf.lifx.domain.StateWifiFirmware

data class FirmwareVersion(val build: Long, val version: Int) {
	companion object {
		fun fromHostFirmwareVersion(version: StateHostFirmware) =
			FirmwareVersion(version.build, version.version)

		fun fromWifiFirmwareVersion(version: StateWifiFirmware) =
			FirmwareVersion(version.build, version.version)

		val default = FirmwareVersion(0, 0)
	}
}
