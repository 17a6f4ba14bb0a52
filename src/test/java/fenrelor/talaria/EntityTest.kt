/*
 * Tests entity syncing between a loopback server and client: ServerInfo on connect, values and
 * attributes in both directions, caching, sending to every client, removal, and the rules for
 * registration and attributes. Both managers run on their own threads, so changes to server
 * entities go through server.call and results are awaited, either by polling or through
 * ClientReadEntityEvent.Post.
 */
package fenrelor.talaria

import fenrelor.talaria.client.ClientProperties
import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.entity.NetworkEntity
import fenrelor.talaria.common.entity.impl.ServerInfo
import fenrelor.talaria.common.events.ClientReadEntityEvent
import fenrelor.talaria.common.messages.impl.PingMessage
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class EntityTest : Loopback() {

    /**
     * Connects, creates a [TestEntity] on the server and waits until the client has read its copy.
     */
    private fun createOnServerAndClient(): Pair<TestEntity, TestEntity> {
        connect()
        val read = ConcurrentHashMap.newKeySet<UUID>()
        // Subscribes before the entity is created so that its first read on the client is not
        // missed.
        client.eventBus.subscribe(ClientReadEntityEvent.Post::class.java) { read.add(it.entity.uuid) }
        val entity = server.call { server.entityHandler.createEntity<TestEntity>(TestEntity::class.java) }
        await { entity.uuid in read }
        // The copy is looked up by the same UUID in the client's handler; it is a separate object
        // from the server's entity.
        return entity to client.entityHandler.entities[entity.uuid] as TestEntity
    }

    @Test
    fun `a freshly connected client holds ServerInfo with the server's values`() {
        startServer()
        server.properties.withName("Arena")
        // An empty call returns only after the server's thread has run a callback, so the server
        // is taking callbacks before the client starts.
        server.call {}
        client = newClient()
        val read = CompletableFuture<NetworkEntity>()
        client.eventBus.subscribe(ClientReadEntityEvent.Post::class.java) { read.complete(it.entity) }
        client.start()

        // ServerInfo is an object, so the client reads into the same instance that the server side
        // uses, and its name must be the one set in the server properties.
        assertSame(ServerInfo, read.get(10, TimeUnit.SECONDS))
        assertSame(ServerInfo, client.entityHandler.entities[ServerInfo.uuid])
        assertEquals("Arena", ServerInfo.name)
    }

    @Test
    fun `an entity syncs server to client and back, and unchanged cached entities are not sent again`() {
        val (entity, copy) = createOnServerAndClient()
        assertNotSame(entity, copy)

        // The change and the send both run on the client's thread; the server's entity then takes
        // the value 5.
        client.call {
            copy.score = 5
            client.client.sendEntityToServer(copy)
        }
        await { entity.score == 5 }

        val reads = AtomicInteger()
        client.eventBus.subscribe(ClientReadEntityEvent.Post::class.java) { if (it.entity === copy) reads.incrementAndGet() }
        // The two sends differ only in shouldCache; in total the client must read its copy exactly
        // once, as the title's rule for unchanged cached entities requires.
        entity.shouldCache = true
        server.call { server.sendEntityToAll(entity) }
        entity.shouldCache = false
        server.call { server.sendEntityToAll(entity) }
        await { reads.get() >= 1 }
        assertEquals(1, reads.get())
    }

    @Test
    fun `attributes added or set on the server reach the client's copy`() {
        val (entity, copy) = createOnServerAndClient()

        server.call {
            // "score" already exists on TestEntity, so it is set, while "title" is new and is
            // added.
            entity.setAttribute("score", 7)
            entity.addAttribute("title", "champion")
        }
        await { copy.getAttributeContainer<String>("title")?.get() == "champion" && copy.score == 7 }

        // Only the delegated property is set here, with no explicit send, and the change must
        // still reach the copy.
        server.call { entity.score = 9 }
        await { copy.score == 9 }
    }

    @Test
    fun `a cached entity sent to all reaches every client`() {
        connect()
        val second = newClient().apply { start() }
        await { server.getAllClients().size == 2 }

        // Both entities are built on the server's thread with caching on.
        val (first, other) = server.call { List(2) { TestEntity().apply { shouldCache = true } } }
        server.call {
            // One is sent through the manager and one through the primary server directly; both
            // clients must receive both.
            server.sendEntityToAll(first)
            server.primaryServer.sendEntityToAll(other)
        }
        await { listOf(client, second).all { it.entityHandler.entities.keys.containsAll(listOf(first.uuid, other.uuid)) } }
    }

    @Test
    fun `removing an entity on the server removes it on the client`() {
        val (entity, _) = createOnServerAndClient()

        // Afterwards the UUID must be missing from both the client's and the server's entity maps.
        server.call { entity.remove() }
        await { client.entityHandler.entities[entity.uuid] == null }
        assertNull(server.entityHandler.entities[entity.uuid])
    }

    @Test
    fun `registration and attribute rules`() {
        // The manager is never started; only its handlers are used.
        val manager = TalariaClientManager(ClientProperties())
        val handler = manager.entityHandler
        // Registration runs on a thread named like the client's, as onThread sets up.
        onThread("TalariaClient") {
            handler.registerEntity(TestEntity::class.java, SubTestEntity::class.java, BotTestEntity::class.java)
            // The entity stored under TestEntity's id must not be the BotTestEntity object,
            // although that object was registered too.
            assertNotSame(BotTestEntity, handler.getEntity(handler.getEntityId(TestEntity::class.java)!!))
        }
        // A second registration of the same class throws, and so does PingMessage, which
        // TalariaManager's init has already registered.
        assertThrows(RuntimeException::class.java) { handler.registerEntity(TestEntity::class.java) }
        assertThrows(RuntimeException::class.java) { manager.messageHandler.registerMessage(PingMessage::class.java) }
        assertNotNull(handler.getEntityId(SubTestEntity::class.java))
        // SubTestEntity resolves to the same id as TestEntity.
        assertEquals(handler.getEntityId(TestEntity::class.java), handler.getEntityId(SubTestEntity::class.java))

        onThread("TalariaClient") {
            val entity = TestEntity()
            // Each of these throws: "score" set to a value of the wrong type, "level" set without
            // ever being added, and "score" added a second time.
            assertThrows(RuntimeException::class.java) { entity.setAttribute("score", "seven") }
            assertThrows(RuntimeException::class.java) { entity.setAttribute("level", 7) }
            assertThrows(RuntimeException::class.java) { entity.addAttribute("score", 7) }
        }
    }
}
