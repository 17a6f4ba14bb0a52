/*
 * Sets up the server's connection handling. Each incoming connection is either admitted or refused
 * when the client limit is reached. An admitted connection is wrapped in a TalariaHollowClient and
 * gets a repeating header read. Each header decides whether the body that follows is decoded as an
 * entity or as a message. Messages other than connect and ping are queued per client until that
 * client has connected, and the rest are handled on GlobalScope coroutines. Cancellable read
 * events on eventBus can stop processing before the body is applied.
 */
package fenrelor.talaria.server

import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.events.ServerReadEntityEvent
import fenrelor.talaria.common.events.ServerReadMessageEvent
import fenrelor.talaria.common.exceptions.UnexpectedSideException
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Header
import fenrelor.talaria.common.messages.impl.BadRequestMessage
import fenrelor.talaria.common.messages.impl.ClientConnectMessage
import fenrelor.talaria.common.messages.impl.ClientDisconnectMessage
import fenrelor.talaria.common.messages.impl.PingMessage
import fenrelor.talaria.common.side.Side
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.UUID

internal class ServerInitializer {

    /**
     * Only registers callbacks, so nothing is read until a client connects. Inside the nested run
     * blocks, unqualified names such as entityHandler, messageHandler, eventBus and
     * sendMessageToClient resolve on serverManager before server, and this@run is serverManager.
     */
    fun prepare(server: TalariaServer) {
        server.run {
            serverManager.run {
                // The admission test counts the newcomer. With clientLimit 10, nine existing
                // clients admit the connection (9+1 <= 10), and ten existing clients send it to
                // the rejection branch.
                server.onConnect { client ->
                    if (server.talariaClients.size + 1 <= properties.clientLimit) {
                        val talariaClient = TalariaHollowClient(client = client, maxPingCache = properties.pingCacheSize, parentServer = server)
                        // Recorded as soon as the socket is accepted, before the client has sent
                        // ClientConnectMessage.
                        this.lastJoinedClient = talariaClient
                        talariaClient.timeConnected = System.currentTimeMillis()

                        Talaria.analyzeThread(Thread.currentThread(), Side.SERVER)

                        // Each header is HEADER_SIZE bytes read big-endian as an int, a short and
                        // four longs. The long reads must stay in this order because each pair of
                        // longs builds one UUID.
                        client.readAlways(Talaria.HEADER_SIZE, {
                            Talaria.analyzeThread(Thread.currentThread(), Side.SERVER)

                            talariaClient.timeLastActive = System.currentTimeMillis()
                            // Incremented once per header received, whether the body turns out to
                            // be an entity or a message.
                            talariaClient.messagesSent++

                            // Delegate message!
                            val header = Header(it.int, it.short, UUID(it.long, it.long), UUID(it.long, it.long))

                            server.logger.debug("Receiving data from client with Header $header")

                            // Entity bodies are only decoded for a registered entity id from a
                            // connected client. An entity id arriving before connection falls
                            // through to the message route, where an unknown id makes the body be
                            // read and dropped.
                            if (entityHandler.getEntityClass(header.id) != null && talariaClient.hasConnected) {
                                // Reads exactly bodySize bytes so the next header starts at the
                                // right offset.
                                client.read(header.bodySize.toInt(), {
                                    Talaria.analyzeThread(Thread.currentThread(), Side.SERVER)

                                    // A null result means the body has been consumed but nothing
                                    // is applied.
                                    val entity = this.entityHandler.getOrCreateEntity(header)
                                    entity?.let { ent ->
                                        server.logger.debug("Handling Entity $entity from client...")
                                        ent.uuid = header.entityUUID
                                        // The cancellable event fires before Pre and Post. If it
                                        // is cancelled, ent.read is skipped, so the uuid is
                                        // already set but the entity state is not updated.
                                        val e = ServerReadEntityEvent(this, ent)
                                        eventBus.fire(e)
                                        if (!e.isCancelled) {
                                            eventBus.fire(ServerReadEntityEvent.Pre(this, ent))
                                            ent.read(it)
                                            eventBus.fire(ServerReadEntityEvent.Post(this, ent))

                                            // Leftover bytes are only logged, and the entity keeps
                                            // whatever it read.
                                            if (it.remaining() > 0) {
                                                server.logger.error("Buffer still has data in it after Entity $entity was read! THIS IS NOT GOOD!")
                                            }
                                        }
                                    }
                                })

                            } else {
                                client.read(header.bodySize.toInt(), {
                                    Talaria.analyzeThread(Thread.currentThread(), Side.SERVER)
                                    // An unknown id returns null, and the body is discarded.
                                    val message = this.messageHandler.getMessage(header.id)
                                    message?.let { msg ->
                                        msg.header = header
                                        val e = ServerReadMessageEvent(this, msg)
                                        eventBus.fire(e)
                                        if (!e.isCancelled) {
                                            // Connect and ping messages skip the hasConnected gate
                                            // so a client can connect at all. Only these messages
                                            // get Pre and Post events.
                                            when (msg) {
                                                is ClientConnectMessage, is PingMessage -> {
                                                    msg.read(it)
                                                    if (it.remaining() > 0) {
                                                        server.logger.error("Buffer still has data in it after Message $msg was read! THIS IS NOT GOOD!")
                                                    }
                                                    server.logger.debug("Handling Message $msg from client...")
                                                    // Handling runs off the read thread, so handlers of
                                                    // successive messages may run concurrently or out of
                                                    // order.
                                                    GlobalScope.launch {
                                                        Talaria.analyzeThread(Thread.currentThread(), Side.SERVER)
                                                        eventBus.fire(ServerReadMessageEvent.Pre(this@run, msg))
                                                        msg.handle(Context(Side.SERVER, server, talariaClient))
                                                        eventBus.fire(ServerReadMessageEvent.Post(this@run, msg))
                                                    }
                                                }

                                                else -> {
                                                    // Queued messages are decoded now but not handled
                                                    // here. The leftover-byte check and the
                                                    // receivingSide check are not applied to them.
                                                    if (!talariaClient.hasConnected) {
                                                        // Creates the per-client queue on first use.
                                                        if (server.queuedMessages[talariaClient] == null) {
                                                            server.queuedMessages[talariaClient] = LinkedList()
                                                        }

                                                        msg.read(it)
                                                        server.queuedMessages[talariaClient]!!.add(msg)
                                                    } else {
                                                        msg.read(it)
                                                        if (it.remaining() > 0) {
                                                            server.logger.error("Buffer still has data in it after Message $msg was read! THIS IS NOT GOOD!")
                                                        }
                                                        // The check happens after decoding, and the
                                                        // exception is thrown inside the read callback
                                                        // before any handler is launched.
                                                        if (msg.receivingSide == Side.CLIENT) {
                                                            throw UnexpectedSideException("The Server received a message $msg that is intended to ONLY be sent Client side!")
                                                        }
                                                        server.logger.debug("Handling Message $msg from client...")
                                                        // Unlike connect and ping, no Pre or Post events
                                                        // fire around this handle call.
                                                        GlobalScope.launch {
                                                            Talaria.analyzeThread(Thread.currentThread(), Side.SERVER)
                                                            msg.handle(Context(Side.SERVER, server, talariaClient))
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                })
                            }
                        }, ByteOrder.BIG_ENDIAN)
                    } else {
                        // A throwaway wrapper used only to address the refusal messages; it is
                        // never stored.
                        val tempCli = TalariaHollowClient(client, maxPingCache = properties.pingCacheSize, parentServer = server)
                        // The refusal text reports the current count against the limit, for
                        // example (10/10), and is sent before the disconnect notice.
                        this.sendMessageToClient(
                                BadRequestMessage("Unable to join the server: server is full (${server.talariaClients.size}/${properties.clientLimit})!", shouldClose = true),
                                tempCli
                        )
                        this.sendMessageToClient(
                                ClientDisconnectMessage(tempCli.uuid),
                                tempCli
                        )
                        // Closes the connection after both messages have been sent.
                        tempCli.close()
                    }
                }
            }
        }
    }
}
