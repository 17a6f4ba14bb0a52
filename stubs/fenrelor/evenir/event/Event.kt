// Stand-in for the maker's library fenrelor.evenir (not served anywhere): only what Talaria calls.
package fenrelor.evenir.event

/**
 * Anything that can be fired on an [EventBus].
 */
interface Event
