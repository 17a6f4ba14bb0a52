/*
 * Signals an invalid message, keeping the error text and optional cause.
 */
package fenrelor.talaria.common.exceptions

class InvalidMessageException(error: String, throwable: Throwable? = null) : TalariaException(error, throwable)
