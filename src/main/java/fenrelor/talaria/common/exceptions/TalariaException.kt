/*
 * Open base exception, so one catch covers every subclass here.
 */
package fenrelor.talaria.common.exceptions

open class TalariaException(error: String, throwable: Throwable? = null) : Exception(error, throwable)
