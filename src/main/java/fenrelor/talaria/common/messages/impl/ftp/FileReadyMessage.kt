/*
 * Carries only a transfer UUID. Handling it looks up the matching file in the receiving side's
 * file handler and starts its transfer to the context's client. If any link in that chain is null,
 * nothing happens.
 */
package fenrelor.talaria.common.messages.impl.ftp

import fenrelor.kotlincommons.buffers.getUUID
import fenrelor.kotlincommons.simplenet.packet.putUUID
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer
import java.util.UUID

class FileReadyMessage : Message {

    lateinit var uuid: UUID

    /**
     * Leaves uuid unset, so read must fill it before write or handle runs, or access throws.
     */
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
        Talaria.receiverFromSide?.manager?.fileHandler?.FILES?.get(uuid)?.transfer(ctx.client)
    }
}
