/*
 * Tests the connection lifecycle: the handshake and messages sent before it, the ping and
 * heartbeat round trips, dropping a silent client through ClientDisconnectEvent, the client limit,
 * an unbound client, and a server stop ending its clients. Each test connects through Loopback and
 * then waits on state that the managers change on their own threads.
 */
package fenrelor.talaria

import fenrelor.talaria.common.entity.impl.ServerInfo
import fenrelor.talaria.common.events.ClientDisconnectEvent
import fenrelor.talaria.common.events.ClientReadMessageEvent
import fenrelor.talaria.common.messages.impl.PingMessage
import fenrelor.talaria.common.utils.TickRegulator
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LifecycleTest : Loopback() {

    @Test
    fun `the handshake registers the client and then handles the messages it sent early`() {
        startServer()
        val uuid = UUID.randomUUID()
        client = newClient { withUUID(uuid) }
        // Queued before start, so the client sends it as soon as its loop runs;
        // ClientConnectMessage.handle replays the server's queued messages for that client after
        // registering it.
        client.runLater { client.client.sendMessageToServer(TextMessage("early")) }
        client.start()

        await { "SERVER:early" in TextMessage.handled }
        // ClientConnectMessage.handle sets these three: the UUID, hasConnected, and membership in
        // the primary server's clients.
        val record = server.getAllClients().single()
        assertEquals(uuid, record.uuid)
        assertTrue(record.hasConnected)
        assertTrue(record in server.primaryServer.clients)
    }

    @Test
    fun `pings are answered and the client keeps the last ones`() {
        // Pings every 20, and keeps only the last 2 results.
        connect(clientSettings = { withPingFrequency(20); withPingCacheSize(2) })
        val pongs = AtomicInteger()
        client.eventBus.subscribe(ClientReadMessageEvent.Post::class.java) {
            if (it.msg is PingMessage) pongs.incrementAndGet()
        }

        // Three answers arrive, but only two are kept; each is the time since lastPingTime when
        // PingMessage is handled.
        await { pongs.get() >= 3 }
        val pings = client.client.lastPings.inner.toList()
        assertEquals(2, pings.size)
        assertTrue(pings.all { it >= 0 })
        assertTrue(client.client.getAveragePing() >= 1)
    }

    @Test
    fun `heartbeats are answered, and a silent client is dropped unless the event is cancelled`() {
        connect(serverSettings = { withHeartbeatFrequency(50); usingTickSystem(TickRegulator(20f)) })
        val record = server.getAllClients().single()
        val connectedAt = record.lastHeartbeat
        // Waits for a heartbeat recorded after the connection and for ServerInfo to count one
        // client.
        await { record.lastHeartbeat > connectedAt && ServerInfo.clientCount == 1 }

        var keep = true
        // The subscriber reads keep each time the event fires, so one subscription covers both
        // checks below.
        server.eventBus.subscribe(ClientDisconnectEvent::class.java) { it.isCancelled = keep }
        // A lastHeartbeat of 0 makes the client look silent; cancelling the event keeps it.
        server.call { record.lastHeartbeat = 0; server.checkHeartbeats() }
        assertTrue(record in server.getAllClients())

        keep = false
        // With the event no longer cancelled, the same check drops the client.
        server.call { record.lastHeartbeat = 0; server.checkHeartbeats() }
        assertFalse(record in server.getAllClients())
    }

    @Test
    fun `a client over the limit is refused and stops`() {
        // With a limit of 1, the second client is refused and stops, while the first keeps
        // running.
        connect(serverSettings = { clientLimit(1) })
        val second = newClient()
        second.start()

        await { !second.isRunning }
        assertEquals(1, server.getAllClients().size)
        assertTrue(client.isRunning)
    }

    @Test
    fun `a client that is not bound once initialized stops`() {
        // The client is built with bindImmediately set to false and must stop by itself.
        val unbound = newClient { bindImmediately(false) }
        unbound.start()

        await { !unbound.isRunning }
    }

    @Test
    fun `stopping the server stops its clients`() {
        connect()
        server.stop()

        await { !client.isRunning }
    }
}
