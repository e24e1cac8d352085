package unnamed

/** A name read off the rows of a scope's query. */
class RowReader(scope: DataSource) : ScopeReader(scope)
