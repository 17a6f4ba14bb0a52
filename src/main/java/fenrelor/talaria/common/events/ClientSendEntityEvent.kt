package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.entity.NetworkEntity

/**
 * Fired around the client's send of an entity to the server: cancelling [Pre] stops the send; [Post] follows.
 */
open class ClientSendEntityEvent(val manager: TalariaClientManager, val entity: NetworkEntity) : Event() {

    class Pre(manager: TalariaClientManager, entity: NetworkEntity) : ClientSendEntityEvent(manager, entity)

    class Post(manager: TalariaClientManager, entity: NetworkEntity) : ClientSendEntityEvent(manager, entity)
}
