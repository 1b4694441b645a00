package wo.lf.lifx.api

import java.nio.ByteBuffer
import wo.lf.lifx.domain.LifxMessageSerializable

/**
 * Reads exactly length bytes of a fixed-size string field; toLabel turns them into text.
 */
fun ByteBuffer.getString(length: Int): ByteArray = ByteArray(length).also { get(it) }

/**
 * A string field up to its first NUL byte, as UTF-8.
 */
fun ByteArray.toLabel(): String = String(this, Charsets.UTF_8).substringBefore('\u0000')

val LifxMessageSerializable._size: Int
	get() = get_size()
