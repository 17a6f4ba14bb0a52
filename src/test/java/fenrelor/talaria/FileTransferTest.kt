/*
 * Tests file transfer over the loopback pair in both directions, and FileQueue's joining of
 * segments that arrive out of order. The source file holds random bytes in a temporary directory,
 * the receiving side writes a file of the same name into the working directory, and both files are
 * deleted after each test.
 */
package fenrelor.talaria

import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.messages.impl.ftp.FileMessage
import fenrelor.talaria.common.utils.FileQueue
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileTransferTest : Loopback() {

    // 16,300 bytes: two segments of 8,192 bytes would hold it, but it is cut into three of 8,122.
    private val source = File(Files.createTempDirectory("talaria").toFile(), "talaria-${UUID.randomUUID()}.bin")
        .apply { writeBytes(Random.nextBytes(16_300)) }

    // The receiving side writes the file under its own name in the working directory.
    private val received = File(source.name)

    @AfterEach
    fun deleteFiles() {
        source.delete()
        received.delete()
    }

    /**
     * Runs the send on the sender's thread, waits until the sender's FILES is empty, and then
     * requires the received file to match the source byte for byte.
     */
    private fun assertArrivesWhole(sender: TalariaManager, send: () -> Unit) {
        sender.call(send)
        await { sender.fileHandler.FILES.isEmpty() }
        assertArrayEquals(source.readBytes(), received.readBytes())
    }

    @Test
    fun `a file of three segments arrives whole client to server and server to client`() {
        connect()
        assertArrivesWhole(client) { client.client.sendMessageToServer(FileMessage(client.client.uuid, source)) }

        // Deletes the first copy so that the second leg must write the file again.
        received.delete()
        // The single client record on the server is the target of the return trip.
        val record = server.getAllClients().single()
        assertArrivesWhole(server) { server.sendMessageToClient(FileMessage(server.primaryServer.uuid, source), record) }
    }

    @Test
    fun `segments added in any order are stitched in order once all are in`() {
        onThread("TalariaClient") {
            // FileQueue is given three segments of 8,122 bytes; load splits the source into them.
            val outgoing = FileQueue(UUID.randomUUID(), UUID.randomUUID(), 3, 8122).apply { load(source) }
            // The last segment holds what remains: 16,300 − 2 × 8,122 = 56.
            assertEquals(listOf(8122, 8122, 56), outgoing.data.map { it.size })

            // The incoming queue shares the outgoing queue's sender and UUID and writes into
            // received.
            val incoming = FileQueue(outgoing.senderUUID, outgoing.uuid, 3, 8122).apply { file = received }
            // After segments 2 and 0, progress is 2 of 3, and nothing has been written to disk
            // yet.
            incoming.addData(2, outgoing.data[2])
            incoming.addData(0, outgoing.data[0])
            assertEquals(2 / 3.0, incoming.getProgress(), 1e-9)
            assertEquals(false, received.exists())

            // The third segment completes the set, and the file is then written with the segments
            // in index order.
            incoming.addData(1, outgoing.data[1])
            assertArrayEquals(source.readBytes(), received.readBytes())
        }
    }
}
