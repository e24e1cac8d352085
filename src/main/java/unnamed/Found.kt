package unnamed

/** A name resolved to a column. */
class Found(val column: Column) : Lookup
