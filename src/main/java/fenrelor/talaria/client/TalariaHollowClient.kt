package fenrelor.talaria.client

import fenrelor.talaria.common.cache.CacheHandler
import fenrelor.talaria.common.utils.SizedList
import fenrelor.talaria.server.TalariaServer
import com.github.simplenet.Client
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A [Client] with added attributes specific to Talaria.
 */
open class TalariaHollowClient(
    client: Client,
    maxPingCache: Int = 5,
    var parentServer: TalariaServer? = null
) :
    Client(client) {
    var uuid: UUID = UUID.randomUUID()

    var hasConnected = false
    var isHost = false
    var messagesSent = 0L

    var timeConnected: Long = System.currentTimeMillis()
    var timeLastActive: Long = System.currentTimeMillis()
    var lastHeartbeat: Long = System.currentTimeMillis()
    var currentPing: Long = 0L
    var lastPings = SizedList<Long>(maxPingCache)

    // What the server has sent to this client: a cached entity is skipped for each client on its own.
    val cacheHandler = CacheHandler()

    val logger: Logger = LoggerFactory.getLogger(TalariaClient::class.java)

    /**
     * The 0.0001 keeps an empty list from dividing by zero, and the +1 makes the result at least
     * 1. For pings 10 and 20: 30 / 2.0001 ≈ 14.99, truncated to 14, so 15 is returned. An empty
     * list returns 1.
     */
    fun getAveragePing() = ((lastPings.inner.sum() / (lastPings.inner.size.toFloat() + 0.0001f)).toInt()) + 1
}
