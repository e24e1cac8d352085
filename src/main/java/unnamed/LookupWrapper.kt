package unnamed

/** A name resolved by reading a scope. */
class LookupWrapper(val reader: ScopeReader) : Lookup
