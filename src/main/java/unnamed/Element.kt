/*
 * A dashboard pane keeps its child nodes. columns wraps each column name of its source, and gives
 * an empty list when there is no source.
 */
package unnamed

/** A pane of the dashboard: it holds other nodes and gives them its source's columns. */
open class Element(dashboard: DashboardModel, parent: Element?, name: String) : DashboardNode(dashboard, parent, name) {
    val children = mutableListOf<DashboardNode>()
    override val symbolicName get() = "PANE"

    fun columns(): List<Column> = source()?.columnNames.orEmpty().map(::Column)
}
