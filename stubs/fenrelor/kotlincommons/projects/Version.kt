// Stand-in for the maker's library fenrelor.kotlincommons (not served anywhere): only what Talaria calls.
package fenrelor.kotlincommons.projects

/**
 * A project's version, kept as written.
 */
class Version(val version: String) {
    override fun toString() = version
}
