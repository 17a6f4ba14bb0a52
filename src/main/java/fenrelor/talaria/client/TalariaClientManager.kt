/*
 * Runs a network client on its own thread: start launches run, which applies the preInit, init and
 * postInit closures, announces the client's UUID, pings the server on a coroutine, then loops
 * until isRunning turns false. The init closure creates the TalariaClient, optionally connects it
 * and registers a reader that decodes each header and routes the body to an entity or a message.
 * Events go through eventBus around reading, finishing and stopping. isRunning is shared by the
 * main loop, the ping coroutine and stop, so clearing it ends both loops.
 */
package fenrelor.talaria.client

import fenrelor.kotlincommons.any.logger
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.events.ClientManagerFinishEvent
import fenrelor.talaria.common.events.ClientManagerStopEvent
import fenrelor.talaria.common.events.ClientReadEntityEvent
import fenrelor.talaria.common.events.ClientReadMessageEvent
import fenrelor.talaria.common.exceptions.UnexpectedSideException
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Header
import fenrelor.talaria.common.messages.impl.ClientConnectMessage
import fenrelor.talaria.common.messages.impl.PingMessage
import fenrelor.talaria.common.side.Side
import com.github.simplenet.Client
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.function.Consumer
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the client, its setup closures and its loop; one instance is both the manager and the
 * Runnable that start hands to a new thread.
 */
class TalariaClientManager(var properties: ClientProperties) : TalariaManager(), Runnable {

    /**
     * Assigned only by the init closure, so reading it before init has run, for example calling
     * stop before run starts, throws in Kotlin.
     */
    lateinit var client: TalariaClient

    /**
     * The time in milliseconds during the last Ping.
     */
    var lastPingTime: Long = System.currentTimeMillis()

