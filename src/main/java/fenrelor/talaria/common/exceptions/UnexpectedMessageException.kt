/*
 * Subclass of TalariaException that passes its error text and optional cause, null by default, to
 * the parent constructor.
 */
package fenrelor.talaria.common.exceptions

class UnexpectedMessageException(error: String, throwable: Throwable? = null) : TalariaException(error, throwable)
