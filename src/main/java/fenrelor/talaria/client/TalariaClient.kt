/*
 * Sends entities and messages from the client to the server, and rejects every other send target
 * by throwing InvalidTargetException. Both server sends follow the same order: fire a Pre event,
 * compare the payload's hash with the cached one, and, if the manager is running and nothing
 * blocks it, write the body and then prepend a fixed header. Next it records the new hash in the
 * client manager's cache handler and flushes. A Post event always fires at the end. Constructing
 * an instance also publishes it globally as Talaria.client.
 */
package fenrelor.talaria.client

import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.TalariaReceiver
import fenrelor.talaria.common.entity.NetworkEntity
import fenrelor.talaria.common.events.ClientSendEntityEvent
import fenrelor.talaria.common.events.ClientSendMessageEvent
import fenrelor.talaria.common.exceptions.InvalidEntityException
import fenrelor.talaria.common.exceptions.InvalidMessageException
import fenrelor.talaria.common.exceptions.InvalidTargetException
import fenrelor.talaria.common.messages.Header
import fenrelor.talaria.common.messages.Message
import com.github.simplenet.Client
import com.github.simplenet.packet.Packet
import java.util.UUID

/**
 * Client side receiver that sends entities and messages to the server only.
 *
 * @see TalariaHollowClient
 * @see TalariaReceiver
 */
class TalariaClient(client: Client, private val clientManager: TalariaClientManager) : TalariaHollowClient(client, clientManager.properties.pingCacheSize), TalariaReceiver {

    // The manager is fixed to the client manager; assignments are ignored.
    override var manager: TalariaManager
        get() = clientManager
        set(_) {}

    /**
     * Each new instance overwrites the global Talaria.client, so the most recently constructed
     * client is the one others see.
     */
    init {
        Talaria.client = this
    }

    /**
     * Clients may only address the server, so each client-targeted entity send throws instead of
     * sending.
     */
    override fun sendEntityToClient(entity: NetworkEntity, client: TalariaHollowClient) {
        throw InvalidTargetException("Client attempted to send Entity ${entity} to client ${client}. That action is server only!")
    }

    override fun sendEntityToClients(entity: NetworkEntity, vararg clients: TalariaHollowClient) {
        throw InvalidTargetException("Client attempted to send Entity ${entity} to certain clients. That action is server only!")
    }

    override fun sendEntityToServer(entity: NetworkEntity) {
        val pre = ClientSendEntityEvent.Pre(clientManager, entity)
        manager.eventBus.fire(pre)

        // The send is skipped only if all three hold: a hash is cached for this entity UUID, it
        // equals the current hash, and shouldCache is true. For example, the first send finds null
        // and goes out; a repeat with the same hash and shouldCache true is dropped.
        val cachedHash = clientManager.cacheHandler.ENTITY_CACHE[entity.uuid]
        val hashCode = entity.hashCode()
        val shouldNotSend = cachedHash != null &&
                cachedHash == hashCode &&
                entity.shouldCache

        if (manager.isRunning && !pre.isCancelled && !shouldNotSend) {
            // An unregistered class throws here after the Pre event has fired, so no Post event
            // follows.
            val id = manager.entityHandler.getEntityId(entity.javaClass)
                    ?: throw InvalidEntityException("Client attempted to send an entity that was not found in the registry: ${entity.javaClass}")

            val packet = Packet.builder()
            entity.write(packet)
            // The size is measured before the header is prepended, so bodySize counts only the
            // entity's own bytes.
            val header = Header(id, packet.getSize(this).toShort(), uuid, entity.uuid)

            // Header layout is int id, short body size, sender UUID as two longs, then entity UUID
            // as two longs, which is 38 bytes.
            packet.prepend { p ->
                p.putInt(header.id).putShort(header.bodySize.toInt())
                p.putLong(header.sender.mostSignificantBits).putLong(header.sender.leastSignificantBits)
                p.putLong(header.entityUUID.mostSignificantBits).putLong(header.entityUUID.leastSignificantBits)
            }

            logger.debug("Sending Entity ${entity} to server...")

            // The hash is recorded before flushing, so the next identical cacheable send is
            // suppressed.
            clientManager.cacheHandler.ENTITY_CACHE[entity.uuid] = entity.hashCode()
            packet.queueAndFlush(this)
        }

        // Post fires whether the entity was sent, cancelled, skipped as unchanged, or blocked
        // because the manager was not running.
        val post = ClientSendEntityEvent.Post(clientManager, entity)
        manager.eventBus.fire(post)
    }

    override fun sendEntityToAll(entity: NetworkEntity) {
        throw InvalidTargetException("Client attempted to send Entity ${entity} to all clients. That action is server only!")
    }

    override fun sendEntityToAllExcept(entity: NetworkEntity, client: TalariaHollowClient) {
        throw InvalidTargetException("Client attempted to send Entity ${entity} to all clients except ${client}. That action is server only!")
    }


    /**
     * Message sends to clients are server-only and always throw.
     */
    override fun sendMessageToClient(msg: Message, client: TalariaHollowClient) {
        throw InvalidTargetException("Client attempted to send Message ${msg} to a client. That action is server only!")
    }

    override fun sendMessageToClients(msg: Message, vararg clients: TalariaHollowClient) {
        throw InvalidTargetException("Client attempted to send Message ${msg} to specific clients. That action is server only!")
    }

    override fun sendMessageToServer(msg: Message) {
        val pre = ClientSendMessageEvent.Pre(clientManager, msg)
        manager.eventBus.fire(pre)

        // Message hashes are cached per message class, not per instance, so two alternating
        // messages of one class both keep being sent.
        val cachedHash = clientManager.cacheHandler.MESSAGE_CACHE[msg.javaClass]
        val hashCode = msg.hashCode()
        val shouldNotSend = cachedHash != null &&
                cachedHash == hashCode &&
                msg.shouldCache

        if (manager.isRunning && !pre.isCancelled && !shouldNotSend) {
            val id = manager.messageHandler.getMessageId(msg.javaClass)
                    ?: throw InvalidMessageException("Client attempted to send a message that was not found in the registry: ${msg.javaClass}")

            val packet = Packet.builder()
            msg.write(packet)
            val header = Header(id, packet.getSize(this).toShort(), uuid, UUID.randomUUID())

            packet.prepend { p ->
                p.putInt(header.id).putShort(header.bodySize.toInt())
                p.putLong(header.sender.mostSignificantBits).putLong(header.sender.leastSignificantBits)
                // Messages carry no entity, so the entity-UUID slot is filled with two zero longs,
                // keeping the header layout identical to the entity one.
                p.putLong(0).putLong(0)
            }

            logger.debug("Sending Message ${msg} to server...")

            clientManager.cacheHandler.MESSAGE_CACHE[msg.javaClass] = msg.hashCode()
            packet.queueAndFlush(this)
        }

        val post = ClientSendMessageEvent.Post(clientManager, msg)
        // As with entities, Post fires on every call that reaches this point, including skipped
        // and cancelled sends.
        manager.eventBus.fire(post)

    }

    /**
     * Broadcasts are server-only, so this throws.
     */
    override fun sendMessageToAll(msg: Message) {
        throw InvalidTargetException("Client attempted to send Message ${msg} to all clients. That action is server only!")
    }

    override fun sendMessageToAllExcept(msg: Message, client: TalariaHollowClient) {
        throw InvalidTargetException("Client attempted to send Message ${msg} to all clients except ${client}. That action is server only!")
    }
}
