/*
 * Walks parent links up from a node, and removes a source from the store it was added to; a source
 * with no store is left alone.
 */
package unnamed

/** Walks the dashboard's nodes and sources. */
object NodeSequences {
    /** The panes that give [node] its names: itself when it is a pane, then the panes around it. */
    fun elements(node: DashboardNode): List<Element> =
        generateSequence(node as? Element ?: node.parent) { it.parent }.toList()

    /** Drops [source] from its dashboard. */
    fun forget(source: DataSource) {
        source.store?.remove(source)
    }
}
