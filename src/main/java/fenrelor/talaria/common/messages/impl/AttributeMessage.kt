/*
 * Sends one named attribute value of an entity as the entity UUID, the attribute name, a type tag
 * and the value. read uses the tag to pick the matching buffer getter. On the client, handle finds
 * the entity by UUID and adds the attribute if it is new, or sets it if it exists.
 */
package fenrelor.talaria.common.messages.impl

import fenrelor.kotlincommons.buffers.getString
import fenrelor.kotlincommons.buffers.getUUID
import fenrelor.kotlincommons.simplenet.packet.putUUID
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.entity.AdaptiveNetworkEntity
import fenrelor.talaria.common.entity.attributes.Attribute
import fenrelor.talaria.common.exceptions.InvalidMessageException
import fenrelor.talaria.common.messages.Context
import fenrelor.talaria.common.messages.Message
import fenrelor.talaria.common.side.Side
import com.github.simplenet.packet.Packet
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Carries an attribute of the entity [entityUUID] to the clients, which add it to their copy of the entity or set it
 * there. Its value is an Int, Long, Float, Double, Boolean or String.
 */
class AttributeMessage : Message {

    override val receivingSide = Side.CLIENT

    lateinit var entityUUID: UUID
    lateinit var attribute: Attribute<Any>

    constructor()

    constructor(entityUUID: UUID, attribute: Attribute<Any>) {
        this.entityUUID = entityUUID
        this.attribute = attribute
    }

    override fun write(packet: Packet): Packet {
        packet.putUUID(entityUUID)
        packet.putString(attribute.name)

        val value = attribute.get()
        // The tag is the simple name of the boxed class, so an Int is sent as "Integer", the name
        // read matches.
        packet.putString(value.javaClass.simpleName)
        // Any other value type throws InvalidMessageException before a value is written.
        when (value) {
            is Int -> packet.putInt(value)
            is Long -> packet.putLong(value)
            is Float -> packet.putFloat(value)
            is Double -> packet.putDouble(value)
            is Boolean -> packet.putBoolean(value)
            is String -> packet.putString(value)
            else -> throw InvalidMessageException("Attribute ${attribute.name} has a value of an unsupported type: ${value.javaClass}")
        }
        return packet
    }

    override fun read(buffer: ByteBuffer) {
        entityUUID = buffer.getUUID()
        val name = buffer.getString()

        // Each tag name must match what write puts out. A Boolean counts as true only when its
        // byte is 1.
        val value: Any = when (val type = buffer.getString()) {
            "Integer" -> buffer.int
            "Long" -> buffer.long
            "Float" -> buffer.float
            "Double" -> buffer.double
            "Boolean" -> buffer.get() == 1.toByte()
            "String" -> buffer.getString()
            else -> throw InvalidMessageException("Attribute $name has a value of an unsupported type: $type")
        }
        attribute = Attribute(entityUUID, name, value)
    }

    override fun handle(ctx: Context) {
        // Ends quietly if this process has no client, the UUID is unknown, or the entity is not
        // adaptive.
        val entity = Talaria.client?.manager?.entityHandler?.entities?.get(entityUUID) as? AdaptiveNetworkEntity ?: return

        // A missing attribute is added rather than set.
        if (entity.getAttributeContainer<Any>(attribute.name) == null) {
            entity.addAttribute(attribute.name, attribute.get())
        } else {
            entity.setAttribute(attribute.name, attribute.get())
        }
    }
}
