package fenrelor.talaria.common.messages.impl

import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer

/**
 * Sent by the client every ping frequency; the server answers and the client records the time it took.
 */
class PingMessage : Message() {

    override fun write(packet: Packet): Packet = packet

    override fun read(buffer: ByteBuffer) {}

    override fun handle(ctx: Context) {
        when (ctx.side) {
            Side.SERVER -> ctx.client?.let { ctx.server?.sendMessageToClient(PingMessage(), it) }
            Side.CLIENT -> Talaria.client?.let {
                it.currentPing = System.currentTimeMillis() - (it.manager as TalariaClientManager).lastPingTime
                it.lastPings.add(it.currentPing)
            }
        }
    }
}
