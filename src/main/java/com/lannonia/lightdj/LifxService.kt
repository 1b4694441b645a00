package com.lannonia.lightdj

import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import wo.lf.lifx.api.DeviceSetPowerCommand
import wo.lf.lifx.api.ILightsChangeDispatcher
import wo.lf.lifx.api.Light
import wo.lf.lifx.api.LightProperty
import wo.lf.lifx.api.LightSource
import wo.lf.lifx.domain.HSBK
import wo.lf.lifx.domain.LightSetColor
import wo.lf.lifx.domain.LightState

/*
 * LIFX glue for MBLightService. Two Java system properties, read by startService:
 *  lifx.broadcast  where discovery (GetService) is sent; default 255.255.255.255, the LAN broadcast.
 *  lifx.port       local UDP port the replies come back to; default 0, any free port (bulbs answer
 *                  the sender's port, and a socket on 56700 would hear its own broadcasts).
 * Tests point them at loopback, e.g. -Dlifx.broadcast=127.0.0.1 -Dlifx.port=0.
 */

private var lightSource: LightSource? = null

/**
 * Finds bulbs and hands each new one to service.addLIFXBulb. A label change marks the light list
 * changed, since lights are shown by name. Both run on the main thread, where the list is read.
 */
fun startService(service: MBLightService) {
	val mainThread = Handler(Looper.getMainLooper())
	lightSource?.stop()
	lightSource = LightSource(
		InetAddress.getByName(System.getProperty("lifx.broadcast", "255.255.255.255")),
		Integer.getInteger("lifx.port", 0),
		object : ILightsChangeDispatcher {
			override fun onLightAdded(light: Light) {
				mainThread.post { service.addLIFXBulb(light) }
			}

			override fun onLightChange(light: Light, property: LightProperty, oldValue: Any?, newValue: Any?) {
				if (property == LightProperty.Label) mainThread.post { service.notifyLightsChanged() }
			}
		}).also { it.start() }
}

/**
 * Waits for the bulb's acknowledgement (up to 4 tries of 100 ms), so a color sent next finds it on.
 */
fun setPower(light: Light, on: Boolean) {
	DeviceSetPowerCommand.create(light, on, true).onErrorComplete().blockingGet()
}

/**
 * Sent without waiting: colors follow each other fast, and a late retry would undo a newer one.
 */
fun setColor(light: Light, color: HSBK, duration: Int) {
	light.send<LightState>(LightSetColor(0, color, duration), false, false) { light.color = color }.subscribe()
}
