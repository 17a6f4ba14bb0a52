package fenrelor.talaria.common

import fenrelor.kotlincommons.projects.Version
import fenrelor.talaria.client.TalariaClient
import fenrelor.talaria.common.http.TalariaRequest
import fenrelor.talaria.common.side.Side
import fenrelor.talaria.server.TalariaServerManager
import java.net.http.HttpResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The Talaria handler.
 */
object Talaria {

    /**
     * The application logger.
     */
    val logger: Logger = LoggerFactory.getLogger(Talaria::class.java)

    // The client instance
    var client: TalariaClient? = null

    // The server instance
    var server: TalariaServerManager? = null

    val VERSION = Version("2.4.1")

    const val HEADER_SIZE = 38

    /**
     * The side derived from the current thread's name.
     */
    val side: Side
        get() {
            val thread = Thread.currentThread()
            return Side.getSideFromThreadName(thread)
        }

    /**
     * The client or server receiver, depending on the current side.
     */
    val receiverFromSide: TalariaReceiver?
        get() = if (side == Side.CLIENT) {
            // Any side other than CLIENT gets the server receiver.
            client
        } else {
            server
        }

    /**
     * Renames the current thread to "Talaria" plus the side name unless [thread] already carries that prefix.
     */
    fun analyzeThread(thread: Thread, side: Side) {
        // For Side.CLIENT this gives "TalariaClient", the same prefix that side detection reads
        // back from thread names.
        val potName = "Talaria" + side.name.toLowerCase().capitalize()
        if (!thread.name.startsWith(potName)) {
            Thread.currentThread().name = potName
        }
    }

    /**
     * Sends [request] asynchronously and passes the response to [callback].
     */
    fun sendHttpRequest(
        request: TalariaRequest,
        callback: (HttpResponse<String>) -> Unit
    ) {
        // Returns at once, and the coroutine only starts the request.
        GlobalScope.launch {
            TalariaRequest.httpClient.sendAsync(
                request.build(),
                HttpResponse.BodyHandlers.ofString()
            )
                .thenApply {
                    // Runs on whichever thread completes the future. If the request fails,
                    // thenApply is skipped and the callback is never called.
                    callback(it)
                }
        }
    }
}
