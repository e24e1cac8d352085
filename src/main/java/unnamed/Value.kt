package unnamed

/** The rows a source computed. */
class Value(val rows: List<Any?>)
