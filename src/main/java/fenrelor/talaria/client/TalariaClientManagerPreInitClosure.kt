package fenrelor.talaria.client

/**
 * Fired before [TalariaClientManager] has started.
 */
internal object TalariaClientManagerPreInitClosure : (TalariaClientManager) -> Unit {

    override fun invoke(client: TalariaClientManager) {
        // Intentionally does nothing.
    }
}
