package fenrelor.talaria.common.events

import fenrelor.talaria.server.TalariaServerManager

/**
 * Fired when the server manager is stopped. [Pre] is fired before it stops and [Post] after.
 */
open class ServerManagerStopEvent(val manager: TalariaServerManager) : Event() {

    class Pre(manager: TalariaServerManager) : ServerManagerStopEvent(manager)

    class Post(manager: TalariaServerManager) : ServerManagerStopEvent(manager)
}
