/*
 * Wraps a comparator so nulls sort first: sorting b, null, a gives null, a, b.
 */
package unnamed

/** Orders with [comparator], a null before any value. */
class NullSafeComparator<T : Any>(private val comparator: Comparator<T>) : Comparator<T?> {
    override fun compare(a: T?, b: T?) = when {
        a == null -> if (b == null) 0 else -1
        b == null -> 1
        else -> comparator.compare(a, b)
    }
}
