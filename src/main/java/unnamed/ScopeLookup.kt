package unnamed

/** Resolves names against a scope's columns, or reads them off the scope's source. */
internal class ScopeLookup(private val rows: List<Column>, val scope: DataSource?,
                           val source: () -> RowSource) {

    /** Resolves a name: a column with that name (ignoring case), else, when bound, a reader on the source. */
    fun resolve(name: String, bound: Boolean): Lookup? {
        // A matching column wins even when unbound; names compare ignoring case.
        rows.firstOrNull { it.name().equals(name, true) }?.let { return RowConverter.toLookup(it) }
        if (!bound) return null
        // Only a bound lookup without a scope fails here.
        val owner = scope ?: error("a scope that gives a row reads a source")
        // The source is asked for on every resolve; a table without the name gives null.
        return when (val rowSource = source()) {
            is TableSource -> rowSource.table.find(name)?.let { Found(it) }
            is ViewSource -> LookupWrapper(ScopeReader(owner))
            is QuerySource -> LookupWrapper(RowReader(owner))
            is ExpressionSource -> LookupWrapper(ValueReader(owner, rowSource.expression))
        }
    }
}
