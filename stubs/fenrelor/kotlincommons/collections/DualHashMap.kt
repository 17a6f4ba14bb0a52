// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.collections

/**
 * A [HashMap] that can also be read from value to key.
 */
class DualHashMap<K, V> : HashMap<K, V>() {

    /**
     * @return The map from each value to its key.
     */
    fun reverse(): Map<V, K> = entries.associate { (key, value) -> value to key }
}
