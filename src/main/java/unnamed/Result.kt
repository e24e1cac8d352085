/*
 * Lets a caller poll a cached result's current ResultState.
 */
package unnamed

/** A cached result, running or done. */
interface Result {
    fun state(): ResultState
}
