// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.comparable

/**
 * @return This value held between [min] and [max].
 */
fun <T : Comparable<T>> T.clamp(min: T, max: T): T = maxOf(min, minOf(this, max))
