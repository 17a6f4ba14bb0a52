/*
 * FileQueue either splits a local file into fixed-size segments for sending or gathers incoming
 * segments until the expected count is reached. A sender calls load and then transfer. A receiver
 * calls addData for each segment. Once the count is complete, stitch joins the segments into the
 * file, drops this transfer's uuid from the side's file handler, and sends a FileReceivedMessage
 * back. Segments are kept in data, with receivedIds holding their ids in the same order.
 */
package fenrelor.talaria.common.utils

import fenrelor.kotlincommons.comparable.clamp
import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.impl.ftp.FileReceivedMessage
import fenrelor.talaria.common.messages.impl.ftp.FileSegmentMessage
import fenrelor.talaria.common.side.Side
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Holds the segments of a file being transferred between sides.
 */
class FileQueue(
    var senderUUID: UUID,
    var uuid: UUID,
    var expectedSegments: Long,
    var segmentSize: Long
) {

    var data: MutableList<ByteArray> = mutableListOf()

    var file: File? = null

    // The ids of the received segments, in the order of [data].
    private val receivedIds = mutableListOf<Int>()

    /**
     * Reads the given file and splits it into segments.
     */
    fun load(file: File) {
        this.file = file

        /*
        Read in the data in chunks
         */
        val array = file.readBytes()

        // Each pass takes up to segmentSize bytes from offset i, clamped to what remains; a
        // 10-byte file with segmentSize 4 gives segments of 4, 4 and 2 bytes.
        var i = 0; var l = 0; var chunk = segmentSize.toInt()
        while (i < array.size) {
            chunk = chunk.clamp(0, array.size - i)
            data.add(l, ByteArray(chunk))
            if (chunk < segmentSize) {
                array.copyInto(data[l], 0, i, array.size)
            } else {
                // The copy end is also capped at segmentSize times expectedSegments.
                array.copyInto(data[l], 0, i, (i + chunk).clamp(0, (segmentSize * expectedSegments).toInt()))
            }
            i += chunk
            l++
        }
    }

    /**
     * Sends data chunks that are waiting in the queue.
     */
    fun transfer(client: TalariaHollowClient?) {
        when (Talaria.side) {
            Side.CLIENT -> {
                var i = 0
                for (seg in data) {
                    // The segment's position in data is sent as its id, which the receiver's
                    // addData uses to restore the order.
                    Talaria.client?.sendMessageToServer(FileSegmentMessage(uuid, i, seg))
                    i++
                }
            }
            Side.SERVER -> {
                var i = 0
                for (seg in data) {
                    client?.let {
                        Talaria.server?.sendMessageToClient(FileSegmentMessage(uuid, i, seg), it)
                    }
                    i++
                }
            }
        }
    }

    /**
     * Adds a received segment at its place among those received so far, whatever order they arrive in.
     */
    @Synchronized
    fun addData(id: Int, ba: ByteArray) {
        // Inserting at the count of smaller ids keeps ids ascending; with ids 0 and 2 held, id 1
        // goes to index 1.
        val index = receivedIds.count { it < id }
        receivedIds.add(index, id)
        data.add(index, ba)
        if (canStitch()) {
            stitch()
        }
    }

    fun getProgress(): Double {
        // Progress is segments held over segments expected, so 3 of 4 gives 0.75.
        return data.size.toDouble() / expectedSegments
    }

    private fun canStitch(): Boolean {
        // Completion is judged by the number of segments alone.
        return data.size == expectedSegments.toInt()
    }

    private fun stitch() {
        val buf = ByteBuffer.allocate(data.sumBy { it.size })
        for (x in 0 until expectedSegments.toInt()) {
            buf.put(data[x])
        }
        // With no file set, nothing is written, but the entry is still removed and the
        // acknowledgement still sent.
        file?.also {
            if (!it.exists()) {
                it.createNewFile()
            }
            it.writeBytes(buf.array())
        }

        when (Talaria.side) {
            Side.CLIENT -> {
                Talaria.client?.also {
                    it.manager.fileHandler.FILES.remove(uuid)
                    it.sendMessageToServer(FileReceivedMessage(uuid))
                }
            }
            Side.SERVER -> {
                Talaria.server?.also {
                    it.manager.fileHandler.FILES.remove(uuid)
                    // The sender is looked up by senderUUID across the clients of every server.
                    val clients = it.servers.flatMap { s -> s.talariaClients.values }
                    clients.firstOrNull { thc: TalariaHollowClient ->
                        thc.uuid == senderUUID
                    }?.also { client ->
                        it.sendMessageToClient(FileReceivedMessage(uuid), client)
                    }
                }
            }
        }
    }
}
