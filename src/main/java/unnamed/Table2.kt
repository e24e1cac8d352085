package unnamed

/** A table's columns, as a row source sees them. */
class Table2(private val columns: List<Column>) {
    /** The column with that name (ignoring case), or null. */
    fun find(name: String) = columns.firstOrNull { it.name().equals(name, true) }
}
