/*
 * Holds a column name, read through name().
 */
package unnamed

/** A named column of a dashboard element or table. */
class Column(private val name: String) {
    fun name() = name
}
