/*
 * Runs a server and a client in one process on the loopback address, then goes through a chat
 * exchange, entity replication, an attribute change and a file transfer. Both managers register
 * ChatMessage and Player before starting, so each side can decode what the other sends. Work for a
 * manager is queued with runLater and runs on that manager's own thread. Every step is
 * asynchronous, so the main thread polls with waitFor until the other side shows the result.
 */
package example

import fenrelor.kotlincommons.buffers.getString
import fenrelor.talaria.client.ClientProperties
import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.entity.AdaptiveNetworkEntity
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.messages.impl.ftp.FileMessage
import fenrelor.talaria.server.ServerProperties
import fenrelor.talaria.server.TalariaServerManager
import com.github.simplenet.packet.Packet
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * A chat line, printed by the side that receives it.
 */
class ChatMessage() : Message() {

    var text = ""

    constructor(text: String) : this() {
        this.text = text
    }

    /**
     * Must write the same fields in the same order that read consumes them; here that is the
     * single string.
     */
    override fun write(packet: Packet): Packet = packet.putString(text)

    override fun read(buffer: ByteBuffer) {
        text = buffer.getString()
    }

    override fun handle(ctx: Context) = println("${ctx.side} received: $text")
}

/**
 * A player with one attribute, its health.
 */
class Player : AdaptiveNetworkEntity() {

    /**
     * New players start at 100 health; the attribute is named "health" because setAttribute looks
     * it up by that name.
     */
    var health: Int by addAttribute("health", 100)

    /**
     * Carries health as a 4-byte int, which read takes back with buffer.int.
     */
    override fun write(packet: Packet): Packet = packet.putInt(health)

    override fun read(buffer: ByteBuffer) {
        health = buffer.int
    }
}

/**
 * Checks condition every 10 ms and throws IllegalStateException from check once 10 seconds have
 * passed, so a stuck step fails instead of hanging.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/**
 * Starts a server and a client on 127.0.0.1 (port: the first argument, 4567 by default) and uses them.
 */
fun main(args: Array<String>) {
    // A non-numeric first argument makes toInt throw NumberFormatException; with no arguments the
    // port is 4567.
    val port = args.firstOrNull()?.toInt() ?: 4567
    val server = TalariaServerManager(ServerProperties { target("127.0.0.1", port) })
    val client = TalariaClientManager(ClientProperties { target("127.0.0.1", port) })
    for (manager in listOf(server, client)) {
        manager.messageHandler.registerMessage(ChatMessage::class.java)
        manager.entityHandler.registerEntity(Player::class.java)
    }

    server.start()
    // The client is started only after a server channel is open, so it does not try to connect
    // before anything is listening.
    waitFor("the server to bind") { server.servers.any { it.channel?.isOpen == true } }
    client.start()
    // hasConnected is set when the server handles the client's ClientConnectMessage, so sends
    // after this point reach a known client.
    waitFor("the client to connect") { server.getAllClients().any { it.hasConnected } }

    client.runLater { client.client.sendMessageToServer(ChatMessage("Hello from the client")) }
    server.runLater { server.sendMessageToAll(ChatMessage("Hello from the server")) }

    lateinit var player: Player
    server.runLater { player = server.entityHandler.createEntity(Player::class.java) }
    // The client's copy appears only once the server's entity has reached it, so the code waits
    // for it by type.
    waitFor("the player on the client") { client.entityHandler.entities.values.any { it is Player } }
    val copy = client.entityHandler.entities.values.first { it is Player } as Player
    println("Client's copy of the player: ${copy.uuid} ${copy.getRawValueMap()}")

    // The change runs on the server's thread, and the client's copy is then polled until it shows
    // 75.
    server.runLater { player.setAttribute("health", 75) }
    waitFor("the new health on the client") { copy.health == 75 }
    println("Client's copy after setAttribute: ${copy.uuid} ${copy.getRawValueMap()}")

    // The receiving side writes the file under its own name in the working directory.
    val file = File.createTempFile("talaria-example", ".bin").apply { writeBytes(Random.nextBytes(16_300)); deleteOnExit() }
    // A relative path, resolved against the working directory, where the receiving side writes the
    // file.
    val received = File(file.name)
    client.runLater { client.client.sendMessageToServer(FileMessage(client.client.uuid, file)) }
    // The file existing is not enough: the code also waits until the client's FILES is empty
    // before it compares bytes.
    waitFor("the server to confirm the file") { received.exists() && client.fileHandler.FILES.isEmpty() }
    println("File of ${file.length()} bytes arrived whole: ${received.readBytes().contentEquals(file.readBytes())}")
    received.delete()

    client.stop()
    server.stop()
}
