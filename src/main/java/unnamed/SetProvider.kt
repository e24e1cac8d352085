/*
 * Returns the default set taken from SetDefaults.defaults() as a set of unknown element type.
 */
package unnamed

object SetProvider {
    fun getDefaultSet(): Set<*> = SetDefaults.defaults()
}
