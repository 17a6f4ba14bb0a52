/*
 * Signals a side that was not expected, with an optional cause.
 */
package fenrelor.talaria.common.exceptions

class UnexpectedSideException(error: String, throwable: Throwable? = null) : TalariaException(error, throwable)
