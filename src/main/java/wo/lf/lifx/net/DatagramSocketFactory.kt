/*
 * Abstracts creation of the DatagramSocket that a transport binds and uses.
 */
package wo.lf.lifx.net

import java.net.DatagramSocket

internal interface DatagramSocketFactory {

    fun create(): DatagramSocket
}
