package fenrelor.talaria.common.events

import fenrelor.talaria.server.TalariaServerManager
import fenrelor.talaria.common.entity.NetworkEntity

/**
 * Fired around the server's send of an entity to a client: cancelling it, or its [Pre], stops the send; [Post] follows.
 */
open class ServerSendEntityEvent(val manager: TalariaServerManager, val entity: NetworkEntity) : Event() {

    class Pre(manager: TalariaServerManager, entity: NetworkEntity) : ServerSendEntityEvent(manager, entity)

    class Post(manager: TalariaServerManager, entity: NetworkEntity) : ServerSendEntityEvent(manager, entity)
}
