package unnamed

/** A scope read through its query's rows. */
object QuerySource : RowSource