    /**
     * The three setup closures run in order on the client thread, before the connection is
     * checked, so a replaced init must still assign client.
     */
    override fun run() {
        preInit(this)
        init(this)
        postInit(this)

        // A null channel (never bound) or a closed one ends run before any message is sent.
        if (client.channel?.isOpen != true) {
            isRunning = false
            return
        }

        client.uuid = properties.uuid
        client.logger.debug("Running...")

        // Run the callbacks queued so far (the entity registrations among them) before the server answers.
        handleCallbacks()

        // Let the server know who we are.
        client.sendMessageToServer(ClientConnectMessage(client.uuid))

        // Ping the server
        GlobalScope.launch {
            // Checks isRunning once per pass, so after stop it may send one more ping before it
            // exits.
            while (isRunning) {
                Talaria.analyzeThread(Thread.currentThread(), Side.CLIENT)
                client.sendMessageToServer(PingMessage())
                // Set right after each send, so it records when the last ping left, not when a
                // reply came.
                lastPingTime = System.currentTimeMillis()
                delay(properties.pingFrequency)
            }
        }

        // A positive tick rate selects the regulated loop; zero or below hands each pass to the
        // whileRunning closure.
        if (properties.tickRegulator.tickRate > 0) {
            val regulator = properties.tickRegulator
            var t = System.currentTimeMillis()
            while (isRunning) {
                handleCallbacks()

                try {
                    // Regulate ticks here.
                    regulator.timer.updateTimer()
                    val tickCount = regulator.timer.elapsedTicks
                    // Caps update calls per pass: if 25 ticks have elapsed after a stall, only 10
                    // updates run this pass.
                    for (i in 0 until min(10, tickCount)) {
                        // Client ticks/updates.
                        regulator.update(this)
                    }

                    // Client resource updates.
                    regulator.draw(this)

                    // Track one-second intervals.
                    if(System.currentTimeMillis() - t > 1000) {
                        // Advances by exactly one second, so after a long pause t catches up by
                        // 1000 on each pass.
                        t += 1000
                    }

                    regulator.postDraw(this)
                } catch (e: Exception) {
                    // An exception is printed and the loop goes on, so a failing update or draw
                    // does not stop the client.
                    e.printStackTrace()
                }
            }
        } else {
            while (isRunning) {
                handleCallbacks()

                try {
                    whileRunning(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Fired only after the loop ends; the client is closed after listeners run.
        eventBus.fire(ClientManagerFinishEvent(this))

        client.close()
    }

    /**
     * Records timeConnected only when the channel is open after connect.
     */
    fun bind(address: String, port: Int): TalariaClient {
        client.logger.debug("Attempting to connect to server at $address:$port")
        client.connect(address, port)

        if (client.channel.isOpen) {
            client.timeConnected = System.currentTimeMillis()
            client.logger.debug("Successfully connected to server at $address:$port")
        }
        return client
    }

    var preInit: (TalariaClientManager) -> Unit = TalariaClientManagerPreInitClosure
    var postInit: (TalariaClientManager) -> Unit = TalariaClientManagerPostInitClosure
    /**
     * Replacing this closure drops the header reader below, so nothing from the server gets
     * decoded.
     */
    var init: (TalariaClientManager) -> Unit = init@{
        client = TalariaClient(Client(), this)

        if (properties.bindImmediately) {
            bind(properties.address, properties.port)
        }
        // An unbound client has nothing to read from; run stops it.
        client.channel ?: return@init

        // Listen for headers
        client.readAlways(Talaria.HEADER_SIZE, Consumer { buffer: ByteBuffer ->
            Talaria.analyzeThread(Thread.currentThread(), Side.CLIENT)
            // Fields are read big-endian in this order: an int, a short, then two UUIDs of two
            // longs each, 38 bytes of the buffer in all.
            val header = Header(
                buffer.int,
                buffer.short,
                UUID(buffer.long, buffer.long),
                UUID(buffer.long, buffer.long)
            )

            client.logger.debug("Receiving data from server with Header $header")

            // A negative size cannot be read as a body, so the connection is closed.
            if (header.bodySize < 0) {
                client.logger.error("Received Header $header with a negative body size from server! Closing connection.")
                client.close()
                return@Consumer
            }

            // A header whose id has a registered entity class goes to the entity path; any other
            // id is treated as a message.
            val entityClass = client.manager.entityHandler.getEntityClass(header.id)
            if (entityClass != null) {
                // This is an ENTITY

                client.read(header.bodySize.toInt(), Consumer { buf ->
                    Talaria.analyzeThread(Thread.currentThread(), Side.CLIENT)
                    val entity = entityHandler.getOrCreateEntity(header)
                    if (entity != null) {
                        client.logger.debug("Handling Entity $entity from server...")

                        // Client side reading for Entity
                        val e = ClientReadEntityEvent(this, entity)
                        eventBus.fire(e)
                        // A listener that cancels the event stops the read, and the Pre and Post
                        // events are not fired.
                        if (!e.isCancelled) {
                            eventBus.fire(ClientReadEntityEvent.Pre(this, entity))
                            entity.read(buf)
                            eventBus.fire(ClientReadEntityEvent.Post(this, entity))
                            // Extra bytes are only logged; they stay unread.
                            if (buf.remaining() > 0) {
                                client.logger.error("Buffer still has data in it after Entity $entity was read! THIS IS NOT GOOD!")
                            }
                        }
                    }
                })
            } else {
                // This is a MESSAGE

                client.read(header.bodySize.toInt(), Consumer { buf ->
                    Talaria.analyzeThread(Thread.currentThread(), Side.CLIENT)
                    // An unknown id yields null and the body is dropped without a log.
                    val msg = messageHandler.getMessage(header.id)
                    if (msg != null) {
                        // Write the header in the message for this instance
                        msg.header = header

                        // Message reading
                        msg.read(buf)
                        // Leftover bytes are logged but not consumed.
                        if (buf.remaining() > 0) {
                            client.logger.error("Buffer still has data in it after Message $msg was read! THIS IS NOT GOOD!")
                        }

                        // Reject messages meant only for the server.
                        if (msg.receivingSide == Side.SERVER) {
                            // The message has already been read into msg before this check throws.
                            throw UnexpectedSideException("The Client received a message $msg that is intended to ONLY be sent Server side!")
                        }

                        client.logger.debug("Handling Message $msg from server...")

                        // Client side message handling
                        val e = ClientReadMessageEvent(this, msg)
                        eventBus.fire(e)
                        if (!e.isCancelled) {
                            // Handling runs on a coroutine, so the reader can take the next header
                            // before this message's handle finishes.
                            GlobalScope.launch {
                                Talaria.analyzeThread(Thread.currentThread(), Side.CLIENT)
                                eventBus.fire(ClientReadMessageEvent.Pre(this@TalariaClientManager, msg))
                                msg.handle(Context(Side.CLIENT))
                                eventBus.fire(ClientReadMessageEvent.Post(this@TalariaClientManager, msg))
                            }
                        }
                    }
                })
            }
        }, ByteOrder.BIG_ENDIAN)
    }
    var whileRunning: (TalariaClientManager) -> Unit = TalariaClientManagerWhileRunningClosure

    override fun start(): Boolean {
        logger.debug("Starting client...")
        val clientThread = Thread(this)
        // Set before the thread starts so run's loop sees true on its first check.
        isRunning = true
        clientThread.name = "TalariaClient"
        clientThread.start()

        return true
    }

    override fun stop() {
        // Fire a pre-finish/stop event
        val pre = ClientManagerStopEvent.Pre(this)
        eventBus.fire(pre)

        // Ends the main loop and the ping coroutine; run also closes the client again once its
        // loop exits.
        isRunning = false
        client.close()

        // Fire a post-finish/stop event
        val post = ClientManagerStopEvent.Post(this)
        eventBus.fire(post)
    }
}
