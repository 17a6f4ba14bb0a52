package fenrelor.talaria.common.events

import fenrelor.talaria.server.TalariaServerManager

/**
 * Fired when the server manager's run loop has ended, before its servers are closed.
 */
class ServerManagerFinishEvent(val manager: TalariaServerManager) : Event()
