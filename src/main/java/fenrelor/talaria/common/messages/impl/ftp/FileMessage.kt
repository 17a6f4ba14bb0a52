/*
 * Announces a file transfer and sets up matching bookkeeping on both ends. The sending side's
 * constructor computes the segment count, registers a FileQueue under a fresh random uuid in that
 * side's FILES map and loads the file into it. write and read carry the header fields in one fixed
 * order. On the receiving side, handle registers a matching FileQueue under the same uuid, then
 * answers the peer with a FileReadyMessage naming that uuid.
 */
package fenrelor.talaria.common.messages.impl.ftp

import fenrelor.kotlincommons.buffers.getString
import fenrelor.kotlincommons.buffers.getUUID
import fenrelor.kotlincommons.simplenet.packet.putUUID
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import fenrelor.talaria.common.utils.FileQueue
import com.github.simplenet.packet.Packet
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.ceil

class FileMessage : Message {

    lateinit var senderUUID: UUID
    var fileName = ""
    var fileSize = 0L
    var expectedSegments = 0L
    var segmentSize = 0
    /**
     * A new value is generated per message, so each transfer gets its own key in FILES; read then
     * overwrites it with the sender's value, so both ends share one key.
     */
    var uuid = UUID.randomUUID()

    lateinit var file: File

    constructor()

    constructor(sender: UUID, file: File) {
        senderUUID = sender
        fileName = file.name
        fileSize = file.length()
        this.file = file

        // fileSize below is divided by this, so segments are measured in the same byte units as
        // file.length().
        segmentSize = 8122

        // Rounds up so a partial last segment still counts: 20000 bytes gives 20000/8122 ≈ 2.46,
        // so 3 segments; an empty file gives 0.
        expectedSegments = ceil(fileSize.toDouble() / segmentSize).toLong()

        // Only the side this process runs as gets a queue, and nothing is registered if its client
        // or server, manager or handler is null.
        when (Talaria.side) {
            Side.CLIENT -> {
                Talaria.client?.manager?.fileHandler?.FILES?.let {
                    it[uuid] = FileQueue(
                            senderUUID = sender,
                            uuid = uuid,
                            expectedSegments = expectedSegments,
                            segmentSize = segmentSize.toLong()
                    )
                    it[uuid]?.load(file)
                }
            }
            Side.SERVER -> {
                Talaria.server?.manager?.fileHandler?.FILES?.let {
                    it[uuid] = FileQueue(
                            senderUUID = sender,
                            uuid = uuid,
                            expectedSegments = expectedSegments,
                            segmentSize = segmentSize.toLong()
                    )
                    it[uuid]?.load(file)
                }
            }
        }
    }

    /**
     * read consumes the buffer by position, so this order must match it field for field.
     */
    override fun write(packet: Packet): Packet {
        packet.putUUID(senderUUID)
        packet.putString(fileName)
        packet.putUUID(uuid)
        packet.putLong(fileSize)
        packet.putLong(expectedSegments)
        packet.putInt(segmentSize)
        return packet
    }

    override fun read(buffer: ByteBuffer) {
        senderUUID = buffer.getUUID()
        fileName = buffer.getString()
        uuid = buffer.getUUID()
        fileSize = buffer.long
        expectedSegments = buffer.long
        segmentSize = buffer.int
    }

    override fun handle(ctx: Context) {
        when (ctx.side) {
            Side.CLIENT -> {
                // Returns without replying when no file handler is available, so the sender never
                // gets a FileReadyMessage.
                val files = Talaria.client?.manager?.fileHandler?.FILES ?: return
                files.set(
                        uuid,
                        FileQueue(
                                senderUUID = senderUUID,
                                uuid = uuid,
                                expectedSegments = expectedSegments,
                                segmentSize = segmentSize.toLong()
                        )
                )

                // Keeps only the last path component of the sent name, so the target is a bare
                // name resolved against the working directory instead of any directory the peer
                // put in the name.
                files.get(uuid)?.file = File(File(fileName).name)

                Talaria.client?.sendMessageToServer(FileReadyMessage(uuid))
            }
            Side.SERVER -> {
                // The sending connection is needed to address the reply; without it nothing is
                // registered.
                val client = ctx.client ?: return
                val files = Talaria.server?.manager?.fileHandler?.FILES ?: return
                files.set(
                        uuid,
                        FileQueue(
                                senderUUID = senderUUID,
                                uuid = uuid,
                                expectedSegments = expectedSegments,
                                segmentSize = segmentSize.toLong()
                        )
                )

                files.get(uuid)?.file = File(File(fileName).name)

                Talaria.server?.sendMessageToClient(FileReadyMessage(uuid), client)
            }
        }
    }
}
