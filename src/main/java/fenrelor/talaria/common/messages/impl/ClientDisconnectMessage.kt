/*
 * Carries a UUID to a client, which stops its manager when it handles the message.
 */
package fenrelor.talaria.common.messages.impl

import fenrelor.kotlincommons.buffers.getUUID
import fenrelor.kotlincommons.simplenet.packet.putUUID
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Tells the client [uuid] that the server disconnected it; the client stops.
 */
class ClientDisconnectMessage : Message {

    override val receivingSide = Side.CLIENT

    /**
     * Written and read as a UUID, but handle stops the client without looking at it.
     */
    lateinit var uuid: UUID

    constructor()

    constructor(uuid: UUID) {
        this.uuid = uuid
    }

    override fun write(packet: Packet): Packet {
        packet.putUUID(uuid)
        return packet
    }

    override fun read(buffer: ByteBuffer) {
        uuid = buffer.getUUID()
    }

    /**
     * Does nothing if this process has no client.
     */
    override fun handle(ctx: Context) {
        Talaria.client?.manager?.stop()
    }
}
