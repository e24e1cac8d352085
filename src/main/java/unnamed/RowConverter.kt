/*
 * Wraps the given column in a Found lookup and does nothing more.
 */
package unnamed

/** Turns a scope's column into a lookup. */
object RowConverter {
    fun toLookup(column: Column): Lookup = Found(column)
}
