/*
 * Pairs a received message with the address of the host that sent it.
 */
package wo.lf.lifx.net

import java.net.InetAddress

class SourcedLifxMessage<out T>(val message: T, val source: InetAddress)
