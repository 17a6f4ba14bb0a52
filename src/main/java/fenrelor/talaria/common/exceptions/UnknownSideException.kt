/*
 * Signals an unknown side, keeping the error text and optional cause.
 */
package fenrelor.talaria.common.exceptions

class UnknownSideException(error: String, throwable: Throwable? = null) : TalariaException(error, throwable)
