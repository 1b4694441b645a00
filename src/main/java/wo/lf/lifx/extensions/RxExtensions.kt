package wo.lf.lifx.extensions

import io.reactivex.Maybe

/**
 * Resubscribes up to times more times on error. T comes from the expected type, so a
 * Maybe<LifxMessagePayload> can be handed out as the Maybe of the state it carries.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Maybe<in T>.retryTimes(times: Int): Maybe<T> = retry(times.toLong()) as Maybe<T>
