package fenrelor.talaria.common.events

open class Event : fenrelor.evenir.event.Event {

    private var cancelled : Boolean = false

    fun isCancelled(): Boolean {
        return cancelled
    }

    fun setCancelled(isCancelled: Boolean) {
        cancelled = isCancelled
    }
}
