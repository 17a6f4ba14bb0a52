// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.simplenet.packet

import com.github.simplenet.packet.Packet
import java.util.UUID

/**
 * Writes a UUID as two longs.
 */
fun Packet.putUUID(uuid: UUID): Packet = putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
