// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.any

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger of this object's class.
 */
val Any.logger: Logger get() = LoggerFactory.getLogger(javaClass)

/**
 * @see logger
 */
@JvmName("loggerOf")
fun Any.getLogger(): Logger = logger
