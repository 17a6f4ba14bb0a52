package fenrelor.talaria.client

import fenrelor.talaria.common.utils.TickRegulator
import java.util.UUID

/**
 * Stores the properties that the Client will read from.
 *
 * @property address The address the Client should attempt to connect to.
 * @property port The port the Client should attempt to connect to.
 * @property uuid A unique identifier for this Client.
 * @property pingFrequency The frequency at which pings are sent to the respective [TalariaReceiver]s.
 * @property pingCacheSize The number of pings that are cached.
 * @property tickRegulator Controls the ticking of the [TalariaClientManager]. Its tick rate must be above 0.
 * @property bindImmediately Whether the Client should attempt to bind upon initialization.
 */
class ClientProperties(func: ClientProperties.() -> Unit = {}) {

    var address: String = "127.0.0.1"
        private set

    var port: Int = 4567
        private set

    var uuid: UUID = UUID.randomUUID()
        private set

    var pingFrequency: Long = 60_000L
        private set

    var pingCacheSize: Int = 5
        private set


    var tickRegulator: TickRegulator = TickRegulator(0F)
        private set(value) {
            if (value.tickRate > 0) {
                field = value
            } else {
                throw RuntimeException("Invalid tick rate! Expected a tick rate above 0, but got a tick rate of ${value.tickRate} instead!")
            }
        }


    var bindImmediately: Boolean = true
        private set

    init {
        this.func()
    }

    fun target(address: String, port: Int): ClientProperties {
        this.address = address
        this.port = port
        return this
    }

    fun withUUID(uuid: UUID): ClientProperties {
        this.uuid = uuid
        return this
    }

    fun withPingFrequency(frequency: Long): ClientProperties {
        this.pingFrequency = frequency
        return this
    }

    fun withPingCacheSize(cacheSize: Int): ClientProperties {
        this.pingCacheSize = cacheSize
        return this
    }

    fun usingTickSystem(regulator: TickRegulator): ClientProperties {
        tickRegulator = regulator
        return this
    }

    fun bindImmediately(flag: Boolean): ClientProperties {
        bindImmediately = flag
        return this
    }
}
