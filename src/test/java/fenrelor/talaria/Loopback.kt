/*
 * Shared test harness. TextMessage and TestEntity are registered on every manager, await polls a
 * condition, and call and onThread run code on a manager's thread or on a thread with a given
 * name. Loopback starts a server on a free local port, creates clients pointed at it, and stops
 * every running manager after each test.
 */
package fenrelor.talaria

import fenrelor.kotlincommons.buffers.getString
import fenrelor.talaria.client.ClientProperties
import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.entity.AdaptiveNetworkEntity
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.server.ServerProperties
import fenrelor.talaria.server.TalariaServerManager
import com.github.simplenet.packet.Packet
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue

/**
 * A text that records its reading and, as "SIDE:text", its handling.
 */
class TextMessage() : Message() {

    companion object {
        /**
         * These queues are shared by all tests and cleared in stopAll.
         */
        val read = ConcurrentLinkedQueue<String>()
        val handled = ConcurrentLinkedQueue<String>()
    }

    var text = ""

    constructor(text: String) : this() {
        this.text = text
    }

    /**
     * The text is the only field on the wire; read also records each text it reads.
     */
    override fun write(packet: Packet): Packet = packet.putString(text)

    override fun read(buffer: ByteBuffer) {
        text = buffer.getString()
        read.add(text)
    }

    /**
     * Records the side and the text, for example "SERVER:up" for a text of "up" handled on the
     * server.
     */
    override fun handle(ctx: Context) {
        handled.add("${ctx.side}:$text")
    }
}

open class TestEntity : AdaptiveNetworkEntity() {

    /**
     * score is delegated to the attribute "score", which starts at 1.
     */
    var score: Int by addAttribute("score", 1)

    override fun write(packet: Packet): Packet = packet.putInt(score)

    override fun read(buffer: ByteBuffer) {
        score = buffer.int
    }
}

class SubTestEntity : TestEntity()

object BotTestEntity : TestEntity()

/**
 * Polls every 5 ms for up to 10 s, then checks once more, so a condition that turns true at the
 * end still passes.
 */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
    }
    assertTrue(condition(), "timed out")
}

/**
 * Runs [block] on this manager's thread and returns its result.
 */
fun <T> TalariaManager.call(block: () -> T): T {
    val result = CompletableFuture<T>()
    // A failure in the block completes the future exceptionally, so get rethrows it wrapped in an
    // ExecutionException.
    runLater { runCatching(block).fold(result::complete, result::completeExceptionally) }
    // Throws TimeoutException if the manager's thread does not run the callback within 10 s.
    return result.get(10, TimeUnit.SECONDS)
}

/**
 * Runs [block] on a thread of the given side's name ("TalariaClient" or "TalariaServer").
 */
fun <T> onThread(name: String, block: () -> T): T {
    val result = CompletableFuture<T>()
    thread(name = name) { runCatching(block).fold(result::complete, result::completeExceptionally) }
    return result.get(10, TimeUnit.SECONDS)
}

/**
 * A server and its clients on 127.0.0.1, stopped after each test.
 */
open class Loopback {

    /**
     * Binding port 0 picks a free port; the socket is closed so the server can then bind that
     * port.
     */
    val serverPort = ServerSocket(0).use { it.localPort }
    lateinit var server: TalariaServerManager
    lateinit var client: TalariaClientManager
    private val managers = mutableListOf<TalariaManager>()

    /**
     * Every manager gets the test message and entity and is tracked so that stopAll can stop it.
     */
    private fun <T : TalariaManager> register(manager: T): T {
        manager.messageHandler.registerMessage(TextMessage::class.java)
        manager.entityHandler.registerEntity(TestEntity::class.java)
        managers += manager
        return manager
    }

    fun startServer(settings: ServerProperties.() -> Unit = {}) {
        // The test settings run after target, so they can override it.
        server = register(TalariaServerManager(ServerProperties { target("127.0.0.1", serverPort); settings() }))
        server.start()
        // Start is asynchronous, so this waits until a server channel is open.
        await { server.servers.any { it.channel?.isOpen == true } }
    }

    fun newClient(settings: ClientProperties.() -> Unit = {}) =
        register(TalariaClientManager(ClientProperties { target("127.0.0.1", serverPort); settings() }))

    fun connect(serverSettings: ServerProperties.() -> Unit = {}, clientSettings: ClientProperties.() -> Unit = {}) {
        startServer(serverSettings)
        client = newClient(clientSettings)
        client.start()
        // hasConnected becomes true only once ClientConnectMessage has been handled.
        await { server.getAllClients().any { it.hasConnected } }
    }

    @AfterEach
    fun stopAll() {
        // Stops in reverse order of creation, so clients stop before the server that came first;
        // managers that are not running are skipped.
        managers.reversed().filter { it.isRunning }.forEach { it.stop() }
        TextMessage.read.clear()
        TextMessage.handled.clear()
    }
}
