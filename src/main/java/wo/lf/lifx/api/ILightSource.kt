/*
 * Light transport: incoming sourced messages, a tick stream, an I/O scheduler, and a send that
 * returns a Boolean.
 */
package wo.lf.lifx.api

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import wo.lf.lifx.net.SourcedLifxMessage
import wo.lf.lifx.net.TargetedLifxMessage

interface ILightSource<T> {
	val ioScheduler: Scheduler
	val messages: Flowable<SourcedLifxMessage<T>>
	val sourceId: Int
	val tick: Observable<Long>
	fun send(message: TargetedLifxMessage<out T>): Boolean
}
