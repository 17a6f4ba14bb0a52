/*
 * Signals an entity judged invalid, keeping the message and optional cause.
 */
package fenrelor.talaria.common.exceptions

class InvalidEntityException(error: String, throwable: Throwable? = null) : TalariaException(error, throwable)
