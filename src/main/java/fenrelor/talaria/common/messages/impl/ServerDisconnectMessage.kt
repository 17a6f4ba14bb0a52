/*
 * Tells a client that the server is stopping; it has no body, and handling it stops the client's
 * manager.
 */
package fenrelor.talaria.common.messages.impl

import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer

/**
 * Tells the clients that the server is stopping; each client stops.
 */
class ServerDisconnectMessage : Message() {

    override val receivingSide = Side.CLIENT

    /**
     * Nothing is written, so read has nothing to consume.
     */
    override fun write(packet: Packet): Packet = packet

    override fun read(buffer: ByteBuffer) {}

    override fun handle(ctx: Context) {
        Talaria.client?.manager?.stop()
    }
}
