/*
 * Holds a server's configuration, applying a caller-supplied block to the new instance and
 * offering chainable setters that each return the same instance. Name, address, port and client
 * limit are observable, so each assignment also schedules a copy into ServerInfo on the running
 * server.
 */
package fenrelor.talaria.server

import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.entity.impl.ServerInfo
import fenrelor.talaria.common.utils.TickRegulator
import java.util.UUID
import kotlin.properties.Delegates

/**
 * Properties of a server. Changes to the name, address, port and client limit are forwarded to ServerInfo.
 */
class ServerProperties(func: ServerProperties.() -> Unit = {}) {

    // The observer runs after the new value is stored; if Talaria.server is null, nothing is
    // scheduled and ServerInfo keeps its old value.
    var name: String by Delegates.observable("TalariaServer") { _, _, newValue ->
        Talaria.server?.runLater {
            ServerInfo.name = newValue
        }
    }

    var address: String by Delegates.observable("127.0.0.1") { _, _, newValue ->
        Talaria.server?.runLater {
            ServerInfo.address = newValue
        }
    }

    var port: Int by Delegates.observable(4567) { _, _, newValue ->
        Talaria.server?.runLater {
            ServerInfo.port = newValue
        }
    }

    var clientLimit: Int by Delegates.observable(Int.MAX_VALUE) { _, _, newValue ->
        Talaria.server?.runLater {
            ServerInfo.clientLimit = newValue
        }
    }

    // The private setter blocks assignment from the configuration block, so this changes only
    // through withHeartbeatFrequency.
    var heartbeatFrequency = 60000L
        private set

    var pingCacheSize: Int = 5
        private set

    var tickRegulator: TickRegulator = TickRegulator(0f)
        // The initializer writes the backing field directly and skips this check; later
        // assignments with a tick rate of zero or less throw.
        private set(value) {
            if (value.tickRate <= 0) {
                throw RuntimeException("Invalid tick rate! Expected a tick rate above 0, but got a tick rate of ${value.tickRate} instead!")
            }
            else {
                field = value
            }
        }

    // A fresh random UUID is made for each instance.
    val key: UUID = UUID.randomUUID()

    init {
        // This runs after the property initializers above, so assignments in the block fire the
        // observers.
        func.invoke(this)
    }

    fun target(address: String, port: Int): ServerProperties {
        // Each of these two assignments schedules its own update.
        this.address = address
        this.port = port
        return this
    }

    fun clientLimit(limit: Int): ServerProperties {
        this.clientLimit = limit
        return this
    }

    fun withName(name: String): ServerProperties {
        this.name = name
        return this
    }

    fun withHeartbeatFrequency(frequency: Long): ServerProperties {
        this.heartbeatFrequency = frequency
        return this
    }

    fun withPingCacheSize(cacheSize: Int): ServerProperties {
        this.pingCacheSize = cacheSize
        return this
    }

    fun usingTickSystem(regulator: TickRegulator): ServerProperties {
        this.tickRegulator = regulator
        return this
    }
}
