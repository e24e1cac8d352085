/*
 * Compares scopes by walking parent links; two scopes overlap when either one is the other or lies
 * under it.
 */
package unnamed

/** Scope rules: a scope is a [DataSource], nested under its parents. */
object Scopes {
    /** True when [candidate] is [reference] or nested under it. */
    fun isWithin(candidate: DataSource, reference: DataSource) = generateSequence(candidate) { it.parent() }.any { it == reference }

    fun overlaps(a: DataSource, b: DataSource) = isWithin(a, b) || isWithin(b, a)

    fun rowsOf(value: Value) = value.rows
}
