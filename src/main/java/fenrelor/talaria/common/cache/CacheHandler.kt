package fenrelor.talaria.common.cache

import fenrelor.talaria.common.messages.Message
import java.util.HashMap
import java.util.UUID

/**
 * The CacheHandler holds references to cached elements, like entities and messages.
 *
 * @see fenrelor.talaria.common.entity.NetworkEntity.shouldCache
 */
class CacheHandler {

    val ENTITY_CACHE = HashMap<UUID, Int>()
    val MESSAGE_CACHE = HashMap<Class<out Message>, Int>()

}
