/*
 * Delegates every call unchanged to the naming function it wraps.
 */
package unnamed

/** Names the values of a source tab the way its registry does. */
class BadgeSourceAdapter(private val kind: (Any?) -> String) : (Any?) -> String {
    override fun invoke(value: Any?) = kind(value)
}
