/*
 * Hands back Kotlin's read-only empty set as the default.
 */
package unnamed

object SetDefaults {
    /** The default set: empty. */
    fun defaults(): Set<*> = emptySet<Any>()
}
