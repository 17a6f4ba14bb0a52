/*
 * A stateless singleton function taking a TalariaServerManager; invoking it leaves the manager
 * untouched.
 */
package fenrelor.talaria.server

internal object TalariaServerManagerPreInitClosure: (TalariaServerManager) -> Unit {
    override fun invoke(it: TalariaServerManager) {
        // Do nothing
    }
}
