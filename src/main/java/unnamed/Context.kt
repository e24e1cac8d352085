/*
 * A read-only holder; currentContext builds one with the window's connector as details.
 */
package unnamed

/** A request with the details that set its results apart. */
class Context(private val request: Request, private val details: Any?) {
    fun request() = request
    fun details() = details
}
