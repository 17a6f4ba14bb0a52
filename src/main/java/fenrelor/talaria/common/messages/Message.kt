package fenrelor.talaria.common.messages

import fenrelor.talaria.common.Networkable
import fenrelor.talaria.common.side.Side

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class Message: Networkable {
    open val receivingSide = Side.COMMON
    val logger: Logger get() = LoggerFactory.getLogger(Message::class.java)
    lateinit var header: Header
    /**
     * Whether this message should be cached if the NetHandler of the target does not
     * yet exist.
     */
    val shouldCache: Boolean get() = false

    abstract fun handle(ctx: Context)
}
