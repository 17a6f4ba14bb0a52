/*
 * Writes a fixed header ahead of an entity packet: int id, short body size, then sender and entity
 * UUIDs as two longs each, 38 bytes in all.
 */
package fenrelor.talaria.server

import fenrelor.talaria.common.messages.Header

import com.github.simplenet.packet.Packet

import java.util.function.Consumer

internal class EntityHeaderWriter(val header: Header): Consumer<Packet> {

    override fun accept(p: Packet) {
        p.putInt(header.id)
            .putShort(header.bodySize.toInt())

        p.putLong(header.sender.mostSignificantBits)
            .putLong(header.sender.leastSignificantBits)
        p.putLong(header.entityUUID.mostSignificantBits)
            .putLong(header.entityUUID.leastSignificantBits)
    }
}
