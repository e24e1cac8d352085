package unnamed

/** A script expression that gives a scope's value. */
class Expression(val text: String)
