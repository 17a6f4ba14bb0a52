package fenrelor.talaria.client

/**
 * Fired while [TalariaClientManager] is running.
 */
internal object TalariaClientManagerWhileRunningClosure : (TalariaClientManager) -> Unit {

    override fun invoke(client: TalariaClientManager) {
        // Intentionally does nothing.
    }
}
