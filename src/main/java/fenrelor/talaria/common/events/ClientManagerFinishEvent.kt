package fenrelor.talaria.common.events

import fenrelor.talaria.client.TalariaClientManager

/**
 * Fired when the client manager's run loop has ended, before its connection is closed.
 */
class ClientManagerFinishEvent(val manager: TalariaClientManager) : Event()
