package fenrelor.talaria.common.events

import fenrelor.talaria.server.TalariaServerManager
import fenrelor.talaria.common.messages.Message

/**
 * Fired when the server receives a message: cancelling it stops the message from being read and handled; [Pre] and [Post] are fired around its handling.
 */
open class ServerReadMessageEvent(val manager: TalariaServerManager, val msg: Message) : Event() {

    class Pre(manager: TalariaServerManager, msg: Message) : ServerReadMessageEvent(manager, msg)

    class Post(manager: TalariaServerManager, msg: Message) : ServerReadMessageEvent(manager, msg)
}
