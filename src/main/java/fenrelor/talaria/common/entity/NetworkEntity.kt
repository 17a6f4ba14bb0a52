package fenrelor.talaria.common.entity

import fenrelor.talaria.common.Networkable
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.messages.impl.RemoveEntityMessage
import fenrelor.talaria.common.side.Side
import java.util.UUID

/**
 * An entity that is identified by a UUID and can be synced over the network.
 */
abstract class NetworkEntity : Networkable {

    /**
     * The UUID of the entity.
     */
    var uuid: UUID = UUID.randomUUID()

    /**
     * Whether the entity should be cached.
     *
     * @see fenrelor.talaria.common.cache.CacheHandler
     */
    open var shouldCache: Boolean = false

    /**
     * Removes the entity from the entities cache and, on the server, tells all clients to remove it.
     */
    fun remove() {
        Talaria.receiverFromSide?.manager?.entityHandler?.entities?.remove(uuid)

        if (Talaria.side == Side.SERVER)
            Talaria.server?.sendMessageToAll(RemoveEntityMessage(this))
    }

}
