/*
 * The index follows enum order, HOST 0 through SERVICE 4, so reordering ParameterKind shifts it.
 */
package unnamed

/** Which of the five param attributes holds a [ParameterKind]. */
object ParameterIndex {
    fun indexOf(kind: ParameterKind): Int = kind.ordinal
}
