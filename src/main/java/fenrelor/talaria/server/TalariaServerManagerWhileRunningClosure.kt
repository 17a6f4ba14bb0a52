/*
 * A singleton no-op function over TalariaServerManager; calling it has no effect and returns Unit.
 */
package fenrelor.talaria.server

internal object TalariaServerManagerWhileRunningClosure: (TalariaServerManager) -> Unit {
    override fun invoke(it: TalariaServerManager) {
        // Do nothing
    }
}
