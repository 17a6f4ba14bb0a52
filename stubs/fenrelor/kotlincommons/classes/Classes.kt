// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.classes

/**
 * Creates a new instance of [clazz] through its public no-argument constructor, or null when it has none
 * (a Kotlin `object`, for instance).
 */
@Suppress("UNCHECKED_CAST")
fun <T> createNewInstance(clazz: Class<out T>): T? =
    clazz.constructors.firstOrNull { it.parameterCount == 0 }?.newInstance() as T?

/**
 * @see createNewInstance
 */
@JvmName("createNewInstanceOf")
fun <T> Class<out T>.createNewInstance(): T? = createNewInstance<T>(this)
