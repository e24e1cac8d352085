/*
 * Defines a dashboard element for repeated table panes, identified by the symbolic name "TABLE".
 */
package unnamed

/** A pane repeated for each row of its source. */
class TableNode(dashboard: DashboardModel, parent: Element?, name: String) : Element(dashboard, parent, name) {
    override val symbolicName get() = "TABLE"
}
