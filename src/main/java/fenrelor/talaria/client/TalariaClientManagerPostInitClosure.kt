package fenrelor.talaria.client

/**
 * Fired after [TalariaClientManager] has started.
 */
internal object TalariaClientManagerPostInitClosure : (TalariaClientManager) -> Unit {

    override fun invoke(client: TalariaClientManager) {
        // Intentionally does nothing.
    }
}
