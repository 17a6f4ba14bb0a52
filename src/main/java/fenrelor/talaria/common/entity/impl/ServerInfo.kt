/*
 * Holds the server's name, address, port, client limit and client count as attributes of a single
 * shared entity. write and read carry the five values in the same fixed order: two strings, then
 * three ints.
 */
package fenrelor.talaria.common.entity.impl

import fenrelor.kotlincommons.buffers.getString
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.entity.AdaptiveNetworkEntity
import fenrelor.talaria.server.ServerProperties
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer

/**
 * The server's name, address, port, client limit and client count, as the server sends them to its clients.
 *
 * @see ServerProperties
 */
object ServerInfo : AdaptiveNetworkEntity() {

    /**
     * Read once, when the object is first used: the running server's properties if Talaria.server
     * is set by then, otherwise defaults.
     */
    private val properties = Talaria.server?.properties ?: ServerProperties()

    var name: String by addAttribute("name", properties.name)
    var address: String by addAttribute("address", properties.address)
    var port: Int by addAttribute("port", properties.port)
    var clientLimit: Int by addAttribute("clientLimit", properties.clientLimit)
    /**
     * Starts at 0, not from the properties.
     */
    var clientCount: Int by addAttribute("clientCount", 0)

    override fun write(packet: Packet): Packet =
        packet.putString(name).putString(address).putInt(port).putInt(clientLimit).putInt(clientCount)

    /**
     * Must match write field for field, or later values are read from the wrong bytes.
     */
    override fun read(buffer: ByteBuffer) {
        name = buffer.getString()
        address = buffer.getString()
        port = buffer.int
        clientLimit = buffer.int
        clientCount = buffer.int
    }
}
