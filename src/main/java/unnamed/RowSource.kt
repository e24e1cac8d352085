package unnamed

/** Where a scope's names are read from. */
sealed interface RowSource
