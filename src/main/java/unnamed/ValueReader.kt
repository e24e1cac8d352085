package unnamed

/** A name read off the value of a scope's expression. */
class ValueReader(scope: DataSource, val expression: Expression) : ScopeReader(scope)
