/*
 * A node's source is its own dataSource, or else the nearest pane's found by walking up parent;
 * null when none up to the root has one. Its label is its title when set.
 */
package unnamed

/** A node of the dashboard's hierarchy, placed in the [parent] pane. */
abstract class DashboardNode(val dashboard: DashboardModel, val parent: Element?, val name: String) {
    /** The heading the user typed; null shows the name. */
    var title: String? = null
    /** The source the node reads itself; null reads its pane's. */
    var dataSource: DataSource? = null
    abstract val symbolicName: String

    fun key() = name

    fun source(): DataSource? = dataSource ?: parent?.source()

    override fun toString() = title ?: name
}
