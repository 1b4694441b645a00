/*
 * Builds a Transport listening on a port, using the given parser for its messages.
 */
package wo.lf.lifx.net

interface TransportFactory {

    fun <T> create(port: Int, parser: LifxMessageParser<T>): Transport<T>
}
