package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaClientManager

/**
 * Fired when the client manager is stopped. [Pre] is fired before it stops and [Post] after.
 */
open class ClientManagerStopEvent(val manager: TalariaClientManager) : Event() {

    class Pre(manager: TalariaClientManager) : ClientManagerStopEvent(manager)

    class Post(manager: TalariaClientManager) : ClientManagerStopEvent(manager)
}
