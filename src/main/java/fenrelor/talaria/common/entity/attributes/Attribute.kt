package fenrelor.talaria.common.entity.attributes

import java.util.UUID

/**
 * A named value of the entity [entityUUID].
 *
 * @see fenrelor.talaria.common.entity.AdaptiveNetworkEntity
 */
class Attribute<T : Any>(val entityUUID: UUID, val name: String, private var value: T) {

    fun get(): T = value

    fun set(value: T) {
        this.value = value
    }
}
