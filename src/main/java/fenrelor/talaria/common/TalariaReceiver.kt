/*
 * Declares the ways a side sends an entity or a message: to one client, to several, to the server,
 * to every client, or to every client but one.
 */
package fenrelor.talaria.common

import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.common.entity.NetworkEntity
import fenrelor.talaria.common.messages.Message

/**
 * Sends entities and messages to the other side.
 */
interface TalariaReceiver {

    var manager: TalariaManager

    fun sendEntityToClient(entity: NetworkEntity, client: TalariaHollowClient)

    fun sendEntityToClients(entity: NetworkEntity, vararg clients: TalariaHollowClient)

    fun sendEntityToServer(entity: NetworkEntity)

    fun sendEntityToAll(entity: NetworkEntity)

    /**
     * client is the one connection that the broadcast leaves out.
     */
    fun sendEntityToAllExcept(entity: NetworkEntity, client: TalariaHollowClient)

    fun sendMessageToClient(msg: Message, client: TalariaHollowClient)

    fun sendMessageToClients(msg: Message, vararg clients: TalariaHollowClient)

    fun sendMessageToServer(msg: Message)

    fun sendMessageToAll(msg: Message)

    fun sendMessageToAllExcept(msg: Message, client: TalariaHollowClient)
}
