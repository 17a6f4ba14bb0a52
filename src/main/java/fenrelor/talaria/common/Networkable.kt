/*
 * Contract for objects written into a Packet and read back from a ByteBuffer.
 */
package fenrelor.talaria.common

import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer

interface Networkable {

    fun write(packet: Packet): Packet

    fun read(buffer: ByteBuffer)
}
