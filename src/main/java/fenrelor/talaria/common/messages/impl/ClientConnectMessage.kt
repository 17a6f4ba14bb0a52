package fenrelor.talaria.common.messages.impl

import fenrelor.kotlincommons.buffers.getUUID
import fenrelor.kotlincommons.simplenet.packet.putUUID
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The first message of a client: the server gives the client its UUID, adds it to its clients, sends it the
 * entities it holds and then handles the messages that were queued for it.
 */
class ClientConnectMessage : Message {

    override val receivingSide = Side.SERVER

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

    override fun handle(ctx: Context) {
        val server = ctx.server ?: return
        val client = ctx.client ?: return

        client.uuid = uuid
        client.hasConnected = true
        server.clients.add(client)
        server.talariaClients[client] = client

        server.manager.entityHandler.entities.values.toList().forEach { server.sendEntityToClient(it, client) }
        server.queuedMessages.remove(client)?.forEach { it.handle(ctx) }
    }
}
