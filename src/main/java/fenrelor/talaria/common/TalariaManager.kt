package fenrelor.talaria.common

import fenrelor.evenir.event.EventBus
import fenrelor.talaria.common.cache.CacheHandler
import fenrelor.talaria.common.entity.EntityHandler
import fenrelor.talaria.common.entity.impl.ServerInfo
import fenrelor.talaria.common.messages.MessageHandler
import fenrelor.talaria.common.messages.impl.AttributeMessage
import fenrelor.talaria.common.messages.impl.BadRequestMessage
import fenrelor.talaria.common.messages.impl.ClientConnectMessage
import fenrelor.talaria.common.messages.impl.ClientDisconnectMessage
import fenrelor.talaria.common.messages.impl.HeartbeatMessage
import fenrelor.talaria.common.messages.impl.PingMessage
import fenrelor.talaria.common.messages.impl.RemoveEntityMessage
import fenrelor.talaria.common.messages.impl.ServerDisconnectMessage
import fenrelor.talaria.common.messages.impl.ftp.FileMessage
import fenrelor.talaria.common.messages.impl.ftp.FileReadyMessage
import fenrelor.talaria.common.messages.impl.ftp.FileReceivedMessage
import fenrelor.talaria.common.messages.impl.ftp.FileSegmentMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * What the client and server managers share: their handlers, their event bus and the callbacks run on their own
 * thread. Both sides know the built-in messages and the [ServerInfo] entity.
 */
abstract class TalariaManager {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(TalariaManager::class.java)
    }

    private val callbacks = LinkedBlockingQueue<() -> Unit>()

    val eventBus = EventBus()
    val entityHandler = EntityHandler(this)
    val messageHandler = MessageHandler()
    val cacheHandler = CacheHandler()
    val fileHandler = FileHandler()

    @Volatile
    var isRunning = false

    init {
        listOf(
            ClientConnectMessage::class.java, ClientDisconnectMessage::class.java, ServerDisconnectMessage::class.java,
            PingMessage::class.java, HeartbeatMessage::class.java, BadRequestMessage::class.java,
            AttributeMessage::class.java, RemoveEntityMessage::class.java, FileMessage::class.java,
            FileReadyMessage::class.java, FileSegmentMessage::class.java, FileReceivedMessage::class.java
        ).forEach { messageHandler.registerMessage(it) }

        entityHandler.registerEntity(ServerInfo::class.java)
    }

    /**
     * Queues [callback] to be run on this manager's own thread.
     */
    fun runLater(callback: () -> Unit) {
        callbacks.add(callback)
    }

    /**
     * Runs the queued callbacks, waiting up to a millisecond for the first one so that the run loop does not spin.
     */
    fun handleCallbacks() {
        var callback = callbacks.poll(1, TimeUnit.MILLISECONDS)
        while (callback != null) {
            callback()
            callback = callbacks.poll()
        }
    }

    abstract fun start(): Boolean

    abstract fun stop()
}
