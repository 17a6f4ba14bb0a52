package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaClientManager
import fenrelor.talaria.common.messages.Message

/**
 * Fired around the client's send of a message to the server: cancelling [Pre] stops the send; [Post] follows.
 */
open class ClientSendMessageEvent(val manager: TalariaClientManager, val msg: Message) : Event() {

    class Pre(manager: TalariaClientManager, msg: Message) : ClientSendMessageEvent(manager, msg)

    class Post(manager: TalariaClientManager, msg: Message) : ClientSendMessageEvent(manager, msg)
}
