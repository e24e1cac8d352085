package unnamed

/** A scope read as a view. */
object ViewSource : RowSource
