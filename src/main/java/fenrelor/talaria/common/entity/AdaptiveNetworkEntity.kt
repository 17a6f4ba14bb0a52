package fenrelor.talaria.common.entity

import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.entity.attributes.Attribute
import fenrelor.talaria.common.messages.impl.AttributeMessage
import fenrelor.talaria.common.side.Side
import java.util.HashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * An AdaptiveNetworkEntity is a [NetworkEntity] that holds named attributes. When an attribute is added or set on the
 * server, it is sent to all clients through an [AttributeMessage].
 */
abstract class AdaptiveNetworkEntity : NetworkEntity() {

    /**
     * Values are stored with their type erased. Type agreement is enforced only at runtime,
     * against the current value, in setAttribute.
     */
    private val attributeMap = HashMap<String, Attribute<Any>>()

    /**
     * Gets an attribute from the attributeMap without providing definitive type information.
     *
     * @param name String - The name of the attribute.
     * @return Any - The attribute in its raw form.
     */
    fun getAttribute(name: String): Any = attributeMap[name]!!

    /**
     * Gets an attribute container from the attributeMap without providing definitive type information.
     *
     * @param name String - The name of the attribute.
     * @return T? - The attribute in its raw form, or null if the attribute does not exist.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getAttributeContainer(name: String): Attribute<T>? = attributeMap[name] as Attribute<T>?

    /**
     * Adds or creates an attribute to the attributeMap and marks the attribute for syncing.
     *
     * @param name String - The name of the attribute.
     * @param value T - The value of the attribute.
     * @throws RuntimeException if the key already exists in the attributeMap.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> addAttribute(name: String, value: T): ReadWriteProperty<Any?, T> {
        // Each name can be added only once per entity. Later changes must go through setAttribute.
        if (name in attributeMap)
            throw RuntimeException("Attribute $name already exists!")

        attributeMap[name] = Attribute(this.uuid, name, value) as Attribute<Any>

        // Only the server broadcasts. On a client the attribute is stored locally and nothing is
        // sent.
        if (Talaria.side == Side.SERVER) {
            Talaria.server?.sendMessageToAll(AttributeMessage(this.uuid, attributeMap[name]!!))
        }

        // The delegate looks the name up on every access, so values changed through setAttribute
        // are seen. Writes get the same type check and broadcast.
        return object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T {
                return attributeMap[name]!!.get() as T
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                setAttribute(name, value)
            }
        }
    }

    /**
     * Sets the value of an existing attribute in the attributeMap and marks the attribute for syncing.
     *
     * @param name String - The name of the attribute.
     * @param value Any - The value of the attribute.
     * @throws RuntimeException if the key does not exist in the attributeMap or the value's type differs from the current one.
     */
    @Suppress("UNCHECKED_CAST")
    fun setAttribute(name: String, value: Any) {
        if (name !in attributeMap)
            throw RuntimeException("Attribute $name does not exist!")
        // The check uses the runtime class of the current value, not T. If the current value is an
        // Int, setting a Long throws. If it is an ArrayList, setting a LinkedList throws even when
        // the property is declared as List.
        val valueClass = attributeMap[name]!!.get()::class
        if (!valueClass.isInstance(value))
            throw RuntimeException("New value '$value' is not the same type as already set for attribute $name! (${valueClass.qualifiedName})")
        attributeMap[name]!!.set(value)

        if (Talaria.side == Side.SERVER) {
            Talaria.server?.sendMessageToAll(AttributeMessage(this.uuid, attributeMap[name]!!))
        }
    }

    /**
     * The map is a copy, but the Attribute objects inside it are the live ones.
     */
    fun getAttributeMap(): Map<String, Attribute<Any>> = attributeMap.toMap()

    fun getRawValueMap(): Map<String, Any> = attributeMap.mapValues { it.value.get() }

}
