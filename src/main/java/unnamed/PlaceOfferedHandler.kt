/*
 * Adapts model.place to an untyped callback; any value that is not a ViewType throws
 * ClassCastException.
 */
package unnamed

/** Places the view type picked in the palette and selects the new node. */
internal class PlaceOfferedHandler(private val model: DashboardModel) : (Any) -> Unit {
    override fun invoke(type: Any) = model.place(type as ViewType)
}
