/*
 * Runs a server-side network manager on its own thread. It binds one or more TalariaServer
 * instances and sends entities and messages to their clients. start() sets isRunning and launches
 * run(), which calls the preInit, init and postInit closures, registers ServerInfo, then loops
 * until stop() clears isRunning. After the loop it fires the finish event and closes every server.
 * Each send fires a cancellable event, skips content whose cached hash is unchanged, and puts a
 * header carrying the registry id and body size in front of the packet.
 */
package fenrelor.talaria.server

import fenrelor.kotlincommons.any.getLogger
import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.TalariaReceiver
import fenrelor.talaria.common.entity.NetworkEntity
import fenrelor.talaria.common.entity.impl.ServerInfo
import fenrelor.talaria.common.events.ClientDisconnectEvent
import fenrelor.talaria.common.events.ServerManagerFinishEvent
import fenrelor.talaria.common.events.ServerManagerStopEvent
import fenrelor.talaria.common.events.ServerSendEntityEvent
import fenrelor.talaria.common.events.ServerSendMessageEvent
import fenrelor.talaria.common.exceptions.InvalidEntityException
import fenrelor.talaria.common.exceptions.InvalidMessageException
import fenrelor.talaria.common.exceptions.InvalidTargetException
import fenrelor.talaria.common.messages.Header
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.messages.impl.HeartbeatMessage
import fenrelor.talaria.common.messages.impl.ServerDisconnectMessage
import com.github.simplenet.packet.Packet
import java.util.UUID
import kotlin.math.min

/**
 * Constructing an instance sets it as Talaria.server; the constructor argument only seeds the
 * mutable properties field.
 */
class TalariaServerManager(properties: ServerProperties) : TalariaManager(), Runnable, TalariaReceiver {
	/**
	 * Set by the default init closure; reading it before run() has called that closure throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var primaryServer: TalariaServer
	val servers = mutableListOf<TalariaServer>()

	private val serverInitializer: ServerInitializer = ServerInitializer()

	/**
	 * Always resolves to this instance, so manager.eventBus and manager.isRunning below read this
	 * object's own state.
	 */
	override var manager: TalariaManager
		get() = this
		set(_) {
			// SHOULD DO NOTHING - WON'T BE ABLE TO REDEFINE MANAGER
		}

	/**
	 * Starts at construction, so the first heartbeat check falls heartbeatFrequency ms after
	 * construction rather than after start().
	 */
	var lastHeartbeatTime = System.currentTimeMillis()
	var lastJoinedClient: TalariaHollowClient? = null

	init {
		Talaria.server = this
	}

	var preInit: (TalariaServerManager) -> Unit = TalariaServerManagerPreInitClosure
	var postInit: (TalariaServerManager) -> Unit = TalariaServerManagerPostInitClosure

	/**
	 * Runs only when run() invokes it, by which time properties is assigned, so binding uses
	 * whatever properties holds at that moment.
	 */
	var init: (TalariaServerManager) -> Unit = {
		primaryServer = bind(this.properties.address, this.properties.port)
	}

	/**
	 * Used only when tickRate is zero or less, and called back to back with no pause between
	 * calls.
	 */
	var whileRunning: (TalariaServerManager) -> Unit = TalariaServerManagerWhileRunningClosure

	var properties: ServerProperties = properties

