/*
 * Holds the id string given at construction and hands it back unchanged.
 */
package unnamed

/** A request for results; callers with the same id share its cache entries. */
class Request(private val id: String) {
    fun id() = id
}
