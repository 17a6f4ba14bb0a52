/*
 * Holds the side plus server and client references, which default to null when absent.
 */
package fenrelor.talaria.common.messages

import fenrelor.talaria.client.TalariaHollowClient
import fenrelor.talaria.common.side.Side
import fenrelor.talaria.server.TalariaServer

class Context(val side: Side, val server: TalariaServer? = null, val client: TalariaHollowClient? = null)
