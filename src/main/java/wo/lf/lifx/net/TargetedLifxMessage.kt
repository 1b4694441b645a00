/*
 * Pairs an outgoing message with the address it is to be sent to.
 */
package wo.lf.lifx.net

import java.net.InetAddress

class TargetedLifxMessage<out T>(val message: T, val target: InetAddress)
