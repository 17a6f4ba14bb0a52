// Stand-in for the maker's library fenrelor.evenir (not served anywhere): only what Talaria calls.
package fenrelor.evenir.event

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each fired event to the listeners subscribed to its class, in the order they subscribed.
 */
class EventBus {

    private val listeners = ConcurrentHashMap<Class<*>, MutableList<(Event) -> Unit>>()

    /**
     * Subscribes [listener] to the events of exactly [eventClass].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Event> subscribe(eventClass: Class<T>, listener: (T) -> Unit) {
        listeners.getOrPut(eventClass) { CopyOnWriteArrayList() }.add(listener as (Event) -> Unit)
    }

    fun fire(event: Event) {
        listeners[event.javaClass]?.forEach { it(event) }
    }
}