	override fun run() {
		preInit(this)
		init(this)
		postInit(this)

		logger.debug("Running...")

		// Register the server info entity
		entityHandler.addEntity(ServerInfo)

		if (properties.tickRegulator.tickRate > 0) {
			val tickRegulator = properties.tickRegulator
			var t = System.currentTimeMillis()

			while (isRunning) {
				handleCallbacks()
				try {
					tickRegulator.timer.updateTimer()

					if (System.currentTimeMillis() > this.lastHeartbeatTime + this.properties.heartbeatFrequency) {
						logger.debug("Checking heartbeat of clients...")
						checkHeartbeats()
						this.lastHeartbeatTime = System.currentTimeMillis()
					}

					// Caps work at 10 updates per pass: with 25 elapsed ticks, update runs 10
					// times.
					for (ticks in 0 until min(10, tickRegulator.timer.elapsedTicks)) {
						tickRegulator.update(this)
					}

					if (System.currentTimeMillis() - t > 1000) {
						t += 1000
					}
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		} else {
			while (this.isRunning) {
				handleCallbacks()
				try {
					whileRunning(this)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}

		// Reached only after isRunning turns false.
		eventBus.fire(ServerManagerFinishEvent(this))

		servers.forEach {
			it.close()
		}
	}

	fun checkHeartbeats() {
		val toRemove = mutableListOf<TalariaHollowClient>()

		servers.forEach { ser ->
			ser.talariaClients.forEach { entry ->
				if (entry.value.lastHeartbeat < (System.currentTimeMillis() - 300000)) {
					logger.debug("Removing Client ${entry.value} due to unresponsiveness...")
					toRemove.add(entry.value)
				}
			}

			toRemove.forEach {
				val e = ClientDisconnectEvent(Talaria.server!!, it)
				eventBus.fire(e)

				// A cancelled disconnect keeps that client; return@forEach skips only this entry.
				if (e.isCancelled) {
					return@forEach
				}

				ser.talariaClients[it]?.close()
				ser.talariaClients.remove(it)
				ser.clients.remove(it)
			}
		}

		// Recomputed after removals so ServerInfo reflects the remaining clients across all
		// servers.
		ServerInfo.setAttribute("clientCount", servers.sumBy { it.talariaClients.size })

		sendMessageToAll(HeartbeatMessage())
	}

	/**
	 * isRunning is set before the thread starts so the loop condition holds on its first check;
	 * always returns true.
	 */
	override fun start(): Boolean {
		getLogger().debug("Starting server...")

		val serverThread = Thread(this)
		isRunning = true

		serverThread.name = "TalariaServer"
		serverThread.start()

		return true
	}

	override fun stop() {
		val pre = ServerManagerStopEvent.Pre(this)
		eventBus.fire(pre)

		// Sent before isRunning is cleared, because sendMessageToClient only sends while the
		// manager is running.
		sendMessageToAll(ServerDisconnectMessage())
		isRunning = false

		val post = ServerManagerStopEvent.Post(this)
		eventBus.fire(post)
	}

	fun getAllClients(): List<TalariaHollowClient> {
		return servers.flatMap { it.talariaClients.values }
	}

	/**
	 * The new server is added to servers and prepared before binding, so broadcasts include it
	 * from this point.
	 */
	fun bind(address: String, port: Int, numThreads: Int = 2): TalariaServer {
		val newServer = TalariaServer(this)
		servers.add(newServer)

		this.serverInitializer.prepare(newServer)

		newServer.logger.debug("Attempting to bind to $address:$port")
		newServer.bind(address, port, numThreads)

		if (newServer.channel.isOpen) {
			newServer.logger.debug("Successfully bound to $address:$port")
		}

		return newServer
	}

	/**
	 * Removed from servers first so the recomputed clientCount excludes its clients.
	 */
	fun close(server: TalariaServer) {
		servers.remove(server)

		server.sendMessageToAll(ServerDisconnectMessage())
		ServerInfo.setAttribute("clientCount", servers.sumBy { it.talariaClients.size })
		server.close()
	}

	override fun sendEntityToClient(entity: NetworkEntity, client: TalariaHollowClient) {
		val e = ServerSendEntityEvent(this, entity)
		manager.eventBus.fire(e)

		val hashCode = entity.hashCode()

		// The cache is per client and keyed by entity uuid; sending is skipped only when the
		// stored hash equals the current one and the entity allows caching.
		val shouldNotSend = client.cacheHandler.ENTITY_CACHE[entity.uuid] != null && client.cacheHandler.ENTITY_CACHE[entity.uuid] == hashCode && entity.shouldCache

		if (manager.isRunning && !e.isCancelled && !shouldNotSend) {
			val entityId = manager.entityHandler.getEntityId(entity::class.java) ?: throw InvalidEntityException("Server attempted to send an entity that was not found in the registry: ${entity::class.java}")
			val packet = Packet.builder()
			entity.write(packet)

			// Measured before the header is prepended, so size covers the body only; toShort keeps
			// just the low 16 bits.
			val size = packet.getSize(client).toShort()
			// Throws NullPointerException if the client has no parent server.
			val header = Header(entityId, size, client.parentServer!!.uuid, entity.uuid)
			packet.prepend(EntityHeaderWriter(header))
			logger.debug("Sending Entity $entity to $client")

			client.cacheHandler.ENTITY_CACHE[entity.uuid] = entity.hashCode()
			packet.queueAndFlush(client)
		}
	}

	override fun sendEntityToClients(entity: NetworkEntity, vararg clients: TalariaHollowClient) {
		clients.forEach { sendEntityToClient(entity, it) }
	}

	override fun sendEntityToServer(entity: NetworkEntity) {
		throw InvalidTargetException("Server attempted to send Entity $entity to itself!")
	}

	override fun sendEntityToAll(entity: NetworkEntity) {
		servers.forEach { server ->
			server.talariaClients.values.forEach { client ->
				sendEntityToClient(entity, client)
			}
		}
	}

	/**
	 * Uses != (equals), so any client equal to the given one is skipped.
	 */
	override fun sendEntityToAllExcept(entity: NetworkEntity, client: TalariaHollowClient) {
		servers.forEach { server ->
			server.talariaClients.values.forEach {
				if (it != client)
					sendEntityToClient(entity, it)
			}
		}
	}

	override fun sendMessageToClient(msg: Message, client: TalariaHollowClient) {
		val e = ServerSendMessageEvent(this, msg)
		manager.eventBus.fire(e)

		val hashCode = msg.hashCode()

		// This cache is the manager's own and keyed by message class, so it is shared by all
		// clients. After a cacheable message goes to one client, a message of the same class with
		// the same hash is skipped for every client.
		val shouldNotSend = cacheHandler.MESSAGE_CACHE[msg::class.java] != null && cacheHandler.MESSAGE_CACHE[msg::class.java] == hashCode && msg.shouldCache

		if (manager.isRunning && !e.isCancelled && !shouldNotSend) {
			val messageId = manager.messageHandler.getMessageId(msg::class.java) ?: throw InvalidMessageException("Server attempted to send a message that was not found in the registry: ${msg::class.java}")

			val packet = Packet.builder()
			msg.write(packet)

			val size = packet.getSize(client).toShort()
			// Each message gets a fresh random UUID in its header, whereas entities carry their
			// own uuid.
			val header = Header(messageId, size, client.parentServer!!.uuid, UUID.randomUUID())
			packet.prepend(MessageHeaderWriter(header))
			logger.debug("Sending Message $msg to $client")

			cacheHandler.MESSAGE_CACHE[msg::class.java] = msg.hashCode()
			packet.queueAndFlush(client)
		}
	}

	override fun sendMessageToClients(msg: Message, vararg clients: TalariaHollowClient) {
		clients.forEach { sendMessageToClient(msg, it) }
	}

	/**
	 * A server-side manager has no server to send to, so this always throws.
	 */
	override fun sendMessageToServer(msg: Message) {
		throw InvalidTargetException("Server attempted to send Message $msg to itself!")
	}

	override fun sendMessageToAll(msg: Message) {
		servers.forEach { server ->
			server.talariaClients.values.forEach { client ->
				sendMessageToClient(msg, client)
			}
		}
	}

	override fun sendMessageToAllExcept(msg: Message, client: TalariaHollowClient) {
		servers.forEach { server ->
			server.talariaClients.values.forEach {
				if (it != client)
					sendMessageToClient(msg, it)
			}
		}
	}
}
