package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.entity.NetworkEntity

/**
 * Fired when the client receives an entity: cancelling it stops the entity from being read; [Pre] and [Post] are fired around the read.
 */
open class ClientReadEntityEvent(val manager: TalariaClientManager, val entity: NetworkEntity) : Event() {

    class Pre(manager: TalariaClientManager, entity: NetworkEntity) : ClientReadEntityEvent(manager, entity)

    class Post(manager: TalariaClientManager, entity: NetworkEntity) : ClientReadEntityEvent(manager, entity)
}
