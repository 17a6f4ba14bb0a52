package fenrelor.talaria.common.utils

import java.util.LinkedList

/**
 * List with a fixed capacity that drops its oldest element once full.
 */
class SizedList<T>(private val maxSize: Int) {
    val inner = LinkedList<T>()

    fun add(element: T) {
        if (inner.size == maxSize) {
            inner.removeAt(0)
        }
        inner.add(element)
    }
}
