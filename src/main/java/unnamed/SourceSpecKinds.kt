package unnamed

/** The ways a spec names its values. */
object SourceSpecKinds {
    /** By the value's own text; a source by its name. */
    val DEFAULT: (Any?) -> String = { it.toString() }
}
