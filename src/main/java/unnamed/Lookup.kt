package unnamed

/** What a name resolved to: a [Found] column or a [LookupWrapper] reading a scope. */
sealed interface Lookup
