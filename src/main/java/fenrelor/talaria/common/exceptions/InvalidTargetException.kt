/*
 * Signals an invalid target, keeping the error text and optional cause.
 */
package fenrelor.talaria.common.exceptions

class InvalidTargetException(error: String, throwable: Throwable? = null) : TalariaException(error, throwable)
