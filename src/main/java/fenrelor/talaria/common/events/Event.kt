/*
 * Open base event that extends the evenir Event with a settable cancellation flag.
 */
package fenrelor.talaria.common.events

open class Event : fenrelor.evenir.event.Event {

    /**
     * Starts false on every new event.
     */
    var isCancelled: Boolean = false
}
