package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.server.TalariaServerManager

/**
 * Fired when the server drops an unresponsive client; cancelling it keeps the client.
 */
class ClientDisconnectEvent(val manager: TalariaServerManager, val client: TalariaHollowClient) : Event()
