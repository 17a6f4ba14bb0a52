/*
 * Tests message delivery in both directions, cancelling a send in its Pre event, an HTTP round
 * trip through TalariaRequest against a local JDK HttpServer, and tick regulator updates. Each
 * message test waits on TextMessage's shared queues, which record reads and handling on either
 * side.
 */
package fenrelor.talaria

import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.events.ClientSendMessageEvent
import fenrelor.talaria.common.http.TalariaRequest
import fenrelor.talaria.common.utils.TickRegulator
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class MessagingTest : Loopback() {

    @Test
    fun `a registered message goes client to server and server to client`() {
        connect()
        client.call { client.client.sendMessageToServer(TextMessage("up")) }
        // sendMessageToAll reaches the client, whose handling records "CLIENT:down".
        server.call { server.sendMessageToAll(TextMessage("down")) }

        await { "SERVER:up" in TextMessage.handled && "CLIENT:down" in TextMessage.handled }
    }

    @Test
    fun `cancelling the Pre event of a send keeps the message from leaving`() {
        connect()
        // Cancels only the message whose text is "cancelled".
        client.eventBus.subscribe(ClientSendMessageEvent.Pre::class.java) {
            it.isCancelled = (it.msg as? TextMessage)?.text == "cancelled"
        }
        // Both sends run in this order on the client's thread, and the server's read of "kept" is
        // the point at which "cancelled" is checked.
        client.call {
            client.client.sendMessageToServer(TextMessage("cancelled"))
            client.client.sendMessageToServer(TextMessage("kept"))
        }

        await { "kept" in TextMessage.read }
        assertFalse("cancelled" in TextMessage.read)
    }

    @Test
    fun `an HTTP request reaches a local server and its response comes back`() {
        // Port 0 lets the system pick a free port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/echo") { exchange ->
            val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Talaria")}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            val response = CompletableFuture<HttpResponse<String>>()
            val request = TalariaRequest {
                uri = "http://127.0.0.1:${http.address.port}/echo"
                addHeader("X-Talaria" to "yes")
            }
            Talaria.sendHttpRequest(request) { response.complete(it) }

            // The request sets no method, and the test expects GET.
            assertEquals("GET yes", response.get(10, TimeUnit.SECONDS).body())
        } finally {
            // Stop with no delay.
            http.stop(0)
        }
    }

    @Test
    fun `the tick regulator updates a running manager`() {
        val ticks = AtomicInteger()
        // The tick system's update callback counts ticks; at least three must happen while the
        // server runs.
        startServer { usingTickSystem(TickRegulator(100f).apply { update = { ticks.incrementAndGet() } }) }

        await { ticks.get() >= 3 }
    }
}
