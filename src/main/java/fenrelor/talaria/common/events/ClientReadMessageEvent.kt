package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.messages.Message

/**
 * Fired when the client has read a message: cancelling it stops the message from being handled; [Pre] and [Post] are fired around its handling.
 */
open class ClientReadMessageEvent(val manager: TalariaClientManager, val msg: Message) : Event() {

    class Pre(manager: TalariaClientManager, msg: Message) : ClientReadMessageEvent(manager, msg)

    class Post(manager: TalariaClientManager, msg: Message) : ClientReadMessageEvent(manager, msg)
}
