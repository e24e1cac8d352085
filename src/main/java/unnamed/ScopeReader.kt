package unnamed

/** Where a name is read: a scope above the source. */
open class ScopeReader(val scope: DataSource)
