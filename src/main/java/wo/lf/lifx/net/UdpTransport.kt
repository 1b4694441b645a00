/*
 * Turns a UDP socket into a stream of parsed messages plus a send path. Each subscription to
 * messages binds its own socket on port, forwards whatever send publishes on the IO scheduler,
 * then blocks reading datagrams, splitting them into frames and emitting each parsed one with its
 * sender. The shared isConnected flag makes send accept messages only while a receive loop is
 * live.
 */
package wo.lf.lifx.net

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.NotYetConnectedException

import wo.lf.lifx.domain.Lifx

class UdpTransport<T> internal constructor(
    val port: Int,
    private val parser: LifxMessageParser<T>,
    private val datagramSocketFactory: DatagramSocketFactory = DefaultDatagramSocketFactory
) : Transport<T> {

    /**
     * Lets the class itself serve as a TransportFactory; instances built here use the default
     * unbound-socket factory.
     */
    companion object : TransportFactory {
        override fun <T> create(port: Int, parser: LifxMessageParser<T>) =
            UdpTransport(port, parser)
    }

    private var isConnected = false
    private val publisher: PublishSubject<TargetedLifxMessage<T>> = PublishSubject.create()

    override val messages: Flowable<SourcedLifxMessage<T>> = Flowable.create({ emitter ->
        val socket = datagramSocketFactory.create()
        // Must be set before bind, which is why the factory returns an unbound socket.
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(port))
        val buffer = ByteBuffer.allocate(1024).also {
            it.clear()
            it.order(ByteOrder.LITTLE_ENDIAN)
        }
        // The packet writes straight into the buffer's backing array, and receive does not move
        // the buffer's position.
        val packet = DatagramPacket(buffer.array(), 1024)
        val disposable = publisher.observeOn(Schedulers.io()).subscribe { sourcedMessage ->
            try {
                val messageBuffer = parser.serialise(sourcedMessage.message)
                try {
                    // Sends messageBuffer.position() bytes, so serialise's final position marks
                    // the payload length; datagrams go to Lifx.defaultPort, not port, and send
                    // IOExceptions are dropped.
                    socket.send(
                        DatagramPacket(
                            messageBuffer.array(), messageBuffer.position(),
                            sourcedMessage.target, Lifx.defaultPort
                        )
                    )
                } catch (ignored: IOException) {
                }
            } catch (e: NotYetConnectedException) {
                socket.close()
            }
        }
        // Set only after the publisher has a subscriber, since a PublishSubject drops items nobody
        // observes.
        isConnected = true
        // Closing the socket makes the blocked receive throw, ending the loop; the catch then sees
        // the cancellation and raises no error.
        emitter.setCancellable { if (isConnected) socket.close() }
        try {
            while (!emitter.isCancelled) {
                val position = buffer.position()
                buffer.mark()
                socket.receive(packet)
                var remainingLength = packet.length
                // Walks the frames in one datagram, e.g. 72 bytes holding two 36-byte frames leave
                // 72, then 36, then 0, which ends the loop. A size below 36, including a negative
                // signed short, resets the buffer and stops.
                while (remainingLength >= 36) {
                    buffer.mark()
                    // Header: frame size at offset 0, message type at offset 32
                    var size = buffer.getShort(buffer.position())
                    if (size < 36) {
                        buffer.clear()
                        break
                    }
                    val type = buffer.getShort(buffer.position() + 32)
                    // A frame longer than the bytes left is not parsed; subtracting its size then
                    // drops remainingLength below 36.
                    val message: T? = if (remainingLength >= size) {
                        parser.parse(buffer, size.toInt(), type.toInt())
                    } else {
                        null
                    }
                    if (message != null) {
                        emitter.onNext(SourcedLifxMessage(message, packet.address))
                    }
                    if (buffer.position() == remainingLength + position) {
                        buffer.clear()
                    }
                    remainingLength -= size
                }
            }
        } catch (e: IOException) {
            if (!emitter.isCancelled) emitter.onError(e)
        } catch (e: Exception) {
            if (!emitter.isCancelled) emitter.onError(e)
        } finally {
            // Runs on every exit, so send refuses new messages and the sending subscription stops.
            isConnected = false
            disposable.dispose()
            socket.disconnect()
        }
    }, BackpressureStrategy.BUFFER)

    override fun send(message: TargetedLifxMessage<T>) =
        if (isConnected) {
            publisher.onNext(message)
            true
        } else {
            false
        }
}
