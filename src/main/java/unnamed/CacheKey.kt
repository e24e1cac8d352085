/*
 * A data class, so keys with equal fields name the same cache entry.
 */
package unnamed

/** Identifies a cached result: scope, request id, details and index. */
data class CacheKey(private val scope: DataSource, private val requestId: String, private val details: Any?, private val index: Int) {
    fun scope() = scope
}
