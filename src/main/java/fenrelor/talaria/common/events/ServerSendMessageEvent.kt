package fenrelor.talaria.common.events

import fenrelor.talaria.server.TalariaServerManager
import fenrelor.talaria.common.messages.Message

/**
 * Fired around the server's send of a message to a client: cancelling it, or its [Pre], stops the send; [Post] follows.
 */
open class ServerSendMessageEvent(val manager: TalariaServerManager, val msg: Message) : Event() {

    class Pre(manager: TalariaServerManager, msg: Message) : ServerSendMessageEvent(manager, msg)

    class Post(manager: TalariaServerManager, msg: Message) : ServerSendMessageEvent(manager, msg)
}
