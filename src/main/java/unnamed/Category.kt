/*
 * Lists the palette sections; all() gives them in declaration order.
 */
package unnamed

/** The sections of the view palette. */
enum class Category {
    CHARTS, CONTAINERS;

    companion object {
        fun all() = entries.toList()
    }
}
