package fenrelor.talaria.common.events

import fenrelor.talaria.server.TalariaServerManager
import fenrelor.talaria.common.entity.NetworkEntity

/**
 * Fired when the server receives an entity: cancelling it stops the entity from being read; [Pre] and [Post] are fired around the read.
 */
open class ServerReadEntityEvent(val manager: TalariaServerManager, val entity: NetworkEntity) : Event() {

    class Pre(manager: TalariaServerManager, entity: NetworkEntity) : ServerReadEntityEvent(manager, entity)

    class Post(manager: TalariaServerManager, entity: NetworkEntity) : ServerReadEntityEvent(manager, entity)
}
