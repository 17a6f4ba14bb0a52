// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.buffers

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Reads a UUID written as two longs.
 */
fun ByteBuffer.getUUID() = UUID(long, long)

/**
 * Reads a String as SimpleNet's Packet.putString writes it: a 2-byte length, then the UTF-8 bytes.
 */
fun ByteBuffer.getString() = String(getBytes(short.toInt() and 0xFFFF), Charsets.UTF_8)

/**
 * Reads the next [n] bytes.
 */
fun ByteBuffer.getBytes(n: Int) = ByteArray(n).also { get(it) }
