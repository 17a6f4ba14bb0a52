// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.string

/**
 * Builds an object's text as its class name and the named values appended to it.
 */
class Textualizer private constructor(private val obj: Any) {

    private val values = mutableListOf<String>()

    companion object {
        fun builder(obj: Any) = Textualizer(obj)
    }

    fun append(name: String, value: Any?): Textualizer {
        values += "$name=$value"
        return this
    }

    override fun toString() = "${obj.javaClass.simpleName}[${values.joinToString(", ")}]"
}
