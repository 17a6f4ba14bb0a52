/*
 * Carries a refusal reason and a close flag to a client. The client logs the reason at error level
 * and stops its manager only when the flag is set.
 */
package fenrelor.talaria.common.messages.impl

import fenrelor.kotlincommons.buffers.getString
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer

/**
 * Tells a client why the server refused it; the client logs the reason and stops when [shouldClose] is set.
 */
class BadRequestMessage : Message {

    override val receivingSide = Side.CLIENT

    var reason = ""
    var shouldClose = false

    constructor()

    constructor(reason: String, shouldClose: Boolean = false) {
        this.reason = reason
        this.shouldClose = shouldClose
    }

    override fun write(packet: Packet): Packet {
        packet.putString(reason)
        // The flag goes out as a boolean; read takes a byte and treats only 1 as true.
        packet.putBoolean(shouldClose)
        return packet
    }

    override fun read(buffer: ByteBuffer) {
        reason = buffer.getString()
        shouldClose = buffer.get() == 1.toByte()
    }

    override fun handle(ctx: Context) {
        logger.error("Bad request: $reason")
        // Without the flag the client keeps running after logging.
        if (shouldClose) {
            Talaria.client?.manager?.stop()
        }
    }
}
