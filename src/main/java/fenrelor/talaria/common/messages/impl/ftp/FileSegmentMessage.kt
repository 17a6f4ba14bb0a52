/*
 * Carries one numbered chunk of a file's bytes, tagged with its transfer UUID, and handling hands
 * the chunk to that file entry's addData. The wire order is UUID, id, byte count, then the bytes,
 * and read must take them in that order.
 */
package fenrelor.talaria.common.messages.impl.ftp

import fenrelor.kotlincommons.buffers.getBytes
import fenrelor.kotlincommons.buffers.getUUID
import fenrelor.kotlincommons.simplenet.packet.putUUID
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer
import java.util.UUID

class FileSegmentMessage : Message {

    lateinit var uuid: UUID
    var id = 0
    var dataSize = 0
    lateinit var data: ByteArray

    constructor()

    constructor(uuid: UUID, id: Int, byteArray: ByteArray) {
        this.uuid = uuid
        this.id = id
        this.dataSize = byteArray.size
        this.data = byteArray
    }

    override fun write(packet: Packet): Packet {
        packet.putUUID(uuid)
        packet.putInt(id)

        // The length prefix tells read how many bytes follow, so a 512-byte chunk writes 512 here.
        packet.putInt(dataSize)

        packet.putBytes(*data.copyOf())
        return packet
    }

    override fun read(buffer: ByteBuffer) {
        uuid = buffer.getUUID()
        id = buffer.int
        dataSize = buffer.int

        data = buffer.getBytes(dataSize)
    }

    override fun handle(ctx: Context) {
        // An unknown UUID or a missing handler drops the chunk silently.
        Talaria.receiverFromSide?.manager?.fileHandler?.FILES?.get(uuid)?.addData(id, data)
    }
}
