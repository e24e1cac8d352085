/*
 * Recomputes the list on every call from the registry's current source.
 */
package unnamed

/** The values a source tab offers in the palette: the sources above its source. */
class BadgesLookup(private val registry: BadgeRegistry) : () -> List<Any?> {
    override fun invoke(): List<Any?> = ScopeChain.collectChain(registry.source)
}
