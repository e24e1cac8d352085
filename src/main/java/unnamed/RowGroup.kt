package unnamed

/** The lookups built for a node or a scope, under its key. */
class RowGroup internal constructor(val key: String, internal val lookups: List<ScopeLookup>)
