/*
 * Sends registered entities and messages from the server to hollow clients, each as a body the
 * object writes itself with a fixed header prepended. A single-client send fires a Pre event, then
 * builds and flushes the packet only when the server is running, the event is not cancelled and
 * the cache does not mark the object unchanged, and then fires Post. The broadcast and
 * multi-client variants just delegate to those single-client methods, and sending to the server
 * itself always throws.
 */
package fenrelor.talaria.server

import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.TalariaReceiver
import fenrelor.talaria.common.entity.NetworkEntity
import fenrelor.talaria.common.events.ServerSendEntityEvent
import fenrelor.talaria.common.events.ServerSendMessageEvent
import fenrelor.talaria.common.exceptions.InvalidEntityException
import fenrelor.talaria.common.exceptions.InvalidMessageException
import fenrelor.talaria.common.exceptions.InvalidTargetException
import fenrelor.talaria.common.messages.Header
import fenrelor.talaria.common.messages.Message

import com.github.simplenet.Client
import com.github.simplenet.Server
import com.github.simplenet.packet.Packet

import java.util.LinkedList
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TalariaServer(
    var serverManager: TalariaServerManager
) : Server(), TalariaReceiver {

    val uuid = UUID.randomUUID()
    val logger: Logger = LoggerFactory.getLogger(TalariaServer::class.java)
    val clients = mutableListOf<Client>()
    /**
     * Maps each network client to its hollow wrapper; every broadcast method iterates only the
     * values.
     */
    val talariaClients = hashMapOf<Client, TalariaHollowClient>()
    val queuedMessages = hashMapOf<Client, LinkedList<Message>>()

    // The manager is always this server's own manager; assignments are ignored.
    override var manager: TalariaManager
        get() = serverManager
        set(_) {}

    override fun sendEntityToClient(
        entity: NetworkEntity,
        client: TalariaHollowClient
    ) {
        // Pre fires before any check, so listeners see it even when the server is stopped or the
        // entity is cached.
        val pre = ServerSendEntityEvent.Pre(serverManager, entity)
        serverManager.eventBus.fire(pre)
        serverManager.run {
            val cachedHash = client.cacheHandler.ENTITY_CACHE[entity.uuid]
            val hash = entity.hashCode()
            // Example: the client's ENTITY_CACHE holds 42 for this UUID, hashCode() returns 42 and
            // shouldCache is true, so nothing is sent; if hashCode() returns 43, it is sent and 43
            // is stored.
            val shouldNotSend = cachedHash != null && cachedHash == hash && entity.shouldCache
            if (isRunning && !pre.isCancelled && !shouldNotSend) {
                // An unregistered entity class throws here, after Pre has fired and without Post.
                val id = entityHandler.getEntityId(entity.javaClass)
                    ?: throw InvalidEntityException("Server attempted to send an entity that was not found in the registry: ${entity.javaClass}")

                val packet = Packet.builder()

                entity.write(packet)

                // Measured before the header is prepended, so the header's size counts only the
                // entity body.
                val size = packet.getSize(client).toShort()

                // Build header
                val header = Header(id, size, client.parentServer!!.uuid, entity.uuid)

                // Prepend packet header
                packet.prepend(EntityHeaderWriter(header))

                TalariaManager.logger.debug("Sending Entity $entity to $client")
                client.cacheHandler.ENTITY_CACHE[entity.uuid] = entity.hashCode()
                packet
                    .queueAndFlush(client)
            }
        }
        // Post fires on every path that did not throw, including cancelled and skipped sends.
        val post = ServerSendEntityEvent.Post(serverManager, entity)
        serverManager.eventBus.fire(post)
    }

    override fun sendEntityToClients(
        entity: NetworkEntity,
        vararg clients: TalariaHollowClient
    ) {
        clients.forEach {
            this.sendEntityToClient(entity, it)
        }
    }

    override fun sendEntityToServer(entity: NetworkEntity) {
        // Servers only send to clients, so this target is rejected outright.
        throw InvalidTargetException("Server attempted to send Entity $entity to itself!")
    }

    override fun sendEntityToAll(entity: NetworkEntity) {
        talariaClients.forEach { (_, u) ->
            this.sendEntityToClient(entity, u)
        }
    }

    override fun sendEntityToAllExcept(
        entity: NetworkEntity,
        client: TalariaHollowClient
    ) {
        // Exclusion uses equals(), not identity.
        talariaClients.forEach { (_, u) ->
            if (u != client) {
                this.sendEntityToClient(entity, u)
            }
        }
    }

    override fun sendMessageToClient(
        msg: Message,
        client: TalariaHollowClient
    ) {
        val pre = ServerSendMessageEvent.Pre(serverManager, msg)
        serverManager.eventBus.fire(pre)
        serverManager.run {
            // Unlike entities, messages are cached on the manager, keyed by message class, so the
            // stored hash is shared by all clients.
            val cachedHash = cacheHandler.MESSAGE_CACHE[msg.javaClass]
            val hash = msg.hashCode()
            val shouldNotSend = cachedHash != null && cachedHash == hash && msg.shouldCache
            if (isRunning && !pre.isCancelled && !shouldNotSend) {
                val id = messageHandler.getMessageId(msg.javaClass)
                    ?: throw InvalidMessageException("Server attempted to send a message that was not found in the registry: ${msg.javaClass}")

                val packet = Packet.builder()

                msg.write(packet)

                val size = packet.getSize(client).toShort()

                // Build header
                val header = Header(id, size, client.parentServer!!.uuid, UUID.randomUUID())

                // Prepend packet header
                packet.prepend(MessageHeaderWriter(header))

                TalariaManager.logger.debug("Sending Message $msg to $client")
                cacheHandler.MESSAGE_CACHE[msg.javaClass] = msg.hashCode()
                packet
                    .queueAndFlush(client)
            }
        }
        val post = ServerSendMessageEvent.Post(serverManager, msg)
        serverManager.eventBus.fire(post)
    }

    override fun sendMessageToClients(
        msg: Message,
        vararg clients: TalariaHollowClient
    ) {
        clients.forEach {
            this.sendMessageToClient(msg, it)
        }
    }

    override fun sendMessageToServer(msg: Message) {
        throw InvalidTargetException("Server attempted to send Message $msg to itself!")
    }

    override fun sendMessageToAll(msg: Message) {
        // Send order follows HashMap iteration order, which is not fixed.
        talariaClients.forEach { (_, u) ->
            this.sendMessageToClient(msg, u)
        }
    }

    override fun sendMessageToAllExcept(
        msg: Message,
        client: TalariaHollowClient
    ) {
        talariaClients.forEach { (_, u) ->
            if (u != client) {
                this.sendMessageToClient(msg, u)
            }
        }
    }
}
