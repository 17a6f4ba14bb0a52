/*
 * A singleton function object that accepts a TalariaServerManager and does nothing when invoked.
 */
package fenrelor.talaria.server

internal object TalariaServerManagerPostInitClosure: (TalariaServerManager) -> Unit {
    override fun invoke(it: TalariaServerManager) {
        // Do nothing
    }
}
