/*
 * Message link contract: a stream of received messages plus a send call reporting whether it was
 * accepted.
 */
package wo.lf.lifx.net

import io.reactivex.Flowable

interface Transport<T> {

    val messages: Flowable<SourcedLifxMessage<T>>

    fun send(message: TargetedLifxMessage<T>): Boolean
}
