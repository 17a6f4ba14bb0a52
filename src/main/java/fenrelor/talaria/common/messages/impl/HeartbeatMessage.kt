package fenrelor.talaria.common.messages.impl

import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer

/**
 * Sent by the server to its clients; each client answers and the server records the time of its last heartbeat.
 */
class HeartbeatMessage : Message() {

    override fun write(packet: Packet): Packet = packet

    override fun read(buffer: ByteBuffer) {}

    override fun handle(ctx: Context) {
        when (ctx.side) {
            Side.CLIENT -> Talaria.client?.sendMessageToServer(HeartbeatMessage())
            Side.SERVER -> ctx.client?.lastHeartbeat = System.currentTimeMillis()
        }
    }
}
