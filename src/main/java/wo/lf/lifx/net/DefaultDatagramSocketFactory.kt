/*
 * Creates an unbound DatagramSocket, so callers can set socket options before binding it.
 */
package wo.lf.lifx.net

import java.net.DatagramSocket
import java.net.SocketAddress

internal object DefaultDatagramSocketFactory : DatagramSocketFactory {

    override fun create() = DatagramSocket(null as SocketAddress?)
}
